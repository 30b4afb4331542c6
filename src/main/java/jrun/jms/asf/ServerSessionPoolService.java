package jrun.jms.asf;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.ServerSessionPool;

import solberel.kernel.ServiceAdapter;

/**
 * Service that implements ServerSessionPoolFactory, thus it becomes 
 * the factory for ServerSessionPools. ServerSessionPool returned by the
 * concrete ServerSessionPoolFactory, provides ServerSessions
 * once getServerSession() is called.
 */
public abstract class ServerSessionPoolService extends ServiceAdapter
implements ServerSessionPoolFactory
{
    private int _minPoolSize;
    private int _maxPoolSize;
	/**
	 * Stored for the concrete factory; nothing here reads it.
	 */
	private int _maxMessageNumber;

    private String _serverSessionPoolFactoryName;
    private String _serverSessionPoolImplCN;
    
    /**********************************************************************
        Sets min number of active pool
        
        @param n Pool size
    ***********************************************************************/
    public void set_minPoolSize(int n){
        // Read by pool implementations through get_minPoolSize; initPool creates one session more
        // than this value.
        _minPoolSize = n;
    }

    /**********************************************************************
        Gets min number of active pool
        
        @result Pool size
    ***********************************************************************/
    public int get_minPoolSize(){
        return _minPoolSize;
    }

    /**********************************************************************
     Gets max number of active pool
    
     @result Pool size
     ***********************************************************************/

    public int get_maxPoolSize(){
        // Upper bound on live sessions in a pool; getActive waits rather than create beyond it.
        return _maxPoolSize;
    }

    /**********************************************************************
        Sets max number of active pool

        @param n Pool size
     ***********************************************************************/
    public void set_maxPoolSize(int n){
        _maxPoolSize = n;
    }

    /**********************************************************************
     Sets max number of messages processed for each pool

     @param n number of messages
     ***********************************************************************/
    public void set_maxMessageNumber(int n){
        _maxMessageNumber = n;
    }

    /**********************************************************************
     Gets max number of messages processed for each pool
    
     @result number of messages
     ***********************************************************************/
    public int get_maxMessageNumber(){
        return _maxMessageNumber;
    }
        
    /**********************************************************************
        Sets name of ServerSessionPool factory

        @param name Factory name
    ***********************************************************************/
    public void set_serverSessionPoolFactoryName(String name){
        _serverSessionPoolFactoryName = name;
    }

    /**********************************************************************
        Gets name of ServerSessionPool factory
    ***********************************************************************/
    public String get_serverSessionPoolFactoryName(){
        return _serverSessionPoolFactoryName;
    }

    /**********************************************************************
        Sets class name of ServerSessionPool implementation
    ***********************************************************************/
    public  void set_serverSessionPoolImplCN(String className)
    {
        this._serverSessionPoolImplCN=className;
    }

    /**
     * Returns the class name of the ServerSessionPool implementation.
     */
    public String get_serverSessionPoolImplCN()
    {
        return _serverSessionPoolImplCN;
    }

    public void init() throws Exception
    {
        // Requests that this service be bound into the naming context when it starts.
        setBindToJNDI(true);
    }
    
    /**
     * One factory method per listener mode: a shared instance, a manager that supplies listeners,
     * or a class name instantiated per session.
     */
    public abstract ServerSessionPool getServerSessionPool(Connection conn, boolean transacted, 
                                int acknowlegge, MessageListener ml) throws JMSException ;
    public abstract ServerSessionPool getServerSessionPool(Connection conn, ASFService asfManager, 
                                boolean transacted, int acknowlegge) throws JMSException ;
    public abstract ServerSessionPool getServerSessionPool(Connection conn, String mlclassName, boolean transacted, int acknowlegge)
        throws JMSException;
}
