package jrun.jms.core.client.rmi;

import java.rmi.RemoteException;

import javax.jms.JMSException;

import jrun.jms.core.client.JmsConnectionStubIfc;
import jrun.jms.core.client.JmsSessionStubIfc;
import jrun.jms.core.server.rmi.RemoteJmsServerConnectionIfc;
import jrun.jms.core.server.rmi.RemoteJmsServerSessionIfc;

import solberel.util.RB;

/**
 * Stub that encapsulate a connection to the RMI JMS server. This stub
 * operates in the client's side.
 *
 */

public class RmiJmsConnectionStub
implements JmsConnectionStubIfc
{
	/**
	 * Ping attempts per round before the connection is declared lost.
	 */
	public static final int MAX_RETRY = 5;
	/**
	 * Pause before a retry, applied only after a ConnectException.
	 */
	public static final int RETRY_INTERVAL = 100; // milliseconds.

  /**
   * RMI connection stub interface
   */
  protected RemoteJmsServerConnectionIfc _delegate = null;
  /**
   * Parent server stub
   */
  protected RmiJmsServerStub _owner = null;
  /**
   * The pinger thread
   */
  private Thread _pinger = null;



  //////////////////////////////////////////////////////////////////////
	//
	// Constructor
	//
	//////////////////////////////////////////////////////////////////////
  /**
   * Constructor
   *
   * @param theConnection The connection to the Rmi Server.
   * @param pingInterval ping interval in seconds
   * @param server parent server stub
   * @exception JMSException 
   */
  public
  RmiJmsConnectionStub(RemoteJmsServerConnectionIfc theConnection,
                        int pingInterval, RmiJmsServerStub server)
    throws JMSException
  {
    if (theConnection == null) {
      throw new JMSException(RB.getString(this, "jms.core.client.rmi.CannotInstantiateNullConection"));
    }

    _owner    = server;
    _delegate = theConnection;

    // A non-positive interval disables pinging entirely.
    if (pingInterval > 0) {
      _pinger = new PingThread(pingInterval);
      _pinger.start();
    }
  }


	//////////////////////////////////////////////////////////////////////
	//
	// Implementation of JmsConnectionStubIfc
	//
	//////////////////////////////////////////////////////////////////////
  public JmsSessionStubIfc
  createSession(int aAckMode, boolean aTransacted)
    throws JMSException
	{
		RmiJmsSessionStub         stub      = null;
		RemoteJmsServerSessionIfc aDelegate = null;

		try{

			aDelegate = _delegate.createSession(aAckMode, aTransacted);

			stub = new RmiJmsSessionStub(aDelegate, _owner.m_port);
            // Registers the session stub as the server's callback target, exported on the owner's
            // port.
            aDelegate.setMessageListener(stub);

		}catch(RemoteException aException){

			throw new JMSException(RB.getString(this, "jms.core.client.rmi.CreateSessionFailed",
                                          aException.getLocalizedMessage()));
		}

		return stub;
	}

	public void
	close()
		throws JMSException
	{
    // stop pinger
    try {
      if (_pinger != null) {
        // Interrupt first so the pinger stops issuing pings against a connection being closed.
        _pinger.interrupt();
      }
    } catch (SecurityException e) {
    }

    // close connection
  	try{
	    _delegate.close();
      // Cleared only after a successful close; on RemoteException the delegate stays set.
      _delegate = null;
  	}catch(RemoteException aException){

	    throw new JMSException(RB.getString(this, "jms.core.client.rmi.CloseFailed",
                                          aException.getLocalizedMessage()));
		}
	}

   public String
	 getConnectionId()
      throws JMSException
	 {
		try{
	    return _delegate.getConnectionId();
		}catch(RemoteException aException){
	    throw new JMSException(RB.getString(this, "jms.core.client.rmi.GetConnectionIdFailed",
                                          aException.getLocalizedMessage()));
		}
	}
  
  /**
   * Release resources without throwing an exception.
   */
  public void
  destroy()
  {
    // No remote call is made; the pinger notices the null delegate and exits.
    _delegate = null;
    _owner    = null;
  }

  //////////////////////////////////////////////////////////////////////
  //
  // Pinger thread
  //
  //////////////////////////////////////////////////////////////////////
  /**
   * Pinger thread to check connection status
   *
   */
  private
  class PingThread extends Thread {
    private int _interval;

    PingThread(int interval) {
      super();
      _interval = interval;
      setName("PingThread-" + Math.abs(hashCode()));
      // Daemon, so a lingering pinger never keeps the JVM alive.
      setDaemon(true);
    }

    public void run() {
      while (true) {
        boolean successful = false;
        
        // close() and destroy() clear _delegate, so the thread ends silently at the start of the
        // next round, or at its next ping.
        if (_delegate == null)
          return;
        
        try {
          // Up to MAX_RETRY pings per round. A ConnectException waits RETRY_INTERVAL first, other
          // RemoteExceptions retry at once, and other errors are printed and retried.
          for (int i=0;  i<MAX_RETRY && !successful; i++) {
            try {
              if (_delegate == null)
                return;
              _delegate.ping();
              successful = true;
            } catch (RemoteException ee) {
              if (ee.detail instanceof java.net.ConnectException &&
                  i < MAX_RETRY) {
                Thread.currentThread().sleep(RETRY_INTERVAL);
                continue;
              }
            } catch (Throwable ignore) {
              ignore.printStackTrace();
            }
          }
        } catch (InterruptedException ie) {
          // An interrupt during a retry pause leaves the loop and reports the connection as
          // terminated.
          break;
        }

        if (!successful) {
          break;
        }

        try {
          sleep(_interval * 1000);
        } catch (InterruptedException ie) {
          // An interrupt between rounds exits without notifying the listener.
          return;
        }
      }

      // Reached after all attempts in a round fail; the owner's ExceptionListener, if one is set,
      // receives the failure.
      JMSException exception = new JMSException(RB.getString(this, "jms.core.client.rmi.ConnectionToServerTerminated"));
      if (_owner != null && _owner.getExceptionListener() != null)
        _owner.getExceptionListener().onException(exception);
    }
  };
}
