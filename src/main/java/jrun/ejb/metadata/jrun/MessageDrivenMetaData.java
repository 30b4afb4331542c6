/*
 * JRun metadata for a message-driven bean. It adds a client ID and a server session pool, which
 * starts as a new pool with built-in sizes.
 */
package jrun.ejb.metadata.jrun;

public class MessageDrivenMetaData extends EJBMetaData {

  // clientID
  private String clientID;

  // instance pooling
  private ServerSessionPoolMetaData serverSessionPoolMetaData;

  public MessageDrivenMetaData() {
    setServerSessionPoolMetaData(new ServerSessionPoolMetaData());
  }

  //
  // Public Methods
  //

  public String getClientID() {
    return clientID;
  }

  public void setClientID(String value) {
    clientID = value;
  }

  public ServerSessionPoolMetaData getServerSessionPoolMetaData() {
    return serverSessionPoolMetaData;
  }

  public void setServerSessionPoolMetaData(
      ServerSessionPoolMetaData serverSessionPoolMetaData) {
    this.serverSessionPoolMetaData = serverSessionPoolMetaData;
  }

  public void init() {
    // The base init runs first, so the JNDI name default is set before the pool check.
    super.init();

    // if serverSessionPoolMetaData is null, set it to default values
    if (serverSessionPoolMetaData == null) {
      // Restores a default pool if a setter stored null after construction.
      setServerSessionPoolMetaData(new ServerSessionPoolMetaData());
    }
  }
}
