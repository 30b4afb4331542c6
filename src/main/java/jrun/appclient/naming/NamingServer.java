/*
 * Sets up the client's JNDI naming. initJndiProperties builds the environment from system
 * properties and defaults into the static m_props, and init then reads it to open the
 * InitialContext, so initJndiProperties should run first. After the context exists, init binds a
 * HandleDelegate, fills the component environment from the client metadata and forces the ORB to
 * start. Because the context and properties are static, every instance shares them.
 */
package jrun.appclient.naming;

import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import jrun.appclient.metadata.ApplicationClientMetaData;
import jrun.ejb.JRunHandleDelegate;

import solberel.iiop.ORBManager;
import solberel.util.EncContextUtil;
import solberel.util.EnvironmentNamingContextException;

public class NamingServer {
  public static final int UNINITIALIZED = 0;
  public static final int INITIALIZED = 1;
  /**
   * Static, so every instance shares it; each constructor call resets it to null.
   */
  private static InitialContext m_ctx;
  /**
   * Becomes INITIALIZED only on the last line of init, so it stays UNINITIALIZED if any earlier
   * step throws.
   */
  private int m_status = UNINITIALIZED;
  private static Properties m_props = null;

  public static final String DEFAULT_INITIAL_CONTEXT_FACTORY =
      "jrun.naming.JRunContextFactory";
  public static final String DEFAULT_PROVIDER_URL = "localhost:2908";
  public static final String DEFAULT_URL_PKG_PREFIXES = "jrun.naming";

  public NamingServer() {
    m_ctx = null;
  }

  /**
   * Each call replaces m_props. For the three standard JNDI keys, a missing system property is
   * first set to its default and then copied, so the JVM-wide value and m_props agree. For
   * example, with no -D flags the provider URL is localhost:2908 in both.
   */
  public void initJndiProperties() {
    m_props = new Properties();

    if (System.getProperty(Context.INITIAL_CONTEXT_FACTORY) == null) {
      System.setProperty(Context.INITIAL_CONTEXT_FACTORY,
                         DEFAULT_INITIAL_CONTEXT_FACTORY);
    }
    m_props.put(Context.INITIAL_CONTEXT_FACTORY,
                System.getProperty(Context.INITIAL_CONTEXT_FACTORY));

    if (System.getProperty(Context.PROVIDER_URL) == null)
      System.setProperty(Context.PROVIDER_URL, DEFAULT_PROVIDER_URL);
    m_props.put(Context.PROVIDER_URL,
                System.getProperty(Context.PROVIDER_URL));

    if (System.getProperty("java.naming.factory.url.pkgs") == null)
      System.setProperty("java.naming.factory.url.pkgs",
                         DEFAULT_URL_PKG_PREFIXES);
    m_props.put("java.naming.factory.url.pkgs",
                System.getProperty("java.naming.factory.url.pkgs"));

    // The four jrun.naming keys get their defaults only in m_props and leave system properties
    // untouched: ORB on, host localhost, port 900, file naming off.
    if (System.getProperty("jrun.naming.orb.enable") == null) {
      m_props.put("jrun.naming.orb.enable", "true");
    }
    else {
      m_props.put("jrun.naming.orb.enable", System.getProperty("jrun.naming.orb.enable"));
    }

    if (System.getProperty("jrun.naming.orb.host") == null) {
      m_props.put("jrun.naming.orb.host", "localhost");
    }
    else {
      m_props.put("jrun.naming.orb.host", System.getProperty("jrun.naming.orb.host"));
    }

    if (System.getProperty("jrun.naming.orb.port") == null) {
  	  m_props.put("jrun.naming.orb.port", "900");
    }
    else {
      m_props.put("jrun.naming.orb.port", System.getProperty("jrun.naming.orb.port"));   
    }

    if (System.getProperty("jrun.naming.file.enable") == null) {
      m_props.put("jrun.naming.file.enable", "false");
    }
    else {
      m_props.put("jrun.naming.file.enable", System.getProperty("jrun.naming.file.enable"));
    }
  }

  /**
   * A NamingException from creating the context or from the rebind is printed and wrapped. Because
   * of that, the environment setup and ORB start run only once both have succeeded.
   */
  public void init(ApplicationClientMetaData metaData) throws
      EnvironmentNamingContextException {
    try {
      // The first InitialContext triggers the init
      m_ctx = new InitialContext(m_props);
      // Now that we have the initial context, we bind in the HandleDelegate
      m_ctx.rebind("java:comp/HandleDelegate", new JRunHandleDelegate());

    }
    catch (NamingException ne) {
      ne.printStackTrace();
      throw new EnvironmentNamingContextException(ne);
    }
    solberel.util.EncContextUtil.initializeENC(m_ctx, metaData, null);

    ORBManager.getORB(); // Make sure the ORB is init'd.

    m_status = INITIALIZED;
  }

}
