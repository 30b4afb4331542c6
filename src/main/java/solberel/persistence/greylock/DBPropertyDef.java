/*
 * Describes one property of a DBTypeDef: its type name, JDBC code, reference kind (primitive, Java
 * object, embedded or referenced) and flags such as required, array, indexed and searchable. Three
 * static tables, built once at class load, link type names, wrapper/Date/String/Object classes and
 * internal JDBC codes. setType and setJdbcType use these tables to keep _type and _jdbcType in
 * step, and getTypeClass resolves the Java class lazily. validateValue checks a value against the
 * definition and recurses into embedded type definitions. The static quoteIfString methods render
 * a value as an SQL literal chosen by JDBC code.
 */
package solberel.persistence.greylock;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import solberel.persistence.TypeMappingMetaData;
import solberel.util.Base64;
import solberel.util.StringUtils;

/**
* This is the metadata for DBTypeDef properties
*/
public class DBPropertyDef extends BaseDB implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Maps each type name, and each matching wrapper, Date, String or Object class name, to an
     * internal negative code; both keys share one Integer, so "int" and "java.lang.Integer" give
     * the same code, and int, byte and short all share one code, so the code alone cannot tell
     * them apart.
     */
    public static Map _jdbcTypes = new HashMap();
    /**
     * Type name to Java class, read by getTypeClass before it tries any class-loader lookup.
     */
    public static Map _types = new HashMap();
    /**
     * Reverse of _types (class to type name), used by setJdbcType to derive _type from a JDBC
     * code.
     */
    public static Map _cfTypes = new HashMap();
    public static final String DATETIME = "datetime";
    public static final String CHARACTER = "char";
    public static final String BOOL = "boolean";
    public static final String INT = "int";
    public static final String DBL = "double";
    public static final String FLT = "float";
    public static final String BTE = "byte";
    public static final String SHT = "short";
    public static final String STR = "string";
    public static final String LNG = "long";
    public static final String OBJ = "object";
    /**
     * Reference kinds held in _refType; only embedded and reference count as user-defined types in
     * isUDT, and each gets its own rule in validateValue.
     */
    public static final int REF_TYPE_REFERENCE = 4;
    public static final int REF_TYPE_EMBEDDED = 3;
    public static final int REF_TYPE_JAVAOBJECT = 2;
    public static final int REF_TYPE_PRIMITIVE = 1;
    public static final int DELETE = 1;
    public static final int NEW = 2;
    public static final int CHANGED = 3;
    /**
     * Cached by getTypeClass on the first successful resolution; null means not yet resolved or
     * not resolvable.
     */
    private Class _typeClass;
    private String _type;
    private Object _defaultValue;
    private boolean _isRequired = false;
    private boolean _isArray = false;
    private boolean _isIndexed = false;
    private boolean _isSearchable = false;
    private String _description;
    private String _displayName;
    /**
     * Defaults to primitive, so constructors that only call setType resolve the JDBC code through
     * the name table.
     */
    private int _refType = REF_TYPE_PRIMITIVE;
    private DBTypeDef _tDef = null;
    private String _name;
    /**
     * Stays 0 until setJdbcType runs; setType leaves it unchanged when the type name is unknown.
     */
    private int _jdbcType = 0;
    static {
        Integer bit = new Integer(-10);
        Integer integer = new Integer(-20);
        Integer byt = new Integer(-20);
        Integer sho = new Integer(-20);
        Integer bigint = new Integer(-30);
        Integer flt = new Integer(-40);
        Integer dbl = new Integer(-50);
        Integer varchar = new Integer(-60);
        Integer character = new Integer(-70);
        Integer tstamp = new Integer(-80);
        Integer object = new Integer(-90);
        _jdbcTypes.put(BOOL,bit);
        _jdbcTypes.put(SHT,sho);
        _jdbcTypes.put(BTE,byt);
        _jdbcTypes.put(INT,integer);
        _jdbcTypes.put(LNG,bigint);
        _jdbcTypes.put(FLT,flt);
        _jdbcTypes.put(DBL,dbl);
        _jdbcTypes.put(STR,varchar);
        _jdbcTypes.put(CHARACTER,character);
        _jdbcTypes.put(DATETIME,tstamp);
        _jdbcTypes.put(OBJ,object);
        _jdbcTypes.put(Boolean.class.getName(),bit);
        _jdbcTypes.put(Short.class.getName(),sho);
        _jdbcTypes.put(Byte.class.getName(),byt);
        _jdbcTypes.put(Date.class.getName(),tstamp);
        _jdbcTypes.put(Integer.class.getName(),integer);
        _jdbcTypes.put(Long.class.getName(),bigint);
        _jdbcTypes.put(Float.class.getName(),flt);
        _jdbcTypes.put(Double.class.getName(),dbl);
        _jdbcTypes.put(Character.class.getName(),character);
        _jdbcTypes.put(String.class.getName(),varchar);
        _jdbcTypes.put(Object.class.getName(),object);
        _types.put(BOOL,Boolean.class);
        _types.put(INT,Integer.class);
        _types.put(SHT,Short.class);
        _types.put(BTE,Byte.class);
        _types.put(LNG,Long.class); 
        _types.put(FLT,Float.class); 
        _types.put(DBL,Double.class); 
        _types.put(CHARACTER,Character.class); 
        _types.put(STR,String.class); 
        _types.put(DATETIME,Date.class); 
        _types.put(OBJ,Object.class); 
        _cfTypes.put(Byte.class,BTE);
        _cfTypes.put(Character.class,CHARACTER);
        _cfTypes.put(Short.class,SHT);
        _cfTypes.put(Boolean.class,BOOL);
        _cfTypes.put(Integer.class,INT);
        _cfTypes.put(Long.class,LNG);
        _cfTypes.put(Float.class,FLT);
        _cfTypes.put(Double.class,DBL);
        _cfTypes.put(Date.class,DATETIME);
        _cfTypes.put(Object.class,OBJ);
        _cfTypes.put(String.class,STR);
    }
    public DBPropertyDef() {
    }
    /**
     * Sets the code first; _type then comes from _cfTypes through the column metadata's Java type,
     * and is null if that class has no entry.
     */
    public DBPropertyDef(int type) {
        setJdbcType(type);
    }
    public DBPropertyDef(String type) {
        setType(type);
    }
    public DBPropertyDef(String type,String name) {
        setType(type);
        setName(name);
    }
    /**
     * refType must be set before the type definition, because setDBTypeDef calls setType, and for
     * a reference that returns VARCHAR straight away; with the default primitive kind the type's
     * name would be looked up in _jdbcTypes, miss, and leave _jdbcType at 0.
     */
    public DBPropertyDef(DBTypeDef tDef,int refType) {
        setRefType(refType);
        setDBTypeDef(tDef);
    }
    public DBPropertyDef(String type,boolean required,Object defaultVal) {
        setType(type);
        setRequired(required);
        setDefaultValue(defaultVal);
    }
    public DBPropertyDef(String type,boolean required,Object defaultVal,String displayName,String description) {
        setType(type);
        setRequired(required);
        setDefaultValue(defaultVal);
        setDisplayName(displayName);
        setDescription(description);
    }
    public DBPropertyDef(String type,boolean required,Object defaultVal,boolean isIndexed,
        boolean isSearchable,boolean isArray) {
        setType(type);
        setRequired(required);
        setDefaultValue(defaultVal);
        setIndexed(isIndexed);
        setSearchable(isSearchable);
        setArray(isArray);
    }
    public DBPropertyDef(String type,boolean required,Object defaultVal,boolean isIndexed,boolean
    isSearchable,boolean isArray,String displayName,String description) {
        setType(type);
        setRequired(required);
        setDefaultValue(defaultVal);
        setDisplayName(displayName);
        setDescription(description);
        setIndexed(isIndexed);
        setSearchable(isSearchable);
        setArray(isArray);
    }
    public boolean isUDT() {
        if(getRefType() == REF_TYPE_EMBEDDED || getRefType() == REF_TYPE_REFERENCE) {
            return true;
        }
        return false;
    }
    public Object getDefaultValue() {
        return _defaultValue;
    }
    public String getDescription() {
        return _description;
    }
    public String getDisplayName() {
        return _displayName;
    }
    public String getType() {
        return _type;
    }
    public DBTypeDef getDBTypeDef() {
        return _tDef;
    }
    public boolean isArray() {
        return _isArray;
    }
    public boolean isIndexed() {
        return _isIndexed;
    }
    public boolean isSearchable() {
        return _isSearchable;
    }
    public boolean isRequired() {
        return _isRequired;
    }
    /**
     * Uses the type's name as _type, so tDef must be non-null; its name is read before the field
     * is stored.
     */
    public void setDBTypeDef(DBTypeDef tDef){ 
        setType(tDef.getName());
        _tDef = tDef;
    }
    public void setDefaultValue(Object val) {
        _defaultValue = val;
    }
    public void setDescription(String desc) {
        _description = desc;
    }
    public void setDisplayName(String dName) {
        _displayName = dName;
    }
    public void setArray(boolean b) {
        _isArray = b;
    }
    /**
     * A null Boolean throws NullPointerException on unboxing; the String overloads instead treat
     * null, or anything other than a case-insensitive "true", as false, and the same holds for the
     * indexed, searchable and required setters.
     */
    public void setArray(Boolean b) {
        _isArray = b.booleanValue();
    }
    public void setArray(String b) {
        _isArray = Boolean.valueOf(b).booleanValue();
    }

    public void setIndexed(boolean b) {
        _isIndexed = b;
    }
    public void setIndexed(Boolean b) {
        _isIndexed = b.booleanValue();
    }
    public void setIndexed(String b) {
        _isIndexed = Boolean.valueOf(b).booleanValue();
    }
    public void setSearchable(boolean b) {
        _isSearchable = b;
    }
    public void setSearchable(Boolean b) {
        _isSearchable = b.booleanValue();
    }
    public void setSearchable(String b) {
        _isSearchable = Boolean.valueOf(b).booleanValue();
    }
    public void setRequired(boolean b) {
        _isRequired = b;
    }
    public void setRequired(Boolean b) {
        _isRequired = b.booleanValue();
    }
    public void setRequired(String b) {
        _isRequired = Boolean.valueOf(b).booleanValue();
    }
    /**
     * The refType shortcut wins over the argument, so a reference gives VARCHAR whatever the name;
     * otherwise the name must be a key in _jdbcTypes, such as "long" or "java.lang.Long", or
     * InvalidJDBCTypeException is thrown.
     */
    public int getJdbcTypeForCFODBType(String type) throws Exception {
        int ref = getJdbcDataTypeForUDT(getRefType());
        if(ref != -1) {
            return ref;
        }
        Integer i = (Integer) _jdbcTypes.get(type);
        if (i == null) {
            throw new CFODBColumnMetaData.InvalidJDBCTypeException(type);
        }
        return i.intValue();
    }
    /**
     * A reference is stored with the SQL type that the mapping gives for Integer; other kinds use
     * the class from getTypeClass, which may be null for an unresolvable type. The mapping comes
     * from DBStoreManager, so its init must already have set it.
     */
    public String getSqlType() {
        TypeMappingMetaData tmd = DBStoreManager.getTypeMappingMetaData();
        if(getRefType() == REF_TYPE_REFERENCE) {
            return tmd.getSQLTypeForJavaType(Integer.class);
        }
        return tmd.getSQLTypeForJavaType(getTypeClass());
    }
    /**
     * Returns -1 as a no-override marker; embedded, primitive and Java object kinds fall through
     * to the name lookup.
     */
    protected static int getJdbcDataTypeForUDT(int refType) {
        switch(refType) {
            case REF_TYPE_REFERENCE:
                return VARCHAR;
            default:
                return -1;
        }
    }
    public void setJdbcType(int type) {
        _jdbcType = type;
        // Converts the code to a Java class with CFODBColumnMetaData.getJavaType, then to a type
        // name; a class missing from _cfTypes gives null.
        _type = (String)_cfTypes.get(CFODBColumnMetaData.getJavaType(type));
    }
    /**
     * Any lookup failure is swallowed, and _type is then overwritten with the argument, so _type
     * ends up equal to it even when setJdbcType stored another name. Example:
     * setType("java.lang.Integer") sets _jdbcType to the int code, then sets _type back to
     * "java.lang.Integer".
     */
    public void setType(String type) {
        try {
         setJdbcType(getJdbcTypeForCFODBType(type));
        }
        catch(Exception  e) {
        }
        _type = type;
    }
    public int getJdbcType() {
        return _jdbcType;
    }
    public int getRefType() {
        return _refType;
    }
    /**
     * Non-numeric text is rethrown wrapped in InternalException; "4" gives REF_TYPE_REFERENCE.
     */
    public void setRefType(String refType)  throws Exception {
        try {
         _refType = Integer.parseInt(refType);
        }
        catch(NumberFormatException e) {
            throw new InternalException(e);
        }
    }
     public void setRefType(int type) {
        _refType = type;
    }
    public void setRefType(Integer type) {
        _refType = type.intValue();
    }
    public void setName(String name) {
        _name = name;
    }
    public String getName() {
        return _name;
    }
    /**
     * A null value fails for required properties and for arrays alike, so an array property can
     * never be null, even when it is optional. Arrays must arrive as a List, and each element is
     * checked on its own; an empty list passes, and a non-List such as an Object[] fails with
     * java.util.List named as the expected type.
     */
    public void validateValue(Object val) throws Exception {
        if(val == null) {
            if(isRequired()) {
                throw new NullRequiredPropertyException();
            }
            if(isArray()) {
                throw new NullRequiredPropertyException();
            }
            return;
        }
        if(!isArray()) {
            isCompatibleElement(val);
        }
        else {
            if(val instanceof List) {
                List list = (List) val;
                Iterator it = list.iterator();
                while(it.hasNext()) {
                    Object o = it.next();
                    isCompatibleElement(o);
                }
            }
            else {
                WrongTypeException ex = new WrongTypeException();
                ex.setInvalidPropertyTypeName(val.getClass().getName());
                ex.setPropertyTypeName(List.class.getName());
                throw ex;
            }
        }
    }
   /**
    * Returns nothing and signals a mismatch only by throwing. Embedded values must be Maps and are
    * checked against every property name the embedded DBTypeDef lists; an absent key gives null
    * from Map.get, so a missing required sub-property fails.
    */
   private void isCompatibleElement(Object val) throws Exception {
        if(getRefType() == DBPropertyDef.REF_TYPE_EMBEDDED) {
            if(!(val instanceof Map)) {
                WrongTypeException ex = new WrongTypeException();
                ex.setInvalidPropertyTypeName(val.getClass().getName());
                ex.setPropertyTypeName(Map.class.getName());
                throw ex;
            }
            Map props = (Map) val;
            DBTypeDef tDef = getDBTypeDef();
            Iterator it = tDef.listPropertyNames();
            while(it.hasNext()) {
                String pName = (String) it.next();
                DBPropertyDef pDef = tDef.getProperty(pName);
                pDef.validateValue(props.get(pName));
            }
        }
        else if(getRefType() == DBPropertyDef.REF_TYPE_REFERENCE) {
            // References must be given as Strings; their content is not checked here.
            if(!(val instanceof String)) {
                WrongTypeException ex = new WrongTypeException();
                ex.setInvalidPropertyTypeName(val.getClass().getName());
                ex.setPropertyTypeName(String.class.getName());
                throw ex;
            }
        }
        else {
            // Primitive and Java object kinds accept an instance of the resolved class or any
            // String. Example: for type "int", Integer 5 and "5" both pass, but Long 5L throws
            // WrongTypeException naming java.lang.Long against "int". An unresolvable type name
            // raises InternalException wrapping ClassNotFoundException.
            Class cls = getTypeClass();
            if(cls == null) {
                throw new InternalException(new ClassNotFoundException(getType()));
            }
            if(!(cls.isAssignableFrom(val.getClass())) && !(val instanceof String)) {
                WrongTypeException ex = new WrongTypeException();
                ex.setInvalidPropertyTypeName(val.getClass().getName());
                ex.setPropertyTypeName(getType());
                throw ex;
            }
        }
    }
    /**
     * Checks the short-name table first, then treats the type as a fully qualified class name for
     * the class loader; a miss leaves the cache null, so the next call tries again.
     */
    public java.lang.Class getTypeClass() {
        if (_typeClass == null) {
            _typeClass = (Class) _types.get(getType());
            if (_typeClass == null) {
                try {
                    _typeClass = getClass().getClassLoader().loadClass(getType());
                } catch (ClassNotFoundException nfe) {
                }
            }
        }
        return _typeClass;
    }
    /**
     * The argument must be a Boolean: any other type raises ClassCastException and null raises
     * NullPointerException; true gives 1 and false gives 0.
     */
    public static short getBooleanAsBit(Object bool) throws Exception {
        short ret = 0;
        Boolean bo = (Boolean) bool;
        if(bo.booleanValue()) {
            ret = 1;
        }
        return ret;
    }
    /**
     * The argument must be a java.util.Date; its numeric form comes from DateTransformer.
     */
    public static double getDateTime(Object date) throws Exception {
        return DateTransformer.getDateDouble((Date) date);
    }
    /**
     * Picks the code from the exact runtime class name, so subclasses and unlisted classes fall
     * back to the object code; null skips the lookup and renders as NULL.
     */
    public static String quoteIfString(Object val) throws Exception {
        int type = 0;
        if(val != null) {
            Integer typeObject = (Integer) _jdbcTypes.get(val.getClass().getName());
            if(typeObject == null) {
                typeObject = (Integer) _jdbcTypes.get(OBJ);
            }
            type = typeObject.intValue();
        }
        return quoteIfString(val,type);
    }

    /**
     * Where both are listed, each branch accepts either the BaseDB constant or the java.sql.Types
     * code; TINYINT matches only the java.sql.Types code, while TIMESTAMP and BIT match only the
     * BaseDB constants. Numbers are parsed from toString and printed again, so "007" as INTEGER
     * gives "7" and "1" as FLOAT gives "1.0"; text that does not parse throws
     * NumberFormatException. An unmatched code returns null rather than a literal.
     */
    public static String quoteIfString(Object val, int jdbcType) throws Exception {

        if(val == null) {
            return "NULL";
        }
        if (jdbcType == BLOB
            || jdbcType == Types.BLOB) { //object, blob
            // The whole value is Base64-encoded and then wrapped in single quotes.
            return "'" + Base64.toBase64(val) + "'";
        } else if ((jdbcType == INTEGER)
            || (jdbcType == Types.INTEGER)) { //int, Integer
            Integer i = new Integer(val.toString());
            return i.toString();
        } else if (jdbcType == Types.TINYINT) { //tinyint
            Byte b = new Byte(val.toString());
            return b.toString();
        } else if (jdbcType == TIMESTAMP) { //datetime
            return getDateTime(val)+"";
        } else if ((jdbcType == FLOAT)
            || (jdbcType == Types.FLOAT)) { //float
            Float flt = new Float(val.toString());
            return flt.toString();
        } else if ((jdbcType == DOUBLE)
            || (jdbcType == Types.DOUBLE)) { //double
            Double d = new Double(val.toString());
            return d.toString();
        } else if ((jdbcType == SHORT)
            || (jdbcType == Types.SMALLINT)) { //small int
            Short s = new Short(val.toString());
            return s.toString();
        } else if ((jdbcType == BIGINT)
            || (jdbcType == Types.BIGINT)) { //long, bigint
            Long l = new Long(val.toString());
            return l.toString();
        } else if (jdbcType == BIT) { //bit
            return getBooleanAsBit(val) + "";
        } else if ((jdbcType == VARCHAR)
            || (jdbcType == Types.VARCHAR)) { //varchar, string
            // Apostrophes are escaped by StringUtils before the text is wrapped in single quotes.
            return "'" + StringUtils.escapeApostrophe(val.toString()) + "'";
        } else if ((jdbcType == CHAR)
            || (jdbcType == Types.CHAR)) { //char, character
            return "'" + StringUtils.escapeApostrophe(val.toString()) + "'";
        }
        else {
            return null;
        }
    }


    @Override
    public String toString() {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.println("");
        pw.print("Property Name: ");
        pw.println(getName());
        pw.print("Property Type: ");
        pw.println(getType());
        pw.print("Required\t: ");
        pw.println(isRequired());
        pw.print("Arrayed: ");
        pw.println(isArray());
        pw.print("Searchable: ");
        pw.println(isSearchable());
        pw.print("Indexed: ");
        pw.println(isIndexed());
        pw.print("refType: ");
        // An unknown refType prints nothing, leaving the refType line empty.
        switch(getRefType()) {
            case REF_TYPE_PRIMITIVE:
                pw.println("primitive");
                break;
            case REF_TYPE_JAVAOBJECT:
                pw.println("java");
                break;
            case REF_TYPE_EMBEDDED:
                pw.println("embedded");
                break;
            case REF_TYPE_REFERENCE:
                pw.println("referenced");
                break;
        }
        pw.flush();
        return (sw.toString());
    }
}
