package solberel.util;

import java.util.Stack;
import java.util.Vector;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Reads a server descriptor into DocumentElements: every element, in document order (the first
 * is the root), linked to its parent; each XML attribute becomes a child element of that name,
 * and the trimmed text of an element its value.
 */
public class SAXReader extends HandlerBase
{
    private Vector elements = new Vector();
    private Stack open = new Stack();
    private Stack texts = new Stack();

    public Vector getElements()
    {
        return elements;
    }

    public void startElement(String name, AttributeList attributes) throws SAXException
    {
        DocumentElement element = new DocumentElement(name, null);
        if (!open.isEmpty())
            ((DocumentElement) open.peek()).addElement(element);
        elements.addElement(element);
        for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
            DocumentElement attribute = new DocumentElement(attributes.getName(i),
                attributes.getValue(i), attributes.getType(i));
            element.addElement(attribute);
        }
        open.push(element);
        texts.push(new StringBuffer());
    }

    public void characters(char[] ch, int start, int length) throws SAXException
    {
        if (!texts.isEmpty())
            ((StringBuffer) texts.peek()).append(ch, start, length);
    }

    public void endElement(String name) throws SAXException
    {
        DocumentElement element = (DocumentElement) open.pop();
        String text = ((StringBuffer) texts.pop()).toString().trim();
        if (text.length() > 0)
            element.setValue(text);
    }

    /** DTDs are read as XMLReader resolves them: from a local copy, never from the network. */
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException
    {
        return new XMLReader(false, false, null).resolveEntity(publicId, systemId);
    }

    public void fatalError(SAXParseException e) throws SAXException
    {
        throw e;
    }
}
