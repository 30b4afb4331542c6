/*
 * Tree node for a generic document, holding a name, a string value, a type label (CDATA unless one
 * is given), ordered children and a link back to its parent. addElement sets that parent link as
 * it appends a child. Lookups by name search only direct children and match the name exactly.
 */
package solberel.util;

import java.util.Vector;

/**
 * An element of a generic document structure
 */
public class DocumentElement
{
    String name;
    String type;
    String value;

    /**
     * Children in insertion order. getElements() returns this same Vector, so children added
     * through it skip addElement and get no parent link.
     */
    Vector elements = new Vector();

    DocumentElement parent;

    public DocumentElement(String name, String value)
    {
        this(name, value, "CDATA");
    }

    public DocumentElement(String name, String value, String type)
    {
        this.name = name;
        this.value = value;
        this.type = type;
    }

    public String getName()
    {
        return this.name;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return this.value;
    }

    public String getType()
    {
        return this.type;
    }

    public void addElement(DocumentElement e)
    {
        e.setParent(this);
        elements.addElement(e);
    }

    public Vector getElements()
    {
        return this.elements;
    }

    public Vector getElements(String name)
    {
        Vector v = new Vector();
        if(elements != null)
        {
            for(int i =0; i < elements.size(); i++)
            {
                DocumentElement e = (DocumentElement)elements.elementAt(i);

                if(e.getName().equals(name))
                    v.addElement(e);
            }
        }

        return v;

    }

    /**
     * Returns the first direct child with a matching name, or null when there is none;
     * getElements(name) returns every match, and an empty Vector when there are none.
     */
    public DocumentElement getElement(String name)
    {
        if(elements != null)
        {
            for(int i =0; i < elements.size(); i++)
            {
                DocumentElement e = (DocumentElement)elements.elementAt(i);

                if(e.getName().equals(name))
                    return e;
            }
        }

        return null;

    }


    public void setParent(DocumentElement parent)
    {
        this.parent = parent;
    }

    public DocumentElement getParent()
    {
        return parent;
    }

    public String toString()
    {
        String s = name + " value=" + value + " type=" + type +
            " " + elements.size() + " sub-element(s)";

        return s;
    }
}
