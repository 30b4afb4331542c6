package com.sun.jndi.fscontext;

import com.sun.jndi.toolkit.url.UrlUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.ObjectFactory;

public class FSContextFactory implements InitialContextFactory, ObjectFactory
{
    /**
     * Debug flag.
     */
    private static final boolean debug = false;

    /**
     * URL protocol for the file system.
     */
    public static final String FILE_PROTOCOL = "file";

    /**
     * Gives the root of the file system when no provider URL is configured.
     */
    private static final String DEFAULT_URL = FILE_PROTOCOL + ":///";

    /**
     * Create a file context.
     */
    public static Context createContext(String uriString, Hashtable environment)
        throws NamingException
    {
        String filename = getFileNameFromURLString(uriString);

        return new FSContext(filename, environment);
    }

    protected Context createContextAux(String uriString, Hashtable environment)
        throws NamingException
    {
        return createContext(uriString, environment);
    }

    /**
     * Returns the file name given by a file URL string.
     */
    public static String getFileNameFromURLString(String uriString)
        throws NamingException
    {
        URL url = null;
        String file = null;
        try {
            url = new URL(uriString);
        } catch (MalformedURLException ex) {
            InvalidNameException ine = new InvalidNameException(uriString);
            ine.setRootCause(ex);
            throw ine;
        }
        if (url.getProtocol().equals(FILE_PROTOCOL)) {
            file = url.getFile();
            // URL paths always use '/', so it is converted to the platform separator.
            if (File.separatorChar != '/') {
                file = file.replace('/', File.separatorChar);
            }
        } else {
            throw new InvalidNameException("unknown protocol: " +
                url.getProtocol());
        }
        try {
            // Percent-escapes are decoded only when present, so a plain path is not run through
            // the decoder.
            if (file.indexOf('%') >= 0) file = UrlUtil.decode(file);
        } catch (MalformedURLException ex) {
            InvalidNameException ine = new InvalidNameException(uriString);
            ine.setRootCause(ex);
            throw ine;
        }
        // A relative path is made absolute against the current working directory; an empty path
        // stays empty, so the context gets an empty name.
        if (file.length () > 0) {
            File f = new File(file);
            if (! f.isAbsolute()) {
                file = f.getAbsolutePath();
            }
        }
        return file;
    }

    /**
     * Creates the initial context from the provider URL in the
     * environment, or from "file:///" if none is given.
     */
    public Context getInitialContext(Hashtable environment)
        throws NamingException
    {
        String url = null;

        if (environment != null)
            url = (String)environment.get(Context.PROVIDER_URL);

        if (url == null)
            url = DEFAULT_URL;

        // Goes through the instance method so that subclasses can change how contexts are created.
        return createContextAux(url, environment);
    }

    public Object getObjectInstance(Object refInfo, Name name, Context nameCtx,
        Hashtable environment)
        throws Exception
    {
        if (isFileRef(refInfo)) {
            Reference ref = (Reference)refInfo;
            // Throws ClassCastException if the URL address is not a StringRefAddr.
            StringRefAddr refAddr = (StringRefAddr)ref.get(FSContext.URL_ADDR_TYPE);

            if (refAddr == null) {
                // address type not found.
                throw new ConfigurationException("no refAddr of type " +
                    FSContext.URL_ADDR_TYPE);
            }

            return createContextAux((String)refAddr.getContent(), environment);
        }
        // Don't know what this reference is.
        return null;
    }

    /**
     * The only thing we need to see whether this is a file ref we
     * created is to see if the name of the factory is
     * com.sun.jndi.fscontext.FSContextFactory.
     */
    protected boolean isFileRef(Object maybeRef)
    {
        // careful to change this as well if you change location of
        // of FSContextFactory
        if (!(maybeRef instanceof Reference))
            return false;

        // The check compares class names, so it does not depend on a class loader.
        return FSContextFactory.class.getName().equals(((Reference)maybeRef).getFactoryClassName());
    }
}
