/*
 * Holds one parsed ejb-jar deployment descriptor and, in init, cross-links its parts before the
 * beans are used. init first copies the assembly descriptor's method permissions, exclude list and
 * container transactions onto the beans they name. It then attaches each relationship to its two
 * entity beans and pairs every standard bean with a vendor-side record from the jrun package,
 * creating an empty record when none was supplied. Finally it builds one EjbQLDriver that all
 * entities share. Every lookup by bean name goes through getEnterpriseBean. The vendor descriptor,
 * temporary directory and driver are transient, so Java serialization leaves them out.
 */
package jrun.ejb.metadata;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import jrun.deployment.DeploymentException;
import jrun.ejb.ejbql.EjbQLDriver;
import jrun.ejb.ejbql.EjbQLParseException;
import jrun.ejb.metadata.jrun.JRunEJBJarMetaData;
import jrun.j2ee.metadata.DescriptionMetaData;
import jrun.j2ee.metadata.IconMetaData;

import solberel.util.RB;

public class EJBJarMetaData extends DescriptionMetaData
{
    private String displayName;
    private IconMetaData iconMetaData;
    private EnterpriseBeansMetaData enterpriseBeansMetaData;
    private RelationshipsMetaData relationshipsMetaData;
    private AssemblyDescriptorMetaData assemblyDescriptorMetaData;

    private String ejbClientJar;

    /**
     * Vendor descriptor, normally supplied through setJRunEJBJarMetaData before init; init creates
     * an empty one if it is still null. getDefaultDataSource and the init* methods read it, so
     * they must not run before one of those two has happened.
     */
    private transient JRunEJBJarMetaData jrunEJBJarMetaData;
    private transient String temporaryDirectory;
    /**
     * Built once by initEJBQL and shared by every entity bean; init skips initEJBQL when this is
     * already set, so a repeated init reuses the same driver.
     */
    private transient EjbQLDriver ejbqlDriver;

    public EJBJarMetaData(String tempDirectory)
    {
        this.temporaryDirectory = tempDirectory;
        addAcronym("EJB");
    }

    public AssemblyDescriptorMetaData getAssemblyDescriptorMetaData()
    {
        return this.assemblyDescriptorMetaData;
    }

    /**
     * Uses the data source named by the vendor descriptor, falling back to the fixed name
     * "DefaultDataSource" when the descriptor names none.
     */
    public String getDefaultDataSource()
    {
        String defaultDataSource = jrunEJBJarMetaData.getSource();

        if (defaultDataSource == null)
        {
            defaultDataSource = "DefaultDataSource";
        }

        return defaultDataSource;
    }

    public String getDisplayName()
    {
        return this.displayName;
    }

    public String getEJBClientJar()
    {
        return this.ejbClientJar;
    }

    public EJBMetaData getEnterpriseBean(String ejbName)
    {
        // linear search over all enterprise beans by name
        Iterator iterator = enterpriseBeansMetaData.getEnterpriseBeans();
        EJBMetaData enterpriseBean = null;
        EJBMetaData ejbMetaData = null;

        while (iterator.hasNext())
        {
            ejbMetaData = (EJBMetaData)iterator.next();

            // The first bean in iteration order whose name equals ejbName is returned, so a later
            // bean with a duplicate name is never found; the result stays null when nothing
            // matches, and callers must check for that.
            if (ejbMetaData.getEJBName().equals(ejbName))
            {
                enterpriseBean = ejbMetaData;
                break;
            }
        }

        return enterpriseBean;
    }

    public Iterator getEnterpriseBeans()
    {
        return this.enterpriseBeansMetaData.getEnterpriseBeans();
    }

    public EnterpriseBeansMetaData getEnterpriseBeansMetaData()
    {
        return this.enterpriseBeansMetaData;
    }

    public IconMetaData getIconMetaData()
    {
        return this.iconMetaData;
    }

    public JRunEJBJarMetaData getJRunEJBJarMetaData()
    {
        return this.jrunEJBJarMetaData;
    }

    public RelationshipsMetaData getRelationshipsMetaData()
    {
        return this.relationshipsMetaData;
    }

    public String getTemporaryDirectory()
    {
        return this.temporaryDirectory;
    }


    /**
     * The order of steps matters: permissions and transactions only need the beans to exist, while
     * relationships must be attached before the entity beans are initialized and before initEJBQL
     * calls initRelationships on each entity.
     */
    public void init() throws DeploymentException
    {
        // assemblyDescriptorMetaData may be null
        if (assemblyDescriptorMetaData != null)
        {
            initMethodPermissions();
            initTransactionMethods();
        }

        if (relationshipsMetaData != null)
        {
            initRelationships();
        }

        // preinit jrun ejb metadata
        if (jrunEJBJarMetaData == null)
        {
            // With no vendor descriptor supplied, an empty one is created here so that each bean
            // below can still get a vendor record to pair with.
            jrunEJBJarMetaData = new JRunEJBJarMetaData();
        }

        jrun.ejb.metadata.jrun.EnterpriseBeansMetaData enterprisebeans =
                jrunEJBJarMetaData.getEnterpriseBeansMetaData();

        // The vendor bean container is also created on demand, because the init*Beans methods look
        // up and add vendor records through it.
        if (enterprisebeans == null)
        {
            enterprisebeans = new jrun.ejb.metadata.jrun.EnterpriseBeansMetaData();
            jrunEJBJarMetaData.setEnterpriseBeansMetaData(enterprisebeans);
        }

        // Each bean is paired with its vendor record before its own init runs, since
        // EJBMetaData.init reads that record through getJRunMetaData.
        initEntityBeans();
        initMessageDrivenBeans();
        initSessionBeans();

        if (ejbqlDriver == null)
        {
            initEJBQL();
        }
    }

    /**
     * For each entity, finds the vendor record with the same EJB name or creates and registers a
     * new one. The two are then linked in both directions, and the entity's init runs last.
     */
    public void initEntityBeans() throws DeploymentException
    {
        jrun.ejb.metadata.jrun.EnterpriseBeansMetaData enterprisebeans =
                jrunEJBJarMetaData.getEnterpriseBeansMetaData();

        Iterator iter = enterpriseBeansMetaData.getEntities();
        EntityMetaData entity;

        while (iter.hasNext())
        {
            entity = ((EntityMetaData)iter.next());
            entity.setEJBJarMetaData(this);

            jrun.ejb.metadata.jrun.EJBMetaData ejb = enterprisebeans.getEnterpriseBean(entity.getEJBName());

            jrun.ejb.metadata.jrun.EntityMetaData enterpriseBean = null;

            if (ejb != null)
            {
                // A vendor record of another kind registered under this name makes this cast throw
                // ClassCastException.
                enterpriseBean = (jrun.ejb.metadata.jrun.EntityMetaData)ejb;
            }
            else
            {
                enterpriseBean = new jrun.ejb.metadata.jrun.EntityMetaData();

                enterpriseBean.setEJBName(entity.getEJBName());

                enterprisebeans.addEntity(enterpriseBean);
            }

            entity.setJRunMetaData(enterpriseBean);
            // Only entities get the reverse link from the vendor record back to the standard bean;
            // the message-driven and session paths set the forward link alone.
            enterpriseBean.setEntityMetaData(entity);

            // call into EntityMetaData init here.
            entity.init();
        }
    }

    /**
     * Same pairing as for entities, but an existing vendor record is used through the general type
     * without a cast.
     */
    public void initMessageDrivenBeans() throws DeploymentException
    {
        jrun.ejb.metadata.jrun.EnterpriseBeansMetaData enterprisebeans =
                jrunEJBJarMetaData.getEnterpriseBeansMetaData();

        Iterator iter = enterpriseBeansMetaData.getMessageDrivens();
        MessageDrivenMetaData messageDriven;
        jrun.ejb.metadata.jrun.MessageDrivenMetaData enterpriseBean;

        jrun.ejb.metadata.jrun.EJBMetaData ejb;

        while (iter.hasNext())
        {
            messageDriven = (MessageDrivenMetaData)iter.next();
            messageDriven.setEJBJarMetaData(this);

            ejb = enterprisebeans.getEnterpriseBean(messageDriven.getEJBName());

            if (ejb != null)
            {
                messageDriven.setJRunMetaData(ejb);
            }
            else
            {
                enterpriseBean =
                        new jrun.ejb.metadata.jrun.MessageDrivenMetaData();

                enterpriseBean.setEJBName(messageDriven.getEJBName());

                messageDriven.setJRunMetaData(enterpriseBean);
                enterprisebeans.addMessageDriven(enterpriseBean);
            }

            // call into MessageDrivenMetaData init here.
            messageDriven.init();
        }
    }

    /**
     * For each method-permission element, every listed method receives that element's role names
     * and unchecked flag and is added to the bean it names. A name that matches no bean aborts
     * deployment with a DeploymentException. The exclude-list methods are then appended to their
     * beans.
     */
    public void initMethodPermissions() throws DeploymentException
    {
        Iterator iter = assemblyDescriptorMetaData.getMethodPermissions();
        Iterator iterator;

        while (iter.hasNext())
        {
            MethodPermissionMetaData methodPermissionMetaData =
                    (MethodPermissionMetaData)iter.next();

            // order of processing does not matter, as permissions
            // directives unioned together
            Set roles = new HashSet();
            boolean unchecked = methodPermissionMetaData.isUnchecked();
            MethodMetaData methodMetaData;
            String ejbName;
            EJBMetaData ejbMetaData;
            String msg;

            iterator = methodPermissionMetaData.getRoleNames();

            while (iterator.hasNext())
            {
                roles.add(iterator.next());
            }

            iterator = methodPermissionMetaData.getMethods();

            while (iterator.hasNext())
            {
                methodMetaData = (MethodMetaData)iterator.next();
                // Roles are added to any the method already has, while the unchecked flag is
                // overwritten; merging with earlier patterns for the same bean happens in
                // EJBMetaData.addMethodPermission.
                methodMetaData.addRoleNames(roles);
                methodMetaData.setUnchecked(unchecked);

                // add method permission to each ejb metadata referenced.
                ejbName = methodMetaData.getEJBName();
                ejbMetaData = getEnterpriseBean(ejbName);

                if (ejbMetaData == null)
                {
                    // no enterprise bean with the referenced name
                    msg = RB.getString(this,
                                       "EJBJarMetaData.PermissionEJBNotFound",
                                       ejbName, methodMetaData.getMethodName());

                    throw new DeploymentException(msg);
                }
                ejbMetaData.addMethodPermission(methodMetaData);
            }
        }

        // The exclude list is optional; when it is absent, no bean gets exclude patterns.
        ExcludeListMetaData exclude = assemblyDescriptorMetaData.getExcludeListMetaData();

        if (exclude != null)
        {
            iterator = exclude.getMethods();

            while (iterator.hasNext())
            {
                MethodMetaData methodMetaData = (MethodMetaData)iterator.next();

                // add exclude method to the referenced ejb metadata.
                String ejbName = methodMetaData.getEJBName();
                EJBMetaData ejbMetaData = getEnterpriseBean(ejbName);

                ejbMetaData.addExcludeMethod(methodMetaData);
            }
        }
    }

    /**
     * Create various EJB-QL structures after all methods are imported. This
     * is after read metadata, on an ejbjar level.
     */
    public void initEJBQL() throws DeploymentException
    {
        try
        {
            // The driver is given this whole jar so queries can refer to any bean; a parse failure
            // aborts deployment as a DeploymentException that keeps the cause.
            ejbqlDriver = new EjbQLDriver(this);
        }
        catch (EjbQLParseException ex)
        {
            throw new DeploymentException("Could not Initialized EJBQLDriver ", ex);
        }

        Iterator iter = enterpriseBeansMetaData.getEntities();
        EntityMetaData entity;

        // For each entity the order is fixed: relationships first, then the shared driver is set,
        // then queries are built, so initEJBQLQueries runs with a driver already present.
        while (iter.hasNext())
        {
            entity = (EntityMetaData)iter.next();

            entity.initRelationships();
            entity.setEJBQLDriver(ejbqlDriver);
            entity.initEJBQLQueries();
        }
    }

    /**
     * Each relation is added to both of its entity beans. Each role is owned by the entity its own
     * source names, and each role's partner is the opposite role. Example: for a relation whose
     * sink source names Order and whose source source names LineItem, both entities get the
     * relation. The sink role and its source are owned by Order, the source role and its source by
     * LineItem, and each role points at the other as partner.
     */
    public void initRelationships()
    {
        // connect relationships
        Iterator relations = relationshipsMetaData.getEJBRelations();
        EJBRelationMetaData relation;

        while (relations.hasNext())
        {
            relation = (EJBRelationMetaData)relations.next();

            EJBRelationshipRoleMetaData sinkRoleMetaData =
                    relation.getSinkEJBRelationshipRoleMetaData();

            RelationshipRoleSourceMetaData sinkSourceMetaData =
                    sinkRoleMetaData.getRelationshipRoleSourceMetaData();

            EJBRelationshipRoleMetaData sourceRoleMetaData =
                    relation.getSourceEJBRelationshipRoleMetaData();

            RelationshipRoleSourceMetaData sourceSourceMetaData =
                    sourceRoleMetaData.getRelationshipRoleSourceMetaData();

            String sinkName = sinkSourceMetaData.getEJBName();
            // The cast assumes the named bean is an entity; a session or message-driven bean named
            // here throws ClassCastException.
            EntityMetaData entity =
                    (EntityMetaData)getEnterpriseBean(sinkName);

            entity.addRelationship(relation);
            sinkRoleMetaData.setOwner(entity);
            sinkSourceMetaData.setOwner(entity);
            sourceRoleMetaData.setPartner(sinkRoleMetaData);

            // now reflexively add to other side
            String sourceName = sourceSourceMetaData.getEJBName();
            entity = (EntityMetaData)getEnterpriseBean(sourceName);

            entity.addRelationship(relation);
            sourceRoleMetaData.setOwner(entity);
            sourceSourceMetaData.setOwner(entity);
            sinkRoleMetaData.setPartner(sourceRoleMetaData);
        }
    }

    /**
     * Same pairing as for message-driven beans: an existing vendor record is reused, otherwise a
     * new session record is created, named and registered before the session's init runs.
     */
    public void initSessionBeans() throws DeploymentException
    {
        jrun.ejb.metadata.jrun.EnterpriseBeansMetaData enterprisebeans =
                jrunEJBJarMetaData.getEnterpriseBeansMetaData();

        Iterator iter = enterpriseBeansMetaData.getSessions();
        SessionMetaData session;
        jrun.ejb.metadata.jrun.EJBMetaData ejb;
        jrun.ejb.metadata.jrun.SessionMetaData enterpriseBean;

        while (iter.hasNext())
        {
            session = ((SessionMetaData)iter.next());
            session.setEJBJarMetaData(this);

            ejb = enterprisebeans.getEnterpriseBean(session.getEJBName());

            if (ejb != null)
            {
                session.setJRunMetaData(ejb);
            }
            else
            {
                enterpriseBean = new jrun.ejb.metadata.jrun.SessionMetaData();

                enterpriseBean.setEJBName(session.getEJBName());

                session.setJRunMetaData(enterpriseBean);
                enterprisebeans.addSession(enterpriseBean);
            }

            // call into SessionMetaData init here.
            session.init();
        }
    }

    /**
     * Imports transaction elements from the assembly descriptor into the
     * referenced enterprise beans.
     */
    public void initTransactionMethods() throws DeploymentException
    {
        Iterator iter = assemblyDescriptorMetaData.getContainerTransactions();
        Iterator iterator;

        while (iter.hasNext())
        {
            ContainerTransactionMetaData containerTransaction =
                    (ContainerTransactionMetaData)iter.next();

            iterator = containerTransaction.getMethods();

            while (iterator.hasNext())
            {
                MethodMetaData methodMetaData = (MethodMetaData)iterator.next();

                // Each method copies its container-transaction element's type before it is
                // appended. The bean keeps these in arrival order, and
                // EJBMetaData.getMethodTransactionType depends on that order when patterns
                // overlap.
                methodMetaData.setTransactionType(containerTransaction.getTransactionType());
                String ejbName = methodMetaData.getEJBName();

                // add method transaction to each ejb metadata referenced.
                EJBMetaData ejbMetaData = getEnterpriseBean(ejbName);

                // A transaction naming an unknown bean aborts deployment, the same as for method
                // permissions.
                if (ejbMetaData == null)
                {
                    // no enterprise bean with the referenced name
                    String msg = RB.getString(this,
                                              "EJBJarMetaData.TransactionEJBNotFound",
                                              ejbName, methodMetaData.getMethodName());

                    throw new DeploymentException(msg);
                }
                ejbMetaData.addMethodTransaction(methodMetaData);
            }
        }
    }

    public void setAssemblyDescriptorMetaData(AssemblyDescriptorMetaData assemblyDescriptorMetaData)
    {
        assemblyDescriptorMetaData.setParent(this);
    }

    public void setDisplayName(String v)
    {
        this.displayName = v;
    }

    public void setEJBClientJar(String v)
    {
        this.ejbClientJar = v;
    }

    public void setIconMetaData(IconMetaData iconMetaData)
    {
        iconMetaData.setParent(this);
    }

    /**
     * Must be called before init for the vendor settings to take effect; otherwise init
     * substitutes an empty descriptor.
     */
    public void setJRunEJBJarMetaData(JRunEJBJarMetaData jrunEJBJarMetaData)
    {
        this.jrunEJBJarMetaData = jrunEJBJarMetaData;
    }

    public void setRelationshipsMetaData(RelationshipsMetaData relationshipsMetaData)
    {
        relationshipsMetaData.setParent(this);
    }

    public void setTemporaryDirectory(String v)
    {
        this.temporaryDirectory = v;
    }
}
