/*
 * Converts between an array of Class objects and a compact signature string, so a list of
 * parameter types can be kept as text and turned back into classes. getSignatureFromClasses
 * concatenates one code per class through getType. getClassesFromSignature walks the string back
 * into classes, loading named classes through the current thread's context class loader. Both
 * directions use the same letter codes, and arrays are written in the form Class.getName gives
 * them, such as "[I" or "[Ljava.lang.String;".
 */
package solberel.util;

import java.lang.reflect.Array;
import java.util.ArrayList;

public class MethodUtils {

    /* Returns a string made up of the class names that
    represent the specified classes.
    For example, if the input is { java.lang.String, java.lang.Integer },
    then the returned string is "Ljava.lang.String;Ljava.lang.Integer;".
    */
    public static String getSignatureFromClasses(Class[] classes) {

        StringBuffer signature = new StringBuffer();
        
        for (int i = 0; i < classes.length; i++) 
            signature.append(getType(classes[i]));
        
        return signature.toString();
    }
    
    /* Returns the type code of the class; object types are the class name
    prefixed with "L" and suffixed with ";" */    
    private static String getType(Class clazz) {

        StringBuffer type = new StringBuffer();

        // Class.getName already yields the array descriptor (int[][] gives "[[I"), so it is used
        // unchanged and the parser below reads it back.
        if (clazz.isArray()) {
            String name = clazz.getName();
            type.append(name);
        }
        else if (clazz == boolean.class)
            type.append("Z"); 
        else if (clazz == byte.class)
            type.append("B");
        else if (clazz == char.class)
            type.append("C");
        else if (clazz == short.class)
            type.append("S");
        else if (clazz == int.class)
            type.append("I");
        else if (clazz == long.class)
            type.append("J");
        else if (clazz == float.class)
            type.append("F");
        else if (clazz == double.class)
            type.append("D");
        else {
            type.append("L");
            type.append(clazz.getName());
            type.append(";");
        }
        return type.toString();        
    }

    /* Returns an array of classes described by the signature,
    which follows this format example:
    "Ljava.lang.String;Ljava.lang.Integer;Ljava.lang.Boolean;Z[I"
    */
    public static Class[] getClassesFromSignature(String signature) 
    throws ClassNotFoundException {

        Class[] result = null;

        // A null signature means no parameters and yields an empty array, not null.
        if (signature == null)
            result = new Class[0];
        else {
            ArrayList classes = new ArrayList();
            Class clazz = null;
            
            for (int index = 0; index < signature.length(); index++) {
                char letter = signature.charAt(index);
                int[] multidimensions = null;
                boolean isArray = false;
                String fullyQualifiedClassName = null;

                // Leading '[' characters are counted to get the array depth: for "[[I"
                // multidimensional ends at 2 and letter is left on 'I'.
                if ( letter == '[' ) {
                    isArray = true;
                    index++;
                    letter = signature.charAt(index);
                    int multidimensional = 1;

                    while ( letter == '[' ) {
                        multidimensional++;
                        index++;
                        letter = signature.charAt(index);
                    }
                    // The zero-filled dimension array only fixes the rank:
                    // Array.newInstance(int.class, new int[2]) makes an empty int[][], and only
                    // its class is kept.
                    multidimensions = new int[ multidimensional ];
                }

                if ( letter == 'Z' )
                    clazz = boolean.class;
                else if ( letter == 'B' )
                    clazz = byte.class;
                else if ( letter == 'C' )
                    clazz = char.class;
                else if ( letter == 'S' )
                    clazz = short.class;
                else if ( letter == 'I' )
                    clazz = int.class;
                else if ( letter == 'J' )
                    clazz = long.class;
                else if ( letter == 'F' )
                    clazz = float.class;
                else if ( letter == 'D' )
                    clazz = double.class;
                else if ( letter == 'L' ) {
                    // The class name runs from just after 'L' up to the next ';', and index is
                    // left on the ';' so the loop's increment moves to the next code. For
                    // "Ljava.lang.String;Z" end is 17, the name is "java.lang.String", and the
                    // next letter read is 'Z' at index 18.
                    int end = signature.indexOf( ';', index );

                    fullyQualifiedClassName = 
                        signature.substring( index + 1, end );
                    index = end;
                                       
                    ClassLoader classLoader = 
                    Thread.currentThread().getContextClassLoader();

                    // Passing true runs the loaded class's static initializers.
                    clazz = Class.forName( fullyQualifiedClassName, 
                                                    true,
                                                    classLoader );  
                }
                if ( isArray ) {
                    clazz = Array.newInstance(clazz, multidimensions).getClass();
                }
                classes.add( clazz );
            }
            result = (Class[])classes.toArray( new Class[ classes.size() ] );
        }

        return result;
    }
}
