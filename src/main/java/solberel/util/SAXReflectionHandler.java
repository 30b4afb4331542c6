package solberel.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Hands SAX events on to a handler by method name: the start of element foo calls
 * <code>fooStart(AttributeList)</code> and its end <code>fooEnd()</code> when the handler has
 * them, else its startElement or endElement. ':', '.' and '-' in element names become '_'
 * (<code>jsp:directive.page</code> calls <code>jsp_directive_pageStart</code>). The other
 * events go straight to the handler.
 */
public class SAXReflectionHandler extends HandlerBase
{
    private static final Object NONE = new Object();

    private HandlerBase impl;
    /** Methods found by name, or NONE. */
    private Map methods = new HashMap();

    public SAXReflectionHandler(HandlerBase impl)
    {
        this.impl = impl;
    }

    /** The method name part for an element name. */
    protected String getMethodName(String element)
    {
        return element.replace(':', '_').replace('.', '_').replace('-', '_');
    }

    public void startElement(String name, AttributeList attributes) throws SAXException
    {
        Method m = find(getMethodName(name) + "Start", new Class[] {AttributeList.class});
        if (m != null)
            invoke(m, new Object[] {attributes});
        else
            impl.startElement(name, attributes);
    }

    public void endElement(String name) throws SAXException
    {
        Method m = find(getMethodName(name) + "End", new Class[0]);
        if (m != null)
            invoke(m, new Object[0]);
        else
            impl.endElement(name);
    }

    public void characters(char[] ch, int start, int length) throws SAXException
    {
        impl.characters(ch, start, length);
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
    {
        impl.ignorableWhitespace(ch, start, length);
    }

    public void setDocumentLocator(Locator locator)
    {
        impl.setDocumentLocator(locator);
    }

    public void startDocument() throws SAXException
    {
        impl.startDocument();
    }

    public void endDocument() throws SAXException
    {
        impl.endDocument();
    }

    public void processingInstruction(String target, String data) throws SAXException
    {
        impl.processingInstruction(target, data);
    }

    public InputSource resolveEntity(String publicId, String systemId) throws SAXException
    {
        return impl.resolveEntity(publicId, systemId);
    }

    public void warning(SAXParseException e) throws SAXException
    {
        impl.warning(e);
    }

    public void error(SAXParseException e) throws SAXException
    {
        impl.error(e);
    }

    public void fatalError(SAXParseException e) throws SAXException
    {
        impl.fatalError(e);
    }

    private Method find(String name, Class[] types)
    {
        Object m = methods.get(name);
        if (m == null) {
            try {
                Method found = impl.getClass().getMethod(name, types);
                found.setAccessible(true);
                m = found;
            } catch (Exception e) {
                m = NONE;
            }
            methods.put(name, m);
        }
        return m == NONE ? null : (Method) m;
    }

    private void invoke(Method m, Object[] args) throws SAXException
    {
        try {
            m.invoke(impl, args);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if (t instanceof SAXException)
                throw (SAXException) t;
            if (t instanceof RuntimeException)
                throw (RuntimeException) t;
            if (t instanceof Error)
                throw (Error) t;
            throw new SAXException((Exception) t);
        } catch (IllegalAccessException e) {
            throw new SAXException(e);
        }
    }
}
