/*
 * Supplies the two dot operators of a path expression, one for persistent fields and one for
 * relationships. Both accept any operand and pass its Java type through unchanged.
 */
package jrun.ejb.ejbql;

public abstract class NavigationOperator extends UnaryOperator
{

	/**
	 * These are two separate instances that both print ".", so only identity equality tells a CMP
	 * step from a CMR step.
	 */
	public static final NavigationOperator CMP_OP = new CmpOp();

	public static final NavigationOperator CMR_OP = new CmrOp();

	protected NavigationOperator(boolean preOperator)
	{
		super(preOperator);
	}

	protected NavigationOperator()
	{
	}

	public boolean operatesOn(Expression expression)
	{
		return true;
	}

	public String getResultType(Expression expression)
	{
		return expression.getJavaType();
	}

	private static class CmpOp extends NavigationOperator
	{

		public String getPrintString()
		{
			return ".";
		}

		public CmpOp()
		{
			super(false);
		}
	}

	private static class CmrOp extends NavigationOperator
	{

		public String getPrintString()
		{
			return ".";
		}

		public CmrOp()
		{
			super(false);
		}
	}
}
