/*
 * Lets a file-system naming context also hold JNDI References under names that have no file of
 * their own, by storing them in a ".bindings" properties file inside the parent directory. Binding
 * runs from bind through checkDoesntExist and bindObject: the parent's file is read with
 * getBindings, addObjectToBindings flattens the Reference into "leaf/Property" keys, and
 * setBindings writes the file back, or deletes it once it is empty. Lookup tries the file-backed
 * superclass first and only then rebuilds a Reference from the properties with
 * getObjectFromBindings, passing it to NamingManager.getObjectInstance. Every operation here
 * re-reads the bindings file; no copy of it is kept between calls.
 */
package com.sun.jndi.fscontext;

import com.sun.jndi.toolkit.chars.BASE64Decoder;
import com.sun.jndi.toolkit.chars.BASE64Encoder;
import com.sun.jndi.toolkit.chars.CharacterDecoder;
import com.sun.jndi.toolkit.chars.CharacterEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.BinaryRefAddr;
import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.OperationNotSupportedException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.naming.spi.NamingManager;

public class RefFSContext extends FSContext 
{
    private final static boolean debug = false;

    /**
     * Appended as the last name component of a directory, so super.lookup finds the bindings file
     * like any other file in it.
     */
    private static final String bindingsFileName = ".bindings";
    /**
     * Joins a leaf name and property names into one key; for example, leaf "a" with address 0
     * gives "a/RefAddr/0/Type".
     */
    static final String SEPARATOR                = "/";
    static final String CLASS_NAME_PROP          = "ClassName";
    private static final String FACTORY_NAME_PROP     = "FactoryName";
    private static final String FACTORY_LOC_PROP      = "FactoryLocation";
    private static final String REF_ADDR_PROP         = "RefAddr";
    private static final String ADDR_TYPE_PROP        = "Type";
    private static final String ADDR_ENC_PROP         = "Encoding";
    private static final String ADDR_CONTENT_PROP     = "Content";
    private static final String STRING_ENC            = "String";
    private static final String BASE64_ENC            = "Base64";

    /**
     * Passed to Properties.store, which writes it as a comment line at the top of the file.
     */
    private static final String BINDINGS_HEADER
                                          = "This file is used by the JNDI FSContext.";
    
    public RefFSContext(File f, Hashtable env) throws NamingException {
        super(f, env);
    }

    public RefFSContext(String f, Hashtable env) throws NamingException {
        super(f, env);
    }

    /**
     * Only adds keys to the in-memory bindings; the caller must write them out with setBindings.
     * getStateToBind lets state factories turn obj into a Reference or Referenceable, and anything
     * else is rejected before any key is added.
     */
    private void addObjectToBindings(String leafName,
                                     Name name,
                                     Object obj, 
                                     Properties bindings) 
        throws NamingException {
        // get the state from the object
        Object objRefOrSref = 
            NamingManager.getStateToBind(obj, name, this, environment);
        Reference ref;

        if (objRefOrSref instanceof Referenceable) {
            ref = ((Referenceable)objRefOrSref).getReference();
        } else if (objRefOrSref instanceof Reference) {
            ref = (Reference)objRefOrSref;
        } else {
            throw new OperationNotSupportedException(
                "Can only bind References or Referenceable objects");
        }

        // extract all the fields from the reference adding them to the
        // bindings properties object in the following format.
        // <leafName>/ClassName=<class>
        // <leafName>/FactoryName=<factory>
        // <leafName>/FactoryLocation=<factory location>
        // <leafName>/RefAddr/0/Type=<RefAddrType>
        // <leafName>/RefAddr/0/Encoding=<String or Base64>
        // <leafName>/RefAddr/0/Content=<RefAddrContent>
        String className;

        // Every stored binding has a ClassName key; checkDoesntExist and getObjectFromBindings
        // rely on it to tell whether a leaf is bound.
        if ((className = ref.getClassName()) != null) {
            bindings.put(leafName + SEPARATOR + CLASS_NAME_PROP, 
                         className);
        } else {
            throw new NamingException("Reference has no class name");
        }

        String factoryClassName;

        // Factory name and location are optional; when their keys are absent,
        // getObjectFromBindings reads them back as null.
        if ((factoryClassName = ref.getFactoryClassName()) != null) {
            String str = leafName + SEPARATOR + FACTORY_NAME_PROP;
            bindings.put(str, factoryClassName);
        }

        String factoryClassLocation;
        
        if ((factoryClassLocation = ref.getFactoryClassLocation()) != null) {
            String str = leafName + SEPARATOR + FACTORY_LOC_PROP;
            bindings.put(str, factoryClassLocation);
        }

        int numAddress = ref.size();

        if (numAddress > 0) { 
            String addrPrefix, str;
            RefAddr refAddr; 
            // Addresses are numbered from 0 in Reference order, with no gaps, because
            // getObjectFromBindings stops reading at the first missing index.
            for (int i = 0; i < numAddress; i++) {
                addrPrefix = leafName + SEPARATOR 
                    + REF_ADDR_PROP + SEPARATOR + i + SEPARATOR;
                refAddr = ref.get(i);
                
                str = addrPrefix + ADDR_TYPE_PROP;
                bindings.put(str, refAddr.getType());

                // Any address that is not a StringRefAddr must hold byte[] content, which is
                // Base64-encoded so that it fits in a text property value.
                if (refAddr instanceof StringRefAddr) {
                    bindings.put(addrPrefix+ADDR_ENC_PROP, STRING_ENC);
                    bindings.put(addrPrefix+ADDR_CONTENT_PROP, 
                                 refAddr.getContent());
                } else {
                    // byte[] content is stored Base64 encoded
                    bindings.put(addrPrefix + ADDR_ENC_PROP, BASE64_ENC);
                    CharacterEncoder encoder = new BASE64Encoder();
                    String buffer = encoder.encodeBuffer((byte[]) refAddr.getContent());
                    bindings.put(addrPrefix+ADDR_CONTENT_PROP, buffer);
                }
            }
        }
    }

    public void bind(Name name, Object obj) throws NamingException {

        // Rejects an empty name first, then any name already used by a file or by an existing
        // binding.
        checkNameNotEmpty(name);
        checkDoesntExist(name);

        bindObject(name, obj);
    }

    /*
     * Store the binding for name in the bindings file.
     *
     * name can be more than one level deep and the
     * bindings will be kept in a file of ".bindings" 
     * in the same directory as name. 
     */
    private void bindObject(Name name, Object obj) throws NamingException {

        // Read-modify-write of the parent's bindings file; for "x/y" the leaf is "y", the prefix
        // is "x", and the keys go into "x/.bindings".
        String leafName = getLeafName(name);
        Name penultimateNamePrefix = getPenultimatePrefix(name);
        Properties bindings = getBindings(penultimateNamePrefix);
        addObjectToBindings(leafName, name, obj, bindings);
        setBindings(penultimateNamePrefix, bindings);

    }

    /*
     * this will check to see if name exists in the bindings file or 
     * if name corresponds to a file which already exists.
     * If it does it throws a NameAlreadyBound
     * Exception.
     */
    protected void checkDoesntExist(Name name) throws NamingException {

        // try the bindings file
        String leafName = getLeafName(name);
        // The bound entries for a name live in its parent directory's file, not in a file of its
        // own.
        Name penultimateNamePrefix = getPenultimatePrefix(name);
        Properties bindings = getBindings(penultimateNamePrefix);

        // Testing the ClassName key alone is enough, since addObjectToBindings refuses to store a
        // binding without one.
        String bindingName = leafName + SEPARATOR + CLASS_NAME_PROP;

        Object objRef = bindings.getProperty(bindingName);

        if (objRef != null) {
            throw new NameAlreadyBoundException(name.toString());
        }
        

        // Also rejects the name if a real file or directory already sits at that path.
        checkDoesntExist(new FSFile(backingDirectory, name.toString()));
    }

    Context createContext(File f) throws NamingException {
        // Sub-directories are opened as RefFSContext, so nested lookups also consult their own
        // bindings files.
        return new RefFSContext(f, environment);
    }

    /*
     * this will return a Properties object holding the bindings
     * stored in the bindings file of the directory named by nameArg.
     * An empty Properties object is returned if there is no
     * readable bindings file.
     *
     * the bindings file is also a properties file.
     *
     * The format of the bindings file is xxx=yyy
     * where xxx is Properties key specification
     * and yyy is a Properties value specification
     */
    private Properties getBindings(Name nameArg) throws NamingException {

        File fileHoldsBindings = null;
        
        try {
            // With create false, a missing bindings file throws NameNotFoundException, which is
            // turned into an empty table here.
            fileHoldsBindings = getBindingsFile(nameArg, false);
        } catch (NameNotFoundException e) {
            return new Properties();
        }

        try {

            // An unreadable file is treated like a missing one; only a SecurityException from the
            // check becomes an error.
            if (fileHoldsBindings.canRead() == false) {
                return new Properties();
            }

        } catch (SecurityException ex) {
            throw generateNamingException(ex);
        }

        Properties bindings = null; 
    
        try {

            // the file exists and they can read it
            FileInputStream fis = new FileInputStream(fileHoldsBindings);
            bindings = new Properties();
            bindings.load(fis);
            fis.close();

        } catch (IOException ex) {
            throw generateNamingException(ex);
        }
    
        return bindings;
    }

    /*
     * this will return the file which holds bindings information for
     * the name object
     */
    private File getBindingsFile(Name nameArg, boolean create) throws NamingException {

        // Cloned so that adding the file name does not change the caller's Name.
        Name n = (Name) nameArg.clone();
        n.add(bindingsFileName);
        File f = null;

        try {

            // A name that resolves to something other than a File makes the cast fail, which is
            // reported below as NameAlreadyBoundException.
            f = (File) super.lookup(n);

        } catch (NameNotFoundException e) {

            if (create == true) {
                // Gives a File that is not yet on disk, for setBindings to create when it writes.
                f = new File (backingDirectory, n.toString());
            } else {
                throw e;
            }

        } catch (ClassCastException ex) {
            
            throw new NameAlreadyBoundException("an object is already "
                                                + "bound where the bindings "
                                                + "should be stored");
        }

        return f;
    }

    /**
     * @return name of factory class.
     */
    String getFactoryName() {
        return RefFSContextFactory.class.getName();
    }

    protected String getLeafName(Name name) throws NamingException {
        // Last component of the name; bind and unbind check for an empty name before reaching
        // this.
        return (name.get(name.size()-1));
    }

    Object getObjectFromBindings(String leafName, Properties bindings, 
                                 Hashtable env) 
        throws NamingException {
        // reconstruct an object based on information from bindings
        // table entry for the leafName

        Object ret = null;
        Object obj = null;
        String className, factoryName, factoryLocation;
    
        className = bindings.getProperty(leafName + SEPARATOR + CLASS_NAME_PROP);
        if (className == null) {
            // A missing ClassName key means the leaf is not bound here; lookup wraps this through
            // generateNamingException.
            throw new NameNotFoundException(leafName);
        }

    
        factoryName = bindings.getProperty(leafName + SEPARATOR 
                                           + FACTORY_NAME_PROP);

        factoryLocation = bindings.getProperty(leafName + SEPARATOR 
                                               + FACTORY_LOC_PROP);

        // Only a Reference is returned; lookup and ObjectBindingEnumeration turn it into an object
        // with NamingManager.getObjectInstance.
        Reference ref = new Reference(className, factoryName, factoryLocation);

        // get the RefAddr entry
        String type, encoding, content;
        int i = 0;

        String addrPrefix = leafName + SEPARATOR 
            + REF_ADDR_PROP + SEPARATOR + (i) + SEPARATOR;
    
        // Walks indexes 0, 1, 2, … until a Type key is missing; keys "a/RefAddr/0/Type" and
        // "a/RefAddr/1/Type" give two addresses.
        while((type = bindings.getProperty(addrPrefix + ADDR_TYPE_PROP)) 
              != null) {
            encoding = bindings.getProperty(addrPrefix+ADDR_ENC_PROP);
            content = bindings.getProperty(addrPrefix+ADDR_CONTENT_PROP);

            // An address entry missing its encoding or content is reported as the whole name not
            // being found.
            if (encoding == null || content == null) {
                throw new NameNotFoundException(leafName);
            }

            // Any encoding other than "String" is decoded as Base64.
            if (encoding.equals(STRING_ENC)) {
                ref.add(new StringRefAddr(type, content));
            } else {
                CharacterDecoder decoder = new BASE64Decoder();
                try {
                    ref.add(new BinaryRefAddr(type, 
                                              decoder.decodeBuffer(content)));
                } catch (IOException ex) {
                    throw generateNamingException(ex, leafName);
                }
            }

            // Pre-increment moves the prefix to the next index before the loop test reads it.
            addrPrefix = leafName + SEPARATOR 
                + REF_ADDR_PROP + SEPARATOR + (++i) + SEPARATOR;
        }
    
        return ref;
    }

    protected Name getPenultimatePrefix(Name name) throws NamingException {
        Name penultimateNamePrefix = null;

        try {
            // Drops the leaf, so "a/b" gives "a" and "b" gives an empty name; for an empty name,
            // size-1 is -1, and the exception maps it to EMPTY_NAME.
            penultimateNamePrefix = name.getPrefix(name.size()-1);
        } catch (ArrayIndexOutOfBoundsException ex) {
            penultimateNamePrefix = FSNameParser.EMPTY_NAME;
        }

        return penultimateNamePrefix;
    }

    public NamingEnumeration list(Name name) throws NamingException {
    
        // For this context itself, the file listing and this directory's bound entries are joined
        // into one enumeration.
        if (name.isEmpty()) {
            NamingEnumeration f = super.list(name);
            NamingEnumeration o = new ObjectNameClassEnumeration(getBindings(name));
            return new AggregateNamingEnumeration(f, o);
        } else {
            // A non-empty name is resolved first and listed only if it yields a Context, whether
            // file-backed or built from a bound Reference.
            Object obj = lookup(name);
            if (obj instanceof Context) {
                return ((Context)obj).list(FSNameParser.EMPTY_NAME);
            } else {
                throw new NotContextException(name.toString());
            }
        }
    }

    public NamingEnumeration listBindings(Name name) 
        throws NamingException {
    
        if (name.isEmpty()) {
            NamingEnumeration f = super.listBindings(name);
            NamingEnumeration o = 
                new ObjectBindingEnumeration(this, getBindings(name));

            return new AggregateNamingEnumeration(f, o);
        } else {
            Object obj = lookup(name);
            if (obj instanceof Context) {
                return ((Context)obj).listBindings(FSNameParser.EMPTY_NAME);
            } else {
                throw new NotContextException(name.toString());
            }
        }
    }

    public Object lookup(Name name) throws NamingException {
        try {
            // Files take precedence; the bindings file is consulted only when no file matches.
            return super.lookup(name);
        } catch (NameNotFoundException e) {
            // not a file; look the name up in the bindings file
            try {
                return NamingManager.getObjectInstance(lookupObject(name), 
                                                       name, this, environment);
            } catch (Exception ne) {
                throw generateNamingException (ne, name.toString());
            }
        }
    }

    private Object lookupObject(Name myName) throws NamingException {

        String leafName = getLeafName(myName);
        Name penultimateNamePrefix = getPenultimatePrefix(myName);
        Properties bindings = getBindings(penultimateNamePrefix);

        return getObjectFromBindings(leafName, bindings, environment);
    }

    public void rebind(Name name, Object obj) throws NamingException {
    
        try {
            // unbind clears both a file and a bound entry under the name; NameNotFoundException
            // only means there was nothing to remove.
            unbind(name);
        } catch (NameNotFoundException e) {
            // found out that it didn't exist, so just go ahead and do the bind
        }
        bindObject(name, obj);
    }

    public void rename(Name oldName, Name newName) throws NamingException {

        /*
         * if the object already exists then throw a name already 
         * bound exception
         */
        checkDoesntExist(newName);
    
        try {
            // the corresponding file exists
            super.rename(oldName, newName);
        } catch (NameNotFoundException e) {
            // the name to rename doesn't have a corresponding FSFile
            renameObject(oldName, newName);
        }
    }

    private void renameObject(Name oldName, Name newName) 
        throws NamingException {
        
        // Looked up before unbinding, since unbind deletes the stored keys; bind then runs the
        // empty-name and existence checks on newName.
        Object obj = lookup(oldName);
        unbind(oldName);
        bind(newName, obj);
    }

    /*
     * this will set the bindings for this file to bindings.
     * if bindings is empty then the bindings file will get deleted
     */
    private void setBindings(Name myName, Properties bindings) 
        throws NamingException {

        // The file is only created when there is something to write; empty bindings look up the
        // existing file so it can be removed.
        boolean create = !bindings.isEmpty();
        File bindingsFile = getBindingsFile(myName, create);

        if (bindings.isEmpty() && bindingsFile.exists()) { 
            bindingsFile.delete();
        } else {
            checkCanWrite(bindingsFile);

            try { 
                // the file exists and they can write it
                FileOutputStream fos = new FileOutputStream(bindingsFile);
                // Rewrites the whole file, including every other leaf's entries, from the given
                // table.
                bindings.store(fos, BINDINGS_HEADER);
                fos.close();
            } catch (IOException ex) {
                throw generateNamingException(ex);
            }
        }
    }

    public void unbind(Name name) throws NamingException {

        try {
            // Removes a file-backed name if there is one; a name with no file falls through to the
            // bindings cleanup.
            super.unbind(name);
        } catch (NameNotFoundException e) {
            // object doesn't exist, go ahead and try to cleanup
        }

        checkNameNotEmpty(name);
        // Runs even after a file was removed, so entries under the same leaf name are cleared too;
        // a name bound nowhere causes no error.
        unbindObject(name);
    }

    private void unbindObject(Name name) throws NamingException {
        String leafName = getLeafName(name);
        Name penultimateNamePrefix = getPenultimatePrefix(name);
        Properties bindings = getBindings(penultimateNamePrefix);
        Enumeration props = bindings.propertyNames();
        String propName = null;
        boolean removedAny = false;

        while(props.hasMoreElements()) {
            propName = props.nextElement().toString();
         
            // Matching "leaf/" rather than "leaf" keeps removal of "a" from touching keys of a
            // leaf such as "ab".
            if (propName.startsWith(leafName + SEPARATOR)) {
                bindings.remove(propName);
                removedAny = true;
            }
        }

        // The file is rewritten only when a key was removed, so unbinding an unknown name leaves
        // it untouched.
        if (removedAny) {
            setBindings(penultimateNamePrefix, bindings);
        }
    }
    
  
    /**
     * Reuses the name-and-class enumeration over a bindings table, but yields each entry as a
     * Binding holding the object rebuilt from its Reference.
     */
    class ObjectBindingEnumeration extends ObjectNameClassEnumeration {

        private Context parentCtx;

        ObjectBindingEnumeration(RefFSContext parentCtx, Properties bindings) {
            super(bindings);
            this.parentCtx = parentCtx;
        }

        protected Object nameToEnumerationObj(String propName) 
            throws NamingException {
            // propName serves as the leaf name, and the table read is the one this enumeration was
            // built with.
            Object obj =  
                getObjectFromBindings(propName, bindings, environment);
            
            try {
                // A single-component CompositeName names the entry relative to parentCtx for the
                // object factory call.
                Name n = new CompositeName().add(propName);
                obj = NamingManager.getObjectInstance(obj, n, parentCtx, 
                                                         environment);
                return new Binding(n.toString(), obj);
            } catch (Exception ne) {
                throw generateNamingException(ne, propName);
            }
        }
    }
}
