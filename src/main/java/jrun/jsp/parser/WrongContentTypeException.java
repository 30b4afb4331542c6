/*
 * An unchecked exception that carries the directive attribute node that set a charset, along with
 * that charset. Both are readable only from this package.
 */
package jrun.jsp.parser;

public class WrongContentTypeException extends RuntimeException {

    private SimpleNode node;
    private String charset;
    
    public WrongContentTypeException(SimpleNode node, String charset) {
        this.node = node;
        this.charset = charset;
    }
    
    String getCharset() {
        return charset;
    }
    
    SimpleNode getCharsetNode() {
        return node;
    }

}
