package jrun.ejb.validation;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.CreateException;

import jrun.ejb.metadata.EJBJarMetaData;
import jrun.ejb.metadata.EJBMetaData;
import jrun.ejb.metadata.EntityMetaData;
import jrun.ejb.metadata.MessageDrivenMetaData;
import jrun.ejb.metadata.SessionMetaData;

import solberel.cluster.ClusterManager;
import solberel.util.RB;
import solberel.util.StringUtils;

import org.omg.CORBA.portable.IDLEntity;

/**
 * <p>This validator checks the enterprise beans described by an EJB jar.</p>
 *
 * <p>A validator is not a compiler.  The job of the validator is to
 * check some of the most important constraints defined for EJBs.
 * Problems found are collected as errors and warnings.</p>
 *
 * <p>Checks performed include:</p>
 * <ul>
 * <li>That the bean class modifiers are correct.
 * <li>That no-arg constructors exist and are public, and that finalize() is not defined.
 * <li>That the method signatures on interfaces match the methods of the bean class.
 * <li>That the specified primary key types are valid.
 * <li>That create() methods throw a CreateException where required.
 * </ul>
 */
public class EJB20Validator implements EJBValidator {

    protected static final String CREATE            = "create";
    protected static final String EJB_CREATE        = "ejbCreate";
    protected static final String EJB_POST_CREATE   = "ejbPostCreate";
    protected static final String FIND              = "find";
    protected static final String EJB_FIND          = "ejbFind";
    protected static final String COLLECTION        = "java.util.Collection";
    protected static final String EJB_HOME          = "javax.ejb.EJBHome";
    protected static final String EJB_LOCAL_HOME    = "javax.ejb.EJBLocalHome";
    protected static final String EJB_LOCAL_OBJECT  = "javax.ejb.EJBLocalObject";
    protected static final String EJB_OBJECT        = "javax.ejb.EJBObject";
    protected static final String ENTITY_BEAN       = "javax.ejb.EntityBean";
    protected static final String SESSION_BEAN      = "javax.ejb.SessionBean";

    /**
     * Results accumulate across every validate call on this instance and are never cleared, so a
     * fresh validator is needed for each independent run.
     */
    Collection errors;
    Collection warnings;

    {
        errors = new ArrayList();
        warnings = new ArrayList();
    }

    /**
     * These return live iterators over the internal lists, so adding results while an iteration is
     * in progress makes that iteration fail.
     */
    public Iterator getErrors() {
        return errors.iterator();
    }

    public Iterator getWarnings() {
        return warnings.iterator();
    }

    public Method findMatchingPostCreate(Class beanClass, Method ejbCreateMethod) {
        Method[] methods = beanClass.getMethods();

        /* Must have matching ejbPostCreatex() method */
        boolean hasMatchingPostCreate = false;
        // The name is expected to start with "ejbCreate", which is nine characters long; for
        // example "ejbCreateWithName" gives the suffix "WithName", and the method then looks for
        // "ejbPostCreateWithName".
        String postfix = ejbCreateMethod.getName().substring(9);
        Method postCreateMethod = null;
        for (int i = 0; i < methods.length; i++)
        {
            if (methods[i].getName().equals("ejbPostCreate" + postfix) &&
                sameTypes(ejbCreateMethod.getParameterTypes(), methods[i].getParameterTypes()))
            {
                // Every ejbPostCreate method with the same name suffix and parameter types
                // overwrites this, so the last match returned by getMethods() wins; the result is
                // null when none matches.
                postCreateMethod = methods[i];
            }
        }

        return postCreateMethod;
    }

    /**
     * Check to see that all of the exceptions thrown by the first method
     * are included in the second method.  This is typically done for
     * checking that the ejbCreate() and ejbPostCreate() methods only throw
     * and subset of the exceptions thrown by the create() methods in the
     * home interface.
     *
     * @param implementationExceptions which must be found the interface
     * exceptions.
     * @param interfaceExceptions thrown for the interface methods
     *
     * @return true if the implementation methods only throw a subset
     * of the exceptions thrown by the interface methods; false if
     * an exception is thrown by the implementation method that is
     * not declared from the interface method.
     */
    private boolean includesExceptions(Class[] implementationExceptions, Class[] interfaceExceptions) {
        // This passes only if each implementation exception is one of the interface exceptions
        // or a subclass of one, so an ejbCreate that throws a subclass of an exception the create
        // method declares is accepted. An empty implementation array always passes.
        boolean includesExceptions = true;
        for (int i = 0; i < implementationExceptions.length; i++) {
            boolean found = false;
            for (int j = 0; j < interfaceExceptions.length; j++) {
                if (interfaceExceptions[j].isAssignableFrom(implementationExceptions[i])) {
                    found = true;
                }
            }
            if (!found) {
                includesExceptions = false;
            }
        }
        return includesExceptions;
    }

    /**
     * Checks that the interface extends Remote and that all of its
     * methods declare an exception assignable to RemoteException.
     */
    public boolean isRMIIDLRemoteInterface(Class type) {
        boolean isRMIIDLRemoteInterface = true;

        if (!Remote.class.isAssignableFrom(type))
        {
            isRMIIDLRemoteInterface = false;
        }

        /* Check the exceptions declared by every method */
        Method[] methods = type.getMethods();
        for (int i=0; i<methods.length; i++)
        {
            // Every method returned by getMethods() is checked, including inherited ones, so any
            // method that declares none of the requested exception types makes the whole interface
            // fail even when it extends Remote. The checks accumulate, so the result is true only
            // if every check passes.
            if (!throwsException(methods[i], RemoteException.class))
            {
                isRMIIDLRemoteInterface = false;
            }
        }

        return isRMIIDLRemoteInterface;
    }

    /**
     * Checks whether the type can be treated as an RMI/IDL exception type.
     */
    public boolean isRMIIDLExceptionType(Class type) {
        boolean isRMIIDLExceptionType = true;

        // Each of these checks can only set the flag to false, so the result is true only when
        // all of the conditions hold.
        if (!Throwable.class.isAssignableFrom(type))
        {
            isRMIIDLExceptionType = false;
        }
        if (Error.class.isAssignableFrom(type))
        {
            isRMIIDLExceptionType = false;
        }
        if (RuntimeException.class.isAssignableFrom(type))
        {
            isRMIIDLExceptionType = false;
        }
        if (!isRMIIDLValueType(type))
        {
            isRMIIDLExceptionType = false;
        }

        return isRMIIDLExceptionType;
    }

    /**
     * Checks that the type does not extend Remote, or that it is a
     * static member of a declaring class that is itself a value type.
     */
    public boolean isRMIIDLValueType(Class type) {
        boolean isRMIIDLValueType = false;

        if (!Remote.class.isAssignableFrom(type))
        {
            isRMIIDLValueType = true;
        }
        // The recursion walks outward through the chain of declaring classes and stops at the
        // top-level class, whose getDeclaringClass() is null.
        if ((type.getDeclaringClass() != null) && isStatic(type) && isRMIIDLValueType(type.getDeclaringClass()))
        {
            isRMIIDLValueType = true;
        }

        return isRMIIDLValueType;
    }

    public boolean isStatic(Class type) {
        return Modifier.isStatic(type.getModifiers());
    }

    /**
     * Checks whether the type is a valid RMI/IDL type.
     */
    public boolean isValidType(Class type) {
        boolean isValidType = false;

        // The branches are tried in order and the first one that matches decides the result. An
        // array is valid exactly when its component type is valid, so nested arrays recurse down
        // to their element type.
        if (type.isPrimitive())
        {
            isValidType = true;
        }
        else if (type.isArray())
        {
            isValidType = isValidType(type.getComponentType());
        }
        else if (org.omg.CORBA.Object.class.isAssignableFrom(type))
        {
            isValidType = true;
        }
        else if (IDLEntity.class.isAssignableFrom(type))
        {
            isValidType = true;
        }
        else if (isRMIIDLRemoteInterface(type))
        {
            isValidType = true;
        }
        else if (isRMIIDLExceptionType(type))
        {
            isValidType = true;
        }
        else if (isRMIIDLValueType(type))
        {
            isValidType = true;
        }

        return isValidType;
    }

    /**
     * Check the two class arrays to see if they are the same types.
     *
     * @param types1 to be tested
     * @param types2 to be tested
     *
     * @return true if both array options have same contents;
     * false if either contain a type not found in the other array.
     */
    private boolean sameTypes(Class[] types1, Class[] types2) {
        // Arrays of unequal length never match. With equal lengths, each type in the first array
        // only has to appear somewhere in the second, so the order of parameters is ignored; for
        // example (int, String) counts as the same as (String, int).
        boolean sameTypes = true;

        if (types1.length != types2.length) {
            sameTypes = false;
        } else {
            for (int i = 0; i < types1.length; i++) {
                boolean found = false;
                for (int j = 0; j < types2.length; j++) {
                    if (types1[i].equals(types2[j])) {
                        found = true;
                    }
                }
                if (!found) {
                    sameTypes = false;
                }
            }
        }
        return sameTypes;
    }

    public boolean throwsException(Method method, Class exception) {
        boolean throwsException = false;
        Class[] exceptions = method.getExceptionTypes();

        for (int i=0; i<exceptions.length; i++)
        {
            // A declared exception counts if it is the given class or a subclass of it, so a
            // method that declares a subclass of the requested exception passes.
            if (exception.isAssignableFrom(exceptions[i]))
            {
                throwsException = true;
            }
        }

        return throwsException;
    }

    public void validate(EJBJarMetaData ejbJarMetaData) {
        Iterator iterator = ejbJarMetaData.getEnterpriseBeans();

        while (iterator.hasNext()) {
            EJBMetaData ejbMetaData = (EJBMetaData) iterator.next();

            // Each bean is dispatched on the first kind flag that is true. A bean that reports
            // none of the three kinds is skipped without any error.
            if (ejbMetaData.isEntity()) {
                validate((EntityMetaData) ejbMetaData);
            } else if (ejbMetaData.isSession()) {
                validate((SessionMetaData) ejbMetaData);
            } else if (ejbMetaData.isMessageDriven()) {
                validate((MessageDrivenMetaData) ejbMetaData);
            }
        }
    }

    public void validate(EntityMetaData entityMetaData) {
        // Bean classes and interfaces are resolved through the context class loader of the calling
        // thread, so the results depend on which loader is current when validate runs.
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

        try {
            /**
             * Verify that the Bean Class can be found using the context class loader.
             */
            Class beanClass = classLoader.loadClass(entityMetaData.getEJBClass());
            int modifiers = beanClass.getModifiers();

            /**
             * <p>1. The class of a CMP 2.0 bean must be defined as an
             * abstract class.</p>
             *
             * <p>2. The class of any other entity bean must not be defined
             * as an abstract class.</p>
             */
            if (entityMetaData.isCMP20()) {
                if (!Modifier.isAbstract(modifiers)) {
                    String message = RB.getString(this, "EJB20Validator.EntityNotAbstract", entityMetaData.getEJBClass(), "10.6.2");
                    errors.add(message);
                }
            } else {
                if (Modifier.isAbstract(modifiers)) {
                    String message = RB.getString(this, "EJB20Validator.EntityAbstract", entityMetaData.getEJBClass(), "12.2.2");
                    errors.add(message);
                }
            }

            /**
             * 3. The class must be public.
             */
            if (!Modifier.isPublic(modifiers)) {
                String message = RB.getString(this, "EJB20Validator.EntityNotPublic", entityMetaData.getEJBClass(), "10.6.2/12.2.2");
                errors.add(message);
            }

            /**
             * 4. The class must define a default constructor (a constructor 
             * with zero arguments, either implicit or explicit).
             */
            validateConstructor(beanClass, "10.6.2/12.2.2");

            /**
             * 5. The class must not define the finalize method.
             */
            validateFinalize(beanClass, "10.6.2/12.2.2");

            // Local and remote views are validated independently, so a bean that supports both
            // views is checked twice, once against each pair of home and component interfaces.
            if (entityMetaData.isLocalInterfacesSupported()) {
                validateEntityHomeInterface(beanClass, EJB_LOCAL_HOME, entityMetaData.getLocalHome(), entityMetaData.getLocal(), entityMetaData.getPrimKeyClass(), entityMetaData.isCMP20(), "10.6.12/12.2.10");
                validateEntityLocalInterface(beanClass, entityMetaData.getLocal(), "10.6.11/12.2.9");
            }
            if (entityMetaData.isRemoteInterfacesSupported()) {
                validateEntityHomeInterface(beanClass, EJB_HOME, entityMetaData.getHome(), entityMetaData.getRemote(), entityMetaData.getPrimKeyClass(), entityMetaData.isCMP20(), "10.6.10/12.2.9");
                validateEntityRemoteInterface(beanClass, entityMetaData.getRemote(), "10.6.9/12.2.8");
            }

            // The primary key is checked last, and only after the bean class has loaded
            // successfully.
            validatePrimaryKey(entityMetaData);
        } catch (ClassNotFoundException classNotFoundException) {
            String message = RB.getString(this, "EJB20Validator.EJBClassNotFound", entityMetaData.getEJBClass(), "10.6.1/12.2.1");
            errors.add(message);
        }
    }

    public void validate(MessageDrivenMetaData messageDrivenMetaData) {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

        try {
            Class beanClass = classLoader.loadClass(messageDrivenMetaData.getEJBClass());

            /**
             * The class must have a public constructor that takes no 
             * arguments. The Bean Provider should not define a finalize()
             * method for the enterprise Bean class.
             */
            validateConstructor(beanClass, "15.7.2");
            validateFinalize(beanClass, "15.7.2");
        } catch (ClassNotFoundException classNotFoundException) {
            String message = RB.getString(this, "EJB20Validator.EJBClassNotFound", messageDrivenMetaData.getEJBClass(), "15.7.1");
            errors.add(message);
        }
    }

    public void validate(SessionMetaData sessionMetaData) {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

        try {
            Class beanClass = classLoader.loadClass(sessionMetaData.getEJBClass());
            int modifiers = beanClass.getModifiers();

            /**
             * 1. The class must be defined as public, must not be abstract,
             * and must not be final.
             */
            if (!Modifier.isPublic(modifiers)) {
                String message = RB.getString(this, "EJB20Validator.SessionNotPublic", sessionMetaData.getEJBClass());
                errors.add(message);
            }
            if (Modifier.isFinal(modifiers)) {
                String message = RB.getString(this, "EJB20Validator.SessionFinal", sessionMetaData.getEJBClass());
                errors.add(message);
            }
            if (Modifier.isAbstract(modifiers)) {
                String message = RB.getString(this, "EJB20Validator.SessionAbstract", sessionMetaData.getEJBClass());
                errors.add(message);
            }

            /**
             * 2. The class must have a public constructor that takes no 
             * arguments. The Bean Provider should not define a finalize()
             * method for the enterprise Bean class.
             */
            validateConstructor(beanClass, "7.10.2");
            validateFinalize(beanClass, "7.10.2");

            // Cluster settings are checked only for session beans.
            validateClusterBehavior(sessionMetaData);

            /**
             * This method will check that the home interface has methods that
             * match the method signatures defined for the bean.
             */
            if (sessionMetaData.isStateless()) {
                if (sessionMetaData.isLocalInterfacesSupported()) {
                    validateStatelessHomeInterface(beanClass, EJB_LOCAL_HOME, sessionMetaData.getLocalHome(), sessionMetaData.getLocal(), "7.11.4");

                    /**
                     * This method will check that the session interface has methods that
                     * match the method signatures defined for the bean.
                     */
                    validateSessionInterface(beanClass, EJB_LOCAL_OBJECT, sessionMetaData.getLocal(), "7.11.7");
                }
                if (sessionMetaData.isRemoteInterfacesSupported()) {
                    validateStatelessHomeInterface(beanClass, EJB_HOME, sessionMetaData.getHome(), sessionMetaData.getRemote(), "7.10.6");

                    /**
                     * This method will check that the session interface has methods that
                     * match the method signatures defined for the bean.
                     */
                    validateSessionInterface(beanClass, EJB_OBJECT, sessionMetaData.getRemote(), "7.10.5");
                }
            } else if (sessionMetaData.isStateful()) {
                if (sessionMetaData.isLocalInterfacesSupported()) {
                    validateStatefulHomeInterface(beanClass, EJB_LOCAL_HOME, sessionMetaData.getLocalHome(), sessionMetaData.getLocal(), "7.11.4");

                    /**
                     * This method will check that the session interface has methods that
                     * match the method signatures defined for the bean.
                     */
                    validateSessionInterface(beanClass, EJB_LOCAL_OBJECT, sessionMetaData.getLocal(), "7.11.7");
                }
                if (sessionMetaData.isRemoteInterfacesSupported()) {
                    validateStatefulHomeInterface(beanClass, EJB_HOME, sessionMetaData.getHome(), sessionMetaData.getRemote(), "7.10.6");

                    /**
                     * This method will check that the session interface has methods that
                     * match the method signatures defined for the bean.
                     */
                    validateSessionInterface(beanClass, EJB_OBJECT, sessionMetaData.getRemote(), "7.10.5");
                }
            }
        } catch (ClassNotFoundException classNotFoundException) {
            String message = RB.getString(this, "EJB20Validator.EJBClassNotFound", sessionMetaData.getEJBClass(), "7.10.1");
            errors.add(message);
        }
    }

    public void validateClusterBehavior(EJBMetaData metaData) {
        // This bean class is exempt from the cluster-setting check.
        if (metaData.getEJBClass().equals("solberel.comp.sql.SQLInvokerBean")) {
            return;
        }

        // When the process is not clustered, a bean that asks for a clustered home or a clustered
        // object is a conflict and is reported as an error.
        if (!ClusterManager.PROCESS_CLUSTERED) {
            if (metaData.isClusterHome() || metaData.isClusterObject()) {
                String message = RB.getString(this, "EJB20Validator.ClusterBehaviorConflict", metaData.getEJBName());
                errors.add(message);
            }
        }
    }

    /**
     * Validate that a no-arg, default constructor exists and is public.
     *
     * @param beanClass the class to check
     * @param section the specification section reported with any error
     */
    public void validateConstructor(Class beanClass, String section) {
        try {
            // getConstructor with no arguments returns only a public no-arg constructor, so the
            // isPublic check below always passes. A class without a public no-arg constructor ends
            // up in the NoSuchMethodException branch instead.
            Constructor constructor = beanClass.getConstructor();
            int modifiers = constructor.getModifiers();
            if (!Modifier.isPublic(modifiers)) {
                String message = RB.getString(this, "EJB20Validator.ConstructorNotPublic", beanClass.getName(), section);
                errors.add(message);
            }
        } catch (NoSuchMethodException e) {
            String message = RB.getString(this, "EJB20Validator.MissingNoArgConstructor", beanClass.getName(), section);
            errors.add(message);
        } catch (SecurityException e) {
            String message = RB.getString(this, "EJB20Validator.ConstructorNotPublic", beanClass.getName(), section);
            errors.add(message);
        }

    }

    public void validateEntityHomeInterface(Class beanClass, String parentInterface, String homeInterface, String remoteInterface, String primaryKey, boolean cmp20, String section) {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

        try {
            // If either the home interface or the parent interface fails to load, the whole check
            // ends with a single HomeInterfaceNotFound error, even when only the parent interface
            // was missing.
            Class homeClass = classLoader.loadClass(homeInterface);

            /**
             * The Entity home interface must extend javax.ejb.EJBHome or
             * javax.ejb.EJBLocalHome.
             */
            Class parentClass = classLoader.loadClass(parentInterface);
            if (!parentClass.isAssignableFrom(homeClass)) {
                String message = RB.getString(this, "EJB20Validator.MustExtend", homeInterface, parentInterface, section);
                errors.add(message);
            }

            /**
             * All of the methods must be one of these types:
             * 1.  A create() method, which for CMP 2.0 must throw a CreateException.
             * 2.  A find() method.
             * 3.  A method of the parent home interface or a home method.
             */
            Method[] methods = homeClass.getMethods();
            // getMethods() includes the methods inherited from the parent home interface, so those
            // also go through validateMethod and the name-based branches below.
            for (int i=0; i<methods.length; i++) {
                /**
                 * Check to make sure that all methods are RMI/IDL compliant.
                 */
                validateMethod(methods[i], section);

                try {
                    // Names are matched by prefix, so a method such as "createdAt" is also treated
                    // as a create method, and "findings" is treated as a finder.
                    if (methods[i].getName().startsWith(CREATE)) {
                        /**
                         * For each create() method of the home interface, the
                         * corresponding ejbCreate() and ejbPostCreate() methods
                         * must exist in the enterprise bean class.
                         */
                        if (!Modifier.isPublic(methods[i].getModifiers())) {
                            String message = RB.getString(this, "EJB20Validator.CreateNotPublic", methods[i].toString(), homeInterface);
                            errors.add(message);
                        }

                        /**
                         * The return type must match the local or remote interface.
                         */
                        if (!methods[i].getReturnType().getName().equals(remoteInterface)) {
                            String message = RB.getString(this, "EJB20Validator.CreateMustReturn", methods[i].toString(), homeInterface, remoteInterface, section);
                            errors.add(message);
                        }

                        // The CreateException requirement is enforced only for CMP 2.0 beans.
                        if (cmp20) {
                            /**
                             * CMP interfaces should include javax.ejb.CreateException
                             */
                            if (!throwsException(methods[i], CreateException.class)) {
                                String message = RB.getString(this, "EJB20Validator.MustThrow", methods[i].toString(), CreateException.class.getName(), section);
                                errors.add(message);
                            }
                        }

                        // "create" is six characters long, so a home method named "createWithName"
                        // is matched to "ejbCreateWithName" with the same parameter types. If the
                        // bean has no such public method, getMethod throws NoSuchMethodException,
                        // which is reported as MethodNotImplemented and skips the remaining create
                        // checks for this method.
                        Method ejbCreateMethod = beanClass.getMethod(EJB_CREATE + methods[i].getName().substring(6),
                                                                     methods[i].getParameterTypes());
                        /**
                         * Check to see that the ejbCreate(...) only throws exceptions that
                         * are declared by the create(...) method.
                         */
                        if (!includesExceptions(ejbCreateMethod.getExceptionTypes(), methods[i].getExceptionTypes())) {
                            String message = RB.getString(this, "EJB20Validator.ExceptionMismatch", methods[i].toString(), ejbCreateMethod.toString(), section);
                            errors.add(message);
                        }

                        /**
                         * The return type of ejbCreate(...) must be the primary key class.
                         */
                        if (!ejbCreateMethod.getReturnType().getName().equals(primaryKey)) {
                            String message = RB.getString(this, "EJB20Validator.EJBCreateMustReturn", ejbCreateMethod.toString(), primaryKey, "10.6.4/12.2.3");
                            errors.add(message);
                        }

                        Method ejbPostCreateMethod = findMatchingPostCreate(beanClass, ejbCreateMethod);
                        if (ejbPostCreateMethod == null) {
                            String message = RB.getString(this, "EJB20Validator.MissingPostCreate", ejbCreateMethod.toString(), homeInterface, "10.6.5/12.2.4");
                            errors.add(message);
                        } else {
                            if (!includesExceptions(ejbPostCreateMethod.getExceptionTypes(), methods[i].getExceptionTypes())) {
                                String message = RB.getString(this, "EJB20Validator.ExceptionMismatch", methods[i].toString(), ejbPostCreateMethod.toString(), section);
                                errors.add(message);
                            }
                        }
                    } else if (methods[i].getName().startsWith(FIND)) {
                        /**
                         * The return type must match the local or remote interface
                         * or be a java.util.Collection.
                         */
                        if (!(methods[i].getReturnType().getName().equals(remoteInterface) || methods[i].getReturnType().getName().equals(COLLECTION))) {
                            String message = RB.getString(this, "EJB20Validator.FindMustReturn", methods[i].toString(), homeInterface, remoteInterface, "10.6.10/12.2.9");
                            errors.add(message);
                        }
                    } else if (!methods[i].getDeclaringClass().getName().equals(parentInterface)) {
                        /**
                         * Methods not declared by the parent home interface must
                         * have a matching method in the bean class.
                         */
                        beanClass.getMethod("ejbHome" + StringUtils.upperCaseFirstInitial(methods[i].getName()),
                                            methods[i].getParameterTypes());
                    }
                } catch (NoSuchMethodException e) {
                    String message = RB.getString(this, "EJB20Validator.MethodNotImplemented", methods[i], beanClass.getName());
                    errors.add(message);
                }
            }
        } catch (ClassNotFoundException classNotFoundException) {
            String message = RB.getString(this, "EJB20Validator.HomeInterfaceNotFound", homeInterface);
            errors.add(message);
        }
    }

    public void validateEntityLocalInterface(Class beanClass, String entityInterface, String section) {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

        try {
            Class entityInterfaceClass = classLoader.loadClass(entityInterface);

            /**
             * The Entity local interface must extend javax.ejb.EJBLocalObject.
             */
            Class ejbLocalObjectClass = classLoader.loadClass(EJB_LOCAL_OBJECT);
            if (!ejbLocalObjectClass.isAssignableFrom(entityInterfaceClass)) {
                String message = RB.getString(this, "EJB20Validator.MustExtend", entityInterface, EJB_LOCAL_OBJECT, section);
                errors.add(message);
            }

            /**
             * The entity bean must extend javax.ejb.EntityBean
             */
            Class entityBeanClass = classLoader.loadClass(ENTITY_BEAN);
            if (!entityBeanClass.isAssignableFrom(beanClass)) {
                String message = RB.getString(this, "EJB20Validator.MustExtend", beanClass, ENTITY_BEAN, section);
                errors.add(message);
            }

            /**
             * For each method signature defined in the Entity bean local interface
             * (excluding the methods of the javax.ejb.EJBLocalObject interface), 
             * the enterprise Bean class must define a matching method.
             */
            Method[] methods = entityInterfaceClass.getMethods();
            for (int i = 0; i < methods.length; i++) {
                /**
                 * Check that it is not one of the methods defined
                 * within the EJBLocalObject.
                 */
                if (!methods[i].getDeclaringClass().getName().equals(EJB_LOCAL_OBJECT)) {
                    /**
                     * Check to make sure that all methods are RMI/IDL compliant.
                     */
                    validateMethod(methods[i], section);

                    try {
                        // The bean method must be public and must have exactly the same name and
                        // parameter types as the interface method. The return types are not
                        // compared.
                        Method beanMethod = beanClass.getMethod(methods[i].getName(), methods[i].getParameterTypes());

                        /**
                         * Check to see that the bean's corresponding method only throws
                         * exceptions that are declared by the interface method.
                         */
                        if (!includesExceptions(beanMethod.getExceptionTypes(), methods[i].getExceptionTypes())) {
                            String message = RB.getString(this, "EJB20Validator.ExceptionMismatch", methods[i].toString(), beanMethod.toString(), section);
                            errors.add(message);
                        }
                    } catch (NoSuchMethodException e) {
                        String message = RB.getString(this, "EJB20Validator.MethodNotImplemented", methods[i], beanClass.getName());
                        errors.add(message);
                    }
                }
            }
        } catch (ClassNotFoundException classNotFoundException) {
            String message = RB.getString(this, "EJB20Validator.InterfaceNotFound", entityInterface);
            errors.add(message);
        }
    }

    public void validateEntityRemoteInterface(Class beanClass, String entityInterface, String section) {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

        try {
            Class entityInterfaceClass = classLoader.loadClass(entityInterface);

            /**
             * The Entity remote interface must extend javax.ejb.EJBObject.
             */
            Class ejbObjectClass = classLoader.loadClass(EJB_OBJECT);
            if (!ejbObjectClass.isAssignableFrom(entityInterfaceClass)) {
                String message = RB.getString(this, "EJB20Validator.MustExtend", entityInterface, EJB_OBJECT, section);
                errors.add(message);
            }

            /**
             * The entity bean must extend javax.ejb.EntityBean
             */
            Class entityBeanClass = classLoader.loadClass(ENTITY_BEAN);
            if (!entityBeanClass.isAssignableFrom(beanClass)) {
                String message = RB.getString(this, "EJB20Validator.MustExtend", beanClass, ENTITY_BEAN, section);
                errors.add(message);
            }

            /**
             * For each method signature defined in the Entity bean remote interface
             * (excluding the methods of the javax.ejb.EJBObject interface), 
             * the enterprise Bean class must define a matching method.
             */
            Method[] methods = entityInterfaceClass.getMethods();
            for (int i = 0; i < methods.length; i++) {
                /**
                 * Check that it is not one of the methods defined
                 * within the EJBObject.
                 */
                if (!methods[i].getDeclaringClass().getName().equals(EJB_OBJECT)) {
                    /**
                     * Check to make sure that all methods are RMI/IDL compliant.
                     */
                    validateMethod(methods[i], section);

                    try {
                        Method beanMethod = beanClass.getMethod(methods[i].getName(), methods[i].getParameterTypes());

                        /**
                         * Check to see that the bean's corresponding method only throws
                         * exceptions that are declared by the interface method.
                         */
                        if (!includesExceptions(beanMethod.getExceptionTypes(), methods[i].getExceptionTypes())) {
                            String message = RB.getString(this, "EJB20Validator.ExceptionMismatch", methods[i].toString(), beanMethod.toString(), section);
                            errors.add(message);
                        }
                    } catch (NoSuchMethodException e) {
                        String message = RB.getString(this, "EJB20Validator.MethodNotImplemented", methods[i], beanClass.getName());
                        errors.add(message);
                    }
                }
            }
        } catch (ClassNotFoundException classNotFoundException) {
            String message = RB.getString(this, "EJB20Validator.InterfaceNotFound", entityInterface);
            errors.add(message);
        }
    }

    private void validateFinalize(Class beanClass, String section) {
        try {
            // getMethod finds public methods only, including inherited ones. Object.finalize is
            // protected, so a finalize inherited from Object is not reported here; only a finalize
            // that is public in the bean class or a superclass triggers the error.
            Method finalize = beanClass.getMethod("finalize");

            // getMethod either returns a method or throws, so reaching this line means a public
            // finalize was found.
            if (finalize != null) {
                String message = RB.getString(this, "EJB20Validator.FinalizeNotAllowed", beanClass.toString(), section);
                errors.add(message);
            }
        } catch (NoSuchMethodException e) {
            // This was expected
        }
    }

    /**
     * Validate that the parameter, return and exception types of a method
     * are valid RMI/IDL types.
     */
    private void validateMethod(Method method, String section) {
        // Every parameter, return and exception type is checked separately, and each invalid type
        // adds its own error. A void return type is primitive, so it is always valid.
        Class[] parameterTypes = method.getParameterTypes();
        for (int i=0; i<parameterTypes.length; i++)
        {
            if (!isValidType(parameterTypes[i]))
            {
                String message = RB.getString(this, "EJB20Validator.InvalidParameterType", parameterTypes[i].getName(), method.getName(), method.getDeclaringClass(), section);
                errors.add(message);
            }
        }

        if (!isValidType(method.getReturnType()))
        {
            String message = RB.getString(this, "EJB20Validator.InvalidReturnType", method.getReturnType(), method.getName(), method.getDeclaringClass(), section);
            errors.add(message);
        }

        Class[] exceptionTypes = method.getExceptionTypes();
        for (int i=0; i<exceptionTypes.length; i++)
        {
            if (!isValidType(exceptionTypes[i]))
            {
                String message = RB.getString(this, "EJB20Validator.InvalidExceptionType", exceptionTypes[i].getName(), method.getName(), method.getDeclaringClass(), section);
                errors.add(message);
            }
        }
    }

    public void validatePrimaryKey(EntityMetaData entityMetaData) {
        String primKeyField = entityMetaData.getPrimKeyField();
        // Exactly one of two styles is accepted. Either the bean names a primary key field, which
        // is allowed only for CMP and must name a CMP field, or it names a primary key class,
        // which must then be loadable.
        if (primKeyField == null) {
            String primKeyClass = entityMetaData.getPrimKeyClass();
            if (primKeyClass == null) {
                String message = RB.getString(this, "EJB20Validator.PrimKeyClassRequired", entityMetaData.getEJBName(), "10.6.13/12.2.12");
                errors.add(message);
            } else {
                ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
                try {
                    // Bean-managed beans only need the primary key class to be a valid RMI/IDL
                    // type. The public, constructor and Object checks apply only to
                    // container-managed beans.
                    if (entityMetaData.isBeanManaged()) {
                        Class primaryKeyClass = classLoader.loadClass(primKeyClass);

                        if (!isValidType(primaryKeyClass)) {
                            String message = RB.getString(this, "EJB20Validator.InvalidPrimaryKeyType", primKeyClass, entityMetaData.getEJBName(), "12.2.12");
                            errors.add(message);
                        }
                    } else {
                        /**
                         * <p>Restrictions for Container Managed Persistence:</p>
                         * 
                         * <p>1.  The primary key class for a CMP bean cannot be simply Object.</p>
                         * <p>2.  The primary key class must be a valid RMI/IDL type.</p>
                         * <p>3.  Constructor restrictions.</p>
                         */
                        if (primKeyClass.equals(Object.class.getName())) {
                            errors.add(RB.getString(this, "EJB20Validator.ObjectPrimaryKeyNotSupported", entityMetaData.getEJBName()));
                        } else {
                            Class primaryKeyClass = classLoader.loadClass(primKeyClass);
                            if (!isValidType(primaryKeyClass)) {
                                String message = RB.getString(this, "EJB20Validator.InvalidPrimaryKeyType", primKeyClass, entityMetaData.getEJBName(), "10.6.13");
                                errors.add(message);
                            }

                            /**
                             * Validate that the class is public.
                             */
                            int modifiers = primaryKeyClass.getModifiers();
                            if (!Modifier.isPublic(modifiers)) {
                                String message = RB.getString(this, "EJB20Validator.PrimaryKeyNotPublic", primaryKeyClass, entityMetaData.getEJBName(), "10.8.1.2");
                                errors.add(message);
                            }

                            /**
                             * Validate that a no-arg, default constructor exists and is public.
                             */
                            validateConstructor(primaryKeyClass, "10.8.1.2");

                            /**
                             * Checks of the primary key class fields against the CMP
                             * fields; the loop bound keeps them disabled.
                             */
                            Field[] fields = primaryKeyClass.getDeclaredFields();
                            // The bound is zero, so this loop body never runs. The fields array is
                            // fetched but not used by any check.
                            for (int i = 0; i < 0; i++) {
                                if (!Modifier.isPublic(fields[i].getModifiers())) {
                                    String message = RB.getString(this, "EJB20Validator.PrimaryKeyFieldNotPublic", fields[i], entityMetaData.getEJBName(), "10.8.1.2");
                                    errors.add(message);
                                }
                                if (entityMetaData.getCMPField(fields[i].getName()) == null) {
                                    String message = RB.getString(this, "EJB20Validator.PrimaryKeyCMPFieldNotFound", fields[i], entityMetaData.getEJBName(), "10.8.1.1");
                                    errors.add(message);
                                }
                            }
                        }
                    }
                } catch (ClassNotFoundException classNotFoundException) {
                    String message = RB.getString(this, "EJB20Validator.PrimaryKeyClassNotFound", primKeyClass);
                    errors.add(message);
                }
            }
        } else {
            if (entityMetaData.isBeanManaged()) {
                String message = RB.getString(this, "EJB20Validator.PrimKeyFieldNotAllowed", entityMetaData.getEJBName());
                errors.add(message);
            } else {
                /**
                 * Validate that the primary key field is a valid accessor to
                 * a CMP bean field.
                 */
                if (entityMetaData.getCMPField(primKeyField) == null) {
                    String message = RB.getString(this, "EJB20Validator.PrimaryKeyCMPFieldNotFound", primKeyField, entityMetaData.getEJBName(), "10.8.1.1");
                    errors.add(message);
                }
            }
        }
    }

    public void validateSessionInterface(Class beanClass, String parentInterface, String sessionInterface, String section) {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

        try {
            Class sessionInterfaceClass = classLoader.loadClass(sessionInterface);

            /**
             * The session interface must extend javax.ejb.EJBObject or 
             * javax.ejb.EJBLocalObject depending on whether it is a 
             * remote or local interface.
             */
            Class ejbObjectClass = classLoader.loadClass(parentInterface);
            if (!ejbObjectClass.isAssignableFrom(sessionInterfaceClass)) {
                String message = RB.getString(this, "EJB20Validator.MustExtend", sessionInterface, parentInterface, section);
                errors.add(message);
            }

            /**
             * The session bean must extend javax.ejb.SessionBean
             */
            Class sessionBeanClass = classLoader.loadClass(SESSION_BEAN);
            if (!sessionBeanClass.isAssignableFrom(beanClass)) {
                // The section number is fixed here rather than taken from the caller, so the
                // message stays the same for both the local and the remote view.
                String message = RB.getString(this, "EJB20Validator.MustExtend", beanClass, SESSION_BEAN, "7.10.2");
                errors.add(message);
            }

            /**
             * For each method defined in the session interface (excluding the
             * methods of the parent interface), the enterprise Bean class must
             * define a matching business method.
             */
            Method[] methods = sessionInterfaceClass.getMethods();
            for (int i = 0; i < methods.length; i++) {
                /**
                 * Check that it is not one of the methods defined
                 * within the parent interface.
                 */
                if (!methods[i].getDeclaringClass().getName().equals(parentInterface)) {
                    /**
                     * Check to make sure that all methods are RMI/IDL compliant.
                     */
                    validateMethod(methods[i], section);

                    try {
                        Method beanMethod = beanClass.getMethod(methods[i].getName(), methods[i].getParameterTypes());

                        /**
                         * Check to see that the bean's corresponding method only throws
                         * exceptions that are declared by the interface method.
                         */
                        if (!includesExceptions(beanMethod.getExceptionTypes(), methods[i].getExceptionTypes())) {
                            String message = RB.getString(this, "EJB20Validator.ExceptionMismatch", methods[i].toString(), beanMethod.toString(), section);
                            errors.add(message);
                        }
                    } catch (NoSuchMethodException e) {
                        String message = RB.getString(this, "EJB20Validator.MethodNotImplemented", methods[i], beanClass.getName());
                        errors.add(message);
                    }
                }
            }
        } catch (ClassNotFoundException classNotFoundException) {
            String message = RB.getString(this, "EJB20Validator.InterfaceNotFound", sessionInterface);
            errors.add(message);
        }
    }

    public void validateStatefulHomeInterface(Class beanClass, String parentInterface, String homeInterface, String remoteInterface, String section) {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

        try {
            Class homeClass = classLoader.loadClass(homeInterface);

            /**
             * The home interface must extend javax.ejb.EJBHome or 
             * javax.ejb.EJBLocalHome depending on whether it is a 
             * remote or local home.
             */
            Class parentClass = classLoader.loadClass(parentInterface);
            if (!parentClass.isAssignableFrom(homeClass)) {
                String message = RB.getString(this, "EJB20Validator.MustExtend", homeInterface, parentInterface, section);
                errors.add(message);
            }

            /**
             * At least one create method is required.
             */
            boolean foundCreate = false;

            /**
             * The parameter types of the ejbCreate() method must match the
             * create methods of the home interface, and it may only throw
             * exceptions declared by them. The return type of the ejbCreate()
             * method is void.
             */
            Method[] methods = homeClass.getMethods();
            for (int i = 0; i < methods.length; i++) {
                /**
                 * Check to make sure that all methods are RMI/IDL compliant.
                 */
                validateMethod(methods[i], section);

                try {
                    if (methods[i].getName().startsWith(CREATE)) {
                        foundCreate = true;
                        /**
                         * Create methods begin with create and return the
                         * remote interface.  Must match exactly.
                         */
                        if (!Modifier.isPublic(methods[i].getModifiers())) {
                            String message = RB.getString(this, "EJB20Validator.CreateNotPublic", methods[i].toString(), homeInterface);
                            errors.add(message);
                        }
                        if (!methods[i].getReturnType().getName().equals(remoteInterface)) {
                            String message = RB.getString(this, "EJB20Validator.CreateMustReturn", methods[i].toString(), homeInterface, remoteInterface, section);
                            errors.add(message);
                        }

                        /**
                         * Must throw javax.ejb.CreateException
                         */
                        if (!throwsException(methods[i], CreateException.class)) {
                            String message = RB.getString(this, "EJB20Validator.MustThrow", methods[i].toString(), CreateException.class.getName(), section);
                            errors.add(message);
                        }

                        /**
                         * The matching ejbCreate method of the bean class must
                         * take the same input arguments.
                         */
                        Method ejbCreateMethod = beanClass.getMethod(EJB_CREATE + methods[i].getName().substring(6),
                                                                     methods[i].getParameterTypes());
                        /**
                         * Check to see that the ejbCreate(...) only throws exceptions that
                         * are declared by the create(...) method.
                         */
                        if (!includesExceptions(ejbCreateMethod.getExceptionTypes(), methods[i].getExceptionTypes())) {
                            String message = RB.getString(this, "EJB20Validator.ExceptionMismatch", methods[i].toString(), ejbCreateMethod.toString(), section);
                            errors.add(message);
                        }

                        /**
                         * The return type should be void;
                         */
                        if (!ejbCreateMethod.getReturnType().equals(Void.TYPE)) {
                            String message = RB.getString(this, "EJB20Validator.EJBCreateMustReturnVoid", ejbCreateMethod.toString(), "7.10.3");
                            errors.add(message);
                        }
                    } else if (!methods[i].getDeclaringClass().getName().equals(EJB_OBJECT)) {
                        String message = RB.getString(this, "EJB20Validator.UnrecognizedMethod", methods[i].getName(), homeInterface);
                        warnings.add(message);
                    }
                } catch (NoSuchMethodException e) {
                    String message = RB.getString(this, "EJB20Validator.MethodNotImplemented", methods[i], beanClass.getName());
                    errors.add(message);
                }
            }

            /**
             * At least one create method is required.
             */
            if (!foundCreate) {
                String message = RB.getString(this, "EJB20Validator.NoStatefulCreateFound", homeInterface, section);
                errors.add(message);
            }
        } catch (ClassNotFoundException classNotFoundException) {
            String message = RB.getString(this, "EJB20Validator.HomeInterfaceNotFound", homeInterface);
            errors.add(message);
        }
    }

    public void validateStatelessHomeInterface(Class beanClass, String parentInterface, String homeInterface, String remoteInterface, String section) {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

        try {
            Class homeClass = classLoader.loadClass(homeInterface);

            /**
             * The home interface must extend javax.ejb.EJBHome or 
             * javax.ejb.EJBLocalHome depending on whether it is a 
             * remote or local home.
             */
            Class parentClass = classLoader.loadClass(parentInterface);
            if (!parentClass.isAssignableFrom(homeClass)) {
                String message = RB.getString(this, "EJB20Validator.MustExtend", homeInterface, parentInterface, section);
                errors.add(message);
            }

            /**
             * Create() should be public.  It must return the remote interface.
             * The return type must match exactly.  The argument list must be empty.
             */
            boolean foundCreate = false;
            Method[] methods = homeClass.getMethods();
            for (int i = 0; i < methods.length; i++) {
                /**
                 * Check to make sure that all methods are RMI/IDL compliant.
                 */
                validateMethod(methods[i], section);

                try {
                    if (methods[i].getName().startsWith(CREATE)) {
                        foundCreate = true;
                        /**
                         * Create methods begin with create and return the
                         * remote interface.  Must match exactly.
                         */
                        if (!Modifier.isPublic(methods[i].getModifiers())) {
                            // Unlike the other CreateNotPublic messages, this one is given only
                            // the name of the home interface.
                            String message = RB.getString(this, "EJB20Validator.CreateNotPublic", homeInterface);
                            errors.add(message);
                        }
                        if (!methods[i].getReturnType().getName().equals(remoteInterface)) {
                            String message = RB.getString(this, "EJB20Validator.CreateMustReturn", methods[i].toString(), remoteInterface, section);
                            errors.add(message);
                        }
                        // Any create method that takes parameters is reported here, but processing
                        // continues, and the ejbCreate lookup then searches for a bean method with
                        // those same parameters.
                        if (methods[i].getParameterTypes().length != 0) {
                            String message = RB.getString(this, "EJB20Validator.CreateMustBeNoArg", methods[i].toString(), section);
                            errors.add(message);
                        }

                        /**
                         * The matching ejbCreate method of the bean class must
                         * take the same input arguments.
                         */
                        Method ejbCreateMethod = beanClass.getMethod(EJB_CREATE + methods[i].getName().substring(6),
                                                                     methods[i].getParameterTypes());
                        /**
                         * Verify correctness of modifiers.  This is checked
                         * here so that we only report the error if *both* create and
                         * ejbCreate exist properly.
                         */
                        int modifiers = ejbCreateMethod.getModifiers();
                        if (!Modifier.isPublic(modifiers)) {
                            String message = RB.getString(this, "EJB20Validator.EJBCreateNotPublic", beanClass.getName());
                            errors.add(message);
                        }
                        if (Modifier.isFinal(modifiers)) {
                            String message = RB.getString(this, "EJB20Validator.EJBCreateFinal", beanClass.getName());
                            errors.add(message);
                        }
                        if (Modifier.isStatic(modifiers)) {
                            String message = RB.getString(this, "EJB20Validator.EJBCreateStatic", beanClass.getName());
                            errors.add(message);
                        }

                        /**
                         * Check to see that the ejbCreate(...) only throws exceptions that
                         * are declared by the create(...) method.
                         */
                        if (!includesExceptions(ejbCreateMethod.getExceptionTypes(), methods[i].getExceptionTypes())) {
                            String message = RB.getString(this, "EJB20Validator.ExceptionMismatch", methods[i].toString(), ejbCreateMethod.toString(), section);
                            errors.add(message);
                        }

                        /**
                         * The return type should be void;
                         */
                        if (!ejbCreateMethod.getReturnType().equals(Void.TYPE)) {
                            String message = RB.getString(this, "EJB20Validator.EJBCreateMustReturnVoid", ejbCreateMethod.toString(), "7.10.3");
                            errors.add(message);
                        }
                    } else if (!methods[i].getDeclaringClass().getName().equals(EJB_OBJECT)) {
                        String message = RB.getString(this, "EJB20Validator.UnrecognizedMethod", methods[i].toString(), homeInterface);
                        warnings.add(message);
                    }
                } catch (NoSuchMethodException e) {
                    String message = RB.getString(this, "EJB20Validator.MethodNotImplemented", methods[i], beanClass.getName());
                    errors.add(message);
                }
            }

            /**
             * Every home interface should have a create() method.  If it does not,
             * then this is an error.  This test case test for a Stateless SessionBean
             * home interface.
             */
            if (!foundCreate) {
                String message = RB.getString(this, "EJB20Validator.NoStatelessCreateFound", homeInterface, section);
                errors.add(message);
            }
        } catch (ClassNotFoundException classNotFoundException) {
            String message = RB.getString(this, "EJB20Validator.HomeInterfaceNotFound", homeInterface);
            errors.add(message);
        }
    }
}
