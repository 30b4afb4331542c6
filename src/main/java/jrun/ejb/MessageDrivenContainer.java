/*
 * Runs message-driven beans: it builds an instance pool sized from MessageDrivenMetaData, maps
 * onMessage to the bean class and drives a JMS invocation proxy. Each lifecycle method switches
 * the thread context class loader to the container's loader, calls the superclass step, then the
 * interceptors, then the proxy, and finally puts the caller's loader back. setProxy must be called
 * before init, since init calls setUpProxy on the proxy. Home lookups are refused with
 * EJBException, and invocations go through invokeObjectMethod using the map built here.
 */
package jrun.ejb;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.EJBObject;
import javax.jms.JMSException;

import jrun.ejb.interceptors.InvokerInterceptor;
import jrun.ejb.invocation.InvocationProxy;
import jrun.ejb.invocation.jms.MDBInvocationProxyJMSImpl;
import jrun.ejb.metadata.MessageDrivenMetaData;
import jrun.ejb.portable.HandleImpl;

import solberel.util.RB;

public class MessageDrivenContainer extends EJBContainer {

    /**
     * Set only through setProxy; destroyProxy sets it back to null.
     */
    private MDBInvocationProxyJMSImpl m_invcProxy = null;
    
    /**
     * A message-driven bean has no home, so both home getters always throw.
     */
    public Object getEJBHome(EJBInvocation ctx) {
        String msg = 
            RB.getString(this,
                "MessageDrivenInstanceContext.IllegalEJBOperation");
        throw new EJBException(msg);
    }

    public Object getEJBLocalHome(EJBInvocation ctx) {
        String msg = 
            RB.getString(this,
                "MessageDrivenInstanceContext.IllegalEJBOperation");
        throw new EJBException(msg);
    }

    public Object getHandle(EJBInvocation ctx) {
        // The handle wraps the JMS proxy itself, cast to EJBObject; a proxy that does not
        // implement EJBObject gives a ClassCastException.
        return new HandleImpl((EJBObject)m_invcProxy);
    }

    /**
     * The cast means any proxy passed in must be an MDBInvocationProxyJMSImpl, otherwise
     * ClassCastException.
     */
    public void setProxy(InvocationProxy proxy) { m_invcProxy = (MDBInvocationProxyJMSImpl)proxy; }

    public void init() throws Exception {
        ClassLoader currCL = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(getClassLoader());
        super.init();
        // A failure while building the pool is printed and init carries on without calling
        // setInstancePool.
        try {
            InstancePool pool = new SimpleInstancePool(this);
            MessageDrivenMetaData md = 
                (MessageDrivenMetaData)getEJBMetaData();
            pool.setMaxSize(md.getMaxInstancePoolSize());
            pool.setMinSize(md.getMinInstancePoolSize());
            setInstancePool(pool);
        } catch (Exception e) {
            e.printStackTrace();
        }

        objectMethodMap = mapObjectMethods();
        initInterceptors();
        // The proxy is set up only after the method map and interceptors exist, so messages it
        // delivers can be dispatched.
        m_invcProxy.setUpProxy((MessageDrivenMetaData)getEJBMetaData());
        Thread.currentThread().setContextClassLoader(currCL);
    }//end init

    public void start() throws Exception {
        ClassLoader currCL = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(getClassLoader());
        super.start();
        startInterceptors();
        startProxy();
        Thread.currentThread().setContextClassLoader(currCL);
    }//end start

    public void stop() throws Exception {
        ClassLoader currCL = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(getClassLoader());
        super.stop();
        stopInterceptors();
        stopProxy();
        Thread.currentThread().setContextClassLoader(currCL);
    }//end stop
    
    public void destroy() throws Exception {
        ClassLoader oldCl = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(getClassLoader());
        super.destroy();
        destroyInterceptors();
        destroyProxy();
        Thread.currentThread().setContextClassLoader(oldCl);
    }

    /**
     * Builds a one-entry map from MessageListener.onMessage(Message) to the bean class's public
     * method with the same name and parameter types; getMethod throws NoSuchMethodException if the
     * bean has no such method.
     */
    protected Map mapObjectMethods() throws NoSuchMethodException {
        HashMap map = new HashMap();
        String mdbIfaceName = "javax.jms.MessageListener";
        String mdbMethodName = "onMessage";
        String mdbArgTypeName = "javax.jms.Message";
        Class mdbIface = null;
        String mdbInterfaceName = "javax.ejb.MessageDrivenBean";
        String mdbMethodName2 = null;
        Method ejbMethod = null;
        Class mdbArgType = null;
        try {
            mdbIface = Class.forName(mdbIfaceName);
            mdbArgType = Class.forName(mdbArgTypeName);
        } catch (ClassNotFoundException e) {
            // A missing JMS class is logged and rethrown as NoSuchMethodException, so init fails
            // the same way as for a missing bean method.
            getLogger().logError(RB.getString(this, "MessageDrivenContainer.UnableToMapMethod", mdbMethodName,e));
            throw new NoSuchMethodException(
                 RB.getString(this, "MessageDrivenContainer.UnableToMapMethod", mdbMethodName,e));
        }

        // MDB - onMessage()
        ejbMethod = mdbIface.getMethod(mdbMethodName, new Class[] {mdbArgType});
        map.put(ejbMethod, getBeanClass().getMethod(ejbMethod.getName(), ejbMethod.getParameterTypes()));

        return map;
    }//end mapObjectMethods

    public Object invoke(EJBInvocation ctx) throws Exception {
        return invokeObjectMethod(ctx);
    }

    public Interceptor createInvokerInterceptor() {
        invoker = new InvokerInterceptor(this);
        return invoker;
    }

    public void startProxy() throws JMSException
    {
        m_invcProxy.startProxy();
    }

    public void stopProxy() throws JMSException
    {
        m_invcProxy.stopProxy();
    }
    /**
     * Only drops the reference; a later startProxy or stopProxy on this container would throw
     * NullPointerException.
     */
    public void destroyProxy() throws JMSException
    {
        m_invcProxy = null;
    }
}//end class
