/*
 * Writes the Java source of a subclass of an entity bean class, named by prefixing "JRun" to the
 * bean's simple class name, into a package directory under a given root. generate opens one
 * PrintWriter and passes it through the helpers in a fixed order: class header, CMP field storage
 * with accessors, CMR accessors that call into the container, ejbSelect bodies, and a
 * setEntityContext override. Reflection on the bean class supplies the return, parameter and
 * exception types that are written out. A missing getter or select method, or an unloadable
 * parameter type, stops generation with a DeploymentException. The other generated members use the
 * jrunCMP20EntityContainer and jrunEntityInstance fields, which only the setEntityContext part
 * declares.
 */
package jrun.ejb;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.EntityContext;

import jrun.deployment.DeploymentException;
import jrun.ejb.metadata.CMPFieldMetaData;
import jrun.ejb.metadata.CMRFieldMetaData;
import jrun.ejb.metadata.EJBRelationMetaData;
import jrun.ejb.metadata.EJBRelationshipRoleMetaData;
import jrun.ejb.metadata.EntityMetaData;
import jrun.ejb.metadata.QueryMetaData;
import jrun.ejb.metadata.QueryMethodMetaData;
import jrun.ejb.metadata.RelationshipRoleSourceMetaData;

import solberel.util.ClassUtil;
import solberel.util.RB;
import solberel.util.StringUtils;

public class EntityGenerator
{
  public static File generate(EntityMetaData entityMetaData, File directory, String packageName)
      throws DeploymentException, IOException
  {
    String packageFileNotation =
      StringUtils.substitute(packageName, ".", File.separator);

    File javaPackage = new File(directory + File.separator + packageFileNotation);
    // Creates the package directory and any missing parents; an existing directory is left as it
    // is.
    javaPackage.mkdirs();

    String beanClassName = entityMetaData.getBeanClass().getName();
    // Keeps the text after the last dot, so "shop.Order" gives "Order" and the file
    // "JRunOrder.java"; with no dot, lastIndexOf returns -1 and the whole name is kept.
    String className = beanClassName.substring(beanClassName.lastIndexOf(".") + 1, beanClassName.length());
    File javaFile = new File(
      javaPackage + File.separator + "JRun" + className + ".java");
    // FileWriter replaces the contents of any file already at this path.
    PrintWriter printWriter = new PrintWriter(new FileWriter(javaFile));

    // The header opens the class body and the brace printed after the last helper closes it, so
    // every member must be written between these two points.
    generateHeader(printWriter, entityMetaData.getBeanClass(), packageName);
    generateCMPFields(printWriter, entityMetaData);
    generateCMRFields(printWriter, entityMetaData);
    generateEJBSelects(printWriter, entityMetaData);
    generateJRunSetEntityContext(printWriter, entityMetaData.getBeanClass());

    printWriter.println("}");
    printWriter.close();

    return javaFile;
  }

  /**
   * The CMP field's type comes from the bean's public no-argument getter, found by upper-casing
   * the first letter of the field name ("price" looks up "getPrice"). getMethod also finds
   * inherited public methods.
   */
  private static void generateCMPField(PrintWriter printWriter, Class entityClass
    , String fieldName)
    throws DeploymentException
  {
    try
    {
      String className = StringUtils.upperCaseFirstInitial(fieldName);
      Method getterMethod = entityClass.getMethod("get" + className);
      String returnType = getReturnType(getterMethod.getReturnType());

      printCMPField(printWriter, returnType, fieldName);
    }
    catch (NoSuchMethodException noSuchMethodException)
    {
      String message = RB.getString(EntityGenerator.class
        , "EntityGenerator.NoSuchGetter", entityClass.toString(), fieldName);
      throw new DeploymentException(message);
    }
  }

  /**
   * The type string is written verbatim into the private field, the getter's return type and the
   * setter's parameter, so it must be valid source text.
   */
  private static void printCMPField(PrintWriter printWriter
    , String returnType, String fieldName)
  {
    String className = StringUtils.upperCaseFirstInitial(fieldName);

    printWriter.println("");
    printWriter.println("    private " + returnType + " " + fieldName + ";");
    printWriter.println("");
    printWriter.println("    public " + returnType + " get" + className + "()");
    printWriter.println("    {");
    printWriter.println("        return " + fieldName + ";");
    printWriter.println("    }");
    printWriter.println("");
    printWriter.print("    public void set" + className);
    printWriter.println("(" + returnType + " " + fieldName + ")");
    printWriter.println("    {");
    printWriter.println("        this." + fieldName + " = " + fieldName + ";");
    printWriter.println("    }");
  }

  /**
   * Class.getName gives a JVM descriptor for arrays (such as "[Ljava.lang.String;"), which is not
   * valid in source, so arrays go through ClassUtil. Any other type uses its plain binary name.
   */
  private static String getReturnType(Class cls)
  {
    if (cls.isArray())
    {
      return ClassUtil.getArrayClassType(cls);
    }

    return cls.getName();
  }

  private static void generateCMPFields(PrintWriter printWriter
    , EntityMetaData entityMetaData) throws DeploymentException
  {
    Iterator iterator = entityMetaData.getCMPFields();

    while (iterator.hasNext())
    {
      CMPFieldMetaData cmpFieldMetaData = (CMPFieldMetaData) iterator.next();
      String fieldName = cmpFieldMetaData.getFieldName();

      generateCMPField(printWriter, entityMetaData.getBeanClass(), fieldName);
    }

    // When the primary key class is unknown, an extra field named by the metadata holds the key.
    // The unqualified "Integer" resolves to java.lang.Integer in the generated source.
    if (entityMetaData.isPrimaryKeyClassUnknown())
    {
      printCMPField(printWriter, "Integer"
        , entityMetaData.getUnknownPrimaryKeyFieldName());
    }
  }

  /**
   * For a Collection or Set getter, the field is a Collection started as an empty ArrayList, and
   * the getter asks the container for the related entities by field name, related EJB name and
   * this instance. For any other return type, the field holds a value of pkClass and the getter
   * resolves it with findRelatedEntity. In both cases the setter hands the new value to setCMR.
   */
  private static void generateCMRField(PrintWriter printWriter
    , Class entityClass, String pkClass, String fieldName, String ejbName)
    throws DeploymentException
  {
    try
    {
      String className = StringUtils.upperCaseFirstInitial(fieldName);
      Method getterMethod = entityClass.getMethod("get" + className);
      // Only the exact names java.util.Collection and java.util.Set select the multi-valued form;
      // every other return type is treated as single-valued.
      String returnType = getterMethod.getReturnType().getName();

      printWriter.println("");

      if (returnType.equals("java.util.Collection"))
      {
        printWriter.println(
          "    private java.util.Collection " + fieldName + " = new java.util.ArrayList();");
      }
      else if (returnType.equals("java.util.Set"))
      {
        printWriter.println(
          "    private java.util.Collection " + fieldName + " = new java.util.ArrayList();");
      }
      else
      {
        printWriter.println(
          "    private " + pkClass + " " + fieldName + ";");
      }

      printWriter.println("");
      printWriter.println("    public " + returnType + " get" + className + "()");
      printWriter.println("    {");

      if (returnType.equals("java.util.Collection")
        || returnType.equals("java.util.Set"))
      {
        printWriter.println("        return (" + returnType + ") "
          + "jrunCMP20EntityContainer.findRelatedEntities(\"" + fieldName + "\""
          + ", \"" + ejbName + "\", jrunEntityInstance);");
      }
      else
      {
        printWriter.println("        return (" + returnType + ") "
          + "jrunCMP20EntityContainer.findRelatedEntity(\""
          + ejbName + "\", " + fieldName + ");");
      }

      printWriter.println("    }");
      printWriter.println("");
      printWriter.println("    public void set" + className
        + "(" + returnType + " " + fieldName + ")");
      printWriter.println("    {");
      printWriter.println("        jrunCMP20EntityContainer.setCMR(\"" + fieldName
        + "\", jrunEntityInstance, " + fieldName + ");");
      printWriter.println("    }");
    }
    catch (NoSuchMethodException noSuchMethodException)
    {
      String message = RB.getString(EntityGenerator.class
        , "EntityGenerator.NoSuchGetter", entityClass.toString(), fieldName);
      throw new DeploymentException(message);
    }
  }

  /**
   * Each relation has a source role and a sink role, and both are checked on their own. A relation
   * whose two roles both name this bean therefore yields two CMR fields. A role with no CMR field
   * is skipped, and the partner role's owner supplies the related EJB name and key class.
   */
  private static void generateCMRFields(PrintWriter printWriter
    , EntityMetaData entityMetaData) throws DeploymentException
  {
    String ejbName = entityMetaData.getEJBName();
    Collection relationships = entityMetaData.getRelationships();
    Iterator iterator = relationships.iterator();

    while (iterator.hasNext())
    {
      EJBRelationMetaData ejbRelationMetaData =
        (EJBRelationMetaData) iterator.next();
      EJBRelationshipRoleMetaData sourceEJBRelationshipRoleMetaData =
        ejbRelationMetaData.getSourceEJBRelationshipRoleMetaData();
      RelationshipRoleSourceMetaData sourceRelationshipRoleSourceMetaData =
        sourceEJBRelationshipRoleMetaData.getRelationshipRoleSourceMetaData();

      if (sourceRelationshipRoleSourceMetaData.getEJBName().equals(ejbName))
      {
        CMRFieldMetaData cmrFieldMetaData =
          sourceEJBRelationshipRoleMetaData.getCMRFieldMetaData();

        if (cmrFieldMetaData != null)
        {
          String fieldName = cmrFieldMetaData.getCMRFieldName();
          String cmrEjbName = sourceEJBRelationshipRoleMetaData.getPartner()
            .getOwner().getEJBName();
          String cmrPkClass = sourceEJBRelationshipRoleMetaData.getPartner()
            .getOwner().getPrimKeyClass();

          // A key class of java.lang.Object is replaced by Integer, the same type as the extra key
          // field written by generateCMPFields.
          if (cmrPkClass.equals("java.lang.Object"))
          {
            cmrPkClass = "java.lang.Integer";
          }

          generateCMRField(printWriter, entityMetaData.getBeanClass()
            , cmrPkClass, fieldName, cmrEjbName);
        }
      }

      EJBRelationshipRoleMetaData sinkEJBRelationshipRoleMetaData =
        ejbRelationMetaData.getSinkEJBRelationshipRoleMetaData();
      RelationshipRoleSourceMetaData sinkRelationshipRoleSourceMetaData =
        sinkEJBRelationshipRoleMetaData.getRelationshipRoleSourceMetaData();

      if (sinkRelationshipRoleSourceMetaData.getEJBName().equals(ejbName))
      {
        CMRFieldMetaData cmrFieldMetaData =
          sinkEJBRelationshipRoleMetaData.getCMRFieldMetaData();

        if (cmrFieldMetaData != null)
        {
          String fieldName = cmrFieldMetaData.getCMRFieldName();
          String cmrEjbName = sinkEJBRelationshipRoleMetaData.getPartner()
            .getOwner().getEJBName();
          String cmrPkClass = sinkEJBRelationshipRoleMetaData.getPartner()
            .getOwner().getPrimKeyClass();

          if (cmrPkClass.equals("java.lang.Object"))
          {
            cmrPkClass = "java.lang.Integer";
          }

          generateCMRField(printWriter, entityMetaData.getBeanClass()
            , cmrPkClass, fieldName, cmrEjbName);
        }
      }
    }
  }

  /**
   * Only queries whose method name starts with "ejbSelect" get a body; other queries are skipped
   * here. Declared parameter type names are loaded through the thread's context class loader, and
   * the bean's public method with exactly those types is looked up.
   */
  private static void generateEJBSelects(PrintWriter printWriter
    , EntityMetaData entityMetaData) throws DeploymentException
  {
    Iterator queryIterator = entityMetaData.getQueries();

    while (queryIterator.hasNext())
    {
      QueryMetaData queryMetaData = (QueryMetaData) queryIterator.next();
      QueryMethodMetaData queryMethodMetaData = queryMetaData.getQueryMethodMetaData();

      if (queryMethodMetaData.getMethodName().startsWith("ejbSelect"))
      {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        Collection parameterTypeList = new ArrayList();
        Iterator methodParamIterator = queryMethodMetaData.getMethodParamsMetaData().getMethodParams();

        while (methodParamIterator.hasNext())
        {
          String parameterType = (String) methodParamIterator.next();

          try
          {
            parameterTypeList.add(loadParameterType(classLoader, parameterType));
          }
          catch (ClassNotFoundException classNotFoundException)
          {
            String message = RB.getString(EntityGenerator.class
              , "EntityGenerator.ParamTypeNotFound", parameterType
              , queryMethodMetaData.getMethodName());
            throw new DeploymentException(message);
          }
        }

        // The list is copied into an array because getMethod takes the parameter types as Class[].
        Class[] parameterTypes = new Class[parameterTypeList.size()];
        parameterTypeList.toArray(parameterTypes);

        try
        {
          Method ejbSelectMethod = entityMetaData.getBeanClass().getMethod(
            queryMethodMetaData.getMethodName(), parameterTypes);

          generateEJBSelect(printWriter, ejbSelectMethod);
        }
        catch (NoSuchMethodException noSuchMethodException)
        {
          String message = RB.getString(EntityGenerator.class
            , "EntityGenerator.MethodNotFound", queryMethodMetaData.getMethodName());
          throw new DeploymentException(message);
        }
      }
    }
  }

  /**
   * ClassLoader.loadClass cannot resolve primitive names such as "int", so the name is first
   * compared with each primitive's Class name. Only names that match none of the eight are loaded.
   */
  private static Class loadParameterType(ClassLoader classLoader, String name)
    throws ClassNotFoundException
  {
    Class[] primitives = {boolean.class, byte.class, char.class, short.class
      , int.class, long.class, float.class, double.class};

    for (int i = 0; i < primitives.length; i++)
    {
      if (primitives[i].getName().equals(name))
      {
        return primitives[i];
      }
    }

    return classLoader.loadClass(name);
  }

  /**
   * Writes a public method with the select method's return type and name, with parameters named
   * parameter0, parameter1 and so on. For ejbSelectTotal(int, java.lang.String), this gives "int
   * parameter0, java.lang.String parameter1". The body looks up the method on its runtime class,
   * packs the parameters into an array, and passes them to the container.
   */
  private static void generateEJBSelect(PrintWriter printWriter
    , Method ejbSelectMethod)
  {
    printWriter.println("");
    printWriter.print("    public ");
    printWriter.print(ejbSelectMethod.getReturnType().getName());
    printWriter.print(" ");
    printWriter.print(ejbSelectMethod.getName());
    printWriter.print("(");

    Class parameterTypes[] = ejbSelectMethod.getParameterTypes();

    for (int i = 0; i < parameterTypes.length; i++)
    {
      String className = parameterTypes[i].getName();

      printWriter.print(className + " parameter" + i);

      if (i + 1 < parameterTypes.length)
      {
        printWriter.print(", ");
      }
    }

    printWriter.println(")");
    printWriter.print("        throws ");

    Class exceptionTypes[] = ejbSelectMethod.getExceptionTypes();

    for (int i = 0; i < exceptionTypes.length; i++)
    {
      String className = exceptionTypes[i].getName();

      printWriter.print(className);

      if (i + 1 < exceptionTypes.length)
      {
        printWriter.print(", ");
      }
      else
      {
        // The newline is written only after the last exception, which ends the throws line.
        printWriter.println("");
      }
    }

    printWriter.println("    {");
    // The class literals repeat the declared parameter types so the generated code can look up the
    // same method at runtime.
    printWriter.print("        Class[] parameterTypes = new Class[] {");

    for (int i = 0; i < parameterTypes.length; i++)
    {
      printWriter.print(parameterTypes[i].getName() + ".class");

      if (i + 1 < parameterTypes.length)
      {
        printWriter.print(", ");
      }
    }

    printWriter.println("};");
    printWriter.println("");
    printWriter.println("        java.lang.reflect.Method method = null;");
    printWriter.println("");
    printWriter.println("        try");
    printWriter.println("        {");
    printWriter.println("            method = getClass().getMethod(\""
      + ejbSelectMethod.getName() + "\", parameterTypes);");
    printWriter.println("        }");
    printWriter.println("        catch (NoSuchMethodException noSuchMethodException)");
    printWriter.println("        {");
    printWriter.println("            noSuchMethodException.printStackTrace();");
    printWriter.println("        }");
    printWriter.println("");
    printWriter.println("");

    // With no parameters the generated code passes null rather than an empty array.
    if (parameterTypes.length > 0)
    {
      printWriter.println("        Object[] arguments = new Object["
        + parameterTypes.length + "];");
      printWriter.println("");

      for (int i = 0; i < parameterTypes.length; i++)
      {
        printWriter.println("        arguments[" + i + "] = parameter" + i + ";");
      }
    }
    else
    {
      printWriter.println("        Object[] arguments = null;");
    }

    printWriter.println("");

    // The return type is compared by exact class, so Collection and Set have their own container
    // calls, and any other type, including other collection types, goes through selectObject with
    // a cast.
    if (ejbSelectMethod.getReturnType().equals(java.util.Collection.class))
    {
      printWriter.println(
        "        return jrunCMP20EntityContainer.selectCollection("
        + "method, arguments, jrunEntityInstance);");
    }
    else if (ejbSelectMethod.getReturnType().equals(java.util.Set.class))
    {
      printWriter.println(
        "        return jrunCMP20EntityContainer.selectSet("
        + "method, arguments, jrunEntityInstance);");
    }
    else
    {
      printWriter.print("        return (" + ejbSelectMethod.getReturnType().getName());
      printWriter.println(") jrunCMP20EntityContainer.selectObject("
        + "method, arguments, jrunEntityInstance);");
    }

    printWriter.println("    }");
  }

  /**
   * Writes the package line, an import of the bean class and the class declaration extending it.
   * The opening brace is left unclosed for the later members.
   */
  private static void generateHeader(PrintWriter printWriter
    , Class entityClass, String packageName)
  {
    printWriter.println("package " + packageName + ";");
    printWriter.println("");
    printWriter.println("import " + entityClass.getName() + ";");

    String entityClassName = entityClass.getName();
    String className = entityClassName.substring(entityClassName.lastIndexOf(".") + 1, entityClassName.length());

    printWriter.println("");
    printWriter.println("public class JRun" + className + " extends "
      + entityClass.getName());
    printWriter.println("{");
  }

  /**
   * Writes the two fields that the CMR and select code relies on, and a setEntityContext override.
   * The override calls super, then casts the context to EntityInstanceContext to read the
   * container and instance. The throws clause copies the bean's own setEntityContext exceptions.
   * If the bean has no public setEntityContext(EntityContext), the stack trace is printed and the
   * body is not written.
   */
  private static void generateJRunSetEntityContext(PrintWriter printWriter
    , Class entityClass)
  {
    try
    {
      printWriter.println("");
      printWriter.println(
        "    private jrun.ejb.EntityInstance jrunEntityInstance;");
      printWriter.println(
        "    private jrun.ejb.CMP20EntityContainer jrunCMP20EntityContainer;");
      printWriter.println("");
      printWriter.println(
        "    public void setEntityContext(javax.ejb.EntityContext entityContext)");

      Method setEntityContextMethod =
        entityClass.getMethod("setEntityContext",
          new Class[] {EntityContext.class});
      Class exceptionTypes[] = setEntityContextMethod.getExceptionTypes();

      // getExceptionTypes returns an empty array when nothing is declared, and in that case no
      // throws clause is written.
      if ((exceptionTypes != null) && (exceptionTypes.length) > 0)
      {
        printWriter.print("    throws ");

        for (int i = 0; i < exceptionTypes.length; i++)
        {
          printWriter.print(exceptionTypes[i].getName());

          if (i + 1 < exceptionTypes.length)
          {
            printWriter.print(", ");
          }
        }

        printWriter.println("");
      }

      printWriter.println("    {");
      printWriter.println("        super.setEntityContext(entityContext);");
      printWriter.println(
        "        jrun.ejb.EntityInstanceContext entityInstanceContext = ");
      printWriter.println(
        "            (jrun.ejb.EntityInstanceContext) entityContext;");
      printWriter.println(
        "        this.jrunCMP20EntityContainer = (jrun.ejb.CMP20EntityContainer) ");
      printWriter.println(
        "            entityInstanceContext.getEJBContainer();");
      printWriter.println(
        "        this.jrunEntityInstance = (jrun.ejb.EntityInstance)");
      printWriter.println(
        "            entityInstanceContext.getInstance();");
      printWriter.println("    }");
    }
    catch (NoSuchMethodException noSuchMethodException)
    {
      noSuchMethodException.printStackTrace();
    }
  }

  /**
   * Builds "jrun." + package + ".JRun" + simple name, so "shop.Order" gives "jrun.shop.JRunOrder".
   * The name must contain a dot, because otherwise substring(0, -1) throws
   * StringIndexOutOfBoundsException.
   */
  public static String getJRunClassName(String ejbClass)
  {
    StringBuffer jrunClass = new StringBuffer();
    jrunClass.append("jrun.");
    jrunClass.append(ejbClass.substring(0, ejbClass.lastIndexOf('.')));
    jrunClass.append(".JRun");
    jrunClass.append(ejbClass.substring(ejbClass.lastIndexOf('.') + 1, ejbClass.length()));
    return jrunClass.toString();
  }
}
