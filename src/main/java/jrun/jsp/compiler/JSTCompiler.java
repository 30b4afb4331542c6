/*
 * Compiles a JST tag file into a tag handler class by running the JSP compiler with an extra
 * directive visitor at the head of its visitor list. compile() first fetches or creates the
 * library's JSTTagInfo for this page, and the directive callbacks then record attributes,
 * variables and tag type in it while adding generated field and setter declarations to the parse
 * tree. When the root node is visited, the attribute table, the variable table with
 * getVariableInfo, and a service-hook wrapper are appended as class-level declarations. The
 * generated class extends JSTTag unless a tag directive picks another base, and always implements
 * SingleThreadModel.
 */
package jrun.jsp.compiler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.VariableInfo;

import jrun.jsp.JSPEngine;
import jrun.jsp.TranslationContext;
import jrun.jsp.parser.JSPParser;
import jrun.jsp.parser.JSTVisitor;
import jrun.jsp.parser.ParseException;
import jrun.jsp.parser.SimpleNode;
import jrun.jsp.runtime.JSTVariableInfo;

public class JSTCompiler extends JSPCompiler {

  /**
   * The generated class declares a public static TagAttributeInfo[] under this name, and
   * JSTTagInfo.setClass reads it reflectively to rebuild the attribute list from a compiled class.
   */
  public static final String ATTRIBUTES_FIELD="JRUN_JST_ATTRIBUTES"; //name of field in generated tag handler class
  /**
   * Set in compile() before super.compile(), because the directive handler's callbacks dereference
   * it during the parse.
   */
  private JSTTagInfo tagInfo;
  private JSTTagLibraryInfo tli;

  public JSTCompiler(JSPEngine jspEngine,TranslationContext tc,JSTTagLibraryInfo tli) {
    super(jspEngine,tc);
    // Index 0 puts the JST handler ahead of any visitors already in the list.
    this.visitors.add(0,new JSTDirectiveHandler());
    this.tli=tli;
  }

  public void compile() throws ParseException, IOException, CompilerException {
    String pagePath=context.getPagePath();
    String tagName=Utils.getJSTTagName(pagePath);
    // A tag already known to the library is reused, but reset() clears its attributes, variables
    // and TagExtraInfo so that only directives seen in this translation survive; a new one is
    // registered in the library's map by createJSTTagInfo.
    this.tagInfo=tli.getLoadedTag(tagName);
    if(this.tagInfo==null) {
      this.tagInfo=tli.createJSTTagInfo(pagePath,tagName);
    } else {
      this.tagInfo.reset();
    }
    super.compile(); //now run the compile
  }

  // generates the static TagAttributeInfo table of the tag's attributes
  private SimpleNode tagAttributesList(TagAttributeInfo[] tais) {
    SimpleNode n=new SimpleNode(JSPParser.JJTDECLARATION);
    StringBuffer decl=new StringBuffer();
    decl.append("public static TagAttributeInfo[] ");
    decl.append(ATTRIBUTES_FIELD);
    decl.append("= {");
    for(int i=0; i<tais.length; i++) {
      decl.append("new TagAttributeInfo(");
      decl.append('"');
      decl.append(tais[i].getName());
      decl.append('"');
      decl.append(',');
      decl.append(String.valueOf(tais[i].isRequired()));
      decl.append(',');
      decl.append('"');
      decl.append(tais[i].getTypeName());
      decl.append('"');
      decl.append(',');
      decl.append(String.valueOf(tais[i].canBeRequestTime()));
      decl.append(')');
      if(i+1<tais.length) decl.append(',');
    }
    decl.append("};");
    decl.append(LINE_SEP);
    n.setText(decl.toString());
    return n;
  }
  
  // generates the static variable table and a getVariableInfo() that filters it
  private SimpleNode tagVariables(List vars) {
    SimpleNode n=new SimpleNode(JSPParser.JJTDECLARATION);
    StringBuffer decl=new StringBuffer();
    decl.append("private static final jrun.jsp.runtime.JSTVariableInfo[] __variables = new jrun.jsp.runtime.JSTVariableInfo[] { ");
    decl.append(LINE_SEP);
    Iterator i=vars.iterator();
    while(i.hasNext()) {
      JSTVariableInfo vi=(JSTVariableInfo)i.next();
      decl.append("new jrun.jsp.runtime.JSTVariableInfo(");
      decl.append(prepareStringLiteral(vi.getVarName())).append(", ");
      decl.append(prepareStringLiteral(vi.getAttributeName())).append(", ");
      decl.append(prepareStringLiteral(vi.getClassName())).append(", ");
      decl.append(String.valueOf(vi.getDeclare())).append(", ");
      switch(vi.getScope()) {
      case VariableInfo.NESTED:
	decl.append("VariableInfo.NESTED");
	break;
      case VariableInfo.AT_BEGIN:
	decl.append("VariableInfo.AT_BEGIN");
	break;
      case VariableInfo.AT_END:
	decl.append("VariableInfo.AT_END");
	break;
      }
      decl.append("), ");
      decl.append(LINE_SEP);
    }
    decl.append("};");
    decl.append(LINE_SEP);
    decl.append("public VariableInfo[] getVariableInfo(TagData td)").append(LINE_SEP);
    decl.append("{").append(LINE_SEP);
    decl.append("return filterVariables(__variables, td);").append(LINE_SEP);
    decl.append("}").append(LINE_SEP);
    n.setText(decl.toString());
    return n;
  }

  /**
   * A null value is emitted as the null literal so the generated constructor receives null rather
   * than the text "null" in quotes.
   */
  private String prepareStringLiteral(String s) {
    if(s==null) return "null";
    return '"'+s+'"';
  }

  /**
   * Default base class; tagType can replace it by recording an extends page directive.
   */
  protected String getSuperClass() {
    return "jrun.jsp.runtime.JSTTag";
  }

  /**
   * SingleThreadModel is added unless it is already listed in either fully qualified or simple
   * form, so the implements clause never names it twice; a null list from the superclass is
   * replaced by a new one.
   */
  protected List getInterfaces() {
    List l=super.getInterfaces();
    if(l==null) l=new ArrayList();
    if(!l.contains("javax.servlet.SingleThreadModel") &&
       !l.contains("SingleThreadModel")) {
      l.add("javax.servlet.SingleThreadModel");
    }
    return l;
  }

  class JSTDirectiveHandler extends JSTVisitor {

    /**
     * Which tag hook runs the page body; "END" unless a tag directive sets method.
     */
    private String serviceMethod="END";

    public void jsp(SimpleNode n) {
      // The declarations are appended only after super.jsp(n) returns, so they reflect whatever
      // the attribute and variable directives recorded in tagInfo by then.
      super.jsp(n);
      TagAttributeInfo[] tais=tagInfo.getAttributes();
      if(tais!=null) n.jjtAddChild(tagAttributesList(tais));
      List vars=tagInfo.getJSTVariables();
      if(vars!=null) n.jjtAddChild(tagVariables(vars));
      n.jjtAddChild(genServiceMethod());
    }

    public void includeDirective(SimpleNode s,Map m) {
      handleIncludeDirective(s,m,this);
    }

    public void tagDirective(SimpleNode s,Map m) {
      // type picks the base class and tag kind; method picks the hook name used by
      // genServiceMethod.
      if(m.containsKey("type")) tagType(m.get("type").toString());
      if(m.containsKey("method")) serviceMethod=m.get("method").toString();
    }

    // <%@ attribute name="evaluated" required="false" %>
    public void attributeDirective(SimpleNode s, Map m) {
      SimpleNode t=getTopLevelNode(s);
      String type="java.lang.String",name=null,def=null;
      boolean required=false,rtexprvalue=false;
      String dir=((SimpleNode)s.jjtGetChild(0)).getText();
      // verify name attr
      if(m==null || m.get("name")==null) {
	error(new DirectiveMissingAttribute(dir,s,"name"));
	return;
      } else {
	name=m.remove("name").toString();
      }
      //type="java.lang.String" is default
      if(m.get("type")!=null) type=m.remove("type").toString();
      //no default value unless given
      if(m.get("default")!=null) def=m.remove("default").toString();
      //require="false" is default
      if(m.get("required")!=null) {
	required=Boolean.valueOf(m.remove("required").toString()).booleanValue();
      }
      //runtime expression values not allowed by default
      if(m.get("rtexpr")!=null) {
	rtexprvalue=Boolean.valueOf(m.remove("rtexpr").toString()).booleanValue();
      }
      if(m.get("rtexprvalue")!=null) {
	rtexprvalue=Boolean.valueOf(m.remove("rtexprvalue").toString()).booleanValue();
      }
      
      if(!m.isEmpty()) {
	error(new DirectiveExtraAttributes(dir,s,m));
      } else {
	// Field and setter go onto the root node so they become class members wherever the directive
	// appeared.
	t.jjtAddChild(addMember(type,name,def));
	t.jjtAddChild(addSetter(name,type));
	tagInfo.addAttribute(name,required,type,rtexprvalue);
      }
    }

    /**
     * Example: method="AFTER_BODY" gives public void doAfterBodyV() throws JspException,
     * java.io.IOException, ServletException { _jspService(request, response); }.
     */
    private SimpleNode genServiceMethod() {
      SimpleNode n=new SimpleNode(JSPParser.JJTDECLARATION);
      StringBuffer decl=new StringBuffer();
      decl.append("public void ");
      if(serviceMethod.equals("START")) decl.append("doStartTagV()");
      else if(serviceMethod.equals("AFTER_BODY")) decl.append("doAfterBodyV()");
      else if(serviceMethod.equals("END")) decl.append("doEndTagV()");
      decl.append(" throws JspException, java.io.IOException, ServletException {");
      decl.append(" _jspService(request, response); }");
      decl.append(LINE_SEP);
      n.setText(decl.toString());
      return n;
    }

    /**
     * Example: type java.lang.String, name label, default hi gives protected java.lang.String
     * label = "hi";. Without a default the field keeps the Java default value.
     */
    private SimpleNode addMember(String type,String name,String def) {
      SimpleNode n=new SimpleNode(JSPParser.JJTDECLARATION);
      StringBuffer decl=new StringBuffer();
      decl.append("protected ");
      decl.append(type);
      decl.append(' ');
      decl.append(name);
      if(def!=null) {
	decl.append(" = \"");
	decl.append(def);
	decl.append('"');
      }
      decl.append(';');
      decl.append(LINE_SEP);
      n.setText(decl.toString());
      return n;
    }
    
    /**
     * Emits a public setter named set plus Utils.capitalize(name) that assigns its one argument to
     * the same-named field from addMember.
     */
    private SimpleNode addSetter(String name,String type) {
      SimpleNode n=new SimpleNode(JSPParser.JJTDECLARATION);
      StringBuffer decl=new StringBuffer();
      decl.append("public void set");
      decl.append(Utils.capitalize(name));
      decl.append('(');
      decl.append(type);
      decl.append(' ');
      decl.append(name);
      decl.append(") { this.");
      decl.append(name);
      decl.append('=');
      decl.append(name);
      decl.append("; }");
      decl.append(LINE_SEP);
      n.setText(decl.toString());
      return n;
    }

    private SimpleNode getTopLevelNode(SimpleNode n) {
      while(n.jjtGetParent()!=null) n=(SimpleNode)n.jjtGetParent();
      return n;
    }

    /**
     * Defaults are type "String", declare true and scope AT_BEGIN; a scope string other than
     * AT_END or NESTED leaves AT_BEGIN. The name attribute becomes the variable name and id
     * becomes the attribute name.
     */
    public void variableDirective(SimpleNode s,Map m) {
      String var,attr,cls;
      boolean declare;
      int scope;
      var=getAttrVal(m,"name");
      attr=getAttrVal(m,"id");
      cls=getAttrVal(m,"type");
      declare=true;
      scope=VariableInfo.AT_BEGIN;

      if(cls==null) cls="String";
      if(m.get("declare")!=null) declare=Boolean.valueOf(m.get("declare").toString()).booleanValue();
      if(m.get("scope")!=null) {
	String scopeStr=getAttrVal(m,"scope");
	if(scopeStr.equals("AT_END")) scope=VariableInfo.AT_END;
	else if(scopeStr.equals("NESTED")) scope=VariableInfo.NESTED;
      }
      JSTVariableInfo vi=new JSTVariableInfo(var,attr,cls,declare,scope);
      tagInfo.addVariableInfo(vi);
    }

    /**
     * BUFFERED selects JSTBodyTag and kind "BODY", LOOPING selects JSTIterationTag and kind
     * "LOOPING"; any other value keeps JSTTag and leaves the kind unset, which the JSTTagInfo
     * predicates then read as a plain tag.
     */
    private void tagType(String type) {
      String base="jrun.jsp.runtime.JSTTag";
      if(type.equals("BUFFERED")) {
	base="jrun.jsp.runtime.JSTBodyTag";
	tagInfo.setType("BODY");
      } else if(type.equals("LOOPING")) {
	base="jrun.jsp.runtime.JSTIterationTag";
	tagInfo.setType("LOOPING");
      }
      SimpleNode attr_data = new SimpleNode(JSPParser.JJTACDATA);
      attr_data.setText(base);
      pageDirectives.put("extends",attr_data);
    }
  } //end of JSTDirectiveHandler

  public class JSTTagAttributeMissingName extends CompilerException {
    JSTTagAttributeMissingName(SimpleNode n) {
      super(n);
    }
  }
}
