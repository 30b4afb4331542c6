package solberel.util;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

/**
 * <p>Various utility methods for <code>Class</code> files are placed in this
 * class.</p>
 *
 */
public class ClassUtil
{
    /**
     * Maps type names to classes: primitives by keyword such as "int", plus wrappers, String and
     * Date by full name.
     */
    private static Hashtable primitiveClasses_ = new Hashtable();

    static {
        primitiveClasses_.put(char.class.getName(),char.class);
        primitiveClasses_.put(boolean.class.getName(),boolean.class);
        primitiveClasses_.put(byte.class.getName(),byte.class);
        primitiveClasses_.put(int.class.getName(),int.class);
        primitiveClasses_.put(long.class.getName(),long.class);
        primitiveClasses_.put(short.class.getName(),short.class);
        primitiveClasses_.put(float.class.getName(),float.class);
        primitiveClasses_.put(double.class.getName(),double.class);

        primitiveClasses_.put(Character.class.getName(),Character.class);
        primitiveClasses_.put(Boolean.class.getName(),Boolean.class);
        primitiveClasses_.put(Byte.class.getName(),Byte.class);
        primitiveClasses_.put(Integer.class.getName(),Integer.class);
        primitiveClasses_.put(Long.class.getName(),Long.class);
        primitiveClasses_.put(Short.class.getName(),Short.class);
        primitiveClasses_.put(Float.class.getName(),Float.class);
        primitiveClasses_.put(Double.class.getName(),Double.class);
        primitiveClasses_.put(Date.class.getName(),Date.class);

        primitiveClasses_.put(String.class.getName(),String.class);
    }

    /**
     * Searches declared fields, including non-public ones, from cls up through its superclasses;
     * the nearest declaration wins and null means none.
     */
    public static Field getField(Class cls, String name) {
        while (cls != null) {
            try {
                return cls.getDeclaredField(name);
            }
            catch (NoSuchFieldException noSuch) {
                cls = cls.getSuperclass();
            }
        }

        return null;
    }

    /**
     * Same superclass walk as getField, using exact parameter types; interfaces are not searched.
     */
    public static Method getMethod(Class cls, String name, Class args[]) {
        while (cls != null) {
            try {
                return cls.getDeclaredMethod(name,args);
            }
            catch (NoSuchMethodException noSuch) {
                cls = cls.getSuperclass();
            }
        }

        return null;
    }

    /**
     * With assignable false every declared field of every class in the chain is returned;
     * otherwise static and final fields are skipped, transient ones unless trans is set, and the
     * field type must be assignable to from when from is given.
     */
    public static Field[] getFields(Class cls, Class from,boolean trans,boolean assignable) {
        ArrayList allFields = new ArrayList();

        while (cls != null) {
            Field[] fields = cls.getDeclaredFields();

            for (int i = 0; i < fields.length; i++) {
                Field field = fields[i];

                if (assignable) {
                    int flags = field.getModifiers();
                    if (Modifier.isStatic(flags)) {
                        continue;
                    }
                    if (Modifier.isFinal(flags)) {
                        continue;
                    }
                    if (!trans && Modifier.isTransient(flags)) {
                        continue;
                    }

                    if (from == null) {
                        allFields.add(field);
                    }
                    else if (from.isAssignableFrom(field.getType())) {
                        allFields.add(field);
                    }
                }
                else {
                    allFields.add(field);
                }
            }

            cls = cls.getSuperclass();
        }

        Field[] fields = (Field[])allFields.toArray(new Field[allFields.size()]);

        // All returned fields are made accessible so private ones can be read and written.
        AccessibleObject.setAccessible(fields,true);
        return fields;
    }

    /**
     * Finds method given the target class.
     */
    public static Method findMethod(Class cls,String name,Class[] params) {
        try {
            // Only public methods are found, including inherited ones; absence gives null instead
            // of an exception.
            return cls.getMethod(name,params);
        }
        catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Finds method given the class name.
     */
    public static Method findMethod(Class cls,String name, Object[] paramClassNames,
                                    ClassLoader loader)
        throws ClassNotFoundException, NoSuchMethodException
    {

        Class[] parameterTypes = null;
        Object next;

        if (paramClassNames != null) {
            parameterTypes = new Class[paramClassNames.length];
            for (int pIndex = 0; pIndex < parameterTypes.length; pIndex++) {
                next = paramClassNames[pIndex];
                // Primitive keywords cannot be loaded through a class loader, so they are taken
                // from the table first.
                if (primitiveClasses_.containsKey(next)) {
                    parameterTypes[pIndex] = (Class)primitiveClasses_.get(next);
                }
                else {
                    // Every name that is not in the table must be a String and needs a non-null
                    // loader.
                    parameterTypes[pIndex] = loader.loadClass((String)next);
                }
            }
        }

        // A null parameterTypes array is treated by getMethod as no parameters.
        return cls.getMethod(name,parameterTypes);
    }

    public static String getClassName(Class cls) {
        String packageName = cls.getName();
        int index = packageName.lastIndexOf('.');
        if (index >= 0) {
            // For "a.b.C" this gives "C"; a nested class keeps its "Outer$Inner" part.
            return packageName.substring(index + 1);
        }

        return packageName;
    }

    /**
     * Returns all the interfaces that this class
     * and its super classes implement.
     *
     * @param cls The current class
     * @param upToCls The class up to which interfaces are returned.
     * @return <code>Class[]</code>The interfaces of this class and
     * the interfaces that its super classes implement.
     */
    public static Class[] getAllClassInterfacesUpTo(Class cls,Class upToCls)
    {
        Class[] _interfaces = null;

        ArrayList _arrayOfInterfaces = new ArrayList();

        Class _superCls = null;

        if(cls != null)
        {
            Class[] _tmpInterfaces = cls.getInterfaces();

            int i, k;

            for(i = 0; i < _tmpInterfaces.length; i++)
            {
                // Only directly declared interfaces are collected; interfaces extended by those
                // interfaces are not added.
                if(!_arrayOfInterfaces.contains(_tmpInterfaces[i]))
                    _arrayOfInterfaces.add(_tmpInterfaces[i]);
            }

            _superCls = cls.getSuperclass();

            // Compared by name, so a same-named class from another loader also stops the walk; the
            // upToCls class itself and its ancestors are excluded.
            while(_superCls != null && !_superCls.getName().equals(upToCls.getName()))
            {
                _tmpInterfaces = _superCls.getInterfaces();

                for(k = 0; k < _tmpInterfaces.length; k++)
                {
                    if(!_arrayOfInterfaces.contains(_tmpInterfaces[k]))
                        _arrayOfInterfaces.add(_tmpInterfaces[k]);
                }

                _superCls = _superCls.getSuperclass();
            }
        }

        _interfaces = new Class[_arrayOfInterfaces.size()];

        _arrayOfInterfaces.toArray(_interfaces);


        return _interfaces;

    }

    /**
     * Is the given <code>classType</code> a java primitive, its wrapper,
     * <code>String</code> or <code>Date</code>?
     *
     * @param classType The string representation of the tye
     * @return <code>true</code> if the given class type is one of these
     * types, otherwise, <code>false</code> is returned.
     */
    public static boolean isJavaPrimitive(String classType)
    {
        // Also true for wrapper types, String and Date, and for primitive keywords such as "int".
        return (primitiveClasses_.get(classType) == null) ? false : true;
    }

    /**
     * Does the given class implement an interface with the given type?
     *
     * @param interfaceName The name of the type
     * @param cls The <code>Class</code> which we will inspect
     * @return <code>TRUE</code> if the class implements the specified type (or is of that type),
     * otherwise, <code>false</code> is returned.
     * @see #getAllClassInterfaces(Class)
     */
    public static boolean implementsType(String interfaceName, Class cls)
    {
        // A class is considered to implement its own name.
        if(interfaceName.equals(cls.getName()))
            return true;

        Class[] allInterfaces = getAllClassInterfaces(cls);
        int i;

        for(i =0; i < allInterfaces.length; i++)
        {
            if(allInterfaces[i].getName().equals(interfaceName))
                return true;
        }

        return false;
    }

    /**
     * Returns all the interfaces and intefaces up the class hierarchy,
     * excluding the <code>Object</code> class, that the specified
     * class implements
     *
     * @param cls The class in question
     * @return The Interfaces.
     */
    public static Class[] getAllClassInterfaces(Class cls)
    {
        return getAllClassInterfacesUpTo(cls, Object.class);
    }

    /**
     * Returns the string representation of a class representing an array
     *
     * @param arrayClass The class representing an array
     * @return The string representation of the array.
     */
    public static String getArrayClassType(Class arrayClass)
    {
        char returnType;
        String array = new String();
        String type;

        type = arrayClass.getName();

        // Each leading '[' adds one "[]"; for example "[[I" becomes "int[][]".
        while( type.startsWith("[") )
        {
            array += "[]";
            type = type.substring(1);
        }

        returnType = type.charAt(0);
        switch(returnType)
        {
            case 'Z':
                type = "boolean";
                break;
            case 'C':
                type = "char";
                break;
            case 'F':
                type = "float";
                break;
            case 'D':
                type = "double";
                break;
            case 'B':
                type = "byte";
                break;
            case 'S':
                type = "short";
                break;
            case 'I':
                type = "int";
                break;
            case 'J':
                type = "long";
                break;
            case 'L':
                // Strips the leading 'L' and trailing ';', so "[Ljava.lang.String;" gives
                // "java.lang.String[]".
                type = type.substring(1, type.length() - 1);
                break;
            // A non-array class name falls through unchanged unless it starts with one of the
            // letters above, which then rewrites it.
            default:
        }

        return (type + array.toString());
    }

}
