package jrun.ejb.ejbql;

/**
 * An expression of a query, with the Java type of its value.
 */
public interface Expression extends Element
{
    /**
     * The type is given as a class name string.
     */
    public String getJavaType();

    public boolean isIdentificationVar();

    public boolean isNavigationExpression();

    public boolean isOperatorExpression();

    public boolean isCmrField();

    public boolean isCmpField();

    public boolean isInputParam();
}
