/*
 * Gives a cluster helper and gets or sets a cluster sequence number.
 */
package jrun.servlet.jrpp;

public interface JRunProxyInterface {

  public JRunProxyClusterHelper getClusterHelper();
  public void setClusterSequence(int iSeq);
  public int  getClusterSequence();
}
