package jrun.ejb.ejbql;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import jrun.ejb.ejbql.parser.ParseException;
import jrun.ejb.metadata.EJBJarMetaData;
import jrun.ejb.metadata.EJBMetaData;
import jrun.ejb.metadata.EntityMetaData;

/**
 * Registry for all the valid fields and field types for all the cmp2.0 and
 * cmr2.0 fields in a deployed EJB module.
 * Used to resolve identifiers in EJB QL statements.
 * Only CMP 2.x entity beans are registered.
 *
 */
public class SymbolTable {

    private static final boolean debug = false;

    /**
     * One table shared through static access; set it before parsing, since get returns null until
     * then.
     */
    private static SymbolTable symbolTable;

    public static void setSymbolTable(SymbolTable table) {
        symbolTable = table;
    }

    public static SymbolTable  getSymbolTable() {
        return symbolTable;
    }

    /**
     * These codes index typeNames, so the two must stay in the same order.
     */
    public final static int ABSTRACT_SCHEMA_NAME = 0;
    public final static int CMP_FIELD = 1;
    public final static int SINGLE_VALUED_CMR_FIELD = 2;
    public final static int COLLECTION_VALUED_CMR_FIELD = 3;
    public final static int IDENTIFICATION_VAR = 4;
    public final static int ILLEGAL_ACCESS = 5;
    public final static int UNKNOWN_TYPE = 6;

    private final static String typeNames[] = {
        "ABSTRACT SCHEMA NAME",
        "CMP FIELD",
        "SINGLE VALUED CMR FIELD",
        "COLLECTION VALUED CMR FIELD",
        "IDENTIFICATION VAR",
        "ILLEGAL ACCESS",
        "UNKNOWN"};

    /*
     * Map from ejb-name to associated EJBMetaData.
     */
    private Map ejbNames;

    /*
     * Map from abstract-schema-name to associated EntityMetaData.
     */
    private Map abstractSchemaNames;

    private Map schemas;    // abstract-schema-name to TypeInfo

    private Set identVarNamespace;

    /*
     * Ident vars declared since the last initialize, keyed by lower-case
     * name and mapped to their scope.
     */
    private Map identVars;

    // scope passed on when resolving identifiers through a schema
    private String scopeOfDeclaringEjb;

    public SymbolTable(EJBJarMetaData bundleMetaData)
        throws EjbQLParseException
    {

        Iterator ejbs = bundleMetaData.getEnterpriseBeans();
        ejbNames = new HashMap();
        schemas = new HashMap();
        abstractSchemaNames = new HashMap();
        identVarNamespace = new HashSet();
        // Only container-managed CMP 2.x entities are registered; other beans are skipped without
        // error.
        while (ejbs.hasNext()) {
            EJBMetaData next = (EJBMetaData)ejbs.next();
            if (next.isEntity()) {
                EntityMetaData entityMetaData = (EntityMetaData)next;
                if (entityMetaData.isContainerManaged()) {
                    if (entityMetaData.isCMP20()) {

                        String ejbName = next.getEJBName();
                        ejbNames.put(ejbName, next);

                        String schemaName = entityMetaData.getAbstractSchemaName();
                        // A null or blank schema name fails the whole table, not just that bean.
                        if (schemaName == null || schemaName.trim().equals("")) {
                            throw new EjbQLParseException("CMP 2.x Entity EJB " +
                                                          entityMetaData.getEJBName() +
                                                          "has an empty " +
                                                          "abstract schema name");
                        }
                        TypeInfo typeInfo  =
                            new Cmp20PersistentObjectInfo(entityMetaData);
                        // A second bean with the same schema name replaces the first one in both
                        // maps.
                        schemas.put(schemaName, typeInfo);
                        abstractSchemaNames.put(schemaName, entityMetaData);
                    }
                }
            }
        }

        // Ejb-names and schema names are stored lower-case so identVarClash can ignore case.
        Set topLevelNames = new HashSet();
        topLevelNames.addAll(ejbNames.keySet());
        topLevelNames.addAll(abstractSchemaNames.keySet());

        Iterator iter = topLevelNames.iterator();
        while (iter.hasNext()) {
            String next = (String)iter.next();
            identVarNamespace.add(next.toLowerCase());
        }
    }

    /*
     * Called before parsing EJB QL for an entity bean; clears the
     * declared ident vars.
     */
    public void initialize(String scopeOfDeclaringEjb) {
        // The scope argument is stored for schema lookups. identVars must be
        // set here before any add or lookup, or those throw.
        this.scopeOfDeclaringEjb = scopeOfDeclaringEjb;
        identVars = new HashMap();
    }

    // registers an ident var declared by the parser; it may not clash
    // with an ejb-name or abstract-schema-name
    public void  addIdentificationVar(String identVar, String scope)
        throws ParseException {
        // The clash test ignores case, so "order" clashes with an ejb named "Order".
        if (identVarClash(identVar)) {
            throw new ParseException("Ident var " + identVar + " cannot have the " +
                                     "same name as an ejb-name, remote-ejb-name, " +
                                     "abstract-schema-name or dependent-name");
        }

        String identVarLowerCase = identVar.toLowerCase();
        // A second declaration with the same name, in any case, replaces the earlier scope.
        identVars.put(identVarLowerCase, scope);
    }

    // true if the name is taken by a top-level name, ignoring case
    private boolean identVarClash(String identVar) {
        String identVarLowerCase = identVar.toLowerCase();
        return (identVarNamespace.contains(identVarLowerCase));
    }

    /*
     * Resolves an identifier that might be an abstract schema name, a field
     * reachable from the given scope, or a declared ident var.
     *
     * @param identifier Identifier string (presumed to be a String that's not "in quotes")
     * @param currentScope The abstract schema name in which this identifier is
     * to be resolved, or null.
     * @return Information describing the identifier; its type is UNKNOWN_TYPE
     * if it could not be resolved.
     */
    public IdentifierInfo getIdentifierInfo(String identifier, String currentScope) {

        IdentifierInfo identifierInfo = new IdentifierInfo(identifier);

        // is it an absract-schema-name?
        if (abstractSchemaNames.containsKey(identifier)) {
            identifierInfo.setIdType(ABSTRACT_SCHEMA_NAME);
            identifierInfo.setScope(identifier);
            identifierInfo.setMetaData((EntityMetaData)abstractSchemaNames.get(identifier));
        }
        else if (currentScope != null) {
	        TypeInfo si =
            (TypeInfo)schemas.get(currentScope);
	        // Throws if currentScope is not a known schema name, since the map lookup then gives
	        // null.
	        identifierInfo = si.getIdentifierInfo(identifier, scopeOfDeclaringEjb);
	    }

	    // Ident vars are checked only after schema and field lookup fail, so a field name hides an
	    // ident var of the same name.
	    if (identifierInfo.getIdType() == UNKNOWN_TYPE) {

            // is it an identVar?
            String identifierLowerCase = identifier.toLowerCase();

            if (identVars.get(identifierLowerCase) != null) {
                identifierInfo.setIdType(IDENTIFICATION_VAR);
                identifierInfo.setScope((String)identVars.get(identifierLowerCase));
            }
        }
        return identifierInfo;
    }


}
