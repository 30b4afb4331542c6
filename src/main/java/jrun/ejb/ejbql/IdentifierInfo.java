package jrun.ejb.ejbql;

/**
 * What an identifier of a query was resolved to: its kind (one of the SymbolTable codes), the
 * abstract schema it leads to, and the metadata that describes it.
 */
public class IdentifierInfo
{
    private String identifier;
    /**
     * Stays UNKNOWN_TYPE, and scope and metadata stay null, until the identifier is resolved.
     */
    private int idType = SymbolTable.UNKNOWN_TYPE;
    private String scope;
    /**
     * Held as Object; its class depends on the identifier's kind.
     */
    private Object metaData;

    public IdentifierInfo(String identifier)
    {
        this.identifier = identifier;
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public int getIdType()
    {
        return idType;
    }

    public void setIdType(int idType)
    {
        this.idType = idType;
    }

    public String getScope()
    {
        return scope;
    }

    public void setScope(String scope)
    {
        this.scope = scope;
    }

    public Object getMetaData()
    {
        return metaData;
    }

    public void setMetaData(Object metaData)
    {
        this.metaData = metaData;
    }
}
