package solberel.xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import solberel.kernel.JRun;
import solberel.logger.Logger;
import solberel.util.ReflectionMessageException;
import solberel.util.Trace;
import solberel.util.XMLReader;

import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Implements the MetaData functionality.<br />
 * Classes that implement this must follow some conventions in order for the MetaData engine
 * to create Objects from an XML document.  They are:
 * 
 * <ol>
 *   <li> Names ending with "MetaData" indicate that it is a nested class.  Meaning, it is the
 *        complete definition of an element.  Everything contained inside the field is necessary
 *        to specify that element.
 *   </li>
 *   <li> Non-static, non-transient fields are mapped to the identically named element; except</li>
 *   <ul>
 *     <li> <b>Lists</b> Lists must be contain <i>homogeneous<i> elements, or terminal elements.</li>
 *     <li> <b>Lists</b> Lists must end in "s" (for stringList) or "MetaData" (for MetaDataList).</li>
 *   </ul>
 *   <li> To specify an acronym register it with addAcronym.</li>
 *   <li> <b>Arrays</b> are not supported</li>
 * </ol>
 */

public abstract class XMLMetaData
{

     /** Used to reference a parent MetaData node */
    private transient XMLMetaData parent;
    
    /** Location of the XML file this metadata was read from or is written to */
    private transient URL source;
    
    /** Used to reference the current JDOM Document */
    private transient Document document;
    
    /** Used to reference the current JDOM Element */
    private transient Element element;
    
    /** Used internally to create the JDOM Document */
    private transient SAXBuilder builder;

    /** Cached list of the non-static, non-transient fields of this class and its superclasses. */
    private transient List fields;

    /** Holds the String representation of the publicID */
    private transient String publicID;
    
    /** Holds the String representation of the system ID */
    private transient String systemID;

    /** Holds any acronyms used to convert field names to elements, and vice versa */
    private transient List acronyms = new ArrayList();

    /** Holds the persistence context bound to this object */
    private transient PersistenceContext persistenceContext;

    /** The logger used to report errors.
     */
    protected transient Logger logger;


    /**
     * Constructs the XMLMetaData field with default values.
     * Only created by subclasses for nested elements.
     */
    public XMLMetaData()
    {
        init(null, null);
    }
    
    /**
     * Constructs the XMLMetaData field with default values, and assign
     * the Parent field.  Only called for nested elements.
     * @param parent The field which 'contains' this one.
     */
    public XMLMetaData(XMLMetaData parent)
    {
        // Runs before the subclass's own field initializers, so only this node's new element is
        // attached to the parent's here; the fields are written by a later sync.
        init(null, null);
        setParent(parent, false);
        checkElement();
        syncMetaDataWithParent(true);
    }

    public XMLMetaData(File metaDataURI) throws MetaDataException 
    {
        init(null,null);
        importXML(getURL(metaDataURI, JRun.getLogger()));
    }
    
    public XMLMetaData(URL metaDataURI) throws MetaDataException 
    {
        init(null,null);
        importXML(metaDataURI);
    }
 
    public XMLMetaData(URL metaDataURI, String[] packages) throws MetaDataException 
    {
        init(packages, null);
        importXML(metaDataURI);
    }

    public XMLMetaData(URL metaDataURI, String[] packages, Logger logger) throws MetaDataException 
    {
        init(packages, logger);
        importXML(metaDataURI);
    }
    
    /**
     * Sets the JDOM element backing this object.
     * @param elt The element to turn into the MetaData
     */
    private void setElement(Element elt)
    {
        element = elt;
    }

    /**
     * Initializes the package search path and the logger.
     */
    private void init(String [] packages, Logger logger)  
    {
        // Build up the package list
        this.packages = new TreeSet();
        // The TreeSet keeps prefixes sorted and drops duplicates, so the subclass's own package is
        // not necessarily searched first.
        addPackagePrefix(getClass().getPackage().getName());

        if (packages != null)
            for(int i = 0; i < packages.length; i++)
                addPackagePrefix(packages[i]);
        if (logger != null)
            this.logger = logger;
        else 
            this.logger = JRun.getLogger();
    }

    /**
     * Adds a single acronym to the list of acronyms used for converting
     * between field-name, class-name, and element-names.
     */
    public void addAcronym(String acronym)
    {
        acronyms.add(acronym);
    }

    /**
     * Adds many Strings to the list of acronyms used for converting
     * between field-name, class-name, and element-names.
     */
    public void addAcronyms(Collection acronyms)
    {
        this.acronyms.addAll(acronyms);
    }

    /**
     * Adds a single package to the search path for classes not specified.
     */
    public void addPackagePrefix(String prefix)
    {
        packages.add(prefix);
    }

    /**
     * Adds many zero-or-more packages to the search path for classes not specified (in the Element tag).
     */
    public void addPackagePrefixes(Collection packages)
    {
        this.packages.addAll(packages);
    }

    /**
     * Imports data from an external XML file, specified by the URL.
     * @param url The URL of the XML file to parse.
     */
    public void importXML(URL url) throws MetaDataException 
    {
        // Set before parsing so CouldNotCreateDocumentException can report the location.
        source = url;
        document = createDocument(url);
        setElement(document.getRootElement());
        importXML();
    }


    /**
     * Exports the document representation into a file specified by the private field url.  If [[parent]]
     * is not null, it calls parent.exportDocument.
     *
     * @throws NoLocationException  If there is no file location to export to.
     */
    public void exportDocument()  throws MetaDataException
    {
        // Syncs this node before delegating; only the root writes, and it writes the whole tree.
        sync();
        checkElement();
        if (parent != null)
            parent.exportDocument();
        else {
            initDocument();

            if (source == null)
                throw new NoLocationException();

            // Decoding turns escapes such as %20 back into file-name characters; the URL path is
            // used as a local file path.
            File location = new File(URLDecoder.decode(source.getFile()));
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(location);
                // Text normalization collapses whitespace in element text on output.
                XMLOutputter xmlOut = new XMLOutputter(Format.getPrettyFormat().setIndent("  ")
                    .setTextMode(Format.TextMode.NORMALIZE).setLineSeparator(System.getProperty("line.separator")));
                xmlOut.output(document, fos);
            } catch (IOException ioe) {
                throw new MetaDataExportIOException(ioe, source);
            } finally {
                // A failure while closing is ignored.
                try {
                    if (fos != null)
                        fos.close();
                } catch (IOException ioe) {}
            }
        }
    }

    /**
     * Creates Document for this MetaData node, if there is none yet.  This should be called whenever
     * this node is the head of the tree.
     */
    void initDocument()
    {
        // Builds a document only once, so a parsed document is reused with its original DocType.
        // publicID and systemID may be null.
        if ((document == null) && (element != null)) {
            DocType docType = new DocType(element.getName(), publicID, systemID);
            document = new Document(element, docType);
        }
    }

    /**
     * Returns the URL of the XML source, asking the parent if this node has none.
     */
    public URL getMetaDataSource() 
    {
        // Walks up to the nearest ancestor that has a source.
        if ((source == null) && (parent != null))
            return parent.getMetaDataSource();
        else
            return source;
    } 

    /**
     * Set the location of the XML source.
     * @param file The File representing the XML file to use.
     */
    public void setMetaDataSource(File file)
    {
        setMetaDataSource(getURL(file, logger));
    }

    /**
     * Set the location of the XML source.
     * @param url The URL representing the XML file to use.
     */
    public void setMetaDataSource(URL url)
    {
        source = url;
    }
    
    /**
     * Remove this object from the parent.
     */
    public void remove()
    {
        // Requires a parent. Only the first field of this class, or the first metadata list of
        // this class, is cleared.
        List fields = parent.getAllFields();
        Iterator i = fields.iterator();
        while(i.hasNext()){
            Field f = (Field)i.next();
            if (f.getType().equals(this.getClass())){
                try {
                    f.setAccessible(true);
                    f.set(parent, null);
                } catch (Exception iae) {
                    logger.logError(iae);
                    throw new java.lang.RuntimeException("Failed access of field '" + f.getName() + "' in class '" + parent.getClass());
                }
                if (element != null)
                    parent.getElement().removeContent(element);
                break;
            } else if ((List.class.isAssignableFrom(f.getType())) && (f.getName().endsWith("MetaData")) && (getMetaDataListType(f.getName()).equals(this.getClass()))) {
                List c = (List)get(parent, f);
                // List.remove drops only the first entry equal to this object.
                c.remove(this);
                if (element != null)
                    parent.getElement().removeContent(element);
                break;
            }
        }
    }

    /**
     * Get the parent object
     * @return The XMLMetaData Parent object.
     */
    public XMLMetaData getParent()
    {
        return parent;
    }
    
    /**
     * Set Parent object and sync this object into it.
     */
    public void setParent(XMLMetaData parent)
    {
        setParent(parent, true);
    }
    
    /**
     * Set Parent object, with an optional sync into it.
     * @param parent The XMLMetaData which holds this field.  This field must have a field accessor for this field.
     * @param doSync  Whether or not to run sync(true) after the parent is set.
     */
    public void setParent(XMLMetaData parent,  boolean doSync)
    {
        // Acronyms and package prefixes flow up into the parent, never down. parent must be
        // non-null.
        this.parent = parent;
        parent.addAcronyms(acronyms);
        parent.addPackagePrefixes(packages);
        if (doSync)
            sync(true);
    }

    /**
     * Set the public ID of the DTD.
     * @param publicID The PublicID of the DTD.
     */
    public void setPublicID(String publicID)
    {
        this.publicID = publicID;
    }

    /**
     * Set the system ID of the DTD.
     * @param systemID The SystemID of the DTD.
     */
    public void setSystemID(String systemID)
    {
        this.systemID = systemID;
    }

    /**
     * Synchronize any fields within this object with the jdom tree
     */
    public void sync() 
    {
        sync(false);
    }

    /**
     * Synchronize any fields within this object with the jdom tree
     * @param checkParent Whether to re-attach this object to its parent even if it is already attached.
     */
    public void sync(boolean checkParent)
    {
        // Creates the element first so the parent link and every field sync have a node to write
        // into.
        checkElement();
        if (parent != null)
            syncMetaDataWithParent(checkParent);

        List fields = getAllFields();
        Iterator i = fields.iterator();
        while(i.hasNext()){
            Field f = (Field)i.next();
            syncField(f);
        }
    } 
    
    public void setAttribute(String name, String value)
    {
        checkElement();
        element.setAttribute(name, value);
    }
    

    public String getAttribute(String name){
        // Reading an attribute never creates the element; setAttribute does.
        return element == null ? null : element.getAttributeValue(name);
    }

    public void removeAttribute(String name){
        if (element != null) {
            element.removeAttribute(name);
        }
    }

    /**
     * Used for getting the internal text associated with an element.
     */
    public  String getText()
    {
        checkElement();
        return element.getText();
    }

    /**
     * Used to set the internal text associated with an element.
     */
    public void setText(String text)
    {
        checkElement();
        element.setText(text);
    }

    /**
     * Checks if element exists, and creates an empty field
     */
    private void checkElement()
    {
        if (element == null){
            element = new Element(getMyElementName());
        }
    }

    /**
     * Retrieves the element.  Use sparingly, syncing with the JDOM tree directly leaves this class
     * subject to errors.  Call sync() at least before and after its use.  Use this for convenience, only.
     * @return The JDOM Element.
     */
    private Element getElement()
    {
        checkElement();
        return element;
    }
    
    /**
     * Imports information from the current JDOM Element.  All non-default fields must be set beforehand
     * in order for the 'required attribute' to work.
     * @throw MetaDataException.
     */
    protected void importXML()  throws MetaDataException
    {
        List fields = getAllFields();
        Iterator field_iterator = fields.iterator();
        
        while(field_iterator.hasNext()) {
            Field field = (Field)field_iterator.next();
            
            // Branch order matters. Every reference type passes Object.class.isAssignableFrom, so
            // metadata, List and String must be tested before the generic Object branch, and
            // wrappers such as Integer land in importObject. Primitives fail that test and fall
            // through to the boolean, int and long branches; any other primitive throws.
            if(XMLMetaData.class.isAssignableFrom(field.getType())) 
            {
                XMLMetaData subClass = importMetaData(field);
                set(subClass,field);
            }                
            else if (List.class.isAssignableFrom(field.getType()))
            {
                List c = importList(field);
                set(c,field);
            }
            else if(field.getType().equals(String.class))
            {
                String subString = importString(field);
                set(subString,field);
            }
            else if(Object.class.isAssignableFrom(field.getType()))
            {
                Object subObject = importObject(field);
                set(subObject,field);
            }
            else if(field.getType().equals(Boolean.TYPE))
            {
                Boolean subBool = importBoolean(field);
                if (subBool != null)
                    set(subBool,field);
            }
            else if(field.getType().equals(Integer.TYPE))
            {
                Integer subInt = importInteger(field);
                if (subInt != null)
                    set(subInt,field);
            }
            else if(field.getType().equals(Long.TYPE))
            {
                Long subInt = importLong(field);
                if (subInt != null)
                    set(subInt,field);
            }
            else
                throw new IllegalArgumentException("Don't know how to import type: " + field.getType() + " from " + getClass().getName() + ":" + field.getName());
            }
    }

    /**
     * Converts element list to a List objects
     */
    private List importList(Field field)  throws MetaDataException
    {  
        // Lists of metadata end in "MetaData"; anything else is a list of strings
        if (field.getName().endsWith("MetaData"))
            return importMetaDataList(field);
        else
            return importStringList(field);
    }

    private List importMetaDataList(Field field) throws MetaDataException
    {
        String elementName = getMetaDataListElementName(field.getName());
        Class type = getMetaDataListType(field.getName());
        // Children are imported in document order. An empty result leaves an existing non-null
        // list in place (see set).
        List list = create(element.getChildren(elementName).iterator(), type);
        return list;
    }

    private List importStringList(Field field)
    {
        String elementName = getStringListElementName(field.getName());

        List elements = element.getChildren(elementName);
        List strings = new ArrayList();

        // Create a string for each element
        for(Iterator iterator = elements.iterator();iterator.hasNext();) {
            Element element = (Element)iterator.next();
            // Text is taken untrimmed, in document order.
            strings.add(element.getText());
        }

        return strings;
    }

    /**
     * Converts element to an XMLMetaDataType object
     */
    private XMLMetaData importMetaData(Field field) throws MetaDataException
    {
        // The element name comes from the field's type, not its name: a field of type FooMetaData
        // maps to the first <foo> child whatever the field is called.
        String elementName = getMetaDataElementName(field.getType().getName());
        Element child = element.getChild(elementName);

        XMLMetaData metaData = create(child,field.getType());
        if (metaData == null)
            checkRequired(elementName, field.getName());
        return metaData;
    }

    /**
     * Converts element to an Integer value by looking at element.getChildText(childElementName).
     */
    private Integer importInteger(Field field) throws MetaDataException
    {
        String elementName = getElementName(field.getName());
        String intval;
        Integer subInteger = null;

        // null means no such child, so the field keeps its default; an empty child gives 0. Text
        // is trimmed before parsing, so " 42 " reads 42, while whitespace-only text fails to parse
        // and raises IntegerExpectedException.
        intval = element.getChildText(elementName);
        if (intval == null) 
            checkRequired(elementName, field.getName());
        else if (intval.length() == 0)
            subInteger = new Integer(0);
        else {
            try {
                subInteger = new Integer (intval.trim());
            } catch (NumberFormatException nfe) {
                throw new IntegerExpectedException(intval,elementName);
            }
        }
        return subInteger;
    }

    /**
     * Converts element to a Long value by looking at element.getChildText(childElementName).
     */
    private Long importLong(Field field) throws MetaDataException
    {
        String elementName = getElementName(field.getName());
        String intval;
        Long subInteger = null;

        // Same rules as importInteger, with the long range.
        intval = element.getChildText(elementName);
        if (intval == null) 
            checkRequired(elementName, field.getName());
        else if (intval.length() == 0)
            subInteger = new Long(0);
        else {
            try {
                subInteger = new Long (intval.trim());
            } catch (NumberFormatException nfe) {
                throw new IntegerExpectedException(intval,elementName);
            }
        }
        return subInteger;
    }

    /**
     * Converts element to an Boolean value by looking at element.getChildText(childElementName).
     * @param field The Field to modify.
     */
    private Boolean importBoolean(Field field)  throws MetaDataException
    {
        Boolean subBoolean;
        String elementName = getElementName(field.getName());
        String val = element.getChildText(elementName);        

        // A missing child returns the field's current value, so set() leaves it unchanged. An
        // empty element such as <flag/> means true; any other text is true only for "true" in any
        // case.
        if (val == null){
            // Keep the current value even though we'll check required.
            subBoolean = (Boolean)get(field);
            checkRequired(elementName,field.getName());
        }
        else if (val.equals(""))
            subBoolean = Boolean.TRUE;
        else
            subBoolean = new Boolean(val);
        return subBoolean;
    }


    /**
     * Converts element to an String value by looking at element.getChildText(childElementName), and trims out whitespace and newlines.
     * @param field The Field to modify.
     */
    private String importString(Field field) throws MetaDataException
    {
        String elementName = getElementName(field.getName());
        String elementContent = element.getChildText(elementName);

        // Allowed values are checked case-insensitively against the untrimmed text; the value
        // returned is trimmed.
        if (elementContent == null)
            checkRequired(elementName, field.getName());
        else
            checkStringValues(elementName,field.getName(),elementContent);

        if (elementContent != null)
            elementContent = elementContent.trim();
        return elementContent;
    }

    /**
     * Converts element to an Object.
     * @param field The Field to modify.
     */
    private Object importObject(Field field) throws MetaDataException
    {
        Object obj =null;
        Class cls = field.getType();
        String elementName = getElementName(field.getName());
        String childText = element.getChildText(elementName);
        
        try {
            // A public String constructor is preferred. Without one, the no-arg constructor is
            // used when the child exists, and its text is ignored.
            Constructor cons = cls.getConstructor(new Class[]{String.class});
            obj = importObject(field,cons,elementName,childText);
        } catch (NoSuchMethodException nme) {
                Element child = element.getChild(elementName);
                if (child != null)
                    obj = constructType(cls);
                else
                    checkRequired(elementName, field.getName());
        } 
        return obj;
    }

    private Object importObject(Field field, Constructor cons, String elementName, String childText) throws MetaDataException
    {
        Object obj = null;        
        if (childText != null) {
            try {
                childText = childText.trim();
                obj = cons.newInstance(new Object[]{childText});
            } catch (Exception e) {
                throw new CreateInstanceException(cons.getClass().toString(),e);
            } 
        }

        // The built object's toString must match the trimmed text ignoring case. Text "007" for an
        // Integer field builds 7, whose "7" differs, so InvalidObjectException is thrown.
        if (childText == null)
            checkRequired(elementName,field.getName());
        else if (!childText.equalsIgnoreCase(obj.toString()))
            throw new InvalidObjectException(field.getType().getName(),obj.toString(),childText);
        return obj;
    }

    private void syncField(Field field)
    {
        if (XMLMetaData.class.isAssignableFrom(field.getType())) 
        {
            XMLMetaData subMetaData = (XMLMetaData)get(field);
            if (subMetaData != null)
                subMetaData.sync();
        } else if (List.class.isAssignableFrom(field.getType())) {
            // List fields not ending in "MetaData" are string lists kept as child text; MetaData
            // lists sync each member into its own element.
            if (!field.getName().endsWith("MetaData"))
                syncTerminalList(field);
            else {
                List l = (List)get(field);
                XMLMetaData subMetaData;
                if (l != null){
                    for(Iterator iterator = l.iterator(); iterator.hasNext();) {
                        subMetaData = (XMLMetaData)iterator.next();
                        if (subMetaData != null)
                            subMetaData.sync();
                    }
                }
            }
        } else if (field.getType().equals(String.class)) {
            syncStringTerminal(field);                
        } else if (Object.class.isAssignableFrom(field.getType())) {
            syncObjTerminal(field);
        } else if (field.getType().equals(Boolean.TYPE)) {
            syncBoolTerminal(field);
        } else if (field.getType().equals(Integer.TYPE)) {
            syncIntTerminal(field);
        } else if (field.getType().equals(Long.TYPE)) {
            syncLongTerminal(field);
        } else {
            throw new IllegalArgumentException("Don't know how to sync type: " + field.getType() + 
                                               " from " + getClass().getName() + ":" + field.getName());
        }
    }
        
        private void syncMetaDataWithParent(boolean checkParent)
    {
        XMLMetaData xmd;
        List fields = parent.getAllFields();
        for(Iterator i = fields.iterator();i.hasNext();){
            Field f = (Field)i.next();
            // Matches only a field whose type is exactly this class, not a supertype; only the
            // first matching field or list is used.
            if (f.getType().equals(this.getClass())){
                xmd = (XMLMetaData)get(parent, f);
                // When checkParent is true and the parent's field already holds this object,
                // remove() detaches it first, so the element is re-appended once rather than added
                // twice. Any other occupant is detached before this one takes its place.
                if ((checkParent) || (xmd == null) || (xmd != this)){
                    if (xmd != null) 
                        xmd.remove();
                    set(parent, f, this);
                    parent.getElement().addContent(element);
                }
                break;
            } else if ((List.class.isAssignableFrom(f.getType())) && (f.getName().endsWith("MetaData")) && getMetaDataListType(f.getName()).equals(this.getClass())) {
                List c = (List)get(parent, f);
                // A null list field on the parent is replaced with a new list before adding.
                if (c == null) {
                    c = new ArrayList();
                    set(parent, f, c);
                }
                // With checkParent true the object is added even if already present, so the list
                // can hold it twice. The element itself is appended only if the parent's content
                // lacks it.
                if ((checkParent) || !c.contains(this))
                    c.add(this);
                Element parentElement = parent.getElement();
                if (!parentElement.getContent().contains(element))
                    parentElement.addContent(element);
                break;
            }
        }
    }

    private void syncTerminalList(Field f)
    {        
        List la = (List)get(f);
        if (la == null)
            la = new ArrayList();

        String elementName = getStringListElementName(f.getName());
        
        // a copy, since children are removed while it is walked
        List domList = new ArrayList(element.getChildren(elementName));
        Iterator domIterator = domList.iterator();
        List strDomList = new ArrayList();
        String s;
        Element e;
        while(domIterator.hasNext()){
            e = (Element)domIterator.next();
            // Children whose text is absent from the field's list are removed; a null field counts
            // as empty and removes them all.
            if (!la.contains(e.getText()))
                element.removeContent(e);
            else
                strDomList.add(e.getText());
        }

        // Only strings not already present are appended, at the end of this element's content. A
        // value listed twice in the field but present once is not added again.
        for(Iterator iterator = la.iterator(); iterator.hasNext();) {
            s = (String)iterator.next();
            if (!strDomList.contains(s)){
                e =new Element(elementName);
                e.setText(s);
                element.addContent(e);
            }
        }        
    }

    private void syncObjTerminal(Field f)
    {
        String elementName = getElementName(f.getName());
        Object val = get(f);
        Element elt = element.getChild(elementName);
        // A null value leaves any existing element untouched.
        if ((val != null) && (elt != null))
            elt.setText(String.valueOf(val));
        else if ((val != null) && (elt == null)){
            elt = new Element(elementName);
            elt.setText(String.valueOf(val));
            element.addContent(elt);
        }
    }
    
    private void syncIntTerminal(Field f)
    {
        String elementName = getElementName(f.getName());
        int val = ((Integer)get(f)).intValue();
        Element elt = element.getChild(elementName);
        // -1 marks an unset int: no element is written, and an existing element keeps its old
        // text.
        if ((val != -1) && (elt == null)){
            elt = new Element(elementName);
            elt.setText(String.valueOf(val));
            element.addContent(elt);
        } else if ((val != -1) && (elt != null)){
            elt.setText(String.valueOf(val));
        }
    }

    private void syncLongTerminal(Field f)
    {
        String elementName = getElementName(f.getName());
        long val = ((Long)get(f)).longValue();
        Element elt = element.getChild(elementName);
        // Same -1 convention as for int.
        if ((val != -1) && (elt == null)){
            elt = new Element(elementName);
            elt.setText(String.valueOf(val));
            element.addContent(elt);
        } else if ((val != -1) && (elt != null)){
            elt.setText(String.valueOf(val));
        }
    }

    private void syncStringTerminal(Field f)
    {
        String elementName = getElementName(f.getName());
        String val = (String)get(f);
        Element elt = element.getChild(elementName);
        // A null string leaves any existing element untouched. The text written is trimmed, but
        // the field itself is not.
        if (val != null) {
            val = val.trim();
            if (elt != null){
                elt.setText(val);
            } else {
                elt = new Element(elementName);
                elt.setText(val);
                element.addContent(elt);
            }
        }
    }
    
    private void syncBoolTerminal(Field f)
    {
        String elementName = getElementName(f.getName());
        Boolean val = (Boolean)get(f);
        Element elt = element.getChild(elementName);
        // Always written, so the element appears with "true" or "false" even if it was absent on
        // import; importBoolean reads both back.
        if (elt == null){
            elt = new Element(elementName);
            element.addContent(elt);
        }
        elt.setText(val.toString());
    }


    /**
     * Main Document Creation method.  Parses the XML at the given URL into a document.
     * @param url The URL where the XML resides
     * @return The JDOM Document representing the jdom tree.
     * @throw MetaDataException.
     */
    private Document createDocument(URL url) throws MetaDataException
    {
        try {
            // The builder is created once per object and reused for later imports.
            if(builder == null) {
                builder = new SAXBuilder();       
                XMLReader reader = new XMLReader(true, true,JRun.getLogger());		
                builder.setEntityResolver(reader);
            }
            return builder.build(url);
        } catch (IOException e) {
            throw new CouldNotCreateDocumentException(e);
        } catch (JDOMException e) {
            // Logged here as well as thrown.
            logger.logError((Throwable)e);
            throw new CouldNotCreateDocumentException((Throwable)e);
        }
    }
    
    /**
     * Takes a class name (e.g. JRunMetaData) and returns the name of the corresponding element as defined in the DTD (e.g. jrun).
     * @param name The java class name; must end in 'MetaData'.
     * @return The element name or null, if name does not end in "MetaData".
     */
    private String getMetaDataElementName(String name)
    {
        if (!name.endsWith("MetaData"))
            return null;
        int lastDot = name.lastIndexOf('.');

        // Drops the package and the eight characters of "MetaData": "solberel.kernel.JRunMetaData"
        // becomes "JRun", which maps to "j-run", or to "jrun" once "JRun" is a registered acronym.
        name = name.substring(lastDot+1,name.length() - 8);

        return getElementName(name);
    }

    /**
     * Returns the name of the class' corresponding Element.
     * @return The name of this classes element.
     * @see #getMetaDataElementName
     */
    private String getMyElementName()
    {
        return getMetaDataElementName(getClass().getName());
    }

    private String getMetaDataListElementName(String fieldName)
    {   
        // Strips the "MetaData" suffix; callers only pass names that end with it.
        // "authorizationMetaData" maps to <authorization> children.
        fieldName = fieldName.substring(0,fieldName.length()-8);
        String elementName = getElementName(fieldName);
        return elementName;
    }

    /**
     * Turns the stringList field, identified by the String fieldName, and returns accordingly.
     * @param fieldName The name of the field.
     * @return The XML name.
     */
    private String getStringListElementName(String fieldName)
    {
        String name = getElementName(fieldName);
        // Drops one trailing 's' so a list field maps to its singular child element: "hosts" reads
        // and writes <host> children.
        if (name.charAt(name.length()-1) == 's')
            name = name.substring(0,name.length()-1);        
        return name;
    }

    /**
     * Takes a field name (e.g. authorizationMetaData), and returns the corresponding class (AuthorizationMetaData)
     * from the first package prefix that has it.
     * @param fieldName The java field name.
     * @return The corresponding class.
     */
    private Class getMetaDataListType(String fieldName)
    {
        String className = null;
        
        for(Iterator iterator = acronyms.iterator();iterator.hasNext();){
            String acronym = (String)iterator.next();

            // An acronym match keeps the acronym's own capitals: with "EJB" registered, field
            // "ejbModuleMetaData" looks up class "EJBModuleMetaData". Without a match, only the
            // first letter is raised.
            if (fieldName.startsWith(acronym.toLowerCase())){
                className = acronym + fieldName.substring(acronym.length());
                break;
            }
        }            
        
        if (className == null) {
            StringBuffer sb = new StringBuffer(fieldName);
            sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
            className = sb.toString();
        }

        Class metaDataListType = null;
        
        // packages is a TreeSet, so prefixes are tried in alphabetical order, not the order they
        // were added; the first that loads the class wins.
        for(Iterator iterator = packages.iterator();iterator.hasNext();){
            String aPackage = (String)iterator.next();

            if (Trace.xml);
            try {
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                // Both a missing class and one that fails to link only move the search on to the
                // next prefix.
                metaDataListType = loader.loadClass(aPackage + '.' + className);
                
                break; // if we get this far, we loaded the class.
            } catch (ClassNotFoundException cnfe) {
            } catch (NoClassDefFoundError ncdfe) {
            }
        }
        
        if (Trace.xml);

        // The parent's search path holds its own prefixes plus those merged in by setParent.
        if ((metaDataListType == null) && (parent != null))
            metaDataListType = parent.getMetaDataListType(fieldName);

        // Failure here is an Error, not a MetaDataException.
        if (metaDataListType == null)
            throw new NoClassDefFoundError(getClass().getName() + " could not find " + className);

        return metaDataListType;
    }

    /**
     * Takes a field name (e.g. userLook) and returns the corresponding element name (user-look).
     * @param name The java field name.
     * @return The corresponding element name
     */
    private String getElementName(String name)
    {
        StringBuffer sb = new StringBuffer(name);

        for(Iterator iterator = acronyms.iterator(); iterator.hasNext();){
            String acronym = (String)iterator.next();

            // Each acronym replaces only its first occurrence, lowercased and preceded by a hyphen
            // unless at the start. With acronym "EJB", "myEJBName" becomes "my-ejbName" here and
            // "my-ejb-name" after the loop below.
            int index = sb.toString().indexOf(acronym);
            if (index >= 0) {                
                sb.replace(index,index+acronym.length() , acronym.toLowerCase());
                if (index > 0)
                    sb.insert(index,'-');
            }
        }
               
        char c;
        for(int i = 0; i < sb.length(); i++){
            if (i < sb.length()) {

                c = sb.charAt(i);
                // Inserting the hyphen at i pushes the lowered character to i+1, where the next
                // pass sees it as lowercase and moves on. For example, "userLook" becomes
                // "user-look".
                if (Character.isUpperCase(c)){
                    sb.setCharAt(i,Character.toLowerCase(c));
                    if (i > 0)
                        sb.insert(i,'-');
                }
            }
        }

        if (Trace.xml);
        return sb.toString();
    }
    
    /** Get the value of a field 
     * @param field The Field to read.
     */
    private Object get(Field field)
    {
        return get(this,field);
    }
    
    /** get the value of a field 
     * @param object The object holding the field; null for static fields.
     * @param field The Field to read.
     */
    private static Object get(Object object,Field field)
    {
        try {
            field.setAccessible(true);            
            return field.get(object);            
        } catch (Exception iae) {
            JRun.getLogger().logError(iae);
            throw new java.lang.RuntimeException("Failed access of field '" + field.getName() + "' in class '" + object.getClass());
        }
    }

    /** Set the value of a field of this object
     * @param object The new value.
     * @param field The Field to modify.
     */
    private void set(Object object,Field field)
    {
        set(this, field, object);
    }

    /**
     * Writes value only when the field is currently null, or when value is non-null and not an
     * empty List. So a default set by a subclass initializer survives a missing element, and an
     * empty imported list leaves an existing list in place. Primitive fields read back as boxed
     * wrappers, never null, so they change only on a non-null value. Here the target comes first
     * and the value last, unlike set(value, field).
     */
    private void set(Object object, Field field, Object value){
        try {
            field.setAccessible(true);
            Object defaultValue = get(object,field);

            if (defaultValue == null)
                field.set (object, value);
            else if (value != null) {
                if (value instanceof List) {
                    if (!((List)value).isEmpty())
                        field.set (object, value);
                } else
                    field.set (object, value);
            }
        } catch (Exception iae) {
            logger.logError(iae);
            throw new java.lang.RuntimeException("Failed access of field '" + field.getName() + "' in class '" + object.getClass());
        }
    }

    /**
     * Creates a list from the  iterator elements.
     * @param iterator An iterator containing the JDOM element representations of the classType.
     * @param metaDataType the XMLMetaData class that these represent.
     * @return A list of XMLMetaDataTypes.
     * @throw MetaDataException
     */
    private List create(Iterator iterator, Class metaDataType) throws MetaDataException
    {            
        List list = null;

        if (iterator != null){
            list = new ArrayList();
            XMLMetaData md;
            while(iterator.hasNext()) {            
                md = create((Element)iterator.next(), metaDataType);
                if (md != null)
                    list.add(md);
            }
        }
        return list;
    }

    /**
     * Creates an MetaData.
     * @param element The element to turn into the MetaData
     * @return The MetaData representation of the element.
     * @throw MetaDataException.
     */
    private XMLMetaData create(Element element, Class metaDataType) throws MetaDataException
    {            
        XMLMetaData md = null;

        if (element != null){            
            md = constructMetaDataType(metaDataType); 
            // doSync is false because the element is not set yet: a sync here would create and
            // attach an empty element, which setElement would then replace. importXML fills the
            // fields from the parsed element instead.
            md.setParent(this, false);
            md.setElement(element);
            md.importXML();
        }

        return md;
    }
    
    /**
     * Checks to see if the given fieldName is a String with defined values.
     * @param elementName The name of the element itself.
     * @param fieldName The corresponding Java fieldname.
     */
    private void checkStringValues(String elementName, String fieldName, String elementValue) throws MetaDataException
    {
        boolean contains = false;
        String value;
        List l = getStringValues(fieldName);
        if (l != null){
            for(Iterator iterator = l.iterator();iterator.hasNext();){
                value = (String)iterator.next();
                if (elementValue.equalsIgnoreCase(value)){
                    contains = true;
                    break;
                }
            }
            if (!contains)
                throw new InvalidElementException(elementName,l);
        }
    }

    /**
     * Gets the String values of a given fieldName.
     * @param fieldName The name of the field which has several valid values.
     * @return A list of the valid String values, or null if none are defined.
     */
    private List getStringValues(String fieldName)
    {
        List values = null;
        // Looks for a static String[] named "<field>_values" declared on the concrete class
        // itself; superclass fields are not found. No such field means any value is allowed.
        fieldName = fieldName + "_values"; 
        Field f;
        try {
            f = this.getClass().getDeclaredField(fieldName);   
            values = Arrays.asList((String[])get(null, f));
        } catch (NoSuchFieldException nfe) {
        } 
        return values;
    }

    /**
     * Checks to see if the given field is required.
     * @param elementName The name of the element itself.
     * @param fieldName The corresponding Java fieldname.
     */
    private void checkRequired(String elementName,String fieldName) throws MetaDataException
    {
        if (isRequired(fieldName))
            throw new ElementRequiredException(elementName);
    }

    /**
     * Retrieves the required field.
     * @param fieldName The name of the corresponding java field.
     * @return boolean of whether it is required or not.
     */
    private boolean isRequired(String fieldName)
    {
        boolean required = false;
        // Looks for a static boolean named "<field>_required" on the concrete class itself; if it
        // is absent, the field is optional. getAllFields skips these statics, so they are never
        // mapped to elements.
        fieldName = fieldName + "_required"; 
        Field f;
        try {
            f = this.getClass().getDeclaredField(fieldName);

            required = ((Boolean)get(null, f)).booleanValue();
        } catch (NoSuchFieldException nfe) {
        } 
        return required;
    }

    /**
     * Calls constructType and casts back to XMLMetaData.
     * @param type The type to invoke a new instance of.
     * @return The new Object.  Cast automatically to XMLMetaData.
     */
    private static XMLMetaData constructMetaDataType(Class type)
    {
        return (XMLMetaData)constructType(type);
    }

    /**
     * Creates a new instance of the given type, rethrowing reflective failures as errors.
     * @param type The type to invoke a new instance of.
     * @return The new Object
     */
    private static Object constructType(Class type)
    {
        try {
            // Needs an accessible no-arg constructor. Checked reflection exceptions become errors
            // so callers need not declare them; getRootCause returns the original.
            return type.newInstance();
        } catch (InstantiationException ie) {
            throw new java.lang.InstantiationError(ie.getMessage()) {
                public Throwable getRootCause(){
                    return ie;
                }
            };
        } catch (IllegalAccessException iae) {
            throw new java.lang.IllegalAccessError(iae.getMessage()) {
                public Throwable getRootCause(){
                    return iae;
                }
            };
        }
    }

    /**
     * Gets and stores the list of fields of this class and its superclasses.  Also discards any transient and static fields.
     */ 
    private List getAllFields()
    {           
        // Cached per instance on first use. Holds subclass fields before superclass fields, minus
        // static and transient ones, so none of XMLMetaData's own fields are mapped.
        if (fields == null){
            fields = new ArrayList();
            getAllFieldsHelper(fields,this.getClass());
            int mods;
            for (Iterator i = fields.iterator(); i.hasNext();){
                Field field = (Field)i.next();
                mods = field.getModifiers();
                if (Modifier.isStatic(mods) || Modifier.isTransient(mods))
                    i.remove();
            }
        }
        return fields;
    }

    /**
     * Recursively called during field search.
     */
    private static void getAllFieldsHelper(List fields, Class cls)
    {     
        if (cls != null){
            fields.addAll(Arrays.asList(cls.getDeclaredFields()));
            getAllFieldsHelper(fields,cls.getSuperclass());
        }
    }

    private static URL getURL(File f, Logger logger)
    {
        try {
            // Returns null after logging if the file can't form a URL.
            return f.toURL();
        } catch (MalformedURLException mue) { 
            logger.logError(mue);
            return null; 
        }
    }

    /** Sets the persistence context and binds it to this object.
     */
    public void  setPersistenceContext(PersistenceContext persistence)
    {
        persistenceContext = persistence;
        // Binds both ways; the context must be non-null.
        persistenceContext.setXMLMetaData(this);
    }

    /** Returns the persistence context bound to this object.
     *  @return the persistenceContext.
     */
    public PersistenceContext getPersistenceContext()
    {
        return persistenceContext;
    }     

    /** Returns the MetaData structure(e.g. server.xml) as a String
     */
    public String toString() {
        // Any node prints the whole tree from the root. It does not sync, so it shows the JDOM
        // tree as of the last sync or import.
        if (parent != null) return parent.toString();
        initDocument();
        
        StringBuffer xmlbuffer = new StringBuffer();
        xmlbuffer.append(this.getClass().toString());
        xmlbuffer.append(" [");

        if (document != null) {
            XMLOutputter xmlOut = new XMLOutputter(Format.getPrettyFormat().setIndent("  ")
                .setTextMode(Format.TextMode.NORMALIZE).setLineSeparator(System.getProperty("line.separator")));
            xmlbuffer.append(xmlOut.outputString(document));
        }

        xmlbuffer.append("]");
        return xmlbuffer.toString();
    }

    /** Package prefixes searched when loading metadata classes */
    private transient Set packages;

    // All Exceptions

    public class NoLocationException extends IllegalStateException {

        public String getMessage(){
            return ReflectionMessageException.getMessage(this);
        }

    }

    public class UnsupportedArrayTypeException extends UnsupportedOperationException {
        public String arrayType;
        public String cls;

        public UnsupportedArrayTypeException(String arrayType){
            this.arrayType = arrayType;
            cls = XMLMetaData.this.getClass().getName();
        }

        public String getMessage(){
            return ReflectionMessageException.getMessage(this);
        }

    }

    public class CreateInstanceException extends MetaDataException {

        public String className;

        public CreateInstanceException(String className, Exception e){
            super(e);
            this.className = className;
        }

    }

    public class CouldNotCreateDocumentException extends MetaDataException {
        public String location;

        public CouldNotCreateDocumentException(Throwable t){
            super(t);
            // When thrown from importXML(URL), source is already set.
            if (source != null)
                location = source.toString();
        }
    }

    /**
     * Inner exception classes, so they can read the outer object's element and source.
     */
    public abstract class BaseException extends MetaDataException {        
        public String location;
        public int line;

        public BaseException(Element e){
            // Needs a source on this node or an ancestor.
            location = getMetaDataSource().toExternalForm();
            line = -1; // JDOM keeps no line numbers
        }
    }

    public class NoStringConstructorException extends BaseException {
        public String className;
        public String excStr;

        public NoStringConstructorException(String className, String excStr, Element element){
            super(element);
            this.className = className;
            this.excStr = excStr;
        }
    }

    public class ElementRequiredException extends BaseException {

        public String child;
        public String parent;

        public ElementRequiredException (String elementName){
            // Reports against the element being imported, i.e. the parent of the missing child.
            super(element);
            parent = element.getName();
            child = elementName;
        }
    }

    public class IntegerExpectedException extends BaseException {
        public String value;
        public String elementName;

        public IntegerExpectedException (String s, String elementName){
            super(element);
            value = s;
            this.elementName = elementName;
        }
    }

    public class InvalidElementException extends BaseException {
        public String name;
        public List list;

        public InvalidElementException(String elementName, List list){        
            super(element);
            this.list = list;
            name = elementName;
        }
    }

    public class InvalidObjectException extends BaseException {
        public String className;
        public String objStr;
        public String constStr;

        public InvalidObjectException(String className, String objStr, String constStr){
            super(element);
            this.className = className;
            this.objStr = objStr;
            this.constStr = constStr;
        }
    }
}
