/*
 * Builds the lookup a CMP 2.0 entity bean needs to resolve a path identifier into a CMP field or a
 * CMR field. The constructor walks every relation the bean takes part in and indexes each CMR
 * field name to the relationship role on the other side, split by whether the field is
 * collection-valued. getIdentifierInfo then checks the bean's CMP fields first and these two maps
 * after. The maps are filled once in the constructor and only read afterward.
 */
package jrun.ejb.ejbql;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import jrun.ejb.metadata.CMRFieldMetaData;
import jrun.ejb.metadata.EJBRelationMetaData;
import jrun.ejb.metadata.EJBRelationshipRoleMetaData;
import jrun.ejb.metadata.EntityMetaData;

/**
 * Info about a cmp version 2.0-defined persistent object.
 */
public class Cmp20PersistentObjectInfo implements TypeInfo {

    private static final boolean debug = true;

    // the abstract schema this type information is based on
    private String abstractSchemaName;

    // the abstract schema
    private EntityMetaData entityMetaData;

    // holds the single-valued cmr fields, which are described by the cmp
    // relationship roles
    private Map singleValuedCmrFields;

    // holds the collection-valued cmr fields, which are described by the cmp
    // relationship roles
    private Map collectionValuedCmrFields;

    /**
     * Constructs the persistent object information
     * 
     * @param entityMetaData
     *            information about the ejb.
     */
    public Cmp20PersistentObjectInfo(EntityMetaData entityMetaData) {
        this.entityMetaData = entityMetaData;
        this.abstractSchemaName = entityMetaData.getAbstractSchemaName();
        // The local interface is loaded through the thread's context class loader. A missing class
        // is printed and construction continues.
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

        String localInterfaceClassName = entityMetaData.getLocal();
        Class localInterface = null;
        if(localInterfaceClassName != null){
          	try {
				localInterface = classLoader.loadClass(localInterfaceClassName);
			} catch (ClassNotFoundException cnfe) {
				cnfe.printStackTrace();
        }
        }

        Set relationships = entityMetaData.getRelationships();
        singleValuedCmrFields = new HashMap();
        collectionValuedCmrFields = new HashMap();

        Iterator iter = relationships.iterator();
        while (iter.hasNext()) {
            EJBRelationMetaData next = (EJBRelationMetaData) iter.next();
            EJBRelationshipRoleMetaData source = next.getSourceEJBRelationshipRoleMetaData();
            EJBRelationshipRoleMetaData sink = next.getSinkEJBRelationshipRoleMetaData();
            // EJB names are compared rather than metadata objects. Both roles are checked, so a
            // self-relation registers the fields of both roles.
            if (source.getOwner().getEJBName().equals(entityMetaData.getEJBName())) {
                if (source.getCMRFieldMetaData() != null) {
                    CMRFieldMetaData cmrFieldMetaData = source.getCMRFieldMetaData();
                    // A declared CMR field type marks a collection-valued field, and with none the
                    // field is single-valued. The stored value is the opposite role, keyed by
                    // field name, so a later relation with the same field name replaces the
                    // earlier entry.
                    if (cmrFieldMetaData.getCMRFieldType() != null) { // collection
                        collectionValuedCmrFields.put(cmrFieldMetaData.getCMRFieldName(), sink);
                    } else {
                        singleValuedCmrFields.put(cmrFieldMetaData.getCMRFieldName(), sink);
                    }
                }
            }
            if (sink.getOwner().getEJBName().equals(entityMetaData.getEJBName())) {
                if (sink.getCMRFieldMetaData() != null) {
                    CMRFieldMetaData cmrFieldMetaData = sink.getCMRFieldMetaData();
                    if (cmrFieldMetaData.getCMRFieldType() != null) { // collection
                        // This is the mirror case: the bean owns the sink role, so the source role
                        // is the far side.
                        collectionValuedCmrFields.put(cmrFieldMetaData.getCMRFieldName(), source);
                    } else {
                        singleValuedCmrFields.put(cmrFieldMetaData.getCMRFieldName(), source);
                    }
                }
            }
        }

    }

    /**
     * When the name matches no field, none of the setters run and the IdentifierInfo carries only
     * the identifier. A name that is both a CMP field and a CMR field resolves as CMP because that
     * test runs first.
     */
    public IdentifierInfo getIdentifierInfo(String identifier, String scopeOfDeclaringEjb) {

        IdentifierInfo identifierInfo = new IdentifierInfo(identifier);
        if (entityMetaData.isCMPField(identifier)) { // cmp field?
            identifierInfo.setIdType(SymbolTable.CMP_FIELD);
            identifierInfo.setScope(abstractSchemaName);
            identifierInfo.setMetaData(entityMetaData);
        } else if (singleValuedCmrFields.containsKey(identifier)) { // single
                                                                     // valued
                                                                     // cmr
                                                                     // field?
            identifierInfo.setIdType(SymbolTable.SINGLE_VALUED_CMR_FIELD);
            EJBRelationshipRoleMetaData rrd = (EJBRelationshipRoleMetaData) singleValuedCmrFields.get(identifier);
            EntityMetaData beanDesc = rrd.getOwner();
            // The scope is the far bean's schema name and the metadata is the stored role's
            // partner. For example, if Order has a single-valued field customer pointing at
            // Customer, the scope becomes Customer's abstract schema name.
            identifierInfo.setScope(beanDesc.getAbstractSchemaName());
            identifierInfo.setMetaData(rrd.getPartner());
        } else if (collectionValuedCmrFields.containsKey(identifier)) { // collection
                                                                         // valued
                                                                         // cmr
                                                                         // field?
            identifierInfo.setIdType(SymbolTable.COLLECTION_VALUED_CMR_FIELD);
            // This resolves the same way as the single-valued branch but is tagged as
            // collection-valued.
            EJBRelationshipRoleMetaData rrd = (EJBRelationshipRoleMetaData) collectionValuedCmrFields.get(identifier);
            EntityMetaData beanDesc = rrd.getOwner();
            identifierInfo.setScope(beanDesc.getAbstractSchemaName());
            identifierInfo.setMetaData(rrd.getPartner());
        }
        return identifierInfo;
    }

}
