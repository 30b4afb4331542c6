/*
 * Contract for a pluggable store of session data keyed by id: configured by init, then used to
 * store, retrieve and remove entries or purge, and finally destroyed.
 */
package jrun.servlet.session;

import java.io.InputStream;
import java.util.Properties;

public interface SessionStorage {
  public void init(Properties props) throws Exception;
  public void destroy();
  public void store(String id, InputStream dataStream, int contentsLength) throws Exception;
  public InputStream retrieve(String id) throws Exception;
  public void remove(String id) throws Exception;
  public void purge() throws Exception;
}
