package jrun.ejb.ejbql;

/**
 * A visitor that turns a parsed query into the code a store runs, such as SQL.
 */
public abstract class GeneratorVisitor extends VisitorAdapter
{
    protected GeneratorVisitor(int traversalType)
    {
        super(traversalType);
    }

    /**
     * EjbQLDriver calls init right before generate.
     */
    public abstract void init(EjbQLQuery query);

    public abstract Object generate();
}
