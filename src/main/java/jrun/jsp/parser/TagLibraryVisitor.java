/*
 * Overrides the taglib and page directive hooks so that the attribute maps gathered by JSPVisitor
 * update the TranslationContext. Taglib directives register a prefix and uri. Page directives
 * apply pageEncoding and contentType and reject any charset that differs from the encoding in
 * effect before the directive.
 */
package jrun.jsp.parser;

import java.util.Map;

import jrun.jsp.TranslationContext;

public class TagLibraryVisitor extends IncludeVisitor {

    public TagLibraryVisitor(TranslationContext tc) {
        super(tc);
    }

    public void taglibDirective(SimpleNode s, Map m) {
        Object prefix = m.get("prefix");
        Object uri = m.get("uri");
        // A directive that lacks either attribute is ignored without error.
        if (prefix != null && uri != null ) {
            tc.putTaglib(prefix.toString(), uri.toString());
        }
    }

    public void pageDirective(SimpleNode s, Map m) {

        SimpleNode ct = (SimpleNode)m.get("contentType");
        SimpleNode pe = (SimpleNode)m.get("pageEncoding");
        // Captured before any change so the comparison below uses the encoding in effect before
        // this directive.
        String origEncoding = tc.getPageEncoding();
        SimpleNode userNode = null;
        String userSpecifiedCharset = null;

        if (pe != null) {
            userNode = pe;
            userSpecifiedCharset = pe.toString();
            tc.setPageEncoding(pe.toString());
        }
        // contentType is handled after pageEncoding, so when both are present its node is the one
        // reported. The charset compared is whatever the context reports after setContentType.
        if (ct != null) {
            userNode = ct;
            tc.setContentType(ct.toString());
            userSpecifiedCharset = tc.getPageEncoding();
        }

        // With "ISO-8859-1" in effect and pageEncoding="UTF-8", this throws with the pageEncoding
        // node and "UTF-8". The context has already been updated when the throw happens.
        if (userSpecifiedCharset != null && !userSpecifiedCharset.equals(origEncoding)) {
            throw new WrongContentTypeException(userNode, userSpecifiedCharset);
        }
    }
}
