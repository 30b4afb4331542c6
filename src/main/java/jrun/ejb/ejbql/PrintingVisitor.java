/*
 * Renders a parsed EJB QL tree back into query text by double dispatch. printToString hands this
 * visitor to the root element, each node's accept calls back into one of the visit methods here,
 * and those methods append to one shared StringBuffer that is returned at the end. Clause methods
 * add keywords. Navigation and operator methods walk a node's children in order and interleave
 * separators or operator strings, while leaf methods append names or literal text.
 */
package jrun.ejb.ejbql;

import java.util.Iterator;
import java.util.ListIterator;

/**
 * Visitor implementation that prints SQL based on an
 * object model repesenting an EJB QL query.<p>
 *
 */
public class PrintingVisitor extends VisitorAdapter {

    /**
     * Created fresh by each printToString call, so a visit method reached without going through
     * printToString first would find no buffer. Two overlapping prints on one instance would write
     * into the same buffer.
     */
    private StringBuffer printString_;  // buffer that holds SQL
    private EjbQLQuery query_;  // corresponding EJB QL query object

    private static final String SPACE = " ";   // SQL to print space

    public PrintingVisitor(EjbQLQuery query) {
        // Passes 1 to the adapter as the traversal type that later getChildren calls receive
        // through getTraversalType.
        super(1);
        query_ = query;
    }

    public String printToString(Element element) {
        // Resetting the buffer here makes each call return only the text of this element's
        // subtree.
        printString_ = new StringBuffer();
        element.accept(this);
        return printString_.toString();
    }

    public void visitSelectClause(SelectClause selectClause) {
        printString_.append("SELECT ");
        Expression selectExpr = selectClause.getExpression();
        // DISTINCT is printed before OBJECT(, so a distinct entity select reads, for example,
        // SELECT DISTINCT OBJECT(o) followed by one space.
        if (selectClause.isDistinct()) {
            printString_.append("DISTINCT ");
        }
        boolean entity = selectExpr.isIdentificationVar();
        if (entity) {
            printString_.append("OBJECT(");
        }
        // Whatever the adapter's default traversal prints lands between the OBJECT( and )
        // wrappers, so the closing parenthesis must come after this call.
        super.visitSelectClause(selectClause);
        if (entity) {
            printString_.append(")");
        }
        printString_.append(SPACE);
    }

    public void visitFromClause(FromClause fromClause) {
        printString_.append("FROM ");
        // A range declaration prints as schema AS name, and any other declaration prints as IN
        // (path) AS name. A comma goes between declarations but not after the last one. For
        // example, two range declarations whose schemas print as A and B give FROM A AS  a , B AS
        // b with a trailing space.
        ListIterator children = fromClause.getChildren(getTraversalType());
        while (children.hasNext()) {
            IdentificationVar next = (IdentificationVar)children.next();
            if (next.isRangeIdentVar()) {
                RangeIdentificationVar rangeIdentVar =
                    (RangeIdentificationVar)next;
                AbstractSchemaName schema = rangeIdentVar.getAbstractSchemaName();
                printString_.append(schema + " AS ");
                printString_.append(" " + rangeIdentVar.getName() + " ");
            }
            else {
                printString_.append(" IN (");
                Expression expression = next.getExpression();
                expression.accept(this);
                printString_.append(") AS " + next.getName() + " ");
            }
            if (children.hasNext()) {
                printString_.append(", ");
            }
        }
    }

    public void visitWhereClause(WhereClause whereClause) {
        printString_.append("WHERE ");
        super.visitWhereClause(whereClause);
    }

    public void visitIdentificationVar(IdentificationVar identVar) {
        printString_.append(identVar.getName());
    }

    public void visitNavigationExpression(NavigationExpression navigationExpr) {
        // Children alternate expression, operator, expression. After each expression that has a
        // successor, the next child is read as the NavigationOperator joining them, and the whole
        // path ends with one space.
        ListIterator children =
            navigationExpr.getChildren(getTraversalType());
        while(children.hasNext()) {
            Expression next = (Expression)children.next();
            next.accept(this);
            if (children.hasNext()) {
                NavigationOperator operator =
                    (NavigationOperator)children.next();
                printString_.append(operator.getPrintString());
            }
        }
        printString_.append(SPACE);
    }

    public void visitOperatorExpression(OperatorExpression operatorExpression) {
        // Every operator expression is wrapped in an outer pair of parentheses. Inside them, the
        // layout depends on whether the operator is a function, a non-unary operator or a unary
        // one.
        Operator operator = operatorExpression.getOperator();
        Iterator operatorPrintStrings =
            operatorExpression.getPrintStrings();
        Iterator iter =
            operatorExpression.getChildren(getTraversalType());
        printString_.append("(");
        // Function form uses only the first print string as the name and joins the operands with '
        // , '. For example, LENGTH over name gives (LENGTH(name) ).
        if (operator.isFunction()) {
            String firstOperatorString = (String)operatorPrintStrings.next();
            printString_.append(firstOperatorString);
            printString_.append("(");
            while (iter.hasNext()) {
                Expression next = (Expression)iter.next();
                next.accept(this);
                if (iter.hasNext()) {
                    printString_.append(" , ");
                }
            }
            printString_.append(") ");
        }
        else if (operator.isUnary() == false) {
            // Each operand is followed by the next print string while any remain, so n operands
            // with n-1 strings interleave. For example, a and b with the print string = give (a =
            // b).
            while (iter.hasNext()) {
                Expression next = (Expression)iter.next();
                next.accept(this);
                if (operatorPrintStrings.hasNext()) {
                    printString_.append(" " + operatorPrintStrings.next() + " "
                        );
                }
            }
        }
        else {
            // unary operator
            UnaryOperator unaryOperator = (UnaryOperator)operator;
            // Exactly one operand and the first print string are used. A pre-operator yields (NOT
            // x), and a post-operator such as IS NULL yields (x IS NULL).
            Expression expression = (Expression)iter.next();
            String firstOperatorString = (String)operatorPrintStrings.next();
            if (unaryOperator.isPreOperator()) {
                printString_.append(firstOperatorString + " ");
                expression.accept(this);
            }
            else {
                expression.accept(this);
                printString_.append(" " + firstOperatorString);
            }
        }
        printString_.append(")");
    }

    public void visitLiteral(Literal literal) {
        // Literal text comes from the literal's toString, which for a string literal keeps its
        // surrounding quotes.
        printString_.append(literal.toString());
    }

    public void visitSymbol(Symbol symbol) {
        printString_.append(symbol.getName());
    }
}
