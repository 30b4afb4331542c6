/*
 * Holds the list of server metadata entries read through the XMLMetaData base, optionally from a
 * file, and offers iteration over them and lookup of a single entry by name.
 */
package solberel.server.metadata;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import solberel.xml.MetaDataException;
import solberel.xml.XMLMetaData;

/**
 * Metadata holding information for all servers.
 */
public class ServersMetaData
    extends XMLMetaData
{
  private List serverMetaData;

  public ServersMetaData()
  {
  }

  public ServersMetaData(File file)
    throws MetaDataException
  {
    super(file);
  }

  public Iterator getServers()
  {
    return serverMetaData.iterator();
  }

  public ServerMetaData getServer(String name)
  {
    // Linear scan that returns the first entry with an equal name; later duplicates are never
    // reached, and null means no entry matched.
    for (Iterator i= serverMetaData.iterator(); i.hasNext();) {
      ServerMetaData element = (ServerMetaData )i.next();

      if (element.getName().equals(name)) {
        return element;
      }
    }

    return null;
  }
}
