package jrun.ejb.ejbql;

import java.util.List;

import jrun.ejb.ejbql.parser.EjbQLParser;
import jrun.ejb.ejbql.parser.ParseException;
import jrun.ejb.metadata.EJBJarMetaData;
import jrun.ejb.metadata.EntityMetaData;

/**
 * Parses, validates and generates the EJB QL queries of one ejb-jar, against the symbol table of
 * its CMP 2.0 entity beans.
 */
public class EjbQLDriver
{
    private SymbolTable symbolTable;

    public EjbQLDriver(EJBJarMetaData ejbJarMetaData) throws EjbQLParseException
    {
        symbolTable = new SymbolTable(ejbJarMetaData);
        // Set through the static setter as well as kept here, so a driver made later replaces it
        // there.
        SymbolTable.setSymbolTable(symbolTable);
    }

    /**
     * Parses the EJB QL of the query method <code>queryMethodName</code> of the entity.
     */
    public EjbQLQuery parse(EntityMetaData entityMetaData, String queryMethodName)
        throws EjbQLParseException
    {
        EjbQLQuery query = new EjbQLQuery(entityMetaData, queryMethodName);
        try {
            // initialize sets the shared table up for this entity's schema, and the parse must run
            // against that state before another thread sets it up again.
            synchronized (symbolTable) {
                symbolTable.initialize(entityMetaData.getAbstractSchemaName());
                new EjbQLParser(query.getQueryMetaData().getEJBQL()).parse(query, symbolTable,
                    query.getQueryMetaData().getQueryMethodMetaData().getParameterTypes());
            }
        } catch (ParseException e) {
            // The query goes with the error, so the message can name the query method.
            throw new EjbQLParseException(e, query);
        }
        return query;
    }

    /**
     * Checks the types of a parsed query; this also sets the Java type the query returns.
     */
    public void validate(EjbQLQuery query) throws EjbQLParseException
    {
        // All type errors are collected and thrown together; validate must run on a query that
        // parse returned.
        List errors = new ValidatingVisitor(query).validate(query);
        if (!errors.isEmpty())
            throw new EjbQLParseException(errors, query);
    }

    public Object generate(EjbQLQuery query, GeneratorVisitor visitor)
    {
        // init must come before generate; a visitor can be reused by calling init again.
        visitor.init(query);
        return visitor.generate();
    }
}
