package jrun.ejb.ejbql;

/**
 * What the names reachable from one abstract schema stand for.
 */
public interface TypeInfo
{
    /**
     * A null scope looks the identifier up at the top level rather than within a bean.
     */
    public IdentifierInfo getIdentifierInfo(String identifier, String scopeOfDeclaringEjb);
}
