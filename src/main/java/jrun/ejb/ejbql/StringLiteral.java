package jrun.ejb.ejbql;

/**
 * A string literal
 *
 */
public class StringLiteral extends ExpressionBase implements Literal {

    // SQL literal, including quotes on start and end
    private String sqlLiteral_;

    // Java literal with quotes stripped
    private String javaLiteral_;

    public StringLiteral(String sqlLiteral) {
        sqlLiteral_ = sqlLiteral;
        javaLiteral_ = stripQuotes(sqlLiteral);
    }

    public Object getLiteral() {
        return javaLiteral_;
    }

    public String getJavaType() {
        // Always "java.lang.String", the class name of the stored text.
        return sqlLiteral_.getClass().getName();
    }

    public void accept(Visitor visitor) {
        visitor.visitLiteral(this);
    }

    public String toString() {
        return sqlLiteral_;
    }

    public String toSql() {
        // don't need to do anything else, since
        // toString returns literal as given in sql, with quotes
        return toString();
    }

    // remove start and end string delimiters, unescape internal quotes
    private String stripQuotes(String sqlLiteral) {
        // Assumes the text starts and ends with a quote and is at least two characters long;
        // shorter input throws.
        String literal = sqlLiteral.substring(1, sqlLiteral.length() - 1);
        StringBuffer newLiteral = new StringBuffer();
        for (int charIndex = 0; charIndex < literal.length(); charIndex++) {
            char thisChar = literal.charAt(charIndex);
            char nextChar = charIndex + 1 < literal.length() ?
                literal.charAt(charIndex + 1) : ' ';
            newLiteral.append(thisChar);
            // A doubled quote keeps one and skips the other; e.g. 'it''s' gives it's. A lone quote
            // is kept as is.
            if (literal.charAt(charIndex) == '\'' &&
                nextChar == '\'') {
                charIndex++;
            }
        }
        return newLiteral.toString();
    }

    public boolean equals(Object other) {
        boolean equal = false;
        if (other instanceof StringLiteral) {
            StringLiteral otherLiteral = (StringLiteral)other;
            // Compares the SQL form, so 'a' equals 'a' but not a literal spelled with different
            // escaping.
            equal = (sqlLiteral_.equals(otherLiteral.sqlLiteral_));
        }
        return equal;
    }
}
