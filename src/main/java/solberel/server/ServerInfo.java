/*
 * Holds the parsed jrun.xml descriptor for one server, located in the SERVER-INF folder under the
 * root directory that ServerManagement reports. Both construction and each read reparse the file
 * only when its modification time differs from the one recorded at the last load or save.
 */
package solberel.server;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import solberel.kernel.metadata.JRunServerMetaData;
import solberel.util.RB;
import solberel.xml.MetaDataException;

public class ServerInfo {
    private String serverName;
    private JRunServerMetaData metadata;
    private long metadataTimestamp;

    public ServerInfo(String serverName) throws IOException, MetaDataException {
        this.serverName = serverName;
        refreshMetaData();
    }

    public JRunServerMetaData getMetaData() throws IOException, MetaDataException {
        refreshMetaData();
        return metadata;
    }

    public void saveMetaData() throws IOException, MetaDataException {
        File serverDescriptorFile = getDescriptorFile();
        metadata.setMetaDataSource(serverDescriptorFile);
        metadata.exportDocument();
        // Recording the written file's time stops the next refresh from reparsing what this
        // instance just saved.
        metadataTimestamp = serverDescriptorFile.lastModified();
    }

    private File getDescriptorFile() throws IOException {
        String rootDirectory = ServerManagement.getServerRootDirectory(serverName);
        // A null root comes back when the server name is not found or its lookup failed.
        if (rootDirectory == null) {
            throw new FileNotFoundException(RB.getString(this, "ServerInfo.ServerDoesNotExist", serverName));
        }

        File serverInfDir = new File(rootDirectory, "SERVER-INF");
        File serverDescriptorFile = new File(serverInfDir, "jrun.xml");

        if (!serverDescriptorFile.exists()) {
            throw new FileNotFoundException(RB.getString(this, "ServerInfo.ServerDescriptorDoesNotExist", serverName));
        }
        return serverDescriptorFile;
    }

    private void refreshMetaData() throws IOException, MetaDataException {
        File serverDescriptorFile = getDescriptorFile();
        // Comparing with != rather than >, a file reset to an older time also forces a reload.
        if (metadata == null || serverDescriptorFile.lastModified() != metadataTimestamp) {
            metadata = new JRunServerMetaData(serverDescriptorFile);
            metadataTimestamp = serverDescriptorFile.lastModified();
        }
    }
}// end class ServerInfo
