/*
 * Fills a component's java:comp/env naming context from deployment metadata. Environment entries
 * become typed values, and EJB, resource-environment and resource references become LinkRefs or
 * bound objects that point into the server's global namespace. initializeENC looks up
 * java:comp/env once and hands it to the binders in a fixed order, and initializeServerENC runs
 * that and then binds local EJB references. When a reference has no JNDI name, the code either
 * follows its ejb-link or searches the naming tree for a dynamic proxy that implements the
 * declared home, writing the found path back into the metadata. A failure stops the run, and
 * entries bound before it stay bound.
 */
package solberel.util;

import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.LinkRef;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import jrun.appclient.metadata.ApplicationClientMetaData;
import jrun.ejb.metadata.EJBMetaData;
import jrun.j2ee.metadata.EJBLocalRefMetaData;
import jrun.j2ee.metadata.EJBRefMetaData;
import jrun.j2ee.metadata.EnvEntryMetaData;
import jrun.j2ee.metadata.J2EEMetaData;
import jrun.j2ee.metadata.ResourceEnvRefMetaData;
import jrun.j2ee.metadata.ResourceRefMetaData;
import jrun.j2ee.metadata.ServerJ2EEMetaData;
import jrun.jms.JMSAdminHelper;
import jrun.jms.wrapper.enterprise.ConnectionFactoryWrapper;
import jrun.naming.JndiSecurityHelper;
import jrun.servlet.metadata.WebAppMetaData;
import jrun.sql.JRunDataSource;

import solberel.kernel.JRun;
import solberel.logger.Logger;

/**
 * Has no state of its own: every member is static, and each binder receives the comp/env context,
 * an iterator of metadata entries and the logger from its caller.
 */
public class EncContextUtil
{
    /**
     * Prefix of the subtree that holds local homes; local EJB links point under it, and the local
     * search starts at the context bound at this name.
     */
    public static final String LOCAL = "local/";
    /**
     * Placeholder descriptor name quoted in error messages when the metadata type gives no more
     * specific file name.
     */
    public static final String JRUN_SPECIFIC = "XML";

    /**
     * Runs the common bindings first and the local EJB references only afterwards, so a failure in
     * initializeENC leaves local references unbound.
     */
    public static void initializeServerENC(Context jndiContext,
                                           ServerJ2EEMetaData metaData,
                                           Logger logger) throws EnvironmentNamingContextException
    {
        EncContextUtil.initializeENC(jndiContext, metaData, logger);
        try {
            // Looked up again because initializeENC does not return the context it used.
            Context compEnvContext = (Context) jndiContext.lookup("java:comp/env");
            EncContextUtil.bindEJBLocalReferences(compEnvContext, metaData.getEJBLocalRefs(), logger);

        } catch (NamingException namingException) {
            // The trace is printed before wrapping, so the failure appears even if the caller
            // drops the exception.
            namingException.printStackTrace();
            throw new EnvironmentNamingContextException(namingException);
        }
    }

    /**
    <p> Look up the java:comp/env context and bind to it the references
    <p> specified inside the j2ee meta data
    */
    public static void initializeENC(Context jndiContext,
                                     J2EEMetaData metaData,
                                     Logger logger) throws EnvironmentNamingContextException
    {
        try
        {
            // Computed first so each binder that reports a missing JNDI name can name the
            // descriptor to edit; see getXmlFileName.
            String _xmlFileName = getXmlFileName(metaData);
            if (Trace.deploy)  Trace.trace("EncContextUtil.initializeENC: _xmlFileName = " + _xmlFileName);
            // The null logger is replaced only inside this method; initializeServerENC passes its
            // own argument to bindEJBLocalReferences, which is why the binders still null-check
            // the logger.
            if (logger  == null) {
                logger = JRun.logger;
            }

            // Every binding below is made relative to this one context, so an entry named
            // "jdbc/Orders" ends up at java:comp/env/jdbc/Orders.
            Context compEnvContext = (Context) jndiContext.lookup("java:comp/env");

            // Order is fixed: environment entries, resource-env refs, EJB refs, then resource
            // refs; the first failure skips the rest.
            EncContextUtil.bindEnvironmentEntries(compEnvContext, metaData.getEnvEntries(), logger);

            EncContextUtil.bindResourceEnvReferences(compEnvContext, metaData.getResourceEnvRefs(), logger, _xmlFileName);

            EncContextUtil.bindEJBReferences(compEnvContext, metaData.getEJBRefs(), logger);

            EncContextUtil.bindResourceReferences(compEnvContext, metaData.getResourceRefs(), logger, _xmlFileName);
        }
        catch (NamingException namingException)
        {
            // Only NamingException is wrapped here; EnvironmentNamingContextException from the
            // resource binders and runtime errors such as NumberFormatException from env entry
            // parsing pass through unchanged.
            throw new EnvironmentNamingContextException(namingException);
        }
    }


    /**
     * Three cases in order: an ejb-link with no JNDI name, a search of the LOCAL tree, then a link
     * under LOCAL to the JNDI name. A reference that still has no name throws and ends the loop.
     */
    private static void bindEJBLocalReferences(Context compEnvContext, Iterator iterator, Logger logger) throws NamingException {
        while (iterator.hasNext())
        {
            EJBLocalRefMetaData ejbLocalRefMetaData = (EJBLocalRefMetaData) iterator.next();

            // An explicit ejb-link is used only when no JNDI name was given, and its text becomes
            // the link target unchanged.
            if (ejbLocalRefMetaData.getJNDIName() == null && ejbLocalRefMetaData.getEJBLink() != null)
            {
                ContextUtil.rebind(compEnvContext, ejbLocalRefMetaData.getEJBRefName(), new LinkRef(ejbLocalRefMetaData.getEJBLink()));
                if (logger != null && logger.isDebugEnabled())
                    logger.logDebug(RB.getString(EncContextUtil.class,
                                                 "EncContextUtil.boundEJBLocalRef",
                                                 ejbLocalRefMetaData.getEJBRefName(),
                                                 ejbLocalRefMetaData.getEJBLink()));
                continue;
            }
            // Without a JNDI name or ejb-link, the LOCAL context tree is scanned for a proxy
            // implementing the local home; any failure of that scan is ignored and handled by the
            // null check below.
            if (ejbLocalRefMetaData.getJNDIName() == null) {
                            try {EncContextUtil.searchForEJB((Context)JndiSecurityHelper.getInitialContext(null).lookup(LOCAL), ejbLocalRefMetaData);}
                            catch(Exception ee){}
            }
            // Rechecked after the search, which writes a found name into the metadata; a single
            // match fills it, while no match or an ambiguous one leaves it null.
            if (ejbLocalRefMetaData.getJNDIName() == null) {
               String message = RB.getString(EncContextUtil.class,
                                             "EncContextUtil.ejbLocalRefHasNoJNDIName",
                                             ejbLocalRefMetaData.getEJBRefName());
               throw new NamingException(message);
            }
            // The stored name is relative to the LOCAL context, so "ejb/Cart" becomes a link to
            // "local/ejb/Cart".
            ContextUtil.rebind(compEnvContext, ejbLocalRefMetaData.getEJBRefName(), new LinkRef(LOCAL+ejbLocalRefMetaData.getJNDIName()));
            if (logger != null && logger.isDebugEnabled())
                logger.logDebug(RB.getString(EncContextUtil.class,
                                             "EncContextUtil.boundEJBLocalRef",
                                             ejbLocalRefMetaData.getEJBRefName(),
                                             LOCAL+ejbLocalRefMetaData.getJNDIName()));
        }
    }

    /**
     * Same three-case flow as the local variant, except that the search walks the whole initial
     * context and the found or configured name is linked with no prefix.
     */
    private static void bindEJBReferences(Context compEnvContext, Iterator iterator, Logger logger) throws NamingException
    {
        while (iterator.hasNext())
        {
            EJBRefMetaData ejbRefMetaData = (EJBRefMetaData) iterator.next();

            if (ejbRefMetaData.getJNDIName() == null && ejbRefMetaData.getEJBLink() != null)
            {
                ContextUtil.rebind(compEnvContext, ejbRefMetaData.getEJBRefName(), new LinkRef(ejbRefMetaData.getEJBLink()));
                if (logger != null && logger.isDebugEnabled())
                    logger.logDebug(RB.getString(EncContextUtil.class,
                                                 "EncContextUtil.boundEJBRef",
                                                 ejbRefMetaData.getEJBRefName(),
                                                 ejbRefMetaData.getEJBLink()));
                continue;
            }
            if (ejbRefMetaData.getJNDIName() == null) {
                            // Any failure here, including getting the initial context, is
                            // swallowed and then caught by the null check that follows.
                            try {EncContextUtil.searchForEJB(JndiSecurityHelper.getInitialContext(null), ejbRefMetaData);}
                            catch(Exception ee){}
            }
            if (ejbRefMetaData.getJNDIName() == null) {
               throw new NamingException(RB.getString(EncContextUtil.class,
                                                     "EncContextUtil.ejbRefHasNoJNDIName",
                                                     ejbRefMetaData.getEJBRefName()));
            }
            ContextUtil.rebind(compEnvContext, ejbRefMetaData.getEJBRefName(), new LinkRef(ejbRefMetaData.getJNDIName()));
            if (logger != null && logger.isDebugEnabled())
                logger.logDebug(RB.getString(EncContextUtil.class,
                                             "EncContextUtil.boundEJBRef",
                                             ejbRefMetaData.getEJBRefName(),
                                             ejbRefMetaData.getJNDIName()));
        }
    }

    /**
     * Converts each entry's string value to the type named in the descriptor and binds the
     * resulting object; a missing value is treated as an empty string.
     */
    private static void bindEnvironmentEntries(Context compEnvContext, Iterator iterator, Logger logger) throws NamingException
    {
        while (iterator.hasNext())
        {
            EnvEntryMetaData envEntryMetaData = (EnvEntryMetaData) iterator.next();

            String value = envEntryMetaData.getEnvEntryValue();
            // With an empty value, the numeric types fail to parse and throw
            // NumberFormatException, Boolean yields false and String binds it as is.
            if (value == null)
                value = "";

            // Type names are matched exactly against fully qualified wrapper names, so a primitive
            // name such as "int" falls to the error branch.
            if (envEntryMetaData.getEnvEntryType().equals("java.lang.Integer"))
            {

                Integer _int = null;
                // Plain decimal is tried first, so "010" stays 10 rather than octal 8; only when
                // that fails does Integer.decode accept radix prefixes, for example "0x1F" gives
                // 31. A value that neither accepts throws NumberFormatException out of the method.
                try { _int = new Integer(value); }
                catch (NumberFormatException ne) { _int = Integer.decode(value); }
                ContextUtil.bind(compEnvContext, envEntryMetaData.getEnvEntryName(), _int);
            }
            else if (envEntryMetaData.getEnvEntryType().equals("java.lang.Long"))
            {
                // Long, Double, Float, Byte and Short use their String constructors, so a value
                // out of range, such as "300" for Byte, throws NumberFormatException.
                ContextUtil.bind(compEnvContext, envEntryMetaData.getEnvEntryName(), new Long(value));
            }
            else if (envEntryMetaData.getEnvEntryType().equals("java.lang.Double"))
            {
                ContextUtil.bind(compEnvContext, envEntryMetaData.getEnvEntryName(), new Double(value));
            }
            else if (envEntryMetaData.getEnvEntryType().equals("java.lang.Float"))
            {
                ContextUtil.bind(compEnvContext, envEntryMetaData.getEnvEntryName(), new Float(value));
            }
            else if (envEntryMetaData.getEnvEntryType().equals("java.lang.Byte"))
            {
                ContextUtil.bind(compEnvContext, envEntryMetaData.getEnvEntryName(), new Byte(value));
            }
            else if (envEntryMetaData.getEnvEntryType().equals("java.lang.Short"))
            {
                ContextUtil.bind(compEnvContext, envEntryMetaData.getEnvEntryName(), new Short(value));
            }
            else if (envEntryMetaData.getEnvEntryType().equals("java.lang.Boolean"))
            {
                // The Boolean constructor gives true only for "true" in any letter case; every
                // other text gives false.
                ContextUtil.bind(compEnvContext, envEntryMetaData.getEnvEntryName(), new Boolean(value));
            }
            else if (envEntryMetaData.getEnvEntryType().equals("java.lang.Character"))
            {
                // Only the first character is kept, so "abc" binds 'a'; an empty value makes
                // charAt throw StringIndexOutOfBoundsException.
                ContextUtil.bind(compEnvContext, envEntryMetaData.getEnvEntryName(), new Character(value.charAt(0)));
            }
            else if (envEntryMetaData.getEnvEntryType().equals("java.lang.String"))
            {
                ContextUtil.bind(compEnvContext, envEntryMetaData.getEnvEntryName(), value);
            }
            else
            {
                String message = RB.getString(EncContextUtil.class, "EncContextUtil.EnvEntryTypeNotLegal",
                    envEntryMetaData.getEnvEntryType());
                // An unknown type is logged and skipped without an exception, so the remaining
                // entries are still bound.
                logger.logError(message);
            }
            if (logger != null && logger.isDebugEnabled())
                logger.logDebug(RB.getString(EncContextUtil.class,
                                             "EncContextUtil.boundENVRef",
                                             envEntryMetaData.getEnvEntryName(),
                                             value));
        }
    }

    private static void bindResourceEnvReferences(Context compEnvContext, Iterator iterator, Logger logger)
            throws EnvironmentNamingContextException, NamingException
    {
        // Passes the placeholder name as the descriptor quoted in error messages.
        bindResourceEnvReferences(compEnvContext, iterator, logger, EncContextUtil.JRUN_SPECIFIC);
    }

    private static void bindResourceEnvReferences(Context compEnvContext, Iterator iterator, Logger logger, String xmlFile)
            throws EnvironmentNamingContextException, NamingException
    {
        // Each entry needs a name, a JNDI name and a type, checked in that order; the first one
        // missing throws EnvironmentNamingContextException and stops the loop.
        String _error = null;
        while (iterator.hasNext())
        {
            ResourceEnvRefMetaData resourceEnvRefMetaData = (ResourceEnvRefMetaData) iterator.next();
            String resourceName = resourceEnvRefMetaData.getResourceEnvRefName();
            String type = resourceEnvRefMetaData.getResourceEnvRefType();
            String jndiName = resourceEnvRefMetaData.getJNDIName();

            if (resourceName == null) {
                // resource name missing.

                _error = RB.getString(EncContextUtil.class,"EncContextUtil.NoResourceNameSpecified");
                throw new EnvironmentNamingContextException(_error);
            }

            if (jndiName == null) {
                // No JNDI name specified.

                _error = RB.getString(EncContextUtil.class,"EncContextUtil.NoJNDINameSpecified",resourceName, xmlFile);
                throw new EnvironmentNamingContextException(_error);
            }

            if (type == null) {
                // Can't bind link without a Resource type.

                 _error = RB.getString(EncContextUtil.class, "EncContextUtil.NoResourceTypeSpecified", resourceName);
                throw new EnvironmentNamingContextException(_error);
            }

            // JMS destinations are not linked by their configured name directly: JMSAdminHelper
            // maps that name, together with the queue or topic kind, to the name used in the link.
            if (type.equals("javax.jms.Queue") || type.equals("javax.jms.Topic")) {

                  boolean isQueue = type.equals("javax.jms.Queue");
                  String _jmsJndiName = null;
                  _jmsJndiName = JMSAdminHelper.getDestinationJndiName(jndiName, isQueue);

                  // Links point into the java:/ namespace, so a mapped name "X" becomes a link to
                  // "java:/X".
                  ContextUtil.rebind(compEnvContext, resourceName, new LinkRef("java:/" + _jmsJndiName));
    	          if (logger != null && logger.isDebugEnabled())
                        logger.logDebug(RB.getString(EncContextUtil.class,
                                             "EncContextUtil.boundResourceEnvRef",
                                             resourceName, _jmsJndiName));
	          continue;
            }
            // Any other type is linked the same way, so "jdbc/Orders" becomes a link to
            // "java:/jdbc/Orders"; here the type is only checked for presence.
            ContextUtil.rebind(compEnvContext, resourceName, new LinkRef("java:/" + jndiName));
            if (logger != null && logger.isDebugEnabled())
                logger.logDebug(RB.getString(EncContextUtil.class,
                                             "EncContextUtil.boundResourceEnvRef",
                                             resourceName, jndiName));
        }
    }

    private static void bindResourceReferences(Context compEnvContext, Iterator iterator, Logger logger)
            throws EnvironmentNamingContextException, NamingException
    {
        // Same placeholder default as the resource-env variant.
        bindResourceReferences(compEnvContext, iterator, logger, EncContextUtil.JRUN_SPECIFIC);
    }

    private static void bindResourceReferences(Context compEnvContext, Iterator iterator, Logger logger, String xmlFile)
            throws EnvironmentNamingContextException, NamingException
    {
        while (iterator.hasNext())
        {
            ResourceRefMetaData resourceRefMetaData = (ResourceRefMetaData) iterator.next();
            String resourceName = resourceRefMetaData.getResRefName();
            String type = resourceRefMetaData.getResType();
            String jndiName = resourceRefMetaData.getJNDIName();

            // The URL branch always ends in continue or an exception, so only non-URL types reach
            // the connection-factory check below.
            if (type.equals("java.net.URL")  )
	    {
               try { // try bind it to the direct context first
                 ContextUtil.rebind(compEnvContext, resourceName, new URL(jndiName));
                 if (logger  != null && logger.isDebugEnabled())
                 {
                     String message = RB.getString(EncContextUtil.class,
                                                   "EncContextUtil.boundExternalURLResourceRef",
                                                   resourceName, jndiName);
                     logger.logDebug(message);
                 }
                 continue;
               }
               catch(MalformedURLException malformedURLException) {
                   // Otherwise the text is treated as a JNDI name such as "url/home": a global
                   // binding that is a URL gets a link, anything else ends in an exception that
                   // carries the parse error, and a failed lookup throws its NamingException
                   // directly.
                   Context ctx = JndiSecurityHelper.getInitialContext(null);
                   Object obj = ctx.lookup(jndiName);

                   if (obj instanceof URL) {
                       ContextUtil.rebind(compEnvContext, resourceName, new LinkRef(jndiName));
                       if (logger  != null && logger.isDebugEnabled())
                       {
                           String message = RB.getString(EncContextUtil.class,
                                                         "EncContextUtil.boundResourceRef",
                                                         resourceName, jndiName);
                            logger.logDebug(message);
                       }
                       continue;
                   }
                   throw new EnvironmentNamingContextException(malformedURLException.getMessage(),
                                                                malformedURLException);
               }
	    }

            // check if it is mapped to different JMS provider
            if (type.equals("javax.jms.QueueConnectionFactory") || type.equals("javax.jms.TopicConnectionFactory"))
            {
              ConnectionFactoryWrapper customizedCF = null;
              if (jndiName == null) {
                String message = RB.getString(EncContextUtil.class, "EncContextUtil.NoJNDINameSpecified",
                    resourceName, xmlFile);
                throw new EnvironmentNamingContextException(message);
              }

              try {

                // The name is placed under jms/ unless it already contains that text anywhere:
                // "QCF" becomes "jms/QCF", while "jms/QCF" and "app/jms/QCF" stay as they are. The
                // changed name is also the one used in the link and in the not-found message.
                if (jndiName.indexOf("jms/") < 0) jndiName = "jms/"+jndiName;

                // The bound object must be a ConnectionFactoryWrapper; an object of any other type
                // fails the cast with a ClassCastException, which is not caught here.
                ConnectionFactoryWrapper cfw =
                                (ConnectionFactoryWrapper)JndiSecurityHelper.getInitialContext(null).lookup(jndiName);

                // The wrapper is given this reference's metadata. A null result means the shared
                // factory is used as is and linked by name, while a non-null result is a
                // per-reference factory bound directly as an object.
                customizedCF = cfw.setClientConfiguration(resourceRefMetaData);

                if (customizedCF == null) ContextUtil.rebind(compEnvContext, resourceName, new LinkRef(jndiName));
                else ContextUtil.rebind(compEnvContext, resourceName, customizedCF);

                if (logger != null && logger.isDebugEnabled())
                    logger.logDebug(RB.getString(EncContextUtil.class,
                                             "EncContextUtil.boundResourceRef",
                                             resourceName,
                                             customizedCF));

              }
              catch (NameNotFoundException nameNotFoundException) {

                // Only a missing factory is turned into a message; other naming errors propagate
                // unchanged.
                String message = RB.getString(EncContextUtil.class,
                                              "EncContextUtil.ConnectionFactoryNotFound",
                                              jndiName, resourceName);
                throw new EnvironmentNamingContextException(message, nameNotFoundException);
              }

        } else {
          // Without a JNDI name, the reference name itself is tried in the initial context; if a
          // JRunDataSource is bound there, that name becomes the link target.
          if (jndiName == null) {
            try {
              Context initCtx = JndiSecurityHelper.getInitialContext(null);
              JRunDataSource ds = (JRunDataSource)initCtx.lookup(resourceName);
              jndiName = resourceName;
            }catch(Exception nex){}

            // A failed lookup, or an object of another type bound there, is swallowed and leaves
            // the name null, which leads to this exception.
            if (jndiName == null) {
                throw new NamingException(RB.getString(EncContextUtil.class,
                                                   "EncContextUtil.resourceRefHasNoJNDIName",
                                                   resourceName));
            }
          }

          ContextUtil.rebind(compEnvContext, resourceName, new LinkRef(jndiName));
          if (logger != null && logger.isDebugEnabled())
                logger.logDebug(RB.getString(EncContextUtil.class,
                                             "EncContextUtil.boundResourceRef",
                                             resourceName,
                                             jndiName));
        }
      }
    }

    /**
     * Depth-first walk over every binding below initCtx, looking for a dynamic proxy whose
     * interfaces include the reference's home interface by fully qualified name; the result is
     * written into the metadata rather than returned. Errors from listing a context reach the
     * caller, while errors on a single binding are ignored.
     */
    private static void searchForEJB(Context initCtx, EJBRefMetaData ejbRefMetaData) throws Exception {
      String homeClass = ejbRefMetaData.getHome();
      NamingEnumeration myEnum = initCtx.listBindings("");
      while (myEnum.hasMoreElements()) {
        Binding br = (Binding)myEnum.next();
        try {
                Object obj = br.getObject();
                if (obj instanceof Context) {
                        // If the inner call leaves a name that differs from the one held before
                        // (compared by reference), that name is relative to the subcontext, so
                        // this level's binding name is put in front: a proxy "Acct" inside context
                        // "ejb" is stored as "Acct" by the inner call and becomes "ejb/Acct" here.
                        String before = ejbRefMetaData.getJNDIName();
                        searchForEJB((Context)obj, ejbRefMetaData);
                        String after = ejbRefMetaData.getJNDIName();
                        if (after != null && after != before) ejbRefMetaData.setJNDIName(br.getName() + "/" + after);
                        continue;
                }
                // Only java.lang.reflect.Proxy instances are examined; other bound objects are
                // skipped.
                if (Proxy.isProxyClass(br.getObject().getClass())) {
                        Class[] interfaces = br.getObject().getClass().getInterfaces();
                        for (int aa = 0; aa < interfaces.length; aa++ ) {
                           Class anInterface = interfaces[aa];
                           if (anInterface.getName().equals(homeClass)) {
                                // A match found while a name is already held clears that name, so
                                // two matching homes, whether at this level or in an earlier
                                // subtree, leave the reference unresolved instead of picking one.
                                if (ejbRefMetaData.getJNDIName() != null) {ejbRefMetaData.setJNDIName(null); break;} //we have two at least different providers -> reset
                                ejbRefMetaData.setJNDIName(br.getName());
                                break;
                           }
                        }
                }
        }
        catch(Exception hackFailed){}
      }
    }

    /**
     * Same walk as the remote variant, but matched against the local home interface; the caller
     * starts it at the LOCAL context, so stored paths are relative to that context.
     */
    private static void searchForEJB(Context initCtx, EJBLocalRefMetaData ejbLocalRefMetaData) throws Exception {
      String localHomeClass = ejbLocalRefMetaData.getLocalHome();
      NamingEnumeration myEnum = initCtx.listBindings("");
      while (myEnum.hasMoreElements()) {
        Binding br = (Binding)myEnum.next();
        try {
                Object obj = br.getObject();
                if (obj instanceof Context) {
                        String before = ejbLocalRefMetaData.getJNDIName();
                        searchForEJB((Context)obj, ejbLocalRefMetaData);
                        String after = ejbLocalRefMetaData.getJNDIName();
                        // Paths are built as in the remote search: "Cart" inside context "shop"
                        // becomes "shop/Cart".
                        if (after != null && after != before) ejbLocalRefMetaData.setJNDIName(br.getName() + "/" + after);
                        continue;
                }
                if (Proxy.isProxyClass(br.getObject().getClass())) {
                        Class[] interfaces = br.getObject().getClass().getInterfaces();
                        for (int aa = 0; aa < interfaces.length; aa++ ) {
                           Class anInterface = interfaces[aa];
                           // Same rule as the remote search; the caller adds the LOCAL prefix
                           // to the stored name.
                           if (anInterface.getName().equals(localHomeClass)) {
                                if (ejbLocalRefMetaData.getJNDIName() != null) {ejbLocalRefMetaData.setJNDIName(null); break;} //we have two at least different providers -> reset
                                ejbLocalRefMetaData.setJNDIName(br.getName());
                                break;
                        }
                   }
                }
        }catch(Exception hackFailed){}
      }
    }

    /**
     * Picks the vendor descriptor name to quote in missing-JNDI-name messages; null metadata, or
     * metadata of none of the three types checked, keeps the placeholder "XML".
     */
    private static String getXmlFileName(J2EEMetaData metaData) {
        String _name = EncContextUtil.JRUN_SPECIFIC;
        if (metaData != null) {
            if (metaData instanceof EJBMetaData) _name = "jrun-ejb-jar.xml";
            else if (metaData instanceof ApplicationClientMetaData) _name = "jrun-application-client.xml";
            else if (metaData instanceof WebAppMetaData) _name = "jrun-web.dtd";
        }
        return _name;
    }

}
