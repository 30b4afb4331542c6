package jrun.jsp;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.CodeSource;
import java.security.SecureClassLoader;

import jrun.jsp.compiler.LineNumberMappingTable;

import solberel.util.JRunURLClassLoader;

/**
 * JSPClassLoader
 *
 */
public class JSPClassLoader extends SecureClassLoader {

    private String[] classNames;
    private JSPEngine jspEngine;
    private ClassLoader urlcl;
    private CodeSource codeSource;
    private LineNumberMappingTable lnt;


   /**
    * Constructor creates a loader for a single class and the inner classes it
    * contains (if any). Classes loaded by this classloader are defined with
    * codeSource as their code source.
    *
    * @param pageClass the name of the class to load
    * @param jspEngine the engine whose output directory holds the class files
    * @param codeSource the code source for the class
    */
    JSPClassLoader(String pageClass, JSPEngine jspEngine, CodeSource codeSource) {
        // The parent is the context loader that JSPC set to the web application's loader.
        super(Thread.currentThread().getContextClassLoader());
        this.jspEngine = jspEngine;
        this.codeSource = codeSource;
        classNames = new String[1];
        classNames[0] = pageClass;

        try {
            // The parent is null, so only the output directory is searched for resources.
            urlcl = new JRunURLClassLoader(new URL[] {
                new File(jspEngine.getOutputDir()).toURL()
            }, null);
        }
        catch (MalformedURLException mue) {
            // ignore
        }
    }

    /**
     * @return the LineNumberMappingTable for this class, or null if the class
     *             has no such table
     */
    public LineNumberMappingTable getLineNumberMappingTable() {
        return this.lnt;
    }

    protected URL findResource(String resource) {
        return urlcl.getResource(resource);
    }

	protected synchronized Class findClass(String name) throws ClassNotFoundException{
	    Class cls;

        for (int i = 0; i < classNames.length; i++) {
            String className = classNames[i];
            // The page class and its nested classes, named Page$..., are defined by this loader.
            String innerClassName = classNames[i].concat("$");
            if (name.equals(className) || name.startsWith(innerClassName)) {
                 try {
                    byte[] classBytes = getClassBytes(name);
                    // With no class file, the loop ends and the JST lookup below is tried.
                    if (classBytes == null) {
                        break;
                    }
                    cls = defineClass(name, classBytes, 0, classBytes.length,
                                      codeSource);
                    // The SourceDebugExtension attribute holds the JSR-45 SMAP used to map lines
                    // back to the JSP. The last class defined with one sets lnt.
                    byte[] smap = getClassFileAttribute(classBytes, "SourceDebugExtension");
                    if (smap != null) {
                        lnt = LineNumberMappingTable.createFromSMAP(new String(smap));
                    }
                    return cls;
                }
                catch (IOException ioe) {
                    //ignore, fall through to the JST lookup below
                }
            }
        }

        // See if we have a JSTClass for this class
        cls = jspEngine.getLoadedJSTClass(name);
        if ( cls != null ) {
            return cls;
        }

        // return not found
        throw new ClassNotFoundException(name);
	}


    private byte[] getClassBytes(String className) throws IOException {
        byte[] buf = null;
        FileInputStream fin = null;

        try{
            File cls = new File(jspEngine.getOutputDir() + File.separatorChar + className + ".class");
            fin = new FileInputStream(cls);
            // Assumes the file fits in an int and that one read fills the buffer; a short read is
            // reported as IOException.
            int length = (int)cls.length();
            buf = new byte[length];
            int read = fin.read(buf);
            if (read != length) {
                throw new IOException();
            }
        }catch(FileNotFoundException fnfe){
            //ignore, just return null below
        }finally{
            if(fin != null){
                fin.close();
            }
        }
        return buf;
    }


    // Constant pool tags from the JVM spec
    final static int CONSTANT_Class = 7;
    final static int CONSTANT_Fieldref = 9;
    final static int CONSTANT_Methodref = 10;
    final static int CONSTANT_InterfaceMethodref = 11;
    final static int CONSTANT_String = 8;
    final static int CONSTANT_Integer = 3;
    final static int CONSTANT_Float = 4;
    final static int CONSTANT_Long = 5;
    final static int CONSTANT_Double = 6;
    final static int CONSTANT_NameAndType = 12;
    final static int CONSTANT_Utf8 = 1;
    final static int CONSTANT_MethodHandle = 15;
    final static int CONSTANT_MethodType = 16;
    final static int CONSTANT_Dynamic = 17;
    final static int CONSTANT_InvokeDynamic = 18;
    final static int CONSTANT_Module = 19;
    final static int CONSTANT_Package = 20;

    /**
     * Returns the value of a class file attribute or null.
     *
     * @param classBytes the byte array containing the class file
     * @param attributeName the name of the attribute, as a String
     * @return a byte[] containing the attribute value, or null if the
     *    attribute was not found
     */
    private static byte[] getClassFileAttribute(byte[] classBytes, String attributeName) {
        try {
            // Walks the class file layout from the JVM spec only far enough to find the named
            // class-level attribute.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(classBytes));
            byte[] attrBytes = null;
            int index = -1;
            
            // Skip stuff we aren't interested in, we get to the constant pool
            in.skip(8);

            // Traverse the constant pool, which contains the attribute key (the attribute name)
            int count = in.readShort();
            // index zero in the constant pool isn't used
            for(int i = 1; i < count; i++){
                // Constants can be of different sizes, traverse 
                int tag = in.readByte();
                switch(tag){
                case CONSTANT_Utf8:
                    // A Utf8 entry is stored as a u2 length plus modified UTF-8 bytes, which is
                    // what readUTF reads.
                    String str = in.readUTF();
                    if (str.equals(attributeName)) {
                        index = i;
                    }
                    break;
                case CONSTANT_Long:
                case CONSTANT_Double:
                    // A Long or Double takes 8 bytes and two pool slots, so it reads two ints and
                    // advances i once more.
                    in.readInt();
                    // Longs occupy two indices
                    i++;
                    // Fall through
                case CONSTANT_Integer:
                case CONSTANT_Float:
                    in.readInt();
                    break;
                case CONSTANT_Class:
                case CONSTANT_String:
                    in.readShort();
                    break;
                case CONSTANT_Fieldref:
                case CONSTANT_Methodref:
                case CONSTANT_InterfaceMethodref:
                case CONSTANT_NameAndType:
                    in.readShort();
                    in.readShort();
                    break;
                case CONSTANT_MethodHandle:
                    in.readByte();
                    in.readShort();
                    break;
                case CONSTANT_MethodType:
                case CONSTANT_Module:
                case CONSTANT_Package:
                    in.readShort();
                    break;
                case CONSTANT_Dynamic:
                case CONSTANT_InvokeDynamic:
                    in.readInt();
                    break;
                default:
                    break;
                }
            }
            if (index == -1) {
                return null;
            }

            // Skip stuff we aren't interested in, get to class attributes
            in.skip(6);
            // Skip interfaces
            for(int i = in.readShort(); i > 0; i--){
                in.readShort();
            }
            // Skip fields
            for(int i = in.readShort(); i > 0; i--){
                // Each field or method has 6 bytes of flags, name and descriptor, followed by its
                // attributes.
                in.skip(6);
                readAttributes(in);
            }
            // Skip methods
            for(int i = in.readShort(); i > 0; i--){
                in.skip(6);
                readAttributes(in);
            }
            for(int i = in.readShort(); i > 0; i--){
                // Counts and indexes are u2 but read as signed shorts, so values above 32767 turn
                // negative.
                int attrIndex = in.readShort();
                int len = in.readInt();
                if (attrIndex == index) {
                    attrBytes = new byte[len];
                    in.readFully(attrBytes);
                } else {
                    in.skip(len);
                }
            }
            return attrBytes;
        } catch (IOException ioe) {
            throw new RuntimeException(ioe.getMessage());
        }
    }

    private static void readAttributes(DataInputStream in) throws IOException {
        short count = in.readShort();
        for (int i = 0; i < count; i++) {
            in.readShort();
            int len = in.readInt();
            in.skipBytes(len);
        }
    }

}
