/*
 * Holds one server's name and directory as XML metadata; the three-argument constructor attaches
 * it to a parent and calls sync, while the setters only change the fields.
 */
package solberel.server.metadata;

import solberel.xml.XMLMetaData;

/**
 * One server of lib/servers.xml: its name and its directory.
 */
public class ServerMetaData
    extends XMLMetaData
{
  private String name;
  private String directory;

  public ServerMetaData()
  {
  }

  public ServerMetaData(XMLMetaData parent, String name, String directory)
  {
    super(parent);
    this.name = name;
    this.directory = directory;
    // Called after both fields are assigned, so sync sees the given name and directory.
    sync();
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getDirectory()
  {
    return directory;
  }

  public void setDirectory(String directory)
  {
    this.directory = directory;
  }
}
