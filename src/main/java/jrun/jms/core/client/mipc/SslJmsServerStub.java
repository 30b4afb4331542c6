/*
 * Builds the parent server stub but opens client connections over SSL, creating the SSL multiplex
 * connection class by reflection. The constructors only pass their arguments to the parent and
 * trace the SSL choice when core tracing is on.
 */
package jrun.jms.core.client.mipc;

import java.lang.reflect.Constructor;
import java.util.Hashtable;

import jrun.jms.core.kernel.mipc.MultiplexConnectionIfc;

import solberel.util.RB;
import solberel.util.Trace;

/**
 * IpcJmsServerStub using SSL connection instead of normal connection
 */
public class SslJmsServerStub extends IpcJmsServerStub {

  public SslJmsServerStub() {
    super();
    if (Trace.jmscore)
      Trace.trace(RB.getString(this, "SslJmsServerStub.SSL"));
  }

  public SslJmsServerStub(Hashtable env) {
    super(env);
    if (Trace.jmscore)
      Trace.trace(RB.getString(this, "SslJmsServerStub.SSL"));

  }

  public SslJmsServerStub(String host, int port) {
    super(host, port);
    if (Trace.jmscore)
      Trace.trace(RB.getString(this, "SslJmsServerStub.SSL"));

  }

  protected MultiplexConnectionIfc createClientConnection(String serverAddress, String internalServerAddress, int port) throws Exception {

    MultiplexConnectionIfc con = null;
    Class[] types = {String.class, Integer.class};
    // The class and its (String, Integer) constructor are resolved before the try, so if either is
    // missing the error is thrown at once and the internal address is never tried.
    Class serverClass = Class.forName("jrun.jms.core.kernel.mipc.MultiplexSSLConnection");
    Constructor constructor = serverClass.getDeclaredConstructor(types);
    try {
      Object[] args = {serverAddress, new Integer(port)};
      con = (MultiplexConnectionIfc)constructor.newInstance(args);
    } catch (Exception err) {
      // With no internal address the first error propagates; otherwise any error from the second
      // attempt propagates instead.
      if (internalServerAddress == null) {
        throw err;
      }
      Object[] args = {internalServerAddress, new Integer(port)};
      con = (MultiplexConnectionIfc)constructor.newInstance(args);
    }

    return con;
  }

}
