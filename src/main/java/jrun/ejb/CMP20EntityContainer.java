package jrun.ejb;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.EnterpriseBean;
import javax.ejb.FinderException;
import javax.ejb.NoSuchEntityException;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.transaction.xa.Xid;

import jrun.deployment.DeploymentException;
import jrun.ejb.ejbql.EjbQLQuery;
import jrun.ejb.invocation.ClientInvocationHandlerImpl;
import jrun.ejb.metadata.CMRFieldMetaData;
import jrun.ejb.metadata.EJBRelationMetaData;
import jrun.ejb.metadata.EJBRelationshipRoleMetaData;
import jrun.ejb.metadata.EntityMetaData;
import jrun.ejb.metadata.RelationshipRoleSourceMetaData;
import jrun.ejb.persistence.EntityPersistenceManager;
import jrun.naming.JndiSecurityHelper;

import solberel.persistence.PersistenceStore;
import tyrex.tm.TyrexTransactionManager;
import solberel.util.ClassUtil;
import solberel.util.RB;
import solberel.util.StringUtils;
import solberel.util.Trace;

/**
 * Container for CMP 2.0 entity beans that keeps container-managed relationships in step on both
 * sides. A cmr field in the bean holds primary keys, never proxies. A single-valued field holds
 * one key and a collection-valued field holds a Collection of keys. The field A holds is a
 * collection when B's role multiplicity is "Many", and B's field is a collection when A's role is
 * "Many". Multiplicities are compared ignoring case. Every helper that changes a partner stores
 * that partner through the partner's own container, while this side's instance is only marked
 * dirty.
 */
public class CMP20EntityContainer extends EntityContainer {

	/**
	 * EJB name to peer CMP20EntityContainer, filled in init. A name missing from the map yields
	 * null, and the callers below dereference the result without a check.
	 */
	private Map cmp20EntityContainers = new HashMap();
	/**
	 * Cache of relationship collections: cmr field name, then entity id, then EntityCollection. It
	 * is keyed by field name alone, so beans sharing a field name share the outer map and differ
	 * only by id.
	 */
	private Map globalEntityCollections = new HashMap();

public CMP20EntityContainer() throws Exception {
}
private void addAssignments(EntityInstance a1EntityInstance, Object b2PrimaryKey,
							EJBRelationshipRoleMetaData ejbRelationshipRoleMetaData,
							EJBRelationshipRoleMetaData partnerEJBRelationshipRoleMetaData) throws Exception {
	// Adds B2 to A1's collection-valued field and sets B2's back-reference to A1. When A's role is
	// "One", a B can belong to one A only, so B2 is first taken out of its current A2, which is
	// then stored. B2 is stored before A1 is touched; A1 is only marked dirty.
	CMRFieldMetaData cmrFieldMetaData = ejbRelationshipRoleMetaData.getCMRFieldMetaData();
	String fieldName = cmrFieldMetaData.getCMRFieldName();
	if (Trace.ejb) Trace.trace("CMP20EntityContainer.addAssignments: ejbName = " + getEJBMetaData().getEJBName() + ", b2PrimaryKey = " + b2PrimaryKey + ", fieldName = " + fieldName);
	RelationshipRoleSourceMetaData relationshipRoleSourceMetaData = ejbRelationshipRoleMetaData.getRelationshipRoleSourceMetaData();
	String ejbName = relationshipRoleSourceMetaData.getEJBName();
	EnterpriseBean a1 = a1EntityInstance.getEnterpriseBean();
	// Get information for second (i.e. partner) entity bean
	CMRFieldMetaData partnerCMRFieldMetaData = partnerEJBRelationshipRoleMetaData.getCMRFieldMetaData();
	RelationshipRoleSourceMetaData partnerRelationshipRoleSourceMetaData =
		partnerEJBRelationshipRoleMetaData.getRelationshipRoleSourceMetaData();
	String partnerEJBName = partnerRelationshipRoleSourceMetaData.getEJBName();
	// Load B2 instance
	EntityInstance b2EntityInstance = loadRelatedInstance(partnerEJBName, b2PrimaryKey);
	if (ejbRelationshipRoleMetaData.getMultiplicity().equalsIgnoreCase("One")) {
		// Unlink current A of B2
		EntityInstance a2EntityInstance = null;
		if (partnerCMRFieldMetaData != null) {
			// Load A2 instance from B2 instance
			Object a2PrimaryKey = getCMRField(b2EntityInstance.getEnterpriseBean(), partnerCMRFieldMetaData.getCMRFieldName());
			if (a2PrimaryKey != null) {
				a2EntityInstance = loadRelatedInstance(ejbName, a2PrimaryKey);
			}
		} else {
			// B has no cmr field back to A, so the current A2 is found by a store query on this
			// side's foreign key. A failed query yields null and no unlink.
			a2EntityInstance = loadInstanceByForeignKey(cmrFieldMetaData.getCMRFieldName(), b2PrimaryKey);
		}
		// Remove relationship from existing (i.e. a2)
		if (a2EntityInstance != null) {
			if (Trace.ejb) Trace.trace("CMP20EntityContainer.addAssignments: unlink A2 from B2");
			// Unlink A2 from B2 (i.e. remove B2 from collection in A2)
			if (partnerEJBRelationshipRoleMetaData.getMultiplicity().equalsIgnoreCase("Many")) {
				// Get primary key collection of B's
				Collection bPrimaryKeys = (Collection)getCMRField(a2EntityInstance.getEnterpriseBean(), fieldName);
				if (Trace.ejb) Trace.trace("CMP20EntityContainer.addAssignments: bPrimaryKeys = " + bPrimaryKeys);
				// Remove link
				if (bPrimaryKeys != null) {
					bPrimaryKeys.remove(b2PrimaryKey);
				}
			} else {
				// Remove link
				setCMRField(a2EntityInstance.getEnterpriseBean(), fieldName, null);
			}
			// Set instance dirty
			a2EntityInstance.setDirty(true);
			// Persist modified a2
			storeRelatedInstance(ejbName, a2EntityInstance);
		}
		// Unlink B2 from A2 (i.e. assign A1 to B2)
		if (partnerCMRFieldMetaData != null) {
			if (Trace.ejb) Trace.trace("CMP20EntityContainer.addAssignments: link B2 to A1");
			// Link B2 to A1
			setCMRField(b2EntityInstance.getEnterpriseBean(), partnerCMRFieldMetaData.getCMRFieldName(), a1EntityInstance.getID());
		}
	} else {
		// Link B2 to A1
		if (partnerCMRFieldMetaData != null) {
			if (Trace.ejb) Trace.trace("CMP20EntityContainer.addAssignments: link B2 to A1");
			// Get or create B's reference collection
			Collection aPrimaryKeys = (Collection)getCMRField(b2EntityInstance.getEnterpriseBean(), 
															  partnerCMRFieldMetaData.getCMRFieldName());
			if (aPrimaryKeys == null) {
				aPrimaryKeys = new ArrayList();
				// Create A's primary key and add to b
				aPrimaryKeys.add(a1EntityInstance.getID());
				// Set field
				setCMRField(b2EntityInstance.getEnterpriseBean(), partnerCMRFieldMetaData.getCMRFieldName(), aPrimaryKeys);
			} else {
				// Add a1's primary key to B's primary key collection
				aPrimaryKeys.add(a1EntityInstance.getID());
			}
		}
	}
	// Persist modified b2
	b2EntityInstance.setDirty(true);
	storeRelatedInstance(partnerEJBName, b2EntityInstance);
	// Link A1 to B2
	if (Trace.ejb) Trace.trace("CMP20EntityContainer.addAssignments link A1 to B2");
	// Get or create B's reference collection
	Collection bCollection = (Collection)getCMRField(a1, fieldName);
	// Keys are appended with no duplicate check, so when the field is a List, such as the one
	// created below, adding the same B twice stores its key twice.
	if (bCollection != null) {
		// Add B's primary key to A's primary key collection
		bCollection.add(b2PrimaryKey);
	} else {
		bCollection = new ArrayList();
		bCollection.add(b2PrimaryKey);
		// Set field
		setCMRField(a1, fieldName, bCollection);
	}
	// Set instance dirty
	a1EntityInstance.setDirty(true);
}
/**
 * Creates the per-field map on first use; a later collection for the same field and id replaces
 * the earlier one.
 */
private void addEntityCollection(String fieldName, Object id, EntityCollection entityCollection) {
	synchronized (globalEntityCollections) {
		Map fieldEntityCollections = (Map)globalEntityCollections.get(fieldName);
		if (fieldEntityCollections == null) {
			fieldEntityCollections = new HashMap();
			globalEntityCollections.put(fieldName, fieldEntityCollections);
		}
		fieldEntityCollections.put(id, entityCollection);
	}
}
private void cascadeDelete(EnterpriseBean enterpriseBean) throws RemoteException, RemoveException {
	// Deletes the related entities on roles marked cascade-delete, using the keys still held in
	// the removed bean's cmr fields. Each related entity is removed through its own container,
	// which runs the same unlink and cascade steps for it, so deletes chain across relationships.
	// Any failure is printed and thrown as RemoveException.
	if (Trace.ejb) Trace.trace("CMP20EntityContainer.cascadeDelete: ejbName = " + getEJBMetaData().getEJBName());
	try {
		EntityMetaData entityMetaData =  (EntityMetaData)getEJBMetaData();
		Iterator iterator = entityMetaData.getRelationships().iterator();
		while (iterator.hasNext()) {
			EJBRelationMetaData ejbRelationMetaData = (EJBRelationMetaData)iterator.next();
			// Get sink EJB meta data
			EJBRelationshipRoleMetaData sinkEJBRelationshipRoleMetaData = ejbRelationMetaData.getSinkEJBRelationshipRoleMetaData();
			RelationshipRoleSourceMetaData sinkRelationshipRoleSourceMetaData = sinkEJBRelationshipRoleMetaData.getRelationshipRoleSourceMetaData();
			String sinkEJBName = sinkRelationshipRoleSourceMetaData.getEJBName();
			CMRFieldMetaData sinkCMRFieldMetaData = sinkEJBRelationshipRoleMetaData.getCMRFieldMetaData();
			// Get source EJB meta data
			EJBRelationshipRoleMetaData sourceEJBRelationshipRoleMetaData = ejbRelationMetaData.getSourceEJBRelationshipRoleMetaData();
			RelationshipRoleSourceMetaData sourceRelationshipRoleSourceMetaData = sourceEJBRelationshipRoleMetaData.getRelationshipRoleSourceMetaData();
			String sourceEJBName = sourceRelationshipRoleSourceMetaData.getEJBName();
			CMRFieldMetaData sourceCMRFieldMetaData = sourceEJBRelationshipRoleMetaData.getCMRFieldMetaData();
			// If this bean is the sink and the source role cascades deletes, remove the related source entities
			if (sinkEJBName.equals(entityMetaData.getEJBName()) && sourceEJBRelationshipRoleMetaData.isCascadeDelete()) {
				if (Trace.ejb) Trace.trace("CMP20EntityContainer.cascadeDelete: sink EJB name = " + sinkEJBName);
				if (sinkCMRFieldMetaData != null) {
					String cmpFieldType = sinkCMRFieldMetaData.getCMRFieldType();
					// A cmr type of java.util.Collection or java.util.Set, in any letter case,
					// means the field holds a collection of keys; any other type is read as one
					// key.
					if ("java.util.Collection".equalsIgnoreCase(cmpFieldType) || "java.util.Set".equalsIgnoreCase(cmpFieldType)) {
						// Get primary keys from Collection
						Collection collection = (Collection)getCMRField(enterpriseBean, sinkCMRFieldMetaData.getCMRFieldName());
						// Load and remove related entities
						remove(sourceEJBName, collection);
					} else {
						// Get target container
						CMP20EntityContainer cmp20EntityContainer = (CMP20EntityContainer)cmp20EntityContainers.get(sourceEJBName);
						cmp20EntityContainer.getEJBMetaData();
						// Get primary key
						Object primaryKey = getCMRField(enterpriseBean, sinkCMRFieldMetaData.getCMRFieldName());
						// Load instance
						if (primaryKey != null) {
							EntityInstance entityInstance = loadRelatedInstance(sourceEJBName, primaryKey);
							// Remove instance
							if (entityInstance != null) {
								cmp20EntityContainer.remove(entityInstance, null, null);
							}
						}
					}
				}
			}
			// If this bean is the source and the sink role cascades deletes, remove the related sink entities
			else if (sourceEJBName.equals(entityMetaData.getEJBName()) && sinkEJBRelationshipRoleMetaData.isCascadeDelete()) {
				if (Trace.ejb) Trace.trace("CMP20EntityContainer.cascadeDelete: source EJB name = " + sourceEJBName);
				if (sourceCMRFieldMetaData != null) {
					String cmrFieldType = sourceCMRFieldMetaData.getCMRFieldType();
					if ("java.util.Collection".equalsIgnoreCase(cmrFieldType) || "java.util.Set".equalsIgnoreCase(cmrFieldType)) {
						// Get primary keys from Collection
						Collection collection = (Collection)getCMRField(enterpriseBean, sourceCMRFieldMetaData.getCMRFieldName());
						// Load and remove related entities
						remove(sinkEJBName, collection);
					} else {
						// Get target container
						CMP20EntityContainer cmp20EntityContainer = (CMP20EntityContainer)cmp20EntityContainers.get(sinkEJBName);
						cmp20EntityContainer.getEJBMetaData();
						// Get primary key
						Object primaryKey = getCMRField(enterpriseBean, sourceCMRFieldMetaData.getCMRFieldName());
						// Load instance
						if (primaryKey != null) {
							EntityInstance entityInstance = loadRelatedInstance(sinkEJBName, primaryKey);
							// Remove instance
							if (entityInstance != null) {
								cmp20EntityContainer.remove(entityInstance, null, null);
							}
						}
					}
				}
			}
		}
	} catch (Exception e) {
		e.printStackTrace();
		throw new RemoveException(e.getMessage());
	}
}
/**
 * Links the given B to this A through the cmr collection.
 * @param ejbInvocation EJBInvocation
 */
public void collectionAdd(EJBInvocation ejbInvocation) {
	// Argument 0 is the EntityCollection naming the field, and argument 1 is the proxy of the B to
	// add. A1 is marked dirty before any lookup, so it stays dirty even when the add fails.
	Object[] args = ejbInvocation.getArgs();
	// Get field name
	EntityCollection entityCollection = (EntityCollection)args[0];
	String fieldName = entityCollection.getFieldName();
	// Get B proxy
	Object b2Proxy = args[1];
	// Get A entity instance
	EntityInstance a1EntityInstance = (EntityInstance)ejbInvocation.getInstance();
	if (Trace.ejb) Trace.trace("CMP20EntityContainer.collectionAdd: fieldName = " + fieldName + ", b2Proxy = " + b2Proxy);
	// Mark instance dirty
	a1EntityInstance.setDirty(true);
	try {
		Object b2PrimaryKey = null;
		if (b2Proxy != null) {
			b2PrimaryKey = getPrimaryKey(b2Proxy);
		}
		// Process relationships where this is an owning entity
		EntityMetaData entityMetaData =  (EntityMetaData)getEJBMetaData();
		Iterator iterator = entityMetaData.getRelationships().iterator();
		// Every relationship whose source or sink cmr field has this name is processed; the loop
		// does not stop at the first match.
		while (iterator.hasNext()) {
			EJBRelationMetaData ejbRelationMetaData = (EJBRelationMetaData)iterator.next();
			EJBRelationshipRoleMetaData sourceEJBRelationshipRoleMetaData = ejbRelationMetaData.getSourceEJBRelationshipRoleMetaData();
			CMRFieldMetaData sourceCMRFieldMetaData = sourceEJBRelationshipRoleMetaData.getCMRFieldMetaData();
			EJBRelationshipRoleMetaData sinkEJBRelationshipRoleMetaData = ejbRelationMetaData.getSinkEJBRelationshipRoleMetaData();
			CMRFieldMetaData sinkCMRFieldMetaData = sinkEJBRelationshipRoleMetaData.getCMRFieldMetaData();
			// If one of the relationships has the referenced cmr field name
			if (sourceCMRFieldMetaData != null && sourceCMRFieldMetaData.getCMRFieldName().equals(fieldName)) {
				addAssignments(a1EntityInstance, b2PrimaryKey, sourceEJBRelationshipRoleMetaData, sinkEJBRelationshipRoleMetaData);
			} else if (sinkCMRFieldMetaData != null && sinkCMRFieldMetaData.getCMRFieldName().equals(fieldName)) {
				addAssignments(a1EntityInstance, b2PrimaryKey, sinkEJBRelationshipRoleMetaData, sourceEJBRelationshipRoleMetaData);
			}
		}
	} catch (NoSuchEntityException e) {
		// A B whose entity no longer exists is reported as IllegalArgumentException. Any other
		// failure becomes a RuntimeException carrying only the message.
		throw new IllegalArgumentException(e.getMessage());
	} catch (Exception e) {
		e.printStackTrace();
		throw new RuntimeException(e.getMessage());
	}
}
/**
 * Handles addAll on a cmr collection of this instance.
 * Throws an IllegalArgumentException if the argument is not an EntityCollection.
 * @param ejbInvocation EJBInvocation
 */
public void collectionAddAll(EJBInvocation ejbInvocation) {
	Object[] args = ejbInvocation.getArgs();
	// Get field name
	EntityCollection entityCollection = (EntityCollection)args[0];
	String fieldName = entityCollection.getFieldName();
	// Get collection
	Object cCollection = args[1];
	if (Trace.ejb) Trace.trace("CMP20EntityContainer.addAll: fieldName = " + fieldName);
	// Make sure this is an EntityCollection instance
	if (!(cCollection instanceof EntityCollection)) {
		String message = RB.getString(this, "CMP20EntityContainer.WrongTypeCollection", fieldName);
		throw new IllegalArgumentException(message);
	}
	try {
		EntityInstance a1EntityInstance = (EntityInstance)ejbInvocation.getInstance();
		// Process relationships where this is an owning entity
		EntityMetaData entityMetaData =  (EntityMetaData)getEJBMetaData();
		Iterator iterator = entityMetaData.getRelationships().iterator();
		while (iterator.hasNext()) {
			EJBRelationMetaData ejbRelationMetaData = (EJBRelationMetaData)iterator.next();
			EJBRelationshipRoleMetaData sourceEJBRelationshipRoleMetaData = ejbRelationMetaData.getSourceEJBRelationshipRoleMetaData();
			CMRFieldMetaData sourceCMRFieldMetaData = sourceEJBRelationshipRoleMetaData.getCMRFieldMetaData();
			EJBRelationshipRoleMetaData sinkEJBRelationshipRoleMetaData = ejbRelationMetaData.getSinkEJBRelationshipRoleMetaData();
			CMRFieldMetaData sinkCMRFieldMetaData = sinkEJBRelationshipRoleMetaData.getCMRFieldMetaData();
			// If one of the relationships has the referenced cmr field name
			if (sourceCMRFieldMetaData != null && sourceCMRFieldMetaData.getCMRFieldName().equals(fieldName)) {
				makeAssignments(a1EntityInstance, cCollection, sourceEJBRelationshipRoleMetaData, sinkEJBRelationshipRoleMetaData);
			} else if (sinkCMRFieldMetaData != null && sinkCMRFieldMetaData.getCMRFieldName().equals(fieldName)) {
				makeAssignments(a1EntityInstance, cCollection, sinkEJBRelationshipRoleMetaData, sourceEJBRelationshipRoleMetaData);
			}
		}
	} catch (IllegalArgumentException e) {
		// Rethrown as is so the wrong-type message is not wrapped in a RuntimeException.
		throw e;
	} catch (Exception e) {
		e.printStackTrace();
		throw new RuntimeException(e.getMessage());
	}
}
public void collectionClear(EJBInvocation ejbInvocation) {
	Object[] args = ejbInvocation.getArgs();
	// Get entity collection
	EntityCollection entityCollection = (EntityCollection)args[0];
}
public boolean collectionContains(EJBInvocation ejbInvocation) {
	Object[] args = ejbInvocation.getArgs();
	// Get entity collection
	EntityCollection entityCollection = (EntityCollection)args[0];
	// Field name
	String fieldName = entityCollection.getFieldName();
	// EJB name
	String ejbName = entityCollection.getEJBName();
	// Get argument object
	Object proxy = args[1];
	if (Trace.ejb) Trace.trace("CMP20EntityContainer.collectionContains: fieldName = " + fieldName + ", ejbName = " + ejbName);
	try {
		// Membership is tested on primary keys with the key class's equals, not on proxies. A null
		// proxy or an unset field gives false.
		boolean contains = false;
		Collection primaryKeys =
			(Collection)getCMRField(ejbInvocation.getInstance().getEnterpriseBean(), fieldName);
		if (primaryKeys != null && proxy != null) {
			Object primaryKey = getPrimaryKey(proxy);
			if (primaryKeys.contains(primaryKey)) {
				contains = true;
			}
		}
		return contains;
	} catch (Exception e) {
		e.printStackTrace();
		throw new RuntimeException(e.getMessage());
	}
}
public boolean collectionContainsAll(EJBInvocation ejbInvocation) {
	Object[] args = ejbInvocation.getArgs();
	// Get entity collection
	EntityCollection entityCollection = (EntityCollection)args[0];
	// Field name
	String fieldName = entityCollection.getFieldName();
	// EJB name
	String ejbName = entityCollection.getEJBName();
	// Get collection
	Collection collection = (Collection)args[1];
	if (Trace.ejb) Trace.trace("CMP20EntityContainer.collectionContainsAll: fieldName = " + fieldName + ", ejbName = " + ejbName);
	try {
		Collection primaryKeys =
			(Collection)getCMRField(ejbInvocation.getInstance().getEnterpriseBean(), fieldName);
		// Check if this contains all of the collection's primary keys
		if (primaryKeys == null && collection.size() > 0) {
			return false;
		}
		for (Iterator i = collection.iterator(); i.hasNext();) {
			Object proxy = i.next();
			Object primaryKey = getPrimaryKey(proxy);
			if (!primaryKeys.contains(primaryKey)) {
				return false;
			}
		}
		return true;
	} catch (Exception e) {
		e.printStackTrace();
		throw new RuntimeException(e.getMessage());
	}
}
public boolean collectionIsEmpty(EJBInvocation ejbInvocation) {
	Object[] args = ejbInvocation.getArgs();
	// Get entity collection
	EntityCollection entityCollection = (EntityCollection)args[0];
	// Field name
	String fieldName = entityCollection.getFieldName();
	// EJB name
	String ejbName = entityCollection.getEJBName();
	if (Trace.ejb) Trace.trace("CMP20EntityContainer.collectionIsEmpty: fieldName = " + fieldName + ", ejbName = " + ejbName);
	// An unset field counts as empty.
	boolean isEmpty = true;
	Collection primaryKeys =
		(Collection)getCMRField(ejbInvocation.getInstance().getEnterpriseBean(), fieldName);
	if (primaryKeys != null) {
		if (primaryKeys.size() > 0) {
			isEmpty = false;
		}
	}
	return isEmpty;
}
/**
 * Returns an iterator over the local proxies of the related entities.
 * @param ejbInvocation EJBInvocation
 */
public Iterator collectionIterator(EJBInvocation ejbInvocation) {
	Object[] args = ejbInvocation.getArgs();
	// Get entity collection
	EntityCollection entityCollection = (EntityCollection)args[0];
	// Field name
	String fieldName = entityCollection.getFieldName();
	// EJB name
	String ejbName = entityCollection.getEJBName();
	if (Trace.ejb) Trace.trace("CMP20EntityContainer.collectionIterator: fieldName = " + fieldName + ", ejbName = " + ejbName);
	Iterator iterator = null;
	// Each key is resolved by findByPrimaryKey on the related bean's local home, looked up under
	// "local/" plus its JNDI name. The whole list is built up front with one finder call per key.
	// The key class is loaded through this container's class loader.
	try {
		// Get target container
		CMP20EntityContainer cmp20EntityContainer = (CMP20EntityContainer)cmp20EntityContainers.get(ejbName);
		EntityMetaData entityMetaData = (EntityMetaData)cmp20EntityContainer.getEJBMetaData();
		// Get PK class name
		String primaryKeyClassName = entityMetaData.getPrimKeyClass();
		// Get PK class
		Class primaryKeyClass = getClassLoader().loadClass(primaryKeyClassName);
		// Create proxy list
		List proxyList = new ArrayList();
		// Get collection of primary keys
		Collection primaryKeys =
			(Collection)getCMRField(ejbInvocation.getInstance().getEnterpriseBean(), fieldName);
		if (primaryKeys != null) {
			// Get findByPrimaryKey method
			Method findByPrimaryKeyMethod =
				ClassUtil.findMethod(cmp20EntityContainer.getLocalHomeClass(), "findByPrimaryKey", new Class[] { primaryKeyClass });
			// Get JNDI context
			Context initialContext = JndiSecurityHelper.getInitialContext(null);
			// Get local home
			EJBLocalHome ejbLocalHome = (EJBLocalHome)initialContext.lookup("local/" + entityMetaData.getJNDIName());
			for (Iterator iter = primaryKeys.iterator(); iter.hasNext();) {
				Object primaryKey = iter.next();
				if (Trace.ejb) Trace.trace("CMP20EntityContainer.collectionIterator: primaryKey = " + primaryKey);
				// Get entity object
				Object object = findByPrimaryKeyMethod.invoke(ejbLocalHome, new Object[] { primaryKey });
				// And add to the list
				proxyList.add(object);
			}
		}
		// The iterator is tied to the current transaction's Xid and transaction manager.
		iterator = new EntityCollectionIterator(proxyList, entityCollection, EJBInvocation.getXid(), (TyrexTransactionManager)getTransactionManager());
	} catch (InvocationTargetException e) {
		getLogger().logError(e.getTargetException());
		throw new RuntimeException(e.getTargetException().getMessage());
	} catch (IllegalAccessException e) {
		e.printStackTrace();
		throw new RuntimeException(e.getMessage());
	} catch (ClassNotFoundException e) {
		e.printStackTrace();
		throw new RuntimeException(e.getMessage());
	} catch (NamingException e) {
		e.printStackTrace();
		throw new RuntimeException(e.getMessage());
	}
	// Any caught failure is rethrown as a RuntimeException.
	return iterator;
}
/**
 * Removes the link between this A and the given B.
 * @param ejbInvocation EJBInvocation
 */
public void collectionRemove(EJBInvocation ejbInvocation) {
	Object[] args = ejbInvocation.getArgs();
	// Get field name
	EntityCollection entityCollection = (EntityCollection)args[0];
	String fieldName = entityCollection.getFieldName();
	// Get B proxy
	Object b2Proxy = args[1];
	if (Trace.ejb) Trace.trace("CMP20EntityContainer.collectionRemove: fieldName = " + fieldName + ", b2Proxy = " + b2Proxy);
	try {
		Object b2PrimaryKey = null;
		if (b2Proxy != null) {
			b2PrimaryKey = getPrimaryKey(b2Proxy);
		}
		// Get A entity instance
		EntityInstance a1EntityInstance = (EntityInstance)ejbInvocation.getInstance();
		// Process relationships where this is an owning entity
		EntityMetaData entityMetaData =  (EntityMetaData)getEJBMetaData();
		Iterator iterator = entityMetaData.getRelationships().iterator();
		while (iterator.hasNext()) {
			EJBRelationMetaData ejbRelationMetaData = (EJBRelationMetaData)iterator.next();
			EJBRelationshipRoleMetaData sourceEJBRelationshipRoleMetaData = ejbRelationMetaData.getSourceEJBRelationshipRoleMetaData();
			CMRFieldMetaData sourceCMRFieldMetaData = sourceEJBRelationshipRoleMetaData.getCMRFieldMetaData();
			EJBRelationshipRoleMetaData sinkEJBRelationshipRoleMetaData = ejbRelationMetaData.getSinkEJBRelationshipRoleMetaData();
			CMRFieldMetaData sinkCMRFieldMetaData = sinkEJBRelationshipRoleMetaData.getCMRFieldMetaData();
			// If one of the relationships has the referenced cmr field name
			if (sourceCMRFieldMetaData != null && sourceCMRFieldMetaData.getCMRFieldName().equals(fieldName)) {
				removeAssignments(a1EntityInstance, b2PrimaryKey, sourceEJBRelationshipRoleMetaData, sinkEJBRelationshipRoleMetaData);
			} else if (sinkCMRFieldMetaData != null && sinkCMRFieldMetaData.getCMRFieldName().equals(fieldName)) {
				removeAssignments(a1EntityInstance, b2PrimaryKey, sinkEJBRelationshipRoleMetaData, sourceEJBRelationshipRoleMetaData);
			}
		}
	} catch (NoSuchEntityException e) {
		throw new IllegalArgumentException(e.getMessage());
	} catch (Exception e) {
		e.printStackTrace();
		throw new RuntimeException(e.getMessage());
	}
}
public void collectionRemoveAll(EJBInvocation ejbInvocation) {
	Object[] args = ejbInvocation.getArgs();
	// Get entity collection
	EntityCollection entityCollection = (EntityCollection)args[0];
	// Get collection
	Collection collection = (Collection)args[1];
	if (Trace.ejb) Trace.trace("CMP20EntityContainer.collectionRemoveAll: fieldName = " + entityCollection.getFieldName());
}
public void collectionRetainAll(EJBInvocation ejbInvocation) {
	Object[] args = ejbInvocation.getArgs();
	// Get entity collection
	EntityCollection entityCollection = (EntityCollection)args[0];
	// Get collection
	Collection collection = (Collection)args[1];
	if (Trace.ejb) Trace.trace("CMP20EntityContainer.collectionRetainAll: fieldName = " + entityCollection.getFieldName());
}
/**
 * Returns the number of related entities.
 * @param ejbInvocation EJBInvocation
 */
public int collectionSize(EJBInvocation ejbInvocation) {
	Object[] args = ejbInvocation.getArgs();
	// Get entity collection
	EntityCollection entityCollection = (EntityCollection)args[0];
	if (Trace.ejb) Trace.trace("CMP20EntityContainer.collectionSize: fieldName = " + entityCollection.getFieldName());
	// Get primary keys
	Collection primaryKeys =
		(Collection)getCMRField(ejbInvocation.getInstance().getEnterpriseBean(), entityCollection.getFieldName());
	// An unset field counts as size 0.
	int size = 0;
	if (primaryKeys != null) {
		size = primaryKeys.size();
	}
	return size;
}
public Object[] collectionToArray(EJBInvocation ejbInvocation) {
	return null;
}
public Collection findRelatedEntities(String fieldName, String ejbName, EntityInstance entityInstance) {
	// Reuses the cached EntityCollection for this field and id only while its Xid matches the
	// current transaction's. Otherwise a new one is built and replaces it. Its proxy targets this
	// container and this instance's id, so calls on the collection come back here through the
	// methods bound in init.
	if (Trace.ejb) Trace.trace("CMP20EntityContainer.findRelatedEntities: ejbName = " + ejbName + ", container = " + getEJBMetaData().getEJBName());
	// Get the entity instance's ID (i.e. id)
	Object id = entityInstance.getID();
	EntityCollection entityCollection = getEntityCollection(fieldName, id);

	// Get the entity instance's invocation and the current transaction
	EJBInvocation ejbInvocation = entityInstance.getEJBInvocation();
	Xid xid = EJBInvocation.getXid();
	// Check if a collection already exists for the same transaction
	if (entityCollection == null || !entityCollection.getXid().equals(xid)) {
		try {
			// Create EntityCollection for this transaction
			CMP20EntityContainer cmp20EntityContainer = (CMP20EntityContainer)cmp20EntityContainers.get(ejbName);
			Object proxy = EJBProxyFactory.createInstanceProxy(this, id, ejbInvocation.getSecurityID(), isLocal());
			entityCollection = new EntityCollection(fieldName, ejbName, cmp20EntityContainer.getLocalClass(), (EntityCollectionInterface)proxy, xid, (TyrexTransactionManager)getTransactionManager());
			// Add new collection
			addEntityCollection(fieldName, id, entityCollection);
		} catch (Exception e) {
			getLogger().logError(e);
			throw new RuntimeException(e.getMessage());
		}
	}
	return entityCollection;
}
/**
 * Finds the related entity's local object by its primary key.
 * @param ejbName String
 * @param primaryKey Object
 */
public Object findRelatedEntity(String ejbName, Object primaryKey) {
	if (Trace.ejb) Trace.trace("CMP20EntityContainer.findRelatedEntity: ejbName = " + ejbName + ", primaryKey = " + primaryKey);
	Object object = null;
	// A null key returns null. Lookup or finder failures are logged or printed and also return
	// null.
	if (primaryKey != null) {
		try {
			// Get container
			CMP20EntityContainer cmp20EntityContainer = (CMP20EntityContainer)cmp20EntityContainers.get(ejbName);
			// Get entity meta data
			EntityMetaData entityMetaData = (EntityMetaData)cmp20EntityContainer.getEJBMetaData();
			// Get find by primary key method
			Method findByPrimaryKeyMethod =
				ClassUtil.findMethod(cmp20EntityContainer.getLocalHomeClass(), "findByPrimaryKey", new Class[] { entityMetaData.getPrimaryKeyClass() });
			// Get JNDI context
			Context initialContext = JndiSecurityHelper.getInitialContext(null);
			// Get local home
			EJBLocalHome ejbLocalHome = (EJBLocalHome)initialContext.lookup("local/" + entityMetaData.getJNDIName());
			// Get entity object
			object = findByPrimaryKeyMethod.invoke(ejbLocalHome, new Object[] { primaryKey });
		} catch (DeploymentException e) {
			getLogger().logError(e);
		} catch (InvocationTargetException e) {
			getLogger().logError(e.getTargetException());
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NamingException e) {
			e.printStackTrace();
		}
	}
	return object;
}
/**
 * Reads a cmr field directly. getDeclaredField sees only fields declared on the bean's own class,
 * not inherited ones. A missing field is printed and null is returned, which callers cannot tell
 * apart from an unset field.
 */
private Object getCMRField(Object object, String fieldName) {
	if (Trace.ejb) Trace.trace("CMP20EntityContainer.getCMRField: object = " + object.getClass().getName() + ", fieldName = " + fieldName);
	Object primaryKey = null;
	try {
		Field field = object.getClass().getDeclaredField(fieldName);
		field.setAccessible(true);
		primaryKey = field.get(object);
	} catch (NoSuchFieldException e) {
		e.printStackTrace();
	} catch (IllegalAccessException e) {
		e.printStackTrace();
	}
	return primaryKey;
}
/**
 * Returns the cached entity collection for the field and id, or null.
 * @param fieldName String
 * @param id Object
 * @return EntityCollection
 */
private EntityCollection getEntityCollection(String fieldName, Object id) {
	EntityCollection entityCollection = null;
	synchronized (globalEntityCollections) {
		// Get map for target field name
		Map fieldEntityCollections = (Map)globalEntityCollections.get(fieldName);
		if (fieldEntityCollections != null) {
			entityCollection =(EntityCollection)fieldEntityCollections.get(id);
		}
	}
	return entityCollection;
}
/**
 * Returns the primary key held by the proxy's invocation handler.
 * @param proxy Object
 * @return Object
 */
private Object getPrimaryKey(Object proxy) throws Exception {
	// The proxy must be a java.lang.reflect.Proxy handled by ClientInvocationHandlerImpl; any
	// other object fails with IllegalArgumentException or ClassCastException.
	ClientInvocationHandlerImpl clientHandler =
		(ClientInvocationHandlerImpl)Proxy.getInvocationHandler(proxy);
	return clientHandler.getID();
}
public void init() throws Exception {
	// Builds the name-to-container map from the peer containers. It then binds each
	// EntityCollectionInterface method to a method of this class that takes one EJBInvocation,
	// named by replacing "jrun" with "collection". For example, a method jrunSize would be served
	// by collectionSize. Methods with no such counterpart are printed and left unbound.
	super.init();
	// Get CMP20 containers and save in map
	Iterator iterator = getEJBPeers().iterator();
	while (iterator.hasNext()) {
		Object object = iterator.next();
		if (object instanceof CMP20EntityContainer) {
			CMP20EntityContainer cmp20EntityContainer = (CMP20EntityContainer)object;
			cmp20EntityContainers.put(cmp20EntityContainer.getEJBMetaData().getEJBName(), cmp20EntityContainer);
		}
	}
	// Use interface reflection
	Class[] args = new Class[] { EJBInvocation.class };
	Method[] methods = EntityCollectionInterface.class.getDeclaredMethods();
	for (int i = 0; i < methods.length; i++) {
		// Get method name
		String methodName = methods[i].getName();
		// Get EntityContainer method name
		String containerMethodName = StringUtils.substitute(methodName, "jrun", "collection");
		try {
			Method method = getClass().getMethod(containerMethodName, args);
			objectMethodMap.put(methods[i], method);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
/**
 * Clears every cmr field so a pooled bean carries no keys from an earlier identity.
 */
protected void initializeFields(EnterpriseBean enterpriseBean, EntityMetaData entityMetaData) throws IllegalAccessException, InvocationTargetException {
	super.initializeFields(enterpriseBean, entityMetaData);
	Iterator iterator = entityMetaData.getCmrFields().values().iterator();
	while (iterator.hasNext()) {
		CMRFieldMetaData cmrFieldMetaData = (CMRFieldMetaData)iterator.next();
		Field field = cmrFieldMetaData.getField();
		field.setAccessible(true);
		field.set(enterpriseBean, null);
	}
}
/**
 * Loads the instance of this container that references the foreign key through the cmr field.
 * @param fieldName String
 * @param foreignKey Object
 * @return EntityInstance
 */
private EntityInstance loadInstanceByForeignKey(String fieldName, Object foreignKey) {
	// Runs the store query named "jrun" plus the field name and uses only the first key found. The
	// instance comes from the pool and is not put in the cache, unlike loadRelatedInstance. Errors
	// are logged and null is returned.
	if (Trace.ejb) Trace.trace("CMP20EntityContainer.loadInstanceByForeignKey: fieldName = " + fieldName + ", foreignKey = " + foreignKey);
	EntityInstance entityInstance = null;
	EntityPersistenceManager entityPersistenceManager = getEntityPersistenceManager();
	try {
		Collection keys = getPersistenceStore().findBy("jrun" + fieldName, new Object[] { foreignKey }, null);
		if (keys != null && keys.size() > 0) {
			// Pool entityInstance.
			entityInstance = (EntityInstance) instancePool.get();
			if (entityInstance == null) {
				entityInstance = (EntityInstance) EntityInstanceFactory.createInstance(this, true, false, null);
			} else if (entityInstance.getEnterpriseBean() == null) {
				// Set context for and initialize the enterprise bean
				EntityInstanceFactory.initInstance(this, entityInstance, true, false, null);
			}
			// Set the entityInstance's primary key
			Object key = keys.iterator().next();
			entityInstance.setID(key);
			((EntityInstanceContext)entityInstance.getInstanceContext()).setPrimaryKey(key);
			entityPersistenceManager.load(entityInstance);
			entityInstance.updateImage();
			entityInstance.setCached(true);
		}
	} catch (Exception e) {
		getLogger().logError(e);
	}
	return entityInstance;
}
/**
 * Loads the related entity instance from the cache or the store.
 * @param ejbName String
 * @param primaryKey Object
 * @return EntityInstance
 * @exception Exception
 */
private EntityInstance loadRelatedInstance(String ejbName, Object primaryKey) throws Exception {
	// Returns the related bean's instance from that bean's container cache, activating and caching
	// it on a miss. Its state is reloaded from the store unless the instance is already cached and
	// the commit option is "A". NoSuchEntityException is a RuntimeException, so a missing row
	// evicts the instance and unsets its context before reaching callers. Those callers turn it
	// into IllegalArgumentException or skip the key.
	if (Trace.ejb) Trace.trace("CMP20EntityContainer.loadRelatedInstance: ejbName = " + ejbName + ", primaryKey = " + primaryKey);
	CMP20EntityContainer cmp20EntityContainer = (CMP20EntityContainer)cmp20EntityContainers.get(ejbName);
	// Check if B instance is in cache
	EntityInstance entityInstance = (EntityInstance)cmp20EntityContainer.getInstanceCache().get(primaryKey);
	try {
		EntityPersistenceManager entityPersistenceManager =
			cmp20EntityContainer.getEntityPersistenceManager();
		if (entityInstance == null) {
			// Activate the instance
			entityInstance = (EntityInstance)entityPersistenceManager.activate(primaryKey, true, null, null);
			// Save the entity instance in the cache
			cmp20EntityContainer.getInstanceCache().insert(primaryKey, entityInstance);
		} else if (entityInstance.getEnterpriseBean() == null) {
			// Set context for and initialize the enterprise bean
			EntityInstanceFactory.initInstance(cmp20EntityContainer, entityInstance, true, false, null);
		}
		// Check entity meta data commit option
		String commitOption = ((EntityMetaData)cmp20EntityContainer.getEJBMetaData()).getCommitOption();
		// If not cached or commit option is not A, load the entity instance from the database
		if (!entityInstance.isCached() || !"A".equalsIgnoreCase(commitOption)) {
			entityPersistenceManager.load(entityInstance);
			entityInstance.updateImage();
			entityInstance.setCached(true);
		}
		return entityInstance;
	} catch (CreateException s) {
		throw s;
	} catch (FinderException s) {
		throw s;
	} catch (RemoveException s) {
		throw s;
	} catch (RuntimeException re) {
		try {
			cmp20EntityContainer.getInstanceCache().remove(entityInstance.getID());
		} catch (NoSuchElementException e) {}
		// Unset the EntityInstance's context
		cmp20EntityContainer.unsetContext(entityInstance);
		throw re;
	} catch (RemoteException re) {
		try {
			cmp20EntityContainer.getInstanceCache().remove(entityInstance.getID());
		} catch (NoSuchElementException e) {}
		// Unset the EntityInstance's context
		cmp20EntityContainer.unsetContext(entityInstance);
		throw re;
	}
}
/**
 * Replaces the related entities of a1's cmr field with the entities of the given collection.
 * @param a1EntityInstance EntityInstance
 * @param cCollection Collection
 * @param ejbRelationshipRoleMetaData EJBRelationshipRoleMetaData
 * @param partnerEJBRelationshipRoleMetaData EJBRelationshipRoleMetaData
 */
private void makeAssignments(EntityInstance a1EntityInstance, Collection cCollection,
							 EJBRelationshipRoleMetaData ejbRelationshipRoleMetaData,
							 EJBRelationshipRoleMetaData partnerEJBRelationshipRoleMetaData) throws Exception {
	// Every B now linked is detached from A1 first. Then each C is linked, and only after that is
	// A1's field replaced with a new list of the C keys. A1 is only marked dirty. An empty
	// cCollection therefore just clears the relationship.
	CMRFieldMetaData cmrFieldMetaData = ejbRelationshipRoleMetaData.getCMRFieldMetaData();
	RelationshipRoleSourceMetaData relationshipRoleSourceMetaData = ejbRelationshipRoleMetaData.getRelationshipRoleSourceMetaData();
	String ejbName = relationshipRoleSourceMetaData.getEJBName();
	// Get information for partner end bean
	CMRFieldMetaData partnerCMRFieldMetaData = partnerEJBRelationshipRoleMetaData.getCMRFieldMetaData();
	EnterpriseBean a1 = a1EntityInstance.getEnterpriseBean();
	// Get existing identifiers
	Collection bCollection = (Collection)getCMRField(a1, cmrFieldMetaData.getCMRFieldName());
	// Check if any keys currently exist (i.e. link exists)
	if (bCollection != null) {
		// Get partner role info
		RelationshipRoleSourceMetaData partnerRelationshipRoleSourceMetaData =
			partnerEJBRelationshipRoleMetaData.getRelationshipRoleSourceMetaData();
		String partnerEJBName = partnerRelationshipRoleSourceMetaData.getEJBName();
		for (Iterator bIterator = bCollection.iterator(); bIterator.hasNext(); ) {
			Object bPrimaryKey = bIterator.next();
			// Load instance
			EntityInstance bEntityInstance = loadRelatedInstance(partnerEJBName, bPrimaryKey);
			if (Trace.ejb) Trace.trace("CMP20EntityContainer.makeAssignments: unlink " + bPrimaryKey + " from " + partnerEJBName);
			// Check if this role's multiplicity is many
			if (ejbRelationshipRoleMetaData.getMultiplicity().equalsIgnoreCase("Many")) {
				// Remove other side of link
				if (partnerCMRFieldMetaData != null) {
					// Want to remove A1's primary key from B's primary keys collection
					Collection aPrimaryKeys = (Collection)getCMRField(bEntityInstance.getEnterpriseBean(),
																	  partnerCMRFieldMetaData.getCMRFieldName());
					aPrimaryKeys.remove(a1EntityInstance.getID());
				}
			} else {
				// Link to location (i.e. B's reference to A)
				if (partnerCMRFieldMetaData != null) {
					// Unlink from B
					setCMRField(bEntityInstance.getEnterpriseBean(), partnerCMRFieldMetaData.getCMRFieldName(), null);
				}
			}
			// Set instance dirty
			bEntityInstance.setDirty(true);
			// Persist modified b
			storeRelatedInstance(partnerEJBName, bEntityInstance);
		}
	}
	Collection cPrimaryKeys = new ArrayList();
	for (Iterator cIterator = cCollection.iterator(); cIterator.hasNext(); ) {
		Object cProxy = cIterator.next();
		if (Trace.ejb) Trace.trace("CMP20EntityContainer.makeAssignments: cProxy = " + cProxy);
		// Get primary key
		Object cPrimaryKey = null;
		try {
			cPrimaryKey = getPrimaryKey(cProxy);
		} catch (NoSuchObjectLocalException e) {
			// A proxy whose entity is gone is rejected here, but the Bs already detached and the
			// Cs already linked stay as stored.
			throw new IllegalArgumentException(e.getMessage());
		}
		// Save primary key for new assignment of A1's references
		cPrimaryKeys.add(cPrimaryKey);
		// Get information for partner end bean
		RelationshipRoleSourceMetaData partnerRelationshipRoleSourceMetaData =
			partnerEJBRelationshipRoleMetaData.getRelationshipRoleSourceMetaData();
		// Get partner EJB name
		String partnerEJBName = partnerRelationshipRoleSourceMetaData.getEJBName();
		// Load instance
		EntityInstance cEntityInstance = loadRelatedInstance(partnerEJBName, cPrimaryKey);
		// Check if this role's multiplicity is one
		if (ejbRelationshipRoleMetaData.getMultiplicity().equalsIgnoreCase("One")) {
			// Remove relationship from existing (i.e. a2)
			EntityInstance a2EntityInstance = null;
			if (partnerCMRFieldMetaData != null) {
				// Load A2 instance from C instance
				Object a2PrimaryKey = getCMRField(cEntityInstance.getEnterpriseBean(), partnerCMRFieldMetaData.getCMRFieldName());
				// Load A2 instance
				if (a2PrimaryKey != null) {
					a2EntityInstance = loadRelatedInstance(ejbName, a2PrimaryKey);
				}
			} else {
				a2EntityInstance = loadInstanceByForeignKey(cmrFieldMetaData.getCMRFieldName(), cPrimaryKey);
			}
			if (a2EntityInstance != null) {
				// Remove only C from A2's primary key collection
				Collection bPrimaryKeys = (Collection)getCMRField(a2EntityInstance.getEnterpriseBean(), cmrFieldMetaData.getCMRFieldName());
				if (bPrimaryKeys != null) {
					bPrimaryKeys.remove(cPrimaryKey);
				}
				// Set instance dirty
				a2EntityInstance.setDirty(true);
				// Persist modified a2
				storeRelatedInstance(ejbName, a2EntityInstance);
			}
			if (partnerCMRFieldMetaData != null) {
				if (Trace.ejb) Trace.trace("CMP20EntityContainer.makeAssignments: link c to a1");
				// Link C to A1
				if (ejbRelationshipRoleMetaData.getMultiplicity().equalsIgnoreCase("Many")) {
					// Get or create reference collection
					Collection aPrimaryKeys = (Collection)getCMRField(cEntityInstance.getEnterpriseBean(), 
																	  partnerCMRFieldMetaData.getCMRFieldName());
					if (aPrimaryKeys == null) {
						aPrimaryKeys = new ArrayList();
						// Create A's primary key and add to c
						aPrimaryKeys.add(a1EntityInstance.getID());
						// Set field
						setCMRField(cEntityInstance.getEnterpriseBean(), partnerCMRFieldMetaData.getCMRFieldName(), aPrimaryKeys);
					} else {
						// Add a1's primary key to C's primary key collection
						aPrimaryKeys.add(a1EntityInstance.getID());
					}
				} else {
					setCMRField(cEntityInstance.getEnterpriseBean(), partnerCMRFieldMetaData.getCMRFieldName(), a1EntityInstance.getID());
				}
			}
		} else {
			// Link partner end bean to A
			if (partnerCMRFieldMetaData != null) {
				if (Trace.ejb) Trace.trace("CMP20EntityContainer.makeAssignments: link c to a1");
				if (ejbRelationshipRoleMetaData.getMultiplicity().equalsIgnoreCase("Many")) {
					// Get or create reference collection
					Collection aPrimaryKeys = (Collection)getCMRField(cEntityInstance.getEnterpriseBean(), 
																	  partnerCMRFieldMetaData.getCMRFieldName());
					if (aPrimaryKeys == null) {
						aPrimaryKeys = new ArrayList();
						// Create A's primary key and add to c
						aPrimaryKeys.add(a1EntityInstance.getID());
						// Set field
						setCMRField(cEntityInstance.getEnterpriseBean(), partnerCMRFieldMetaData.getCMRFieldName(), aPrimaryKeys);
					} else {
						// Add a1's primary key to C's primary key collection
						aPrimaryKeys.add(a1EntityInstance.getID());
					}
				} else {
					setCMRField(cEntityInstance.getEnterpriseBean(), partnerCMRFieldMetaData.getCMRFieldName(), a1EntityInstance.getID());
				}
			}
		}	
		// Save modified c
		cEntityInstance.setDirty(true);
		// Persist modified c
		storeRelatedInstance(partnerEJBName, cEntityInstance);
	}
	// Assign a's cmr field to the new collection
	if (Trace.ejb) Trace.trace("CMP20EntityContainer.makeAssignments: link a1 to c");
	// Set instance dirty
	a1EntityInstance.setDirty(true);
	// Link A1 to C
	setCMRField(a1, cmrFieldMetaData.getCMRFieldName(), cPrimaryKeys);
}
private void makeAssignments(EntityInstance a1EntityInstance, Object b2PrimaryKey,
							 EJBRelationshipRoleMetaData ejbRelationshipRoleMetaData,
							 EJBRelationshipRoleMetaData partnerEJBRelationshipRoleMetaData) throws Exception {
	// Sets A1's single-valued field to B2, or clears it when b2PrimaryKey is null. B2 is linked
	// first, detaching its current A2 when A's role is "One". A1's previous B1 is detached next,
	// and A1's field is set last. A1 is only marked dirty.
	if (Trace.ejb) Trace.trace("CMP20EntityContainer.makeAssignments: a1 = " + getEJBMetaData().getEJBName() + "(" + a1EntityInstance.getID() + "), b2PrimaryKey = " + b2PrimaryKey);
	CMRFieldMetaData cmrFieldMetaData = ejbRelationshipRoleMetaData.getCMRFieldMetaData();
	RelationshipRoleSourceMetaData relationshipRoleSourceMetaData = ejbRelationshipRoleMetaData.getRelationshipRoleSourceMetaData();
	String ejbName = relationshipRoleSourceMetaData.getEJBName();
	if (Trace.ejb) Trace.trace("CMP20EntityContainer.makeAssignments: ejbName = " + ejbName);
	// Get information for partner end bean
	EnterpriseBean a1 = a1EntityInstance.getEnterpriseBean();
	CMRFieldMetaData partnerCMRFieldMetaData = partnerEJBRelationshipRoleMetaData.getCMRFieldMetaData();
	RelationshipRoleSourceMetaData partnerRelationshipRoleSourceMetaData =
		partnerEJBRelationshipRoleMetaData.getRelationshipRoleSourceMetaData();
	String partnerEJBName = partnerRelationshipRoleSourceMetaData.getEJBName();
	if (Trace.ejb) Trace.trace("CMP20EntityContainer.makeAssignments: partnerEJBName = " + partnerEJBName);
	// Get bContainer
	CMP20EntityContainer bCMP20EntityContainer = (CMP20EntityContainer)cmp20EntityContainers.get(partnerEJBName);
	// Get A1's primary key
	Object a1PrimaryKey = a1EntityInstance.getID();
	// Check if a new B2 is given
	if (b2PrimaryKey != null) {
		// Get B instance
		EntityInstance b2EntityInstance = loadRelatedInstance(partnerEJBName, b2PrimaryKey);
		// Check if this role's multiplicity is many
		if (ejbRelationshipRoleMetaData.getMultiplicity().equalsIgnoreCase("Many")) {
			if (partnerCMRFieldMetaData != null) {
				// Link to A1 (i.e. B's reference to A)
				if (Trace.ejb) Trace.trace("CMP20EntityContainer.makeAssignments: link B2 to A1");
				// Get or create reference collection
				Collection cPrimaryKeys = (Collection)getCMRField(b2EntityInstance.getEnterpriseBean(), 
																  partnerCMRFieldMetaData.getCMRFieldName());
				if (cPrimaryKeys == null) {
					cPrimaryKeys = new ArrayList();
					// Create A's primary key and add to B's collection
					cPrimaryKeys.add(a1PrimaryKey);
					// Set field
					setCMRField(b2EntityInstance.getEnterpriseBean(), partnerCMRFieldMetaData.getCMRFieldName(), cPrimaryKeys);
				} else {
					// Add a's primary key to B's primary key collection
					cPrimaryKeys.add(a1PrimaryKey);
				}
			}
		} else {
			// Remove relationship from existing (i.e. a2)
			EntityInstance a2EntityInstance = null;
			if (Trace.ejb) Trace.trace("CMP20EntityContainer.makeAssignments: unlink A2 from B2");
			// Unlink A2 from B2 (i.e. link B2 with a1)
			if (partnerCMRFieldMetaData != null) {
				// Get A2 primary key from B
				Object a2PrimaryKey = getCMRField(b2EntityInstance.getEnterpriseBean(), partnerCMRFieldMetaData.getCMRFieldName());
				// Load A2 instance
				if (a2PrimaryKey != null) {
					a2EntityInstance = loadRelatedInstance(ejbName, a2PrimaryKey);
				}
			} else {
				a2EntityInstance = loadInstanceByForeignKey(cmrFieldMetaData.getCMRFieldName(), b2PrimaryKey);
			}
			if (a2EntityInstance != null) {
				if (Trace.ejb) Trace.trace("CMP20EntityContainer.makeAssignments: unlink A2 from B2");
				// Unlink A2 from B2 (i.e. remove B2 from collection in A2)
				if (partnerEJBRelationshipRoleMetaData.getMultiplicity().equalsIgnoreCase("Many")) {
					// Get primary key collection of B's
					Collection bPrimaryKeys = (Collection)getCMRField(a2EntityInstance.getEnterpriseBean(), 
																	  cmrFieldMetaData.getCMRFieldName());
					if (bPrimaryKeys != null) {
						// Remove link
						bPrimaryKeys.remove(b2PrimaryKey);
					}
				} else {
					// Remove link
					setCMRField(a2EntityInstance.getEnterpriseBean(), cmrFieldMetaData.getCMRFieldName(), null);
				}
				// Set instance dirty
				a2EntityInstance.setDirty(true);
				// Persist modified a2
				storeRelatedInstance(ejbName, a2EntityInstance);
			}
			// Unlink B2 from A2 (i.e. assign B2 to a1 instead)
			if (partnerCMRFieldMetaData != null) {
				if (Trace.ejb) Trace.trace("CMP20EntityContainer.makeAssignments: link B2 to A1");
				// Link B2 to A1
				setCMRField(b2EntityInstance.getEnterpriseBean(), partnerCMRFieldMetaData.getCMRFieldName(), a1PrimaryKey);
			}
		}
		// Set modified b dirty
		b2EntityInstance.setDirty(true);
		// Persist modified b2
		storeRelatedInstance(partnerEJBName, b2EntityInstance);
	}
	// If a1 already has an associated b, unlink it
	// Get B1's primary key from A1
	Object b1PrimaryKey = getCMRField(a1, cmrFieldMetaData.getCMRFieldName());
	// Check if B1 exists
	if (partnerCMRFieldMetaData != null && b1PrimaryKey != null) {
		// B1 is detached only when B has a cmr field back to A; otherwise only A1's own field
		// changes below.
		if (Trace.ejb) Trace.trace("CMP20EntityContainer.makeAssignments: unlink B1 from A1");
		// Load B1
		EntityInstance b1EntityInstance = loadRelatedInstance(partnerEJBName, b1PrimaryKey);
		if (ejbRelationshipRoleMetaData.getMultiplicity().equalsIgnoreCase("Many")) {
			Collection aPrimaryKeys = (Collection)getCMRField(b1EntityInstance.getEnterpriseBean(), 
															  partnerCMRFieldMetaData.getCMRFieldName());
			// Remove this a
			aPrimaryKeys.remove(a1PrimaryKey);
		} else {
			setCMRField(b1EntityInstance.getEnterpriseBean(), partnerCMRFieldMetaData.getCMRFieldName(), null);
		}
		// Set instance dirty
		b1EntityInstance.setDirty(true);
		// Persist modified b1
		storeRelatedInstance(partnerEJBName, b1EntityInstance);
	}
	// Assign a1's b reference
	if (Trace.ejb) Trace.trace("CMP20EntityContainer.makeAssignments: link A1 to B2");
	// Set instance dirty
	a1EntityInstance.setDirty(true);
	// Link A1 to B2
	setCMRField(a1, cmrFieldMetaData.getCMRFieldName(), b2PrimaryKey);
}
/**
 * Loads and removes the entities whose primary keys are in the collection.
 * @param ejbName String
 * @param collection Collection
 */
private void remove(String ejbName, Collection collection) throws Exception {
	// No related entities to remove
	if (collection == null) {
		// A null collection means there are no related entities to remove.
		return;
	}
	// Remove related entities
	CMP20EntityContainer cmp20EntityContainer = (CMP20EntityContainer)cmp20EntityContainers.get(ejbName);
	for (Iterator iterator = collection.iterator(); iterator.hasNext();) {
		Object primaryKey = iterator.next();
		// Load instance
		EntityInstance entityInstance = loadRelatedInstance(ejbName, primaryKey);
		// Remove
		if (entityInstance != null) {
			cmp20EntityContainer.remove(entityInstance, null, null);
		}
	}
}
protected void remove(Instance instance, Method method, Object[] args) throws RemoteException, RemoveException {
	// Order matters: links held by related beans are cleared first, then the superclass removes
	// the entity, then cascade deletes run. The bean is taken before super.remove so the cascade
	// can still read this bean's own cmr keys. removeFromRelationships changes only the partners,
	// not this bean.
	if (Trace.ejb) Trace.trace("CMP20EntityContainer.remove");
	EnterpriseBean enterpriseBean = instance.getEnterpriseBean();
	// Remove relationship links
	removeFromRelationships(instance);
	super.remove(instance, method, args);
	// Cascade delete
	cascadeDelete(enterpriseBean);
}
/**
 * Removes all cmr links to this bean.  Called on remove.
 * @param instance Instance
 */
private void removeFromRelationships(Instance instance) throws RemoteException, RemoveException {
	// For each relationship, collects the keys of partners linked to this bean, removes this
	// bean's key from their field and stores each partner. When this bean has no cmr field, the
	// linked partners are found by the store query "jrun" plus the partner cmr field name.
	// Failures are printed and thrown as RemoveException.
	if (Trace.ejb) Trace.trace("CMP20EntityContainer.removeRelationship: ejbName = " + getEJBMetaData().getEJBName());
	try {
		Object foreignKey = ((EntityInstance)instance).getID();
		EnterpriseBean enterpriseBean = ((EntityInstance)instance).getEnterpriseBean();
		EntityMetaData entityMetaData =  (EntityMetaData)getEJBMetaData();
		Iterator iterator = entityMetaData.getRelationships().iterator();
		while (iterator.hasNext()) {
			EJBRelationMetaData ejbRelationMetaData = (EJBRelationMetaData)iterator.next();
			// Get sink EJB meta data
			EJBRelationshipRoleMetaData sinkEJBRelationshipRoleMetaData = ejbRelationMetaData.getSinkEJBRelationshipRoleMetaData();
			RelationshipRoleSourceMetaData sinkRelationshipRoleSourceMetaData = sinkEJBRelationshipRoleMetaData.getRelationshipRoleSourceMetaData();
			String sinkEJBName = sinkRelationshipRoleSourceMetaData.getEJBName();
			CMRFieldMetaData sinkCMRFieldMetaData = sinkEJBRelationshipRoleMetaData.getCMRFieldMetaData();
			// Get source EJB meta data
			EJBRelationshipRoleMetaData sourceEJBRelationshipRoleMetaData = ejbRelationMetaData.getSourceEJBRelationshipRoleMetaData();
			RelationshipRoleSourceMetaData sourceRelationshipRoleSourceMetaData = sourceEJBRelationshipRoleMetaData.getRelationshipRoleSourceMetaData();
			String sourceEJBName = sourceRelationshipRoleSourceMetaData.getEJBName();
			CMRFieldMetaData sourceCMRFieldMetaData = sourceEJBRelationshipRoleMetaData.getCMRFieldMetaData();
			// If this bean is the sink, unlink the related source entities
			if (sinkEJBName.equals(entityMetaData.getEJBName())) {
				if (Trace.ejb) Trace.trace("CMP20EntityContainer.removeRelationship: source EJB name = " + sourceEJBName);
				List keys = new ArrayList();
				if (sinkCMRFieldMetaData != null) {
					sinkCMRFieldMetaData.getCMRFieldType();
					// Get primary key for sink
					Object primaryKey = getCMRField(enterpriseBean, sinkCMRFieldMetaData.getCMRFieldName());
					if (primaryKey != null) {
						if (primaryKey instanceof Collection) {
							if (!((Collection)primaryKey).isEmpty())
								keys.addAll((Collection)primaryKey);
						} else
							keys.add(primaryKey);
					}
				}
				else {
					// No cmr field on this side: find the referencing source keys in the source store
					CMP20EntityContainer cmp20EntityContainer = (CMP20EntityContainer)cmp20EntityContainers.get(sourceEJBName);
					PersistenceStore persistenceStore = cmp20EntityContainer.getPersistenceStore();

					Collection collection= persistenceStore.findBy("jrun" + sourceCMRFieldMetaData.getCMRFieldName(),
																			 new Object[] { foreignKey },
																			 null);
					keys.addAll(collection);
				}
				// Load and unlink related entities
				for (Iterator iter = keys.iterator(); iter.hasNext(); ) {
					Object primaryKey = iter.next();
					// Key collections may hold null entries; those are skipped.
					if (primaryKey == null)
						continue;
					// Load instance
					EntityInstance entityInstance = null;
					try {
						// A partner whose row is already gone raises NoSuchEntityException and is
						// skipped.
						entityInstance = loadRelatedInstance(sourceEJBName, primaryKey);
					} catch (NoSuchEntityException e) {}
					if (entityInstance != null) {
						System.err.println("CMP20EntityContainer.removeFromRelationships: multiplicity = " + sinkEJBRelationshipRoleMetaData.getMultiplicity());
						if (sinkEJBRelationshipRoleMetaData.getMultiplicity().equalsIgnoreCase("Many")) {
							Collection aPrimaryKeys = (Collection)getCMRField(entityInstance.getEnterpriseBean(), 
																			  sourceCMRFieldMetaData.getCMRFieldName());
							// Want to remove A1's primary key from B's primary keys collection
							if (aPrimaryKeys != null) {
								aPrimaryKeys.remove(foreignKey);
								System.err.println("CMP20EntityContainer.removeFromRelationships: aPrimaryKeys = " + aPrimaryKeys.size());
							}
						} else {
							// Set field to null - minimize database access
							setCMRField(entityInstance.getEnterpriseBean(), sourceCMRFieldMetaData.getCMRFieldName(), null);
						}
						// Set instance dirty
						entityInstance.setDirty(true);
						// Persist modified b
						storeRelatedInstance(sourceEJBName, entityInstance);
					}
				}
			// If this bean is the source, unlink the related sink entities
			} else if (sourceEJBName.equals(entityMetaData.getEJBName())) {
				if (Trace.ejb) Trace.trace("CMP20EntityContainer.removeFromRelationships: source EJB name = " + sourceEJBName);
				List keys = new ArrayList();
				if (sinkCMRFieldMetaData != null && sourceCMRFieldMetaData != null) {
					sinkCMRFieldMetaData.getCMRFieldType();
					// Get primary key of sink object
					Object primaryKey = getCMRField(enterpriseBean, sourceCMRFieldMetaData.getCMRFieldName());
					if (primaryKey != null) {
						if (primaryKey instanceof Collection && !((Collection)primaryKey).isEmpty())
							keys.addAll((Collection)primaryKey);
						else
							keys.add(primaryKey);
					}
				}
				else if (sinkCMRFieldMetaData != null) {
					// No cmr field on this side: find the referencing sink keys in the sink store
					CMP20EntityContainer cmp20EntityContainer = (CMP20EntityContainer)cmp20EntityContainers.get(sinkEJBName);
					PersistenceStore persistenceStore = cmp20EntityContainer.getPersistenceStore();
					Collection collection = persistenceStore.findBy("jrun" + sinkCMRFieldMetaData.getCMRFieldName(),
																	 new Object[] { foreignKey },
																	 null);
					keys.addAll(collection);
				}
				// Load and unlink related entities
				for (Iterator iter = keys.iterator(); iter.hasNext(); ) {
					Object primaryKey = iter.next();
					if (primaryKey == null)
						continue;
					// Load instance
					EntityInstance entityInstance = null;
					try {
						// Any failure to load a partner skips that partner.
						entityInstance = loadRelatedInstance(sinkEJBName, primaryKey);
					} catch (Exception e) {}
					// Set to null related instance's reference
					if (entityInstance != null) {
						int size = 0;
						// Remove relationship link to this instance
						if (sourceEJBRelationshipRoleMetaData.getMultiplicity().equalsIgnoreCase("Many")) {
							Collection aPrimaryKeys = (Collection)getCMRField(entityInstance.getEnterpriseBean(), 
																			  sinkCMRFieldMetaData.getCMRFieldName());
							// Want to remove A1's primary key from B's primary keys collection
							if (aPrimaryKeys != null) {
								aPrimaryKeys.remove(foreignKey);
							}
						} else {
							// Remove
							setCMRField(entityInstance.getEnterpriseBean(), sinkCMRFieldMetaData.getCMRFieldName(), null);
						}
						// Set instance dirty
						entityInstance.setDirty(true);
						// Persist modified b
						storeRelatedInstance(sinkEJBName, entityInstance);
					}
				}
			}
		}
	} catch (Exception e) {
		e.printStackTrace();
		throw new RemoveException(e.getMessage());
	}
}
private void removeAssignments(EntityInstance a1EntityInstance, Object b2PrimaryKey,
							   EJBRelationshipRoleMetaData ejbRelationshipRoleMetaData,
							   EJBRelationshipRoleMetaData partnerEJBRelationshipRoleMetaData) throws Exception {
	// Removes B2 from A1's field: from the key collection when B's role is "Many", by nulling it
	// otherwise. It also removes A1 from B2's field when B has one. A null b2PrimaryKey changes
	// nothing but marks A1 dirty. B2 is stored here; A1 is not.
	if (Trace.ejb) Trace.trace("CMP20EntityContainer.removeAssignments: a1 = " + getEJBMetaData().getEJBName() + "(" + a1EntityInstance.getID() + "), b2PrimaryKey = " + b2PrimaryKey);
	CMRFieldMetaData cmrFieldMetaData = ejbRelationshipRoleMetaData.getCMRFieldMetaData();
	RelationshipRoleSourceMetaData relationshipRoleSourceMetaData = ejbRelationshipRoleMetaData.getRelationshipRoleSourceMetaData();
	String ejbName = relationshipRoleSourceMetaData.getEJBName();
	if (Trace.ejb) Trace.trace("CMP20EntityContainer.removeAssignments: ejbName = " + ejbName);
	// Get information for partner end bean
	a1EntityInstance.getEnterpriseBean();
	CMRFieldMetaData partnerCMRFieldMetaData = partnerEJBRelationshipRoleMetaData.getCMRFieldMetaData();
	RelationshipRoleSourceMetaData partnerRelationshipRoleSourceMetaData =
		partnerEJBRelationshipRoleMetaData.getRelationshipRoleSourceMetaData();
	String partnerEJBName = partnerRelationshipRoleSourceMetaData.getEJBName();
	if (Trace.ejb) Trace.trace("CMP20EntityContainer.removeAssignments: partnerEJBName = " + partnerEJBName);
	// Get bContainer
	CMP20EntityContainer bCMP20EntityContainer = (CMP20EntityContainer)cmp20EntityContainers.get(partnerEJBName);
	// Get A1's primary key
	Object a1PrimaryKey = a1EntityInstance.getID();
	// Check if a B2 is given
	if (b2PrimaryKey != null) {
		if (Trace.ejb) Trace.trace("CMP20EntityContainer.removeAssignments: multiplicity = " +
				ejbRelationshipRoleMetaData.getMultiplicity() +
				", partner multiplicity = " +
				partnerEJBRelationshipRoleMetaData.getMultiplicity());
		if (Trace.ejb) Trace.trace("CMP20EntityContainer.removeAssignments: unlink A1 from B2");
		// Check if A1's link is to a collection
		if (partnerEJBRelationshipRoleMetaData.getMultiplicity().equalsIgnoreCase("Many")) {
			Collection bPrimaryKeys = (Collection)getCMRField(a1EntityInstance.getEnterpriseBean(), 
															  cmrFieldMetaData.getCMRFieldName());
			if (bPrimaryKeys != null) {
				// Remove link
				bPrimaryKeys.remove(b2PrimaryKey);
			}
		} else {
			// Remove link
			setCMRField(a1EntityInstance.getEnterpriseBean(), cmrFieldMetaData.getCMRFieldName(), null);
		}
		// Unlink B2 from A1
		if (partnerCMRFieldMetaData != null) {
			EntityInstance b2EntityInstance = loadRelatedInstance(partnerEJBName, b2PrimaryKey);
			if (Trace.ejb) Trace.trace("CMP20EntityContainer.removeAssignments: unlink B2 from A1");
			if (ejbRelationshipRoleMetaData.getMultiplicity().equalsIgnoreCase("Many")) {
				Collection aPrimaryKeys = (Collection)getCMRField(b2EntityInstance.getEnterpriseBean(), 
																  partnerCMRFieldMetaData.getCMRFieldName());
				// Remove this a
				aPrimaryKeys.remove(a1PrimaryKey);
			} else {
				setCMRField(b2EntityInstance.getEnterpriseBean(), partnerCMRFieldMetaData.getCMRFieldName(), null);
			}
			// Set instance dirty
			b2EntityInstance.setDirty(true);
			// Persist modified b
			storeRelatedInstance(partnerEJBName, b2EntityInstance);
		}
	}
	// Set instance dirty
	a1EntityInstance.setDirty(true);
}
public Collection selectCollection(Method ejbSelectMethod, Object[] args, EntityInstance entityInstance) throws FinderException {
	EntityMetaData entityMetaData = (EntityMetaData)getEJBMetaData();
	EjbQLQuery ejbql = (EjbQLQuery)entityMetaData.getParsedEJBQLQueries().get(ejbSelectMethod.getName());
	String retType = ejbql.getReturnedSelectEjbName();
	boolean isRemoteTypeMapping = ejbql.getQueryMetaData().hasRemoteResultTypeMapping();
	if(Trace.ejb) Trace.trace("CMP20EntityContainer.selectCollection " + ejbSelectMethod.getName() + " returns: " + retType
							  + " is remote: " + isRemoteTypeMapping );

	// Results are gathered in a HashSet, so equal proxies appear once and order is not kept.
	Collection result = (Collection)new HashSet();
	try {
		Collection entityCollection =
			getEntityPersistenceManager().findEntityCollection(entityInstance, ejbSelectMethod, args);
		CMP20EntityContainer cmp20EntityContainer = (CMP20EntityContainer)cmp20EntityContainers.get(retType);
		// A null return type means the query yields values other than entities. The persistence
		// manager's collection is returned as is, not the HashSet.
		if (retType == null) {
			return entityCollection; // in this case we just return collection of primary keys
		}

		Object securityID = entityInstance.getEJBInvocation().getSecurityID();
		if (entityCollection != null) {
			for (Iterator i = entityCollection.iterator(); i.hasNext();) {
				// Get primary key
				Object object = i.next();
				// Create entity instance proxy
				Object proxy = EJBProxyFactory.createInstanceProxy(cmp20EntityContainer, object, securityID, !isRemoteTypeMapping );
				// Add the instance to the result set
				result.add(proxy);
			}
		}
	} catch (Exception e) {
		getLogger().logError(e);
		throw new FinderException(e.getMessage());
	}

	return result;
}
/**
 * Executes a single-object ejbSelect query.
 * @param ejbSelectMethod Method
 * @param args Object[]
 * @param entityInstance EntityInstance
 * @return Object
 * @exception FinderException
 */
public Object selectObject(Method ejbSelectMethod, Object[] args, EntityInstance entityInstance) throws FinderException {
	EntityMetaData entityMetaData = (EntityMetaData)getEJBMetaData();
	EjbQLQuery ejbql = (EjbQLQuery)entityMetaData.getParsedEJBQLQueries().get(ejbSelectMethod.getName());
	String retType = ejbql.getReturnedSelectEjbName();
	boolean isRemoteTypeMapping = ejbql.getQueryMetaData().hasRemoteResultTypeMapping();
	if(Trace.ejb) Trace.trace("CMP20EntityContainer.selectObject " + ejbSelectMethod.getName() + " returns: " + retType
							  + " is remote: " + isRemoteTypeMapping );

	Object proxy = null;
	try {
		CMP20EntityContainer cmp20EntityContainer = (CMP20EntityContainer)cmp20EntityContainers.get(retType);
		if (retType == null) {    // primary key case
			// Exactly one result is required: none raises ObjectNotFoundException and more than
			// one raises FinderException.
			Collection keys = getPersistenceStore().findBy(ejbSelectMethod.getName(), args);
			if (keys.size() < 1) {
				throw new ObjectNotFoundException();
			}
			if (keys.size() > 1) {
				throw new FinderException();
			}
			Object key = keys.iterator().next();
			return key;
		} else {
			// The instance comes from the target container's pool, or is created or initialized
			// for it, and is given the caller's principal before findEntity sets its id.
			Instance newInstance = cmp20EntityContainer.getInstancePool().get();
			if (newInstance == null) {//If the pool is empty, create a new instance
				newInstance = EntityInstanceFactory.createInstance(cmp20EntityContainer, true, false, null);
			} else if (newInstance.getEnterpriseBean() == null) {//If the instance is not fully initialized, initialize it
				// Set context for and initialize the enterprise bean
				EntityInstanceFactory.initInstance(cmp20EntityContainer, newInstance, true, false, null);
			}
			newInstance.setPrincipal(entityInstance.getPrincipal());
			getEntityPersistenceManager().findEntity(newInstance, ejbSelectMethod, args);

			Object securityID = entityInstance.getEJBInvocation().getSecurityID();
					// Create entity instance proxy
			proxy = EJBProxyFactory.createInstanceProxy(cmp20EntityContainer, newInstance.getID(), securityID, !isRemoteTypeMapping );
			cmp20EntityContainer.getInstancePool().pool(newInstance);
			return proxy;
		}
	} catch (ObjectNotFoundException ex) {
		// These finder exceptions pass through unchanged; anything else is logged and rethrown as
		// FinderException with the message.
		throw ex;
	} catch (FinderException ex) {
		throw ex;
	} catch (Exception e) {
		getLogger().logError(e);
		throw new FinderException(e.getMessage());
	}
}
public Set selectSet(Method ejbSelectMethod, Object[] args, EntityInstance entityInstance) throws FinderException {
	EntityMetaData entityMetaData = (EntityMetaData)getEJBMetaData();
	EjbQLQuery ejbql = (EjbQLQuery)entityMetaData.getParsedEJBQLQueries().get(ejbSelectMethod.getName());
	String retType = ejbql.getReturnedSelectEjbName();
	boolean isRemoteTypeMapping = ejbql.getQueryMetaData().hasRemoteResultTypeMapping();
	if(Trace.ejb) Trace.trace("CMP20EntityContainer.selectSet " + ejbSelectMethod.getName() + " returns: " + retType
							  + " is remote: " + isRemoteTypeMapping );

	Set result = null;
	try {
		Collection entityCollection =
			getEntityPersistenceManager().findEntityCollection(entityInstance, ejbSelectMethod, args);
		if (retType == null) {
			// Non-entity results are copied into the set as they are.
			result = new HashSet(entityCollection);
		} else {
			result = new HashSet();
			CMP20EntityContainer cmp20EntityContainer = (CMP20EntityContainer)cmp20EntityContainers.get(retType);
			Object securityID = entityInstance.getEJBInvocation().getSecurityID();
			if (entityCollection != null) {
				for (Iterator i = entityCollection.iterator(); i.hasNext();) {
					// Get primary key
					Object object = i.next();
					// Create entity instance proxy
					Object proxy = EJBProxyFactory.createInstanceProxy(cmp20EntityContainer, object, securityID, !isRemoteTypeMapping );
					// Add the instance to the result set
					result.add(proxy);
				}
			}
		}
	} catch (Exception e) {
		getLogger().logError(e);
		throw new FinderException(e.getMessage());
	}
	return result;
}
public void setCMR(String fieldName, EntityInstance a1EntityInstance, Collection cCollection) {
	// A null argument or one that is not an EntityCollection is rejected before any link changes.
	if (cCollection == null) {
		String message = RB.getString(this, "CMP20EntityContainer.NullCollection", fieldName);
		throw new IllegalArgumentException(message);
	}
	// Make sure this is an EntityCollection instance
	if (!(cCollection instanceof EntityCollection)) {
		String message = RB.getString(this, "CMP20EntityContainer.WrongTypeCollection", fieldName);
		throw new IllegalArgumentException(message);
	}
	try {
		EntityMetaData entityMetaData =  (EntityMetaData)getEJBMetaData();
		if (Trace.ejb) Trace.trace("CMP20EntityContainer.setCMR: " +entityMetaData.getEJBName() + "(" + a1EntityInstance.getID() + ").set" + StringUtils.upperCaseFirstInitial(fieldName) + "(collection)");
		Iterator iterator = entityMetaData.getRelationships().iterator();
		while (iterator.hasNext()) {
			EJBRelationMetaData ejbRelationMetaData = (EJBRelationMetaData)iterator.next();
			EJBRelationshipRoleMetaData sourceEJBRelationshipRoleMetaData = ejbRelationMetaData.getSourceEJBRelationshipRoleMetaData();
			CMRFieldMetaData sourceCMRFieldMetaData = sourceEJBRelationshipRoleMetaData.getCMRFieldMetaData();
			EJBRelationshipRoleMetaData sinkEJBRelationshipRoleMetaData = ejbRelationMetaData.getSinkEJBRelationshipRoleMetaData();
			CMRFieldMetaData sinkCMRFieldMetaData = sinkEJBRelationshipRoleMetaData.getCMRFieldMetaData();
			// If one of the relationships has the referenced cmr field name
			if (sourceCMRFieldMetaData != null && sourceCMRFieldMetaData.getCMRFieldName().equals(fieldName)) {
				// sourceCMRFieldMetaData is to B's
				makeAssignments(a1EntityInstance, cCollection, sourceEJBRelationshipRoleMetaData, sinkEJBRelationshipRoleMetaData);
			} else if (sinkCMRFieldMetaData != null && sinkCMRFieldMetaData.getCMRFieldName().equals(fieldName)) {
				// sinkCMRFieldMetaData is to B's
				makeAssignments(a1EntityInstance, cCollection, sinkEJBRelationshipRoleMetaData, sourceEJBRelationshipRoleMetaData);
			}
		}
	} catch (IllegalArgumentException e) {
		throw e;
	} catch (Exception e) {
		e.printStackTrace();
		throw new RuntimeException(e.getMessage());
	}
}
public void setCMR(String fieldName, EntityInstance a1EntityInstance, Object b2Proxy) {
	try {
		EntityMetaData entityMetaData =  (EntityMetaData)getEJBMetaData();
		if (Trace.ejb) Trace.trace("CMP20EntityContainer.setCMR: " +entityMetaData.getEJBName() + "(" + a1EntityInstance.getID() + ").set" + StringUtils.upperCaseFirstInitial(fieldName) + "(" + b2Proxy + ")");
		// Get B2's primary key
		Object b2PrimaryKey = null;
		// A null proxy leaves b2PrimaryKey null, which clears the relationship.
		if (b2Proxy != null) {
			b2PrimaryKey = getPrimaryKey(b2Proxy);
		}

		Iterator iterator = entityMetaData.getRelationships().iterator();
		while (iterator.hasNext()) {
			EJBRelationMetaData ejbRelationMetaData = (EJBRelationMetaData)iterator.next();
			EJBRelationshipRoleMetaData sourceEJBRelationshipRoleMetaData = ejbRelationMetaData.getSourceEJBRelationshipRoleMetaData();
			CMRFieldMetaData sourceCMRFieldMetaData = sourceEJBRelationshipRoleMetaData.getCMRFieldMetaData();
			if (sourceCMRFieldMetaData != null) {
				if (Trace.ejb) Trace.trace("CMP20EntityContainer.setCMR: source cmr field name = " + sourceCMRFieldMetaData.getCMRFieldName());
			}
			EJBRelationshipRoleMetaData sinkEJBRelationshipRoleMetaData = ejbRelationMetaData.getSinkEJBRelationshipRoleMetaData();
			CMRFieldMetaData sinkCMRFieldMetaData = sinkEJBRelationshipRoleMetaData.getCMRFieldMetaData();
			if (sinkCMRFieldMetaData != null) {
				if (Trace.ejb) Trace.trace("CMP20EntityContainer.setCMR: sink cmr field name = " + sinkCMRFieldMetaData.getCMRFieldName());
			}
			// If one of the relationships has the referenced cmr field name
			if (sourceCMRFieldMetaData != null && sourceCMRFieldMetaData.getCMRFieldName().equals(fieldName)) {
				// sourceCMRFieldMetaData is to B's
				makeAssignments(a1EntityInstance, b2PrimaryKey, sourceEJBRelationshipRoleMetaData, sinkEJBRelationshipRoleMetaData);
			} else if (sinkCMRFieldMetaData != null && sinkCMRFieldMetaData.getCMRFieldName().equals(fieldName)) {
				// sinkCMRFieldMetaData is to B's
				makeAssignments(a1EntityInstance, b2PrimaryKey, sinkEJBRelationshipRoleMetaData, sourceEJBRelationshipRoleMetaData);
			}
		}
	} catch (NoSuchEntityException e) {
		throw new IllegalArgumentException(e.getMessage());
	} catch (Exception e) {
		e.printStackTrace();
		throw new RuntimeException(e.getMessage());
	}
}
/**
 * Sets the cmr field of the object by reflection.
 * @param object Object
 * @param fieldName String
 * @param value Object
 */
private void setCMRField(Object object, String fieldName, Object value) {
	if (Trace.ejb) Trace.trace("CMP20EntityContainer.setCMRField: object = " + object + ", fieldName = " + fieldName + ", value = " + value);
	try {
		Field field = ClassUtil.getField(object.getClass(), fieldName);
		field.setAccessible(true);
		field.set(object, value);
	} catch (IllegalAccessException e) {
		e.printStackTrace();
	}
}
/**
 * Writes a related instance through its own container, and only when that bean is always-dirty,
 * marked dirty or has a changed image; otherwise nothing is written. Under commit option "C" the
 * stored instance is evicted from the cache, marked not in use and returned to the pool, so a
 * caller must not touch it after this call.
 */
private void storeRelatedInstance(String ejbName, EntityInstance entityInstance) {
	CMP20EntityContainer cmp20EntityContainer = (CMP20EntityContainer)cmp20EntityContainers.get(ejbName);
	EntityMetaData entityMetaData = (EntityMetaData)cmp20EntityContainer.getEJBMetaData();
	if (entityMetaData.isAlwaysDirty() || entityInstance.isDirty() || entityInstance.hasImageChanged()) {
		// Obtain the entity persistence manager and persist
		EntityPersistenceManager entityPersistenceManager =
			cmp20EntityContainer.getEntityPersistenceManager();
		entityPersistenceManager.store(entityInstance);
		// Update the instance's image
		entityInstance.updateImage();
		// Clear instance flag
		entityInstance.setDirty(false);

		// Check options
		String commitOption = entityMetaData.getCommitOption();
		if ("C".equalsIgnoreCase(commitOption)) {
			try {   // The instance may not be in the cache
				cmp20EntityContainer.getInstanceCache().remove(entityInstance.getID());
			} catch (NoSuchElementException e) {}
			// Make inactive
			entityInstance.setInUse(false);
			// Return instance to pool
			cmp20EntityContainer.getInstancePool().pool(entityInstance);
		}
	}
}
}
