package solberel.xml;

import java.io.File;
import java.net.URL;

import solberel.util.FileUtils;
import solberel.util.URLUtil;

/**
 * Context information needed to persist XML metadata to a deployment descriptor file.
 */
public class PersistenceContext {

    /**
     * Set only through setXMLMetaData; persist() dereferences it once a descriptor file is chosen,
     * so it must be set before persist() runs against an existing deployment.
     */
    private XMLMetaData xmlMetaData;
    private URL descriptorURL;
    private URL url;
    private String deploymentOrigin;
    private String moduleName;
    private String interiorDescriptor;
    private String extension;

    public PersistenceContext(URL url,
                              URL descriptorURL,
                              String deploymentOrigin,
                              String moduleName,
                              String interiorDescriptor,
                              String extension)
    {
        this.url = url;
        this.descriptorURL = descriptorURL;
        this.deploymentOrigin = deploymentOrigin;
        this.moduleName = moduleName;
        this.interiorDescriptor = interiorDescriptor;
        this.extension = extension;
    }

    public void setXMLMetaData(XMLMetaData xmlMetaData) {
        this.xmlMetaData = xmlMetaData;
    }

    /**
     * Persist the metadata to a deployment descriptor file chosen from the context information.
     * Nothing is written if the deployment origin does not exist on disk.
     * @throws ExportFailedException if the deployment descriptor file cannot be written.
     */
    public void persist() throws MetaDataException {

        File descriptorFile = null;

        try {
            // deploymentOrigin must parse as a URL; a MalformedURLException here is caught below
            // and rethrown as ExportFailedException with an empty descriptor name.
            URL deploymentURL = new URL(deploymentOrigin);
            File file = new File(deploymentURL.getFile());
            // A missing deployment is not an error: persist() returns without writing and without
            // touching xmlMetaData.
            if(file.exists()) {
                if(file.isDirectory()) {

                    // Inside a directory deployment a null descriptorURL means the descriptor
                    // lives at interiorDescriptor relative to url's path.
                    if(descriptorURL == null) {
                        // interior descriptor inside the module directory
                        descriptorFile = new File(url.getFile(), interiorDescriptor);

                    }else {
                        // descriptor is an exterior descriptor on disk.
                        descriptorFile = new File(descriptorURL.getFile());
                        if(descriptorFile.exists()) {
                            // backup existing descriptor file by copying it
                            File backupFile = new File(descriptorFile+"-backup");
                            FileUtils.copyFile(descriptorFile, backupFile);
                        }
                    }

                }else {

                    // For a file deployment with no known descriptor, the file is named from the
                    // module name prefix plus extension in the generated directory.
                    if(descriptorURL == null) {
                        // no descriptor known, write one into the generated module directory
                        URL urlDirectory = URLUtil.generateURLDirectory(url, deploymentOrigin);
                        String moduleNamePrefix = FileUtils.extractPrefix(moduleName);
                        descriptorFile = new File(urlDirectory.getFile(), moduleNamePrefix+extension);

                    }else {
                        // the deployment itself is the module: use its descriptor,
                        // otherwise use the descriptor named after the module next to the deployment
                        if(url.equals(deploymentURL)) {
                            descriptorFile = new File(descriptorURL.getFile());
                        }else {
                            String moduleNamePrefix = FileUtils.extractPrefix(moduleName);
                            descriptorFile = new File(file.getParent(), moduleNamePrefix+extension);
                        }

                        // Only an existing exterior descriptor is backed up and rewritten;
                        // otherwise the choice above is dropped for the generated-directory
                        // location.
                        if(descriptorFile.exists()) {
                            File backupFile = new File(descriptorFile+"-backup");
                            // backup existing exterior descriptor file by copying it
                            FileUtils.copyFile(descriptorFile, backupFile);
                        }else {
                            // descriptor does not exist, write one into the generated module directory
                            URL urlDirectory = URLUtil.generateURLDirectory(url, deploymentOrigin);
                            String moduleNamePrefix = FileUtils.extractPrefix(moduleName);
                            descriptorFile = new File(urlDirectory.getFile(), moduleNamePrefix+extension);
                        }
                    }
                }

                // Reached only when the deployment exists, so descriptorFile is never null here.
                xmlMetaData.setMetaDataSource(descriptorFile);
                xmlMetaData.exportDocument();
            }

        }catch(Exception e) {
            // descriptorFile is null if the failure came before a descriptor was chosen, so the
            // exception then carries an empty name.
            if(descriptorFile != null)
                throw new ExportFailedException(descriptorFile.toString(), e);
            else {
                throw new ExportFailedException("", e);
            }
        }
    }

    /**
     * This exception is thrown if a failure occurs writing to the deployment descriptor.
     */
    public static class ExportFailedException extends MetaDataException {

        /**
         * Path of the descriptor that could not be written, or empty if none was chosen yet.
         */
        public String descriptor;

        public ExportFailedException(String descriptor, Exception e) {
            super(e);
            this.descriptor = descriptor;
        }
    }

 }
