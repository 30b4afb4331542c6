/*
 * Abstract base for one enterprise bean's descriptor data: name, bean class, security identity,
 * and the permission, transaction and exclude method patterns that EJBJarMetaData.init hands to
 * it. At call time, getMethodPermissions, getMethodTransactionType and isMethodExcluded match a
 * method's name, parameter types and remote or local side against those patterns. JNDI name, pool
 * sizes, transaction domain and cluster flags are not stored here. Each of their accessors casts
 * getJRunMetaData() to the vendor EJBMetaData and forwards to it, so the vendor record must be
 * paired first. init initializes that record, then the superclass, then loads the bean class.
 */
package jrun.ejb.metadata;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jrun.deployment.DeploymentException;
import jrun.j2ee.metadata.ServerJ2EEMetaData;
import jrun.transaction.TransactionTypes;

import solberel.util.RB;

public abstract class EJBMetaData extends ServerJ2EEMetaData
{
    private String ejbName;
    private String ejbClass;

    private SecurityIdentityMetaData securityIdentityMetaData;

    /**
     * Back-reference set by EJBJarMetaData's init*Beans methods before this bean's init runs.
     */
    private transient EJBJarMetaData ejbJarMetaData;
    private transient Class beanClass;

    /**
     * Permission patterns are merged by pattern in addMethodPermission, while transaction and
     * exclude patterns are simply appended in arrival order.
     */
    private transient List permissionMethods = new ArrayList();
    private transient List transactionMethods = new ArrayList();
    private transient List excludeMethods = new ArrayList();

    // methods already found to be excluded, kept separately for
    // remote and local invocations.
    private transient List remoteExcludedMethods = new ArrayList();
    private transient List localExcludedMethods = new ArrayList();

    public EJBMetaData()
    {
        addAcronym("EJB");
    }

    public void addExcludeMethod(MethodMetaData methodMetaData)
    {
        excludeMethods.add(methodMetaData);
    }

    /**
     * Adds a method to method permission list. If pattern already exists
     * in list, it stays unchecked if either is, takes the roles and moves on.
     */
    public void addMethodPermission(MethodMetaData methodMetaData)
    {
        Iterator iter = permissionMethods.iterator();
        MethodMetaData existing;

        while (iter.hasNext())
        {
            existing = (MethodMetaData) iter.next();

            if (existing.deploymentPatternMatches(methodMetaData))
            {
                existing.setUnchecked(existing.isUnchecked() || methodMetaData.isUnchecked());
                existing.addRoleNames(methodMetaData.getRoleNamesSet());
                return;
            }
        }

        permissionMethods.add(methodMetaData);
    }

    /**
     * Adds a method to the transaction method list.
     */
    public void addMethodTransaction(MethodMetaData methodMetaData)
    {
        transactionMethods.add(methodMetaData);
    }

    public Class getBeanClass()
    {
        return this.beanClass;
    }

    public String getEJBClass()
    {
        return this.ejbClass;
    }

    public EJBJarMetaData getEJBJarMetaData()
    {
        return this.ejbJarMetaData;
    }

    public String getEJBName()
    {
        return this.ejbName;
    }

    public String getJNDIName()
    {
        jrun.ejb.metadata.jrun.EJBMetaData jrunEJBMetaData;
        jrunEJBMetaData = (jrun.ejb.metadata.jrun.EJBMetaData)getJRunMetaData();

        return jrunEJBMetaData.getJNDIName();
    }

    /**
     * Pool sizes live in the vendor record's instance-pool data, reached through
     * getInstancePoolMetaData.
     */
    public int getMaxInstancePoolSize()
    {
        jrun.ejb.metadata.jrun.EJBMetaData jrunEJBMetaData;
        jrunEJBMetaData = (jrun.ejb.metadata.jrun.EJBMetaData)getJRunMetaData();

        return jrunEJBMetaData.getInstancePoolMetaData().getMaxInstancePoolSize();
    }

    /**
     * Returns TX_UNKNOWN when no pattern matches. A matching "*" pattern sets the type but the
     * scan continues, so any later match replaces it. A matching named pattern sets the type and
     * stops the scan. Example: with [*: Required, foo: Never], a call to foo yields Never and a
     * call to bar yields Required; among named patterns that both match, the earlier one in the
     * list wins.
     */
    public byte getMethodTransactionType(String methodName, Class[] parameters, boolean remote)
    {
        byte transactionType = TransactionTypes.TX_UNKNOWN;

        // method patterns can overlap: foo(*) and foo(int, int)
        // thus overwrite tx type if wildcard
        Iterator iter = getTransactionMethods();
        MethodMetaData methodMetaData;

        while (iter.hasNext())
        {
            methodMetaData = (MethodMetaData)iter.next();

            if (methodMetaData.patternMatches(methodName, parameters, true,
                                              remote))
            {
                // always consume the value
                transactionType = methodMetaData.getTransactionType();

                if (!"*".equals(methodMetaData.getMethodName()))
                {
                    break;
                }
            }
        }

        return transactionType;
    }

    public int getMinInstancePoolSize()
    {
        jrun.ejb.metadata.jrun.EJBMetaData jrunEJBMetaData;
        jrunEJBMetaData = (jrun.ejb.metadata.jrun.EJBMetaData)getJRunMetaData();

        return jrunEJBMetaData.getInstancePoolMetaData().getMinInstancePoolSize();
    }

    public Iterator getPermissionMethods()
    {
        return permissionMethods.iterator();
    }

    /**
     * Returns the union of roles from every matching pattern. Example: foo holding role a and *
     * holding role b give {a, b} for foo and {b} for bar. The result is empty both when nothing
     * matches and when any matching pattern is unchecked.
     */
    public Set getMethodPermissions(String methodName, Class[] parameters, boolean remote)
    {
        Set roleNames = new HashSet();
        MethodMetaData methodMetaData;

        // message-driven beans are always matched as non-remote
        if (isMessageDriven())
        {
            remote = false;
        }

        // collect the roles of every matching pattern. if no pattern
        // matches, the result is empty
        Iterator iter = getPermissionMethods();

        while (iter.hasNext())
        {
            methodMetaData = (MethodMetaData)iter.next();

            if (methodMetaData.patternMatches(methodName, parameters, true, remote))
            {
                if (!methodMetaData.isUnchecked())
                {
                    Iterator iterator = methodMetaData.getRoleNames();

                    while (iterator.hasNext())
                    {
                        roleNames.add(iterator.next());
                    }
                }
                else
                {
                    // if any match is unchecked, return empty set.
                    return new HashSet();
                }
            }
        }

        return roleNames;
    }

    public SecurityIdentityMetaData getSecurityIdentityMetaData()
    {
        return this.securityIdentityMetaData;
    }

    public Iterator getTransactionMethods()
    {
        return transactionMethods.iterator();
    }

    public String getTXDomainName()
    {
        jrun.ejb.metadata.jrun.EJBMetaData jrunEJBMetaData;
        jrunEJBMetaData = (jrun.ejb.metadata.jrun.EJBMetaData)getJRunMetaData();

        return jrunEJBMetaData.getTXDomainName();
    }

    public boolean isClusterHome()
    {
        jrun.ejb.metadata.jrun.EJBMetaData jrunEJBMetaData;
        jrunEJBMetaData = (jrun.ejb.metadata.jrun.EJBMetaData)getJRunMetaData();

        return jrunEJBMetaData.isClusterHome();
    }

    public void setClusterHome(boolean enabled)
    {
        jrun.ejb.metadata.jrun.EJBMetaData jrunEJBMetaData;
        jrunEJBMetaData = (jrun.ejb.metadata.jrun.EJBMetaData)getJRunMetaData();

        jrunEJBMetaData.setClusterHome(enabled);
    }

    public boolean isInstancePoolEnabled()
    {
        jrun.ejb.metadata.jrun.EJBMetaData jrunEJBMetaData;
        jrunEJBMetaData = (jrun.ejb.metadata.jrun.EJBMetaData)getJRunMetaData();

        return jrunEJBMetaData.getInstancePoolMetaData().isInstancePoolEnabled();
    }

    public void setInstancePoolEnabled(boolean enabled)
    {
        jrun.ejb.metadata.jrun.EJBMetaData jrunEJBMetaData;
        jrunEJBMetaData = (jrun.ejb.metadata.jrun.EJBMetaData)getJRunMetaData();

        jrunEJBMetaData.getInstancePoolMetaData().setInstancePoolEnabled(enabled);
    }

    public boolean isClusterObject()
    {
        jrun.ejb.metadata.jrun.EJBMetaData jrunEJBMetaData;
        jrunEJBMetaData = (jrun.ejb.metadata.jrun.EJBMetaData)getJRunMetaData();

        return jrunEJBMetaData.isClusterObject();
    }

    public void setClusterObject(boolean enabled)
    {
        jrun.ejb.metadata.jrun.EJBMetaData jrunEJBMetaData;
        jrunEJBMetaData = (jrun.ejb.metadata.jrun.EJBMetaData)getJRunMetaData();

        jrunEJBMetaData.setClusterObject(enabled);
    }

    /**
     * The vendor record is initialized before the superclass and before the bean class is loaded;
     * the cast requires it to be a vendor EJBMetaData.
     */
    @Override
    public void init() throws DeploymentException
    {
        jrun.ejb.metadata.jrun.EJBMetaData jrunEJBMetaData;
        jrunEJBMetaData = (jrun.ejb.metadata.jrun.EJBMetaData)getJRunMetaData();
        jrunEJBMetaData.init();

        super.init();
        initBeanClass();
    }

    /**
     * Loads through the current thread's context class loader, so deployment must run on a thread
     * whose loader can see the bean class; a missing class becomes a DeploymentException.
     */
    public void initBeanClass() throws DeploymentException
    {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();

        try
        {
            beanClass = loader.loadClass(ejbClass);
        }
        catch (ClassNotFoundException ex)
        {
            String message = RB.getString(this,
                                          "EJBMetaData.EJBClassNotFound",
                                          ejbClass);

            throw new DeploymentException(message);
        }
    }

    /**
     * Subclasses report their bean kind; getMethodPermissions uses isMessageDriven to force local
     * matching.
     */
    public abstract boolean isEntity();

    public abstract boolean isMessageDriven();

    /**
     * Checks the per-side cache first. On a miss it scans every exclude pattern without stopping
     * early and caches the method for that side when any pattern matches. Methods that are not
     * excluded are never cached, so they are rescanned on every call. Cache hits compare with
     * Method.equals, which checks the declaring class, name, parameter types and return type.
     */
    public boolean isMethodExcluded(Method method, boolean remote)
    {
        boolean result = false;

        // shortcut for speed.
        if (remote && remoteExcludedMethods.contains(method))
        {
            result = true;
        }
        else if (!remote && localExcludedMethods.contains(method))
        {
            result = true;
        }
        else
        {
            final String name = method.getName();
            final Class[] parameters = method.getParameterTypes();
            MethodMetaData methodMetaData;
            Iterator iter = excludeMethods.iterator();

            while (iter.hasNext())
            {
                methodMetaData = (MethodMetaData)iter.next();

                if (methodMetaData.patternMatches(name, parameters, true,
                                                  remote))
                {
                    result = true;

                    // store the excluded method so we don't have to check patterns
                    // every single time.
                    if (remote)
                    {
                        remoteExcludedMethods.add(method);
                    }
                    else
                    {
                        localExcludedMethods.add(method);
                    }
                }
            }
        }

        return result;
    }

    public abstract boolean isSession();

    public void setBeanClass(Class v)
    {
        this.beanClass = v;
    }

    public void setEJBClass(String v)
    {
        this.ejbClass = v;
    }

    public void setEJBJarMetaData(EJBJarMetaData ejbJarMetaData)
    {
        this.ejbJarMetaData = ejbJarMetaData;
    }

    public void setEJBName(String v)
    {
        this.ejbName = v;
    }

    public void setJNDIName(String jndiName)
    {
        jrun.ejb.metadata.jrun.EJBMetaData jrunEJBMetaData;
        jrunEJBMetaData = (jrun.ejb.metadata.jrun.EJBMetaData)getJRunMetaData();

        jrunEJBMetaData.setJNDIName(jndiName);
    }

    public void setMaxInstancePoolSize(int size)
    {
        jrun.ejb.metadata.jrun.EJBMetaData jrunEJBMetaData;
        jrunEJBMetaData = (jrun.ejb.metadata.jrun.EJBMetaData)getJRunMetaData();

        jrunEJBMetaData.getInstancePoolMetaData().setMaxInstancePoolSize(size);
    }

    public void setMinInstancePoolSize(int size)
    {
        jrun.ejb.metadata.jrun.EJBMetaData jrunEJBMetaData;
        jrunEJBMetaData = (jrun.ejb.metadata.jrun.EJBMetaData)getJRunMetaData();

        jrunEJBMetaData.getInstancePoolMetaData().setMinInstancePoolSize(size);
    }

    public void setSecurityIdentityMetaData(SecurityIdentityMetaData securityIdentityMetaData)
    {
        securityIdentityMetaData.setParent(this);
    }

    public void setTXDomainName(String txDomainName)
    {
        jrun.ejb.metadata.jrun.EJBMetaData jrunEJBMetaData;
        jrunEJBMetaData = (jrun.ejb.metadata.jrun.EJBMetaData)getJRunMetaData();

        jrunEJBMetaData.setTXDomainName(txDomainName);
    }
}
