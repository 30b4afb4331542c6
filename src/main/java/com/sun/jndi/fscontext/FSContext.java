package com.sun.jndi.fscontext;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Array;
import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.ContextNotEmptyException;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.NotContextException;
import javax.naming.OperationNotSupportedException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.naming.spi.NamingManager;

public class FSContext implements Context, Referenceable {

    private static final boolean debug = false;

    public static final String URL_ADDR_TYPE = "URL";

    /**
     * The base directory for files within this context.
     */
    FSFile backingDirectory;

    /**
     * The name of this context within its context.
     */
    CompositeName myName;

    /**
     * The environment of this context.  Set at creation.
     */
    protected Hashtable environment;

    /**
     * Name parser for FSContexts.
     */
    public static final NameParser parser = new FSNameParser();

    /**
     * Constructor for an FSContext.  The environment parameter is
     * cloned.
     */
    public FSContext(File backingFile, Hashtable environment)
        throws NamingException
    {
        // The caller's table is cloned, so later changes made through addToEnvironment or
        // removeFromEnvironment do not reach it; a null environment gets a fresh empty table.
        this.environment = environment != null ?
            ((Hashtable)environment.clone()) :
            new Hashtable(11, 0.75f);
        // The backing directory keeps the full path as its remaining name, so exceptions thrown
        // while checking it report that path.
        this.backingDirectory = new FSFile(backingFile.toString());
        // lookup the file to see if it's actually a directory of some sort
        checkIsDirectory(backingDirectory);
        myName = new CompositeName();
        // An empty path gives an empty myName rather than a name with one empty component.
        if (!(backingFile.toString().equals("")))
            myName.add(backingFile.toString());
    }

    public FSContext(String connectionParameters, Hashtable environment)
        throws NamingException
    {
        // The delegated constructor has already set myName from the File's string form; it is
        // rebuilt here from the raw parameter string instead.
        this(new File(connectionParameters), environment);
        myName = new CompositeName();
        if (!(connectionParameters.equals("")))
            myName.add(connectionParameters);
    }

    // ------------- Context interface methods -------------

    public Object addToEnvironment(String propName, Object propVal)
        throws NamingException
    {
        // close() sets environment to null, so this recreates the table rather than failing after
        // close.
        if (environment == null)
            environment = new Hashtable(11, 0.75f);
        return environment.put(propName, propVal);
    }

    public void bind(String name, Object obj)
                         throws NamingException
    {
        bind(parser.parse(name), obj);
    }

    public void bind(Name name, Object obj)
        throws NamingException
    {
        throw new OperationNotSupportedException(
            "can't bind arbitrary objects in an FSContext");
    }

    /**
     * Checks to see if the underlying application has permission to
     * read this file.  If not, throws a NoPermissionException.
     */
    protected void checkCanRead(FSFile f) throws NamingException {
        try {
            if (!f.canRead()) {
                NamingException ne = new NoPermissionException();
                CompositeName rest = new CompositeName();
                // The remaining name is the name this file was built from, relative to the
                // context, so the exception tells the caller which part of its name failed.
                rest.add(f.getRemaining());
                ne.setRemainingName(rest);
                ne.setResolvedObj(this);
                ne.setResolvedName(myName);
                throw ne;
            }
        } catch (SecurityException ex) {
            NamingException ne = new NoPermissionException();
            CompositeName rest = new CompositeName();
            rest.add(f.getRemaining());
            ne.setRemainingName(rest);
            ne.setResolvedObj(this);
            ne.setResolvedName(myName);
            throw ne;
        }
    }

    /**
     * Checks to see if the underlying file system permits this
     * context to write an existing (or nonexisting) file.
     *
     * If the file exists, sees if we're allowed to write it.
     * Otherwise, looks in the file's parent.
     */
    protected void checkCanWrite(File f) throws NamingException {
        try {
            // An existing file or directory is checked directly; a name that does not exist yet is
            // judged by whether its parent directory is writable.
            if (f.isDirectory() || f.exists()) {
                if (!f.canWrite()) {
                    NamingException ne = new NoPermissionException();
                    CompositeName rest = new CompositeName();
                    // Only an FSFile carries the name it was built from; a plain File falls back
                    // to its path.
                    if (f instanceof FSFile)
                        rest.add(((FSFile)f).getRemaining());
                    else
                        rest.add(f.getPath());
                    ne.setRemainingName(rest);
                    ne.setResolvedObj(this);
                    ne.setResolvedName(myName);
                    throw ne;
                }
            } else {
                // getParent() returns null for a path with no parent, and new File(null) then
                // throws a NullPointerException.
                File par = new File(f.getParent());
                if (!par.canWrite()) {
                    NamingException ne = new NoPermissionException();
                    CompositeName rest = new CompositeName();
                    rest.add(par.getPath());
                    ne.setRemainingName(rest);
                    ne.setResolvedObj(this);
                    ne.setResolvedName(myName);
                    throw ne;
                }
            }
        } catch (SecurityException se) {
            NamingException ne = new NoPermissionException();
            CompositeName rest = new CompositeName();
            if (f instanceof FSFile)
                rest.add(((FSFile)f).getRemaining());
            else
                rest.add(f.getPath());
            ne.setRemainingName(rest);
            ne.setResolvedObj(this);
            ne.setResolvedName(myName);
            throw ne;
        }
    }

    /**
     * Checks to see if the directory is empty.  Throws a
     * ContextNotEmptyException if not.
     */
    protected void checkContextEmpty(FSFile f) throws NamingException {
        // list() returns null when the path is not a directory or cannot be read, and
        // Array.getLength(null) then throws a NullPointerException; callers check that the path is
        // a directory first.
        if (Array.getLength(f.list()) != 0) {
            NamingException ne = new ContextNotEmptyException();
            CompositeName rest = new CompositeName();
            rest.add(f.getRemaining());
            ne.setRemainingName(rest);
            ne.setResolvedObj(this);
            ne.setResolvedName(myName);
            throw ne;
        }
    }

    /**
     * Checks to see if the file does not exist.  Throws a
     * NameAlreadyBoundException if it does.
     */
    protected void checkDoesntExist(File f) throws NamingException {
        if (f.exists()) {
            NamingException ne = new NameAlreadyBoundException();
            CompositeName rest = new CompositeName();
            if (f instanceof FSFile)
                rest.add(((FSFile)f).getRemaining());
            else
                rest.add(f.getPath());
            ne.setRemainingName(rest);
            ne.setResolvedObj(this);
            ne.setResolvedName(myName);
            throw ne;
        }
    }

    /**
     * Checks to see if the file exists.  Throws a
     * NameNotFoundException if not.
     */
    protected void checkExists(FSFile f) throws NamingException {
        if (!f.exists()) {
            NamingException ne = new NameNotFoundException();
            CompositeName rest = new CompositeName();
            rest.add(f.getRemaining());
            ne.setRemainingName(rest);
            ne.setResolvedObj(this);
            ne.setResolvedName(myName);
            throw ne;
        }
    }

    /**
     * Checks to see if the file exists and is a directory.  Throws a
     * NameNotFoundException if not (if the file doesn't exist), or a
     * NotContextException if it's not a directory.
     */
    protected void checkIsDirectory(FSFile f) throws NamingException {
        checkExists(f);
        if (!f.isDirectory()) {
            NamingException ne = new NotContextException();
            CompositeName rest = new CompositeName();
            rest.add(f.getRemaining());
            ne.setRemainingName(rest);
            ne.setResolvedObj(this);
            ne.setResolvedName(myName);
            throw ne;
        }
    }

    /**
     * Checks to see if the file exists but is not a directory.
     */
    protected void checkIsNotDirectory(FSFile f) throws NamingException {
        checkExists(f);
        if (f.isDirectory()) {
            NamingException ne = new NamingException(
                "cannot operate on directory");
            CompositeName rest = new CompositeName();
            rest.add(f.getRemaining());
            ne.setRemainingName(rest);
            ne.setResolvedObj(this);
            ne.setResolvedName(myName);
            throw ne;
        }
    }

    protected void checkNameNotEmpty(Name name) throws NamingException {
        // A null or empty name would refer to this context's own directory, so delete and rename
        // operations reject it.
        if (name == null || name.isEmpty()) {
            NamingException ne =
                new InvalidNameException("Name must be non-empty");
            ne.setRemainingName(name);
            ne.setResolvedObj(this);
            ne.setResolvedName(myName);
            throw ne;
        }
    }

    /**
     * Dispose of resources and invalidate context.
     */
    public void close() throws NamingException {
        backingDirectory = null;
        environment = null;
    }

    public String composeName(String name, String prefix)
    throws NamingException {
        Name result = composeName(new CompositeName(name),
                                     new CompositeName(prefix));
        return result.toString();
    }

    public Name composeName(Name name, Name prefix)
    throws NamingException {
        // The prefix is cloned so the caller's Name is not changed by addAll.
        Name result = (Name)(prefix.clone());
        result.addAll(name);
        return result;
    }

    /**
     * Creates a context for the given directory, for example in
     * response to createSubcontext.
     */
    Context createContext(File f) throws NamingException {
        // The new context gets this context's environment, which its constructor clones.
        return new FSContext(f, environment);
    }

    public Context createSubcontext(String name)
        throws NamingException
    {
        return createSubcontext(parser.parse(name));
    }

    public Context createSubcontext(Name name)
                         throws NamingException {

        File f = getFile(name);
        checkDoesntExist(f);
        // Creating a directory needs write access to its parent, so the parent is checked rather
        // than the new name.
        checkCanWrite(new FSFile(f.getParent()));

        boolean wasCreated;
        try {
            // mkdir returns false instead of throwing when the parent is missing or the name
            // already exists.
            wasCreated = f.mkdir();
        } catch (Exception unx) {
            throw generateNamingException(unx, name.toString());
        }
        if (!wasCreated && !wasCreated) {
            NamingException ne =
                new NamingException(
                    "couldn't create the subcontext for an unknown reason");
            ne.setRemainingName(name);
            ne.setResolvedObj(this);
            ne.setResolvedName(myName);
            throw ne;
        }
        Context result = createContext(f);
        return result;
    }

    public void destroySubcontext(String name)
        throws NamingException
    {
        destroySubcontext(parser.parse(name));
    }

    public void destroySubcontext(Name name)
                         throws NamingException {
        boolean wasDeleted = false;
        checkNameNotEmpty(name);
        FSFile f = getFile(name);

        // A missing name whose parent directory exists is treated as
        // already destroyed.
        try {
            // A name that is not a directory fails with NotContextException, so a plain file
            // cannot be removed through destroySubcontext.
            checkIsDirectory(f);
        } catch (NameNotFoundException x) {
            File dir = new File(f.getParent());
            // Only a missing name is forgiven, not a missing parent, so a bad path still fails.
            if (dir.exists())
                return;
            throw x;
        }
        // File.delete cannot remove a non-empty directory, so this check gives a clear exception
        // first.
        checkContextEmpty(f);
        checkCanWrite(f);

        try {
            wasDeleted = f.delete();
        } catch (Exception unx) {
            throw generateNamingException(unx, name.toString());
        }
        if (!wasDeleted) {
            NamingException ne =
                new NamingException(
                    "couldn't destroy the subcontext for an unknown reason");
            ne.setRemainingName(name);
            ne.setResolvedObj(this);
            ne.setResolvedName(myName);
            throw ne;
        }
    }

    protected NamingException generateNamingException(Exception unx) {
        return generateNamingException(unx, null);
    }

    protected NamingException generateNamingException(Exception unx,
        String remName) {

        NamingException result;
        // An existing NamingException is returned unchanged, without this context's resolved name
        // or object.
        if (unx instanceof NamingException) {
            result = (NamingException)unx;
        } else {
            if (unx instanceof SecurityException) {
                result = new NoPermissionException();
            } else if (unx instanceof FileNotFoundException) {
                result = new NameNotFoundException();
            } else {
                result = new NamingException("unexpected exception");
            }
            // Null or empty remName leaves the remaining name unset.
            if (remName != null && !remName.equals("")) {
                CompositeName remComp = new CompositeName();
                try {
                    remComp.add(remName);
                    result.setRemainingName(remComp);
                } catch (NamingException ignored) {
                    // leave the remaining name unset
                }
            }
            result.setRootCause(unx);
            result.setResolvedObj(this);
            result.setResolvedName(myName);
        }
        return result;
    }

    /**
     * Returns a string which is the "standard" name of the class that
     * instances of this context should return as a reference.
     */
    String getClassName() {
        return Context.class.getName();
    }

    /**
     * Returns the hashtable that holds this context's environment.
     */
    public Hashtable getEnvironment()
        throws NamingException
    {
        return environment;
    }

    /**
     * Returns the name of the factory class used in references to
     * this context.
     */
    String getFactoryName() {
        return FSContextFactory.class.getName();
    }

    /**
     * Returns the file for a given name relative to this context's
     * base directory.  The entire name is kept as the remaining part
     * of the returned FSFile.
     */
    protected FSFile getFile(Name name)
    {
        // The whole name, joined with its separators, becomes a path below the backing directory,
        // so "a/b" means the file b inside directory a.
        return new FSFile(backingDirectory, name.toString());

    }

    public String getNameInNamespace() throws NamingException {
        return backingDirectory.getAbsolutePath();
    }

    public NameParser getNameParser(String name)
        throws NamingException
    {
        return parser;
    }

    public NameParser getNameParser(Name name)
        throws NamingException
    {
        return parser;
    }

    /**
     * Gets a Reference for this context.
     */
    public Reference getReference() {
        StringRefAddr refAddr = new StringRefAddr(URL_ADDR_TYPE,
                                                  getURLString());
        return new Reference(getClassName(), refAddr, getFactoryName(), null);
    }

    /**
     * Returns the URL which corresponds to this context, of the form
     * "file://path".
     */
    protected String getURLString() {
        return new StringBuffer("file://").
            append(backingDirectory.getAbsolutePath()).toString();
    }

    public NamingEnumeration list(String name)
        throws NamingException
    {
        return list(parser.parse(name));
    }

    public NamingEnumeration list(Name name)
        throws NamingException
    {
        // An empty name lists this directory itself; any other name is looked up and its own list
        // is used.
        if (name.isEmpty()) {
            // listing this context
            FSFile f = getFile(name);

            // check to see if it exists and is a directory
            checkIsDirectory(f);

            // throws NoPermissionException if can't read.
            checkCanRead(f);

            return new FileNameClassEnumeration(this, f);
        }

        // listing another context
        Object obj = lookup(name);
        if (obj instanceof Context) {
            // Listing with the empty name makes the child context list its own directory.
            return ((Context) obj).list(FSNameParser.EMPTY_NAME);
        }

        // listing something other than a context
        throw new NotContextException(name.toString());
    }

    public NamingEnumeration listBindings(String name)
        throws NamingException
    {
        return listBindings(parser.parse(name));
    }

    public NamingEnumeration listBindings(Name name)
        throws NamingException
    {
        if (name.isEmpty()) {
            // listing this context
            FSFile f = getFile(name);

            // check to see if it exists and is a directory
            checkIsDirectory(f);

            // throws NoPermissionException if can't read.
            checkCanRead(f);

            return new FileBindingEnumeration(this, f);
        }

        // listing another context
        Object obj = lookup(name);
        if (obj instanceof Context) {
            return ((Context) obj).listBindings(FSNameParser.EMPTY_NAME);
        }

        // listing something other than a context
        throw new NotContextException(name.toString());
    }

    public Object lookup(String name)
        throws NamingException
    {
        return lookup(parser.parse(name));
    }

    public Object lookup(Name name)
                         throws NamingException
    {
        FSFile f = getFile(name);
        checkExists(f);

        Object result;
        // A directory becomes a new FSContext, and any other file is returned as an FSFile; both
        // are passed through the object factories.
        if (f.isDirectory())
            result = createContext(f);
        else
            result = f;

        try {
            result = NamingManager.getObjectInstance(result, name, this,
                environment);
        } catch (Exception unx) {
            throw generateNamingException(unx, name.toString());
        }

        return result;
    }

    public Object lookupLink(String name)
        throws NamingException
    {
        return lookupLink(parser.parse(name));
    }

    /**
     * Does the same thing as lookup, because there isn't actually such a
     * thing as a symbolic link in a file system.
     */
    public Object lookupLink(Name name)
        throws NamingException
    {
        return lookup(name);
    }

    public void rebind(String name, Object obj)
        throws NamingException
    {
        rebind(parser.parse(name), obj);
    }

    public void rebind(Name name, Object obj)
        throws NamingException
    {
        throw new OperationNotSupportedException(
            "can't bind arbitrary objects in an FSContext");
    }

    public Object removeFromEnvironment(String propName)
        throws NamingException
    {
        return environment == null ? null : environment.remove(propName);
    }

    public void rename(String oldName, String newName)
        throws NamingException
    {
        rename(parser.parse(oldName), parser.parse(newName));
    }

    public void rename(Name oldName, Name newName)
        throws NamingException
    {
        boolean wasDone = false;
        checkNameNotEmpty(oldName);
        checkNameNotEmpty(newName);
        FSFile oldFile = getFile(oldName);
        checkExists(oldFile);

        try {
            // renameTo returns false without an exception in many failure cases, such as an
            // existing target, so the false result is turned into the exception below.
            wasDone = oldFile.renameTo(getFile(newName));
        } catch (Exception ex) {
            throw generateNamingException(ex);
        }

        if (!wasDone) {
            NamingException ne =
                new NamingException(
                    "couldn't rename the subcontext for an unkown reason");
            ne.setRemainingName(oldName);
            ne.setResolvedObj(this);
            ne.setResolvedName(myName);
            throw ne;
        }
    }

    public void unbind(String name)
        throws NamingException
    {
        unbind(parser.parse(name));
    }

    public void unbind(Name name)
        throws NamingException
    {
        boolean wasDeleted = false;
        checkNameNotEmpty(name);
        FSFile f = getFile(name);

        // A missing name whose parent directory exists is treated as
        // already unbound.
        try {
            // Directories are refused here; they must be removed with destroySubcontext.
            checkIsNotDirectory(f);
        } catch (NameNotFoundException x) {
            File dir = new File(f.getParent());
            if (dir.exists())
                return;
            throw x;
        }

        checkCanWrite(f);
        try {
            wasDeleted = f.delete();
        } catch (Exception ex) {
            throw generateNamingException(ex, name.toString());
        }
        if (!wasDeleted) {
            NamingException ne =
                new NamingException(
                    "couldn't unbind for an unknown reason");
            ne.setRemainingName(name);
            ne.setResolvedObj(this);
            ne.setResolvedName(myName);
            throw ne;
        }
    }

    /**
     * FSFile extends java.io.File with a place to store the portion
     * of the name parameter that's left after this file.
     */
    static class FSFile extends File {
        /**
         * Holds the name text this file was built from, used as the remaining name in exceptions.
         */
        private String remaining;

        FSFile(File f, String s) {
            super(f, s);
            remaining = s;
        }

        FSFile(String s) {
            super(s);
            remaining = s;
        }

        /**
         * Gets the name portion this file was created from.
         */
        String getRemaining() {
            return remaining;
        }
    }

    class FileBindingEnumeration extends FileNameClassEnumeration {
        FileBindingEnumeration(FSContext ctx, File dir) {
            super(ctx, dir);
        }

        protected Object fileToEnumerationObj(File f)
            throws NamingException {

            // Plain files are bound as File objects, and everything else becomes a child context.
            Object obj = f.isFile() ? (Object)f :
                (Object)(parentCtx.createContext(f));
            try {
                Name subName = (new CompositeName()).add(f.getName());
                obj = NamingManager.getObjectInstance(obj, subName,
                    parentCtx, FSContext.this.environment);
                // The binding name is only the file's own name, relative to the directory being
                // listed.
                return new Binding(subName.toString(), obj);
            } catch (Exception unx) {
                throw FSContext.this.generateNamingException(unx, f.getName());
            }
        }
    }
}
