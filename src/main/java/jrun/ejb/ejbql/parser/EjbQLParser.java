/*
 * Turns EJB QL text into query nodes in two passes: the constructor splits the whole text into
 * tokens, each with its line and column and ending in one EOF token, and parse then walks that
 * list by recursive descent with one shared position index. parse reads the FROM clause first,
 * wherever it sits, so its variables are in the symbol table and in the query's FROM clause before
 * the SELECT and WHERE parts resolve paths against them. Every reading method reads and advances
 * the same position, and query, symbolTable and parameterTypes are set only by parse, so these
 * methods work only inside a parse call. Errors are ParseExceptions naming a line and column.
 */
package jrun.ejb.ejbql.parser;

import java.util.ArrayList;
import java.util.List;

import jrun.ejb.ejbql.AbstractSchemaName;
import jrun.ejb.ejbql.ApproxDoubleNumericLiteral;
import jrun.ejb.ejbql.ApproxFloatNumericLiteral;
import jrun.ejb.ejbql.BinaryOperator;
import jrun.ejb.ejbql.BinaryOperatorExpression;
import jrun.ejb.ejbql.BooleanLiteral;
import jrun.ejb.ejbql.Cmp20EjbCmrField;
import jrun.ejb.ejbql.CmpField;
import jrun.ejb.ejbql.CollectionIdentificationVar;
import jrun.ejb.ejbql.EjbQLQuery;
import jrun.ejb.ejbql.ExactIntNumericLiteral;
import jrun.ejb.ejbql.ExactLongNumericLiteral;
import jrun.ejb.ejbql.Expression;
import jrun.ejb.ejbql.IdentificationVar;
import jrun.ejb.ejbql.IdentifierInfo;
import jrun.ejb.ejbql.InputParam;
import jrun.ejb.ejbql.NaryOperator;
import jrun.ejb.ejbql.NaryOperatorExpression;
import jrun.ejb.ejbql.NavigationExpression;
import jrun.ejb.ejbql.NavigationOperator;
import jrun.ejb.ejbql.RangeIdentificationVar;
import jrun.ejb.ejbql.SelectClause;
import jrun.ejb.ejbql.StringLiteral;
import jrun.ejb.ejbql.SymbolTable;
import jrun.ejb.ejbql.UnaryOperator;
import jrun.ejb.ejbql.UnaryOperatorExpression;
import jrun.ejb.ejbql.WhereClause;
import jrun.ejb.metadata.EJBRelationshipRoleMetaData;
import jrun.ejb.metadata.EntityMetaData;

/**
 * Parses the text of an EJB QL query (EJB 2.0, chapter 11) into the nodes of an EjbQLQuery.
 * Identifiers are resolved through the SymbolTable while the query is read: abstract schema
 * names, identification variables, and the cmp and cmr fields of the paths. The token kinds are
 * those of EjbQLParserConstants; keywords are matched without regard to case.
 */
public class EjbQLParser implements EjbQLParserConstants
{
    /**
     * keyword() tries every token kind from NULL to DISTINCT, so the keyword kinds are expected to
     * lie in that range of EjbQLParserConstants.
     */
    private static final int FIRST_KEYWORD = NULL;
    private static final int LAST_KEYWORD = DISTINCT;

    /**
     * All tokens of the text, the last one always EOF; position is the index of the next one to
     * read and may pass the end, which peek allows for.
     */
    private List tokens;
    private int position;

    /**
     * Set by parse; inputParam adds each parameter it reads to query, and declaration and path
     * resolve names through symbolTable.
     */
    private EjbQLQuery query;
    private SymbolTable symbolTable;
    private Class[] parameterTypes;

    /**
     * Tokenizing here means an unterminated string or a stray character fails at construction,
     * before parse is called.
     */
    public EjbQLParser(String text) throws ParseException
    {
        tokens = tokenize(text);
    }

    /**
     * Fills the query's from, select and where clauses and its input parameters. The FROM clause
     * is read first, since the SELECT clause names the variables it declares.
     */
    public void parse(EjbQLQuery query, SymbolTable symbolTable, Class[] parameterTypes)
        throws ParseException
    {
        this.query = query;
        this.symbolTable = symbolTable;
        // A null parameterTypes acts as a method without arguments, so any ?n later fails in
        // inputParam.
        this.parameterTypes = parameterTypes == null ? new Class[0] : parameterTypes;

        // indexOf finds the first FROM token; a FROM inside a string cannot match, since a whole
        // string is one STRING_LITERAL token.
        int from = indexOf(FROM);
        if (from < 0)
            throw new ParseException("The query has no FROM clause");
        position = from + 1;
        fromClause();
        // Remember where the FROM clause stopped, so the WHERE part resumes there after the SELECT
        // clause is read from the start.
        int end = position;

        position = 0;
        expect(SELECT);
        selectClause();
        // The SELECT clause must end exactly at FROM: in SELECT OBJECT(o) x FROM Order o, reading
        // stops at x, which is not the FROM position, and x is reported.
        if (position != from)
            throw unexpected();

        position = end;
        if (peek().kind == WHERE) {
            position++;
            query.setWhereClause(new WhereClause(conditionalExpression()));
        }
        // Anything left after the optional WHERE clause, such as a second WHERE, is an error.
        if (peek().kind != EOF)
            throw unexpected();
    }

    // FROM clause

    private void fromClause() throws ParseException
    {
        // Declarations are read left to right and each is added to the FROM clause before the
        // next, so IN(o.lineItems) can only use a variable o declared earlier.
        declaration();
        while (peek().kind == COMMA) {
            position++;
            declaration();
        }
    }

    private void declaration() throws ParseException
    {
        IdentificationVar variable;
        if (peek().kind == IN) {
            position++;
            expect(OPEN_PAREN);
            NavigationExpression path = path(identifier());
            expect(CLOSE_PAREN);
            // Only a path whose last step is a cmr field can range over beans; a path ending in a
            // cmp field is rejected.
            if (!path.endsInCmrField())
                throw new ParseException("IN(" + path + ") is not a collection of beans");
            String name = variableName();
            // The new variable takes the schema the path reaches, so later paths through it
            // resolve against that schema.
            symbolTable.addIdentificationVar(name, path.getAbstractSchemaName().getName());
            variable = new CollectionIdentificationVar(name, path);
        } else {
            String schema = identifier();
            // The first word of a range declaration must be an abstract schema name, looked up
            // with a null scope.
            IdentifierInfo info = symbolTable.getIdentifierInfo(schema, null);
            if (info.getIdType() != SymbolTable.ABSTRACT_SCHEMA_NAME)
                throw new ParseException(schema + " is not an abstract schema name");
            String name = variableName();
            symbolTable.addIdentificationVar(name, schema);
            variable = new RangeIdentificationVar(name,
                new AbstractSchemaName((EntityMetaData) info.getMetaData()));
        }
        query.getFromClause().addIdentVar(variable);
    }

    private String variableName() throws ParseException
    {
        // AS is optional: Order AS o and Order o declare the same variable.
        if (peek().kind == AS)
            position++;
        return identifier();
    }

    // SELECT clause

    private void selectClause() throws ParseException
    {
        boolean distinct = false;
        if (peek().kind == DISTINCT) {
            position++;
            distinct = true;
        }
        Expression expression;
        // OBJECT(o) selects a variable; without OBJECT a path is required, and path rejects a bare
        // variable because it needs at least one '.' step.
        if (peek().kind == OBJECT) {
            position++;
            expect(OPEN_PAREN);
            expression = variable(identifier());
            expect(CLOSE_PAREN);
        } else {
            NavigationExpression path = path(identifier());
            expression = path;
        }
        query.setSelectClause(new SelectClause(expression, distinct));
    }

    // WHERE clause

    private Expression conditionalExpression() throws ParseException
    {
        Expression term = conditionalTerm();
        // A single term is returned unwrapped; a OR b OR c becomes one OR node with three operands
        // rather than nested pairs, and AND binds tighter because each operand is a whole
        // conditionalTerm.
        if (peek().kind != OR)
            return term;
        NaryOperatorExpression or = new NaryOperatorExpression(NaryOperator.OR);
        or.addLastExpression(term);
        while (peek().kind == OR) {
            position++;
            or.addLastExpression(conditionalTerm());
        }
        return or;
    }

    private Expression conditionalTerm() throws ParseException
    {
        Expression factor = conditionalFactor();
        // Same flattening as for OR: a AND b AND c is one AND node holding three factors.
        if (peek().kind != AND)
            return factor;
        NaryOperatorExpression and = new NaryOperatorExpression(NaryOperator.AND);
        and.addLastExpression(factor);
        while (peek().kind == AND) {
            position++;
            and.addLastExpression(conditionalFactor());
        }
        return and;
    }

    private Expression conditionalFactor() throws ParseException
    {
        if (peek().kind == NOT) {
            position++;
            return new UnaryOperatorExpression(conditionalPrimary(), UnaryOperator.NOT);
        }
        return conditionalPrimary();
    }

    /**
     * A parenthesis opens either a conditional expression or an arithmetic one, as in
     * (a + b) > c: the first reading is tried, then the second.
     */
    private Expression conditionalPrimary() throws ParseException
    {
        if (peek().kind == OPEN_PAREN) {
            // The start position and the parameter count are saved because the first reading may
            // already have added ?n parameters to the query; on rewinding, those are removed so
            // each occurrence is registered once.
            int start = position;
            int params = query.getInputParams().size();
            try {
                position++;
                Expression condition = conditionalExpression();
                expect(CLOSE_PAREN);
                // A parenthesized condition followed by an operator that only fits a simple
                // condition is rewound as well and read again as arithmetic.
                if (!isConditionContinuation(peek().kind))
                    return condition;
            } catch (ParseException e) {
                // read it as an arithmetic expression below
            }
            // The exception of the first reading is dropped, so any error reported comes from the
            // arithmetic reading.
            position = start;
            query.getInputParams().subList(params, query.getInputParams().size()).clear();
        }
        return simpleCondition();
    }

    private boolean isConditionContinuation(int kind)
    {
        // Relies on the kinds numbered from EQUALS to DIVIDE covering the comparison and
        // arithmetic operators.
        return (kind >= EQUALS && kind <= DIVIDE) || kind == BETWEEN || kind == LIKE
            || kind == IN || kind == IS || kind == MEMBER || kind == NOT;
    }

    private Expression simpleCondition() throws ParseException
    {
        Expression left = scalarExpression();
        // This NOT belongs to the operator after it, as in x NOT BETWEEN 1 AND 5 or x NOT LIKE
        // 'a%'.
        boolean not = false;
        if (peek().kind == NOT) {
            position++;
            not = true;
        }
        Token token = next();
        switch (token.kind) {
        case BETWEEN: {
            NaryOperatorExpression between =
                new NaryOperatorExpression(not ? NaryOperator.NOT_BETWEEN : NaryOperator.BETWEEN);
            between.addLastExpression(left);
            between.addLastExpression(scalarExpression());
            // This AND is the BETWEEN's own: in a BETWEEN 1 AND 2 AND b, the first AND is taken
            // here and the second by conditionalTerm.
            expect(AND);
            between.addLastExpression(scalarExpression());
            return between;
        }
        case LIKE: {
            NaryOperatorExpression like =
                new NaryOperatorExpression(not ? NaryOperator.NOT_LIKE : NaryOperator.LIKE);
            like.addLastExpression(left);
            // The pattern and the escape are read with primary, so each is one literal, parameter,
            // path or parenthesized expression.
            like.addLastExpression(primary());
            if (peek().kind == ESCAPE) {
                position++;
                like.addLastExpression(primary());
            }
            return like;
        }
        case IN: {
            NaryOperatorExpression strings = new NaryOperatorExpression(NaryOperator.STRING_AGGREGATOR);
            expect(OPEN_PAREN);
            // The IN list takes only what literal() reads, literals or input parameters, gathered
            // in one aggregator node as the right operand.
            strings.addLastExpression(literal(next()));
            while (peek().kind == COMMA) {
                position++;
                strings.addLastExpression(literal(next()));
            }
            expect(CLOSE_PAREN);
            return new BinaryOperatorExpression(left, strings,
                not ? BinaryOperator.NOT_IN_STRINGS : BinaryOperator.IN_STRINGS);
        }
        case MEMBER: {
            // OF is optional, and the collection must be a path starting at a declared variable.
            if (peek().kind == OF)
                position++;
            NavigationExpression collection = path(identifier());
            return new BinaryOperatorExpression(left, collection,
                not ? BinaryOperator.NOT_MEMBER_OF : BinaryOperator.MEMBER_OF);
        }
        case IS: {
            // NOT before IS, as in x NOT IS NULL, is rejected; the negation goes after IS.
            if (not)
                throw unexpected();
            boolean isNot = false;
            if (peek().kind == NOT) {
                position++;
                isNot = true;
            }
            Token what = next();
            if (what.kind == NULL)
                return new UnaryOperatorExpression(left,
                    isNot ? UnaryOperator.IS_NOT_NULL : UnaryOperator.IS_NULL);
            if (what.kind == EMPTY)
                return new UnaryOperatorExpression(left,
                    isNot ? UnaryOperator.IS_NOT_EMPTY : UnaryOperator.IS_EMPTY);
            // Stepping back makes unexpected() name the token after IS instead of the one
            // following it; each position-- before unexpected() does the same.
            position--;
            throw unexpected();
        }
        default:
            // Comparisons take no NOT prefix, so x NOT = 1 is an error.
            if (not)
                throw unexpected();
            BinaryOperator comparison = comparisonOperator(token.kind);
            if (comparison == null) {
                position--;
                throw unexpected();
            }
            return new BinaryOperatorExpression(left, scalarExpression(), comparison);
        }
    }

    private BinaryOperator comparisonOperator(int kind)
    {
        switch (kind) {
        case EQUALS: return BinaryOperator.EQUAL;
        case NOT_EQUAL: return BinaryOperator.NOT_EQUAL;
        case GREATER_THAN: return BinaryOperator.GREATER_THAN;
        case GREATER_THAN_OR_EQ: return BinaryOperator.GREATER_THAN_OR_EQUAL;
        case LESS_THAN: return BinaryOperator.LESS_THAN;
        case LESS_THAN_OR_EQ: return BinaryOperator.LESS_THAN_OR_EQUAL;
        default: return null;
        }
    }

    // Arithmetic and string expressions

    private Expression scalarExpression() throws ParseException
    {
        Expression left = term();
        // Left-associative: a - b - c is built as (a - b) - c, while term() keeps * and / tighter
        // than + and -.
        while (peek().kind == PLUS || peek().kind == MINUS) {
            BinaryOperator operator = next().kind == PLUS ? BinaryOperator.ADD : BinaryOperator.SUBTRACT;
            left = new BinaryOperatorExpression(left, term(), operator);
        }
        return left;
    }

    private Expression term() throws ParseException
    {
        Expression left = factor();
        while (peek().kind == TIMES || peek().kind == DIVIDE) {
            BinaryOperator operator = next().kind == TIMES ? BinaryOperator.MULTIPLY : BinaryOperator.DIVIDE;
            left = new BinaryOperatorExpression(left, factor(), operator);
        }
        return left;
    }

    private Expression factor() throws ParseException
    {
        // The sign applies to one primary only, so -a * b is read as (-a) * b.
        if (peek().kind == PLUS) {
            position++;
            return new UnaryOperatorExpression(primary(), UnaryOperator.PLUS);
        }
        if (peek().kind == MINUS) {
            position++;
            return new UnaryOperatorExpression(primary(), UnaryOperator.MINUS);
        }
        return primary();
    }

    private Expression primary() throws ParseException
    {
        Token token = next();
        switch (token.kind) {
        case OPEN_PAREN: {
            Expression expression = scalarExpression();
            expect(CLOSE_PAREN);
            return expression;
        }
        case INPUT_PARAM:
            return inputParam(token);
        case IDENTIFIER:
            // An identifier followed by '.' starts a path; alone it must be a declared
            // identification variable.
            if (peek().kind == LOCAL_NAVIGATION_OP)
                return path(token.image);
            return variable(token.image);
        case CONCAT: {
            expect(OPEN_PAREN);
            Expression first = scalarExpression();
            expect(COMMA);
            Expression second = scalarExpression();
            expect(CLOSE_PAREN);
            return new BinaryOperatorExpression(first, second, BinaryOperator.CONCAT);
        }
        case SUBSTRING:
            return function(NaryOperator.SUBSTRING, 3, 3);
        case LOCATE:
            return function(NaryOperator.LOCATE, 2, 3);
        case LENGTH:
            return unaryFunction(UnaryOperator.LENGTH);
        case ABS:
            return unaryFunction(UnaryOperator.ABS);
        case SQRT:
            return unaryFunction(UnaryOperator.SQRT);
        // Any other token must be a literal; literal() rejects the rest.
        default:
            return literal(token);
        }
    }

    private Expression function(NaryOperator operator, int min, int max) throws ParseException
    {
        NaryOperatorExpression function = new NaryOperatorExpression(operator);
        expect(OPEN_PAREN);
        function.addLastExpression(scalarExpression());
        // count includes the first argument; SUBSTRING needs exactly 3, LOCATE 2 or 3, and a wrong
        // count is reported at the token after the closing parenthesis.
        int count = 1;
        while (peek().kind == COMMA) {
            position++;
            function.addLastExpression(scalarExpression());
            count++;
        }
        expect(CLOSE_PAREN);
        if (count < min || count > max)
            throw new ParseException("Wrong number of arguments at line " + peek().line
                + ", column " + peek().column);
        return function;
    }

    private Expression unaryFunction(UnaryOperator operator) throws ParseException
    {
        expect(OPEN_PAREN);
        Expression argument = scalarExpression();
        expect(CLOSE_PAREN);
        return new UnaryOperatorExpression(argument, operator);
    }

    private Expression literal(Token token) throws ParseException
    {
        switch (token.kind) {
        case STRING_LITERAL:
            return new StringLiteral(token.image);
        case TRUE:
            return new BooleanLiteral(true);
        case FALSE:
            return new BooleanLiteral(false);
        case INTEGER_LITERAL: {
            String digits = token.image;
            // The optional L suffix is stripped before parsing; the digits never carry a sign,
            // since a minus is its own token.
            boolean isLong = digits.endsWith("l") || digits.endsWith("L");
            if (isLong)
                digits = digits.substring(0, digits.length() - 1);
            long value = Long.parseLong(digits);
            // Values above Integer.MAX_VALUE become long literals: 5 gives an int, 5L and
            // 2147483648 give longs.
            if (isLong || value > Integer.MAX_VALUE)
                return new ExactLongNumericLiteral(value);
            return new ExactIntNumericLiteral((int) value);
        }
        case FP_LITERAL: {
            String digits = token.image;
            // Only an f or F suffix yields a float; 1.5, 1e3 and 1.5d are doubles, as
            // Double.parseDouble accepts the d suffix.
            char suffix = Character.toLowerCase(digits.charAt(digits.length() - 1));
            if (suffix == 'f')
                return new ApproxFloatNumericLiteral(Float.parseFloat(digits));
            return new ApproxDoubleNumericLiteral(Double.parseDouble(digits));
        }
        case INPUT_PARAM:
            return inputParam(token);
        default:
            position--;
            throw unexpected();
        }
    }

    /**
     * ?n stands for the n-th argument of the query method, of the type the method declares.
     */
    private Expression inputParam(Token token) throws ParseException
    {
        // The image is ? followed by at least one digit, as the tokenizer requires, so ?2 gives
        // index 2 and the type parameterTypes[1].
        int index = Integer.parseInt(token.image.substring(1));
        if (index < 1 || index > parameterTypes.length)
            throw new ParseException("Input parameter " + token.image
                + " is not a parameter of the query method");
        InputParam param = new InputParam(new Integer(index), parameterTypes[index - 1]);
        // Each occurrence gets its own InputParam added to the query, even when the same number
        // appears twice.
        query.addInputParam(param);
        return param;
    }

    // Identification variables and paths

    private IdentificationVar variable(String name) throws ParseException
    {
        // Only variables of the FROM clause resolve; parse reads that clause in full before any
        // SELECT or WHERE lookup.
        IdentificationVar variable = query.getFromClause().getIdentVar(name);
        if (variable == null)
            throw new ParseException(name + " is not an identification variable of the FROM clause");
        return variable;
    }

    /**
     * Reads the rest of a path that starts with the identification variable <code>name</code>:
     * each step names a cmp or cmr field of the schema that the step before it reaches.
     */
    private NavigationExpression path(String name) throws ParseException
    {
        NavigationExpression path = new NavigationExpression();
        path.addExpression(variable(name));
        // The first step is looked up in the scope the symbol table gives for the variable; each
        // later step in the scope of the step before it, as in o.customer.name.
        String scope = symbolTable.getIdentifierInfo(name, null).getScope();
        // A path needs at least one step after the variable.
        if (peek().kind != LOCAL_NAVIGATION_OP)
            throw unexpected();
        boolean atCmpField = false;
        while (peek().kind == LOCAL_NAVIGATION_OP) {
            if (atCmpField)
                throw new ParseException("A path cannot go on past the cmp field at line "
                    + peek().line + ", column " + peek().column);
            position++;
            String step = identifier();
            IdentifierInfo info = symbolTable.getIdentifierInfo(step, scope);
            switch (info.getIdType()) {
            case SymbolTable.CMP_FIELD:
                path.addOperator(NavigationOperator.CMP_OP);
                path.addExpression(new CmpField(step, (EntityMetaData) info.getMetaData()));
                // A cmp field must be the last step, so o.name.x fails at the '.' after name.
                atCmpField = true;
                break;
            case SymbolTable.SINGLE_VALUED_CMR_FIELD:
            case SymbolTable.COLLECTION_VALUED_CMR_FIELD:
                path.addOperator(NavigationOperator.CMR_OP);
                path.addExpression(new Cmp20EjbCmrField(step,
                    (EJBRelationshipRoleMetaData) info.getMetaData()));
                break;
            default:
                throw new ParseException(step + " is not a cmp or cmr field of " + scope);
            }
            // The scope moves to the one the symbol table gives for this step, where the next step
            // is then looked up.
            scope = info.getScope();
        }
        return path;
    }

    // Tokens

    private String identifier() throws ParseException
    {
        Token token = next();
        if (token.kind != IDENTIFIER) {
            position--;
            throw unexpected();
        }
        return token.image;
    }

    private void expect(int kind) throws ParseException
    {
        if (peek().kind != kind)
            throw new ParseException("Expected " + tokenImage[kind] + " " + describe(peek()));
        position++;
    }

    private ParseException unexpected()
    {
        return new ParseException("Unexpected " + describe(peek()));
    }

    private String describe(Token token)
    {
        // EOF has an empty image, so it is described as the end of the query instead.
        return (token.kind == EOF ? "end of query" : "\"" + token.image + "\"")
            + " at line " + token.line + ", column " + token.column;
    }

    private Token peek()
    {
        // Clamping to the last token, the EOF, lets callers read past the end and keep seeing EOF
        // instead of an index error.
        return (Token) tokens.get(Math.min(position, tokens.size() - 1));
    }

    private Token next()
    {
        Token token = peek();
        // position may grow past the list; peek still returns the EOF token.
        position++;
        return token;
    }

    private int indexOf(int kind)
    {
        for (int i = 0; i < tokens.size(); i++) {
            if (((Token) tokens.get(i)).kind == kind)
                return i;
        }
        return -1;
    }

    private static List tokenize(String text) throws ParseException
    {
        List tokens = new ArrayList();
        int length = text.length();
        int i = 0;
        int line = 1;
        int lineStart = 0;
        while (true) {
            // Only '\n' starts a new line; columns count from 1 at the first character of the
            // line.
            while (i < length && Character.isWhitespace(text.charAt(i))) {
                if (text.charAt(i) == '\n') {
                    line++;
                    lineStart = i + 1;
                }
                i++;
            }
            int start = i;
            int column = i - lineStart + 1;
            if (i >= length) {
                tokens.add(new Token(EOF, "", line, column));
                return tokens;
            }
            char c = text.charAt(i);
            int kind;
            if (c == '\'') {
                i++;
                while (true) {
                    if (i >= length)
                        throw new ParseException("Unterminated string at line " + line + ", column " + column);
                    // Two quotes in a row stand for one quote inside the string and do not end it,
                    // so 'it''s' is one token whose image keeps the outer quotes and the doubled
                    // quote as written.
                    if (text.charAt(i) == '\'') {
                        if (i + 1 < length && text.charAt(i + 1) == '\'')
                            i += 2;
                        else
                            break;
                    } else {
                        i++;
                    }
                }
                i++;
                kind = STRING_LITERAL;
            } else if (c == '?') {
                i++;
                while (i < length && Character.isDigit(text.charAt(i)))
                    i++;
                // A ? with no digits after it is an error, so every INPUT_PARAM image has at least
                // one digit.
                if (i == start + 1)
                    throw new ParseException("Input parameter without a number at line " + line + ", column " + column);
                kind = INPUT_PARAM;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < length && Character.isDigit(text.charAt(i + 1)))) {
                kind = INTEGER_LITERAL;
                while (i < length && Character.isDigit(text.charAt(i)))
                    i++;
                // A fraction or exponent makes the kind FP_LITERAL: 12 stays an integer, 1.5 and
                // 1e-3 are floating point.
                if (i < length && text.charAt(i) == '.') {
                    kind = FP_LITERAL;
                    i++;
                    while (i < length && Character.isDigit(text.charAt(i)))
                        i++;
                }
                if (i < length && (text.charAt(i) == 'e' || text.charAt(i) == 'E')) {
                    kind = FP_LITERAL;
                    i++;
                    if (i < length && (text.charAt(i) == '+' || text.charAt(i) == '-'))
                        i++;
                    while (i < length && Character.isDigit(text.charAt(i)))
                        i++;
                }
                // An f, F, d or D suffix forces floating point, as in 2f, while l or L is taken
                // only after an integer, as in 2L.
                if (i < length && "fFdD".indexOf(text.charAt(i)) >= 0) {
                    kind = FP_LITERAL;
                    i++;
                } else if (kind == INTEGER_LITERAL && i < length && "lL".indexOf(text.charAt(i)) >= 0) {
                    i++;
                }
            } else if (Character.isJavaIdentifierStart(c)) {
                while (i < length && Character.isJavaIdentifierPart(text.charAt(i)))
                    i++;
                // Words matching a keyword get its kind; any other word stays an IDENTIFIER with
                // its text as image.
                kind = keyword(text.substring(start, i));
            } else {
                i++;
                // At the last character there is no pair, so two is empty and the single-character
                // table is used.
                String two = i < length ? text.substring(start, i + 1) : "";
                if (two.equals(">=") || two.equals("<=") || two.equals("<>")) {
                    i++;
                    kind = two.equals(">=") ? GREATER_THAN_OR_EQ : two.equals("<=") ? LESS_THAN_OR_EQ : NOT_EQUAL;
                } else {
                    // The index of c in this string selects the kind from the parallel array
                    // below, e.g. '(' at index 7 gives OPEN_PAREN.
                    kind = "=><+-*/(),.".indexOf(c);
                    if (kind < 0)
                        throw new ParseException("Unexpected character '" + c + "' at line " + line + ", column " + column);
                    kind = new int[] { EQUALS, GREATER_THAN, LESS_THAN, PLUS, MINUS, TIMES, DIVIDE,
                        OPEN_PAREN, CLOSE_PAREN, COMMA, LOCAL_NAVIGATION_OP }[kind];
                }
            }
            tokens.add(new Token(kind, text.substring(start, i), line, column));
        }
    }

    /**
     * The kind of a keyword, whatever its case, or IDENTIFIER. The Java type names among the
     * token images (new, Boolean ... Double) are no keywords of EJB QL 2.0 and stay identifiers.
     */
    private static int keyword(String word)
    {
        for (int kind = FIRST_KEYWORD; kind <= LAST_KEYWORD; kind++) {
            if (kind >= NEW && kind <= DOUBLE)
                continue;
            String image = tokenImage[kind];
            // The first and last characters of the tokenImage entry, the quotes around the word,
            // are stripped before the case-blind comparison.
            if (image.substring(1, image.length() - 1).equalsIgnoreCase(word))
                return kind;
        }
        return IDENTIFIER;
    }

    private static class Token
    {
        /**
         * The kind, the text as written, and the 1-based line and column of the token's first
         * character.
         */
        int kind;
        String image;
        int line;
        int column;

        Token(int kind, String image, int line, int column)
        {
            this.kind = kind;
            this.image = image;
            this.line = line;
            this.column = column;
        }
    }
}
