/*
 * Routes container-managed entity persistence to the container's persistence store by wrapping the
 * bean in an EntityPersistentObject and passing it, with a key, to the store. Most operations call
 * the matching superclass method first; load calls it only after the store has filled the bean. A
 * KeyFactory, built once in the constructor, extracts the primary key from a freshly created bean.
 * Create and the single-object finders record the key returned by the store as the instance ID and
 * as the primary key in its EntityInstanceContext. Create also caches the instance between
 * ejbCreate and ejbPostCreate.
 */
package jrun.ejb.persistence;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Enumeration;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;
import javax.ejb.NoSuchEntityException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;

import jrun.ejb.EntityContainer;
import jrun.ejb.EntityInstance;
import jrun.ejb.EntityInstanceContext;
import jrun.ejb.Instance;
import jrun.ejb.metadata.EntityMetaData;

import solberel.persistence.KeyFactory;
import solberel.persistence.LoadingException;
import solberel.persistence.PersistentObject;
import solberel.persistence.RemovalException;
import solberel.util.ObjectArrayEnumeration;
import solberel.util.RB;
import solberel.util.Trace;

/**
 *  <p>
 *  The gateway to all CMP persistence operations.
 *  </p>
 *
 * @see EntityPersistentObject
 */
public class ContainerManagedEntityPersistenceManager extends EntityPersistenceManager
{
    /**
     * Turns a bean's primary key fields into a key object; non-null for any manager whose
     * constructor returned normally.
     */
    private KeyFactory keyFactory;

    /**
     * A primary key class missing from the container's class loader makes loadClass throw, so no
     * manager is built.
     */
    public ContainerManagedEntityPersistenceManager (EntityContainer entityContainer)
        throws Exception
    {
        super (entityContainer);

        keyFactory = null;

        EntityMetaData entityMetaData =
            (EntityMetaData)entityContainer.getEJBMetaData();

        // Use the container's classloader.
        ClassLoader classLoader = entityContainer.getClassLoader();

        // First, resolve the entity bean's primary key class.
        Class pkClass = classLoader.loadClass(entityMetaData.getPrimKeyClass());

        // Now create the key factory.
        keyFactory = new KeyFactory(pkClass,
                                    entityMetaData.getPrimaryKeyFields(),
                                    entityMetaData.getPrimaryKeyField(entityMetaData.getPrimKeyField()));
    }

    public void create (Instance instance, Method createMethod, Object[] args) 
        throws Exception
    {
        if (Trace.ejb) {
            Trace.trace ("ContainerManagedEntityPersistenceManager.create()");
        }

        // Runs first so the key below is taken from the bean after ejbCreate has set its fields.
        super.ejbCreate (instance, createMethod, args);

        // Extract PK from ejb instance.
        Object key = keyFactory.createKey ((EntityBean)instance.getEnterpriseBean());

        // Create a persistent object to be stored with this key.
        PersistentObject object = new EntityPersistentObject((EntityBean)instance.getEnterpriseBean());

        // The store may hand back a different key object; from here on only the returned one is
        // used, and null means nothing was created, which becomes a CreateException.
        key = entityContainer.getPersistenceStore().create (key, object, createMethod, args);
        if(key == null) {
            String msg = RB.getString(this, "ContainerManagedEntityPersistenceManager.CreateNull");
            throw new CreateException(msg);
        }

        // Cache the instance.
        instance.setID (key);
        ( (EntityInstanceContext)instance.getInstanceContext()).setPrimaryKey(key);
        // The instance is cached under its key before ejbPostCreate runs, so it is already
        // registered when post-create code executes.
        entityContainer.getInstanceCache().insert (key, instance);
        ((EntityInstance)instance).setCached(true);

        super.ejbPostCreate (instance, createMethod, args);

        if (Trace.ejb) {
            Trace.trace ("ContainerManagedEntityPersistenceManager.create(): key = " + key);
        }
    }

    public void findByPrimaryKey (Instance instance, Method finderMethod, Object[] args) 
        throws Exception
    {
        try {
            super.findEntity(instance, finderMethod, args);
        }
        catch(ObjectNotFoundException e) {
            // The persistence store lookup below decides whether the entity exists.
        }

        // The first argument is taken as the primary key; an empty argument array throws
        // ArrayIndexOutOfBoundsException here.
        Object primaryKey = args[0];
        PersistentObject object = new EntityPersistentObject((EntityBean)instance.getEnterpriseBean());
        // The key returned by the store, not args[0], becomes the instance ID; null means no such
        // entity.
        Object key = entityContainer.getPersistenceStore().findByPrimaryKey(primaryKey, object);
        if(key == null) {
            String msg = RB.getString(this, "ContainerManagedEntityPersistenceManager.NotFound", primaryKey);
            throw new ObjectNotFoundException(msg);
        }

        instance.setID(key);
        ( (EntityInstanceContext)instance.getInstanceContext()).setPrimaryKey(key);
    }

    public void findEntity (Instance instance, Method finderMethod, Object[] args) 
        throws Exception
    {
        try {
            super.findEntity(instance, finderMethod, args);
        }
        catch(ObjectNotFoundException e) {
            // The persistence store lookup below decides whether the entity exists.
        }

        PersistentObject object = new EntityPersistentObject((EntityBean)instance.getEnterpriseBean());
        Collection c = entityContainer.getPersistenceStore().findBy(finderMethod, args, object);

        // Unless exactly one item is found, this finder must return an error.
        if (c.size() < 1) {
            // For example, a finder matching two rows throws FinderException rather than picking
            // one.
            throw new ObjectNotFoundException();
        }
        else if (c.size() > 1) {
            throw new FinderException();
        }

        // Exactly one key exists at this point, so a single next() is enough.
        Object key = c.iterator().next();
        instance.setID (key);
        ( (EntityInstanceContext)instance.getInstanceContext()).setPrimaryKey(key);
    }

    public Collection findEntityCollection (Instance instance, Method finderMethod, Object[] args)
        throws Exception
    {
        super.findEntityCollection(instance, finderMethod, args);

        PersistentObject object = new EntityPersistentObject((EntityBean)instance.getEnterpriseBean());
        // Returns the store's collection as is, without copying it.
        return entityContainer.getPersistenceStore().findBy(finderMethod, args, object);
    }

    public Enumeration findEntityEnumeration (Instance instance, Method finderMethod, Object[] args)
        throws Exception
    {
        super.findEntityEnumeration(instance, finderMethod, args);

        PersistentObject object = new EntityPersistentObject((EntityBean)instance.getEnterpriseBean());

        Collection c = entityContainer.getPersistenceStore().findBy(finderMethod, args, object);
        // Copies the found keys into an array, so the enumeration is a snapshot of the result.
        return new ObjectArrayEnumeration(c.toArray());
    }

    public void load (Instance instance) throws EJBException, NoSuchEntityException
    {
        if (Trace.ejb) {
            Trace.trace ("ContainerManagedEntityPersistenceManager: loading " + instance.getID());
        }

        PersistentObject object = new EntityPersistentObject((EntityBean)instance.getEnterpriseBean());
 
        try {
            entityContainer.getPersistenceStore().load (instance.getID(), object);
        } catch (LoadingException e) {
            // A store LoadingException means the row is gone and is reported as
            // NoSuchEntityException; any other failure becomes EJBException.
            throw new NoSuchEntityException (e);
        } catch (Exception e) {
            throw new EJBException (e);
        }

        // Reached only after the store has filled the bean successfully.
        super.load (instance);
    }

    public void remove (Instance instance, Method removeMethod, Object[] args) 
        throws EJBException, RemoveException
    {
        // If the superclass throws RemoveException, the store is never touched.
        super.remove (instance, removeMethod, args);

        if (Trace.ejb) {
            Trace.trace ("ContainerManagedEntityPersistenceManager: removing " + instance.getID());
        }

        PersistentObject object = new EntityPersistentObject((EntityBean)instance.getEnterpriseBean());
        try {
            entityContainer.getPersistenceStore().remove (instance.getID(), object, removeMethod, args);
        } catch (RemovalException e) {
            // A RemovalException from the store is reported as NoSuchEntityException, other
            // failures as EJBException.
            throw new NoSuchEntityException (e);
        } catch (Exception e) {
            throw new EJBException (e);
        }
    }

    public void store (Instance instance) throws EJBException
    {
        if (Trace.ejb) {
            Trace.trace ("ContainerManagedEntityPersistenceManager: storing " + instance.getID());
        }

        // Runs before the write, so whatever the superclass does to the bean is included in what
        // is stored.
        super.store (instance);

        PersistentObject object = new EntityPersistentObject((EntityBean)instance.getEnterpriseBean());
        try {
            entityContainer.getPersistenceStore().store (instance.getID(), object);
        } catch (Exception e) {
            // The error is logged only with debug enabled, but the EJBException is thrown either
            // way.
            if(getLogger().isDebugEnabled()) {
                getLogger().logError(e);
            }

            throw new EJBException (e);
        }
    }
}
