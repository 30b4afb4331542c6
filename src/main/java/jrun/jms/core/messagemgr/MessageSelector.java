/*
 * Compiles a selector string once into an expression tree and then tests messages against that
 * tree. The constructor tokenizes the text, then a recursive-descent parser consumes the token
 * list through the shared cursor m_next and links the leaves into Node trees. The parser has one
 * method per precedence level, from OR down to unary operators. The token list is parser state
 * only and is dropped once parsing ends. matches evaluates the root against each message with
 * three-valued logic, where null stands for UNKNOWN.
 */
package jrun.jms.core.messagemgr;

import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.jms.DeliveryMode;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.Message;

import solberel.util.RB;

/**
 * A JMS message selector: the conditional expression syntax of SQL 92 over the message's
 * properties and the headers JMSDeliveryMode, JMSPriority, JMSMessageID, JMSTimestamp,
 * JMSCorrelationID and JMSType. An expression evaluates to TRUE, FALSE or UNKNOWN (null);
 * only TRUE selects the message.
 */
public class MessageSelector
{
    /**
     * Operation tags stored in Node.op; the values only need to be distinct, since nothing indexes
     * by them.
     */
    private static final int NOT = 0, AND = 1, OR = 2, EQ = 3, NE = 4, LT = 5, LE = 6, GT = 7,
        GE = 8, ADD = 9, SUB = 10, MUL = 11, DIV = 12, NEG = 13, BETWEEN = 14, IN = 15, LIKE = 16,
        ISNULL = 17, LITERAL = 18, IDENT = 19;

    /**
     * The selector as given, returned by toString and passed into every parse error.
     */
    private String m_text;
    private Node m_root;

    // Parser state
    private ArrayList m_tokens;
    /**
     * Index in m_tokens of the next token not yet consumed; it moves only forward, through accept,
     * stringLiteral or parseUnary.
     */
    private int m_next;

    private MessageSelector(String text) throws InvalidSelectorException
    {
        m_text = text;
        m_tokens = tokenize(text);
        m_next = 0;
        // Parsing starts at the loosest level so that the whole expression, including a top-level
        // OR, is read.
        m_root = parseOr();
        // Leftover tokens mean parsing stopped early: in "a = 1 = 2", parseComparison takes "a =
        // 1" and no level accepts the second "=", so the text is rejected.
        if (m_next < m_tokens.size())
            throw invalid();
        // A bare non-Boolean literal such as "5" or "'x'" can never be TRUE, so it is rejected;
        // "TRUE" alone is kept and selects every message.
        if (m_root.op == LITERAL && !(m_root.value instanceof Boolean))
            throw invalid();
        m_tokens = null;
    }

    /**
     * Returns the selector for the text, or null when the text selects every message.
     */
    public static MessageSelector create(String text) throws InvalidSelectorException
    {
        if (text == null || text.trim().length() == 0)
            return null;
        return new MessageSelector(text);
    }

    public boolean matches(Message message)
    {
        try {
            // Only an exact TRUE selects; FALSE and UNKNOWN (null) both reject the message.
            return Boolean.TRUE.equals(m_root.eval(message));
        } catch (JMSException e) {
            // A header or property that cannot be read leaves the message unselected instead of
            // failing the caller.
            return false;
        }
    }

    public String toString()
    {
        return m_text;
    }

    //-------------------------------------------------------------------------
    // Expression tree
    //-------------------------------------------------------------------------

    private static class Node
    {
        int op;
        /**
         * left and right are the operands; third is used only as the upper bound of BETWEEN.
         */
        Node left, right, third;
        Object value;           // literal value or identifier name
        ArrayList list;         // IN list
        Pattern pattern;        // LIKE pattern
        boolean negated;        // NOT BETWEEN, NOT IN, NOT LIKE, IS NOT NULL

        Node(int op, Node left, Node right)
        {
            this.op = op;
            this.left = left;
            this.right = right;
        }

        /**
         * Evaluates the subtree recursively; results are Boolean, Long, Double, String or null for
         * UNKNOWN.
         */
        Object eval(Message m) throws JMSException
        {
            switch (op) {
            case LITERAL:
                return value;
            case IDENT:
                return identifier(m, (String)value);
            case NOT:
                return not(left.eval(m));
            // AND follows SQL three-valued logic: FALSE on either side wins even over UNKNOWN, so
            // UNKNOWN AND FALSE is FALSE, while UNKNOWN AND TRUE stays UNKNOWN. The right side is
            // not evaluated when the left is FALSE.
            case AND: {
                Object a = left.eval(m);
                if (Boolean.FALSE.equals(a))
                    return Boolean.FALSE;
                Object b = right.eval(m);
                if (Boolean.FALSE.equals(b))
                    return Boolean.FALSE;
                return (Boolean.TRUE.equals(a) && Boolean.TRUE.equals(b)) ? Boolean.TRUE : null;
            }
            // OR mirrors AND: TRUE on either side wins, FALSE OR UNKNOWN is UNKNOWN, and the right
            // side is skipped when the left is TRUE.
            case OR: {
                Object a = left.eval(m);
                if (Boolean.TRUE.equals(a))
                    return Boolean.TRUE;
                Object b = right.eval(m);
                if (Boolean.TRUE.equals(b))
                    return Boolean.TRUE;
                return (Boolean.FALSE.equals(a) && Boolean.FALSE.equals(b)) ? Boolean.FALSE : null;
            }
            case EQ: case NE: case LT: case LE: case GT: case GE:
                return compare(op, left.eval(m), right.eval(m));
            case ADD: case SUB: case MUL: case DIV:
                return arithmetic(op, left.eval(m), right.eval(m));
            // Negating a non-number, including null, gives UNKNOWN.
            case NEG: {
                Object a = left.eval(m);
                if (a instanceof Long)
                    return new Long(-((Long)a).longValue());
                if (a instanceof Double)
                    return new Double(-((Double)a).doubleValue());
                return null;
            }
            // Evaluated as v >= low AND v <= high under the same three-valued rules, so x BETWEEN
            // 1 AND 10 with x = 5 is TRUE, and a null bound gives UNKNOWN unless the other bound
            // already fails. NOT BETWEEN inverts only a known result.
            case BETWEEN: {
                Object v = left.eval(m);
                Object low = compare(GE, v, right.eval(m));
                Object high = compare(LE, v, third.eval(m));
                Object r = (Boolean.FALSE.equals(low) || Boolean.FALSE.equals(high)) ? Boolean.FALSE
                    : (Boolean.TRUE.equals(low) && Boolean.TRUE.equals(high)) ? Boolean.TRUE : null;
                return negated ? not(r) : r;
            }
            // Only String values are looked up, by equals, among the listed literals; a number or
            // a missing value gives UNKNOWN, so NOT IN does not select messages lacking the
            // property.
            case IN: {
                Object v = left.eval(m);
                if (!(v instanceof String))
                    return null;
                Boolean r = list.contains(v) ? Boolean.TRUE : Boolean.FALSE;
                return negated ? not(r) : r;
            }
            // A non-String value gives UNKNOWN for both LIKE and NOT LIKE.
            case LIKE: {
                Object v = left.eval(m);
                if (!(v instanceof String))
                    return null;
                Boolean r = pattern.matcher((String)v).matches() ? Boolean.TRUE : Boolean.FALSE;
                return negated ? not(r) : r;
            }
            // Never UNKNOWN: for IS NOT NULL on a present value, isNull is false and differs from
            // negated, giving TRUE.
            case ISNULL: {
                boolean isNull = left.eval(m) == null;
                return (isNull != negated) ? Boolean.TRUE : Boolean.FALSE;
            }
            }
            return null;
        }
    }

    /**
     * Boolean negation that keeps UNKNOWN as UNKNOWN; any non-Boolean becomes null as well.
     */
    private static Object not(Object value)
    {
        if (value instanceof Boolean)
            return ((Boolean)value).booleanValue() ? Boolean.FALSE : Boolean.TRUE;
        return null;
    }

    /**
     * Numbers compare as numbers, Strings and Booleans only for (in)equality; anything else,
     * and any null, is UNKNOWN.
     */
    private static Object compare(int op, Object a, Object b)
    {
        // Even null = null is UNKNOWN here.
        if (a == null || b == null)
            return null;
        int c;
        if (a instanceof Number && b instanceof Number) {
            // Two Longs compare exactly; a Long against a Double widens both to double, so x = 1.0
            // is TRUE when x holds the Long 1.
            if (a instanceof Long && b instanceof Long) {
                long x = ((Long)a).longValue(), y = ((Long)b).longValue();
                c = (x < y) ? -1 : (x == y) ? 0 : 1;
            } else {
                double x = ((Number)a).doubleValue(), y = ((Number)b).doubleValue();
                c = (x < y) ? -1 : (x == y) ? 0 : 1;
            }
        } else if ((a instanceof String && b instanceof String)
                   || (a instanceof Boolean && b instanceof Boolean)) {
            // For example 'a' < 'b' is UNKNOWN, not FALSE.
            if (op != EQ && op != NE)
                return null;
            // The value 1 only marks inequality; only EQ and NE read it.
            c = a.equals(b) ? 0 : 1;
        } else {
            return null;
        }
        boolean r;
        switch (op) {
        case EQ: r = c == 0; break;
        case NE: r = c != 0; break;
        case LT: r = c < 0; break;
        case LE: r = c <= 0; break;
        case GT: r = c > 0; break;
        // default covers GE, since op is always one of the six comparison tags here.
        default: r = c >= 0;
        }
        return r ? Boolean.TRUE : Boolean.FALSE;
    }

    private static Object arithmetic(int op, Object a, Object b)
    {
        // Arithmetic on a non-number or null is UNKNOWN.
        if (!(a instanceof Number) || !(b instanceof Number))
            return null;
        // Two Longs stay integral: 7 / 2 gives 3, and division by zero gives UNKNOWN.
        if (a instanceof Long && b instanceof Long) {
            long x = ((Long)a).longValue(), y = ((Long)b).longValue();
            switch (op) {
            case ADD: return new Long(x + y);
            case SUB: return new Long(x - y);
            case MUL: return new Long(x * y);
            default: return (y == 0) ? null : new Long(x / y);
            }
        }
        // Any Double operand makes the result a Double; here division by zero follows floating
        // point, so 1.0 / 0 gives Infinity.
        double x = ((Number)a).doubleValue(), y = ((Number)b).doubleValue();
        switch (op) {
        case ADD: return new Double(x + y);
        case SUB: return new Double(x - y);
        case MUL: return new Double(x * y);
        default: return new Double(x / y);
        }
    }

    /**
     * The value of a header or property: integral numbers as Long, the others as Double.
     */
    private static Object identifier(Message m, String name) throws JMSException
    {
        Object value;
        // Header names match case-sensitively. JMSDeliveryMode becomes the string 'PERSISTENT' or
        // 'NON_PERSISTENT', so selectors compare it with a string literal.
        if (name.equals("JMSDeliveryMode"))
            return (m.getJMSDeliveryMode() == DeliveryMode.PERSISTENT) ? "PERSISTENT" : "NON_PERSISTENT";
        else if (name.equals("JMSPriority"))
            return new Long(m.getJMSPriority());
        else if (name.equals("JMSMessageID"))
            return m.getJMSMessageID();
        else if (name.equals("JMSTimestamp"))
            return new Long(m.getJMSTimestamp());
        else if (name.equals("JMSCorrelationID"))
            return m.getJMSCorrelationID();
        else if (name.equals("JMSType"))
            return m.getJMSType();
        // Any other name is read as a property; a missing property yields null, which evaluates as
        // UNKNOWN.
        value = m.getObjectProperty(name);
        if (value instanceof Byte || value instanceof Short || value instanceof Integer)
            return new Long(((Number)value).longValue());
        if (value instanceof Float)
            return new Double(((Float)value).doubleValue());
        return value;
    }

    //-------------------------------------------------------------------------
    // Parser: or := and (OR and)*, and := not (AND not)*, not := NOT not | comparison
    //-------------------------------------------------------------------------

    private InvalidSelectorException invalid()
    {
        // Every parse failure reports the same message built from the whole selector text; no
        // position is passed.
        return new InvalidSelectorException(RB.getString(this, "jms.selector.Invalid", m_text));
    }

    private Object peek()
    {
        // Past the end it returns null, which accept never matches, so a truncated expression
        // fails in expect or parseUnary.
        return (m_next < m_tokens.size()) ? m_tokens.get(m_next) : null;
    }

    private boolean accept(String keyword)
    {
        Object t = peek();
        // Keywords are uppercased when tokenized, so matching uppercase words here is
        // case-insensitive for the selector text.
        if (t instanceof Token && ((Token)t).word.equals(keyword)) {
            m_next++;
            return true;
        }
        return false;
    }

    private void expect(String keyword) throws InvalidSelectorException
    {
        if (!accept(keyword))
            throw invalid();
    }

    /**
     * Chains fold to the left: a OR b OR c becomes (a OR b) OR c.
     */
    private Node parseOr() throws InvalidSelectorException
    {
        Node n = parseAnd();
        while (accept("OR"))
            n = new Node(OR, n, parseAnd());
        return n;
    }

    private Node parseAnd() throws InvalidSelectorException
    {
        Node n = parseNot();
        while (accept("AND"))
            n = new Node(AND, n, parseNot());
        return n;
    }

    /**
     * Right recursion accepts NOT NOT a, and NOT binds tighter than AND: NOT a AND b is (NOT a)
     * AND b.
     */
    private Node parseNot() throws InvalidSelectorException
    {
        if (accept("NOT"))
            return new Node(NOT, parseNot(), null);
        return parseComparison();
    }

    /**
     * Reads one additive operand, then at most one comparison, IS [NOT] NULL, or [NOT]
     * BETWEEN/IN/LIKE; comparisons do not chain.
     */
    private Node parseComparison() throws InvalidSelectorException
    {
        Node n = parseAdditive();
        // Order is harmless: the tokenizer already joined two-character operators, so "<" never
        // matches the token "<=".
        String[] ops = { "=", "<>", "<", "<=", ">", ">=" };
        int[] codes = { EQ, NE, LT, LE, GT, GE };
        for (int i = 0; i < ops.length; i++)
            if (accept(ops[i]))
                return new Node(codes[i], n, parseAdditive());
        if (accept("IS")) {
            Node r = new Node(ISNULL, n, null);
            // IS NULL returns before the literal-operand check, so 'a' IS NULL is allowed.
            r.negated = accept("NOT");
            expect("NULL");
            return r;
        }
        // A NOT here belongs to a following BETWEEN, IN or LIKE; if none follows, the NOT is an
        // error.
        boolean negated = accept("NOT");
        Node r = null;
        if (accept("BETWEEN")) {
            r = new Node(BETWEEN, n, parseAdditive());
            // The separator AND is consumed here before parseAnd sees it, so x BETWEEN 1 AND 2 AND
            // y = 3 reads as (x BETWEEN 1 AND 2) AND (y = 3).
            expect("AND");
            r.third = parseAdditive();
        } else if (accept("IN")) {
            r = new Node(IN, n, null);
            r.list = new ArrayList();
            expect("(");
            // At least one string literal is required: "()" is rejected, and so are numbers and
            // identifiers.
            do {
                r.list.add(stringLiteral());
            } while (accept(","));
            expect(")");
        } else if (accept("LIKE")) {
            r = new Node(LIKE, n, null);
            String pattern = stringLiteral();
            String escape = null;
            if (accept("ESCAPE")) {
                escape = stringLiteral();
                if (escape.length() != 1)
                    throw invalid();
            }
            r.pattern = likePattern(pattern, escape);
        } else if (negated) {
            throw invalid();
        } else {
            return n;
        }
        // BETWEEN, IN and LIKE need a non-literal left side, so 'a' LIKE 'a' is rejected.
        if (n.op == LITERAL)
            throw invalid();
        r.negated = negated;
        return r;
    }

    private String stringLiteral() throws InvalidSelectorException
    {
        Object t = peek();
        // Identifiers and numbers are Nodes too, hence the op and type checks.
        if (t instanceof Node && ((Node)t).value instanceof String && ((Node)t).op == LITERAL) {
            m_next++;
            return (String)((Node)t).value;
        }
        throw invalid();
    }

    /**
     * Translates the LIKE pattern into a regex character by character: % to .*, _ to ., and
     * everything else quoted so regex metacharacters stay literal. With escape '\', 'a\_%' becomes
     * a, a quoted _, then .*, and matches "a_x" but not "abx".
     */
    private static Pattern likePattern(String like, String escape)
    {
        StringBuffer regex = new StringBuffer();
        for (int i = 0; i < like.length(); i++) {
            char c = like.charAt(i);
            // The escaped character is taken literally even when it is % or _; an escape in the
            // last position has nothing to escape and falls through to the other cases.
            if (escape != null && c == escape.charAt(0) && i + 1 < like.length()) {
                regex.append(Pattern.quote(String.valueOf(like.charAt(++i))));
            } else if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        // DOTALL lets % and _ match line terminators too; eval's matches() requires the whole
        // value to fit.
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    /**
     * Folds left: 10 - 4 - 3 is (10 - 4) - 3, giving 3.
     */
    private Node parseAdditive() throws InvalidSelectorException
    {
        Node n = parseMultiplicative();
        while (true) {
            if (accept("+"))
                n = new Node(ADD, n, parseMultiplicative());
            else if (accept("-"))
                n = new Node(SUB, n, parseMultiplicative());
            else
                return n;
        }
    }

    /**
     * Binds tighter than + and -, so 1 + 2 * 3 gives 7.
     */
    private Node parseMultiplicative() throws InvalidSelectorException
    {
        Node n = parseUnary();
        while (true) {
            if (accept("*"))
                n = new Node(MUL, n, parseUnary());
            else if (accept("/"))
                n = new Node(DIV, n, parseUnary());
            else
                return n;
        }
    }

    private Node parseUnary() throws InvalidSelectorException
    {
        if (accept("+"))
            return parseUnary();
        if (accept("-"))
            return new Node(NEG, parseUnary(), null);
        // Parentheses restart at parseOr, so any full expression can be nested.
        if (accept("(")) {
            Node n = parseOr();
            expect(")");
            return n;
        }
        Object t = peek();
        // Literals and identifiers are consumed as the leaf Nodes the tokenizer made.
        if (t instanceof Node) {
            m_next++;
            return (Node)t;
        }
        throw invalid();
    }

    //-------------------------------------------------------------------------
    // Tokenizer: keywords and operators become Tokens, literals and identifiers Nodes
    //-------------------------------------------------------------------------

    private static class Token
    {
        String word;

        Token(String word)
        {
            this.word = word;
        }
    }

    /**
     * TRUE and FALSE are handled apart, as Boolean literals.
     */
    private static final String[] KEYWORDS = { "NOT", "AND", "OR", "BETWEEN", "LIKE", "IN", "IS",
                                               "NULL", "ESCAPE" };

    /**
     * Any character outside literals, words, whitespace and the listed operators rejects the
     * selector.
     */
    private ArrayList tokenize(String s) throws InvalidSelectorException
    {
        ArrayList tokens = new ArrayList();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuffer b = new StringBuffer();
                i++;
                while (true) {
                    if (i >= s.length())
                        throw invalid();
                    char d = s.charAt(i++);
                    if (d == '\'') {
                        if (i < s.length() && s.charAt(i) == '\'') {
                            b.append('\'');
                            i++;
                        } else {
                            break;
                        }
                    } else {
                        b.append(d);
                    }
                }
                tokens.add(literal(b.toString()));
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1)))) {
                int start = i;
                boolean approximate = false;
                while (i < s.length() && Character.isDigit(s.charAt(i)))
                    i++;
                // A fraction or an exponent makes the literal a Double; otherwise it is a Long, so
                // 12 is a Long while 12.0 and 1e3 are Doubles.
                if (i < s.length() && s.charAt(i) == '.') {
                    approximate = true;
                    i++;
                    while (i < s.length() && Character.isDigit(s.charAt(i)))
                        i++;
                }
                if (i < s.length() && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
                    approximate = true;
                    i++;
                    if (i < s.length() && (s.charAt(i) == '+' || s.charAt(i) == '-'))
                        i++;
                    while (i < s.length() && Character.isDigit(s.charAt(i)))
                        i++;
                }
                String number = s.substring(start, i);
                // Malformed numbers such as 1e without exponent digits, or integers beyond the
                // long range, throw here and reject the selector.
                try {
                    if (approximate) {
                        tokens.add(literal(new Double(number)));
                    } else {
                        // An L suffix is skipped, and only on exact numbers.
                        if (i < s.length() && (s.charAt(i) == 'l' || s.charAt(i) == 'L'))
                            i++;
                        tokens.add(literal(new Long(number)));
                    }
                } catch (NumberFormatException e) {
                    throw invalid();
                }
            } else if (Character.isJavaIdentifierStart(c)) {
                int start = i;
                while (i < s.length() && Character.isJavaIdentifierPart(s.charAt(i)))
                    i++;
                String word = s.substring(start, i);
                // Uppercasing makes keywords and TRUE/FALSE case-insensitive, while identifiers
                // keep their spelling and so match property names exactly.
                String upper = word.toUpperCase();
                if (upper.equals("TRUE")) {
                    tokens.add(literal(Boolean.TRUE));
                } else if (upper.equals("FALSE")) {
                    tokens.add(literal(Boolean.FALSE));
                } else {
                    boolean keyword = false;
                    for (int k = 0; k < KEYWORDS.length; k++)
                        if (KEYWORDS[k].equals(upper))
                            keyword = true;
                    if (keyword) {
                        tokens.add(new Token(upper));
                    } else {
                        Node n = new Node(IDENT, null, null);
                        n.value = word;
                        tokens.add(n);
                    }
                }
            } else {
                // Two-character operators are tried first, so "<>" is not split into "<" and ">".
                String two = (i + 1 < s.length()) ? s.substring(i, i + 2) : "";
                if (two.equals("<>") || two.equals("<=") || two.equals(">=")) {
                    tokens.add(new Token(two));
                    i += 2;
                } else if ("=<>+-*/(),".indexOf(c) >= 0) {
                    tokens.add(new Token(String.valueOf(c)));
                    i++;
                } else {
                    throw invalid();
                }
            }
        }
        return tokens;
    }

    private static Node literal(Object value)
    {
        Node n = new Node(LITERAL, null, null);
        n.value = value;
        return n;
    }
}
