package jrun.jsp.parser;

import javax.servlet.ServletException;

import solberel.util.ReflectionMessageException;

/**
 * This exception is thrown when parse errors are encountered.
 */
public class ParseException extends ServletException {


    /**
     * The line number where the error occurred.
     */
    public int line;

    public ParseException() {
        super();
    }

    /** Constructor with message. */
    public ParseException(String text, int line) {
        this(text, line, null);
    }

    public ParseException(String text, int line, Throwable rootCause) {
        this(null, text, line, rootCause);
    }

    public ParseException(String pagePath, String text, int line, Throwable rootCause) {
        this.pagePath = pagePath;
        this.line = line;
        // Control and non-ASCII characters are escaped so that the message stays printable.
        this.tokenText = add_escapes(text);
        this.rootCause = rootCause;
    }
    
    public void setPagePath(String pagePath) {
        this.pagePath = pagePath;
    }

    /**
     * Builds the exception from the token following the current one,
     * using its image as the text and its begin line as the line.
     */
    public ParseException(Token currentTokenVal,
                          int[][] expectedTokenSequencesVal,
                          String[] tokenImageVal)
    {
        // The message comes from the token after the current one. The expected-token arguments are
        // ignored.
        this(currentTokenVal.next.image, currentTokenVal.next.beginLine);
    }

    public Throwable getRootCause() {
        return this.rootCause;
    }

    /**
     * Builds the message from this exception's public fields.
     */
    public String getMessage() {
        // The message is assembled from the public fields by reflection, so renaming them changes
        // the output.
        return ReflectionMessageException.getMessage(this);
    }


    /**
     * Used to convert raw characters to their escaped version
     * when these raw version cannot be used as part of an ASCII
     * string literal.
     */
    static String add_escapes(String str) {
        if (str == null) {
            return null;
        }
        StringBuffer retval = new StringBuffer();
        for (int i = 0; i < str.length(); i++) {
            retval.append(escapeChar(str.charAt(i)));
        }
        return retval.toString();
    }
    
    /**
     * Stringify one character.
     */
    static String escapeChar(char ch) {
        String result;
        switch (ch) {
            case '\b':
                result = "\\b";
                break;
            case '\t':
                result = "\\t";
                break;
            case '\n':
                result = "\\n";
                break;
            case '\f':
                result = "\\f";
                break;
            case '\r':
                result = "\\r";
                break;
            case '\"':
                result = "\\\"";
                break;
            case '\'':
                result = "\\\'";
                break;
            case '\\':
                result = "\\\\";
                break;
            default:
                if (ch >= 0x20 && ch <= 0x7e) {
                    result = String.valueOf(ch);
                } else {
                    // Padding with zeros and taking the last four digits gives a fixed width,
                    // since a char never exceeds 0xffff.
                    String s = "0000" + Integer.toString(ch, 16);
                    result = "\\u" + s.substring(s.length() - 4, s.length());
                }
                break;
        }
        return result;
    }

    /**
     * The text, or some excerpt from the text, at which the parse error occurred.
     */
    public String tokenText;
    /** The file name from which the source doc was being parsed. */
    public String pagePath;
    private Throwable rootCause;
}
