package jrun.ejb.ejbql;

/**
 * A name that stands for something of the beans' schema: an abstract schema, a cmp field or a
 * cmr field.
 */
public interface Symbol extends Expression
{
    public String getName();

    /**
     * This is the table that the name's data is read from.
     */
    public String getTableName();

    /**
     * This returns the name's form in the generated SQL.
     */
    public String toSql();
}
