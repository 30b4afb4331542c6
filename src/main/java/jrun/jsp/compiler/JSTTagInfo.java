/*
 * Describes one JST-defined tag to the tag-library code, drawing its facts from one of two
 * sources. While the tag is translated, the compiler fills attrs, vars and tagType through
 * addAttribute, addVariableInfo and setType. Once a compiled class is loaded, setClass resets that
 * state, reloads the attributes from the class's static table and installs an instance of the
 * class as the TagExtraInfo. The query methods consult that TagExtraInfo first and fall back to
 * the recorded fields only when none is set.
 */
package jrun.jsp.compiler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.IterationTag;
import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;
import javax.servlet.jsp.tagext.TryCatchFinally;
import javax.servlet.jsp.tagext.VariableInfo;

import jrun.jsp.runtime.JSTTag;
import jrun.jsp.runtime.JSTVariableInfo;

public class JSTTagInfo extends JRunTagInfo
{
  private String location;
  private String tagType;
  private List vars;
  /**
   * Keyed by attribute name, so a repeated name replaces the earlier entry.
   */
  private Map attrs;

  /**
   * Create a new TagInfo for a JST file.
   *
   * @param location path of the jst file in the web application
   * @param tagName Tag name
   * @param body_content Kind of body content
   * @param tli Associated TagLibraryInfo element
   */
  JSTTagInfo(String location, String tagName, String body_content, TagLibraryInfo tli ) {
    //all information is filled in later, most importantly tag handler class
    super(tagName,jrun.jsp.Utils.getPageClassName(location),
	  body_content, null, tli, null, null);
    // The same location also yields the handler class name passed to the superclass via
    // getPageClassName.
    this.location=location;
  }

  public void setType(String type) {
    tagType=type;
  }

  public void addAttribute(String name, boolean required, String type, boolean rtexpr) {
    if(attrs==null) attrs=new HashMap();
    attrs.put(name,new TagAttributeInfo(name,required,type,rtexpr));
  }

  /**
   * Returns null if no attribute was ever added and an empty array after reset; order follows
   * HashMap iteration, not declaration order.
   */
  public TagAttributeInfo[] getAttributes() {
    if(attrs==null) return null;
    TagAttributeInfo[] tais=new TagAttributeInfo[attrs.size()];
    int j=0;
    Iterator i=attrs.keySet().iterator();
    while(i.hasNext()) {
      tais[j]=(TagAttributeInfo)attrs.get(i.next());
      j++;
    }
    return tais;
  }

  /**
   * setClass instantiates the compiled class itself as the TagExtraInfo, so that instance's class
   * is the handler class; null until a class is loaded.
   */
  public Class getTagHandlerClass() {
    if(getTagExtraInfo()!=null) return getTagExtraInfo().getClass();
    return null;
  }

  void setClass(Class cls) {
    reset();
    try {
      // A class without the attribute table leaves attrs empty; the cast in initTEI requires the
      // class to be a TagExtraInfo with an accessible no-argument constructor.
      Field field=cls.getField(JSTCompiler.ATTRIBUTES_FIELD);
      TagAttributeInfo[] tais=((TagAttributeInfo[])field.get(null));
      for(int i=0; i<tais.length; i++) {
	if(attrs==null) attrs=new HashMap();
	attrs.put(tais[i].getName(),tais[i]);
      }
    } catch(NoSuchFieldException nsfe) {
      //pass
    } catch(IllegalAccessException iae) {
      // Checked reflection failures are rethrown as the matching linkage errors, which callers
      // need not declare.
      throw new IllegalAccessError(iae.getMessage());
    }
    initTEI(cls);
  }
  
  void reset() {
    setTagExtraInfo(null);
    if(attrs!=null) attrs.clear();
    if(vars!=null) vars.clear();
  }

  private void initTEI(Class cls) {
    try {
      setTagExtraInfo((TagExtraInfo)cls.newInstance());
    } catch(IllegalAccessException iae) {
      throw new IllegalAccessError(iae.getMessage());
    } catch(InstantiationException ie) {
      throw new InstantiationError(ie.getMessage());
    }
  }

  void addVariableInfo(VariableInfo vi) {
    if(vars==null) vars=new ArrayList();
    vars.add(vi);
  }

  List getJSTVariables() {
    return vars;
  }

  public VariableInfo[] getVariableInfo(TagData td) {
    // Before a class is loaded, the recorded variables are filtered directly; the array conversion
    // requires every entry to be a JSTVariableInfo.
    if(getTagExtraInfo()!=null)	return getTagExtraInfo().getVariableInfo(td);
    else if(vars!=null) {
      return JSTTag.filterVariables((JSTVariableInfo[])vars.toArray(new JSTVariableInfo[0]),td);
    } else return null;
  }
  
  public boolean isTryCatchFinally(Class tagClass) {
    // With a loaded class, the kind comes from the interfaces that class implements; otherwise
    // from the string set by the compiler.
    if(getTagExtraInfo()!=null) return TryCatchFinally.class.isInstance(getTagExtraInfo());
    return "TRY_CATCH_FINALLY".equals(this.tagType);
  }

  public boolean isIterationTag(Class tagClass) {
    if(getTagExtraInfo()!=null) return IterationTag.class.isInstance(getTagExtraInfo());
    return "LOOPING".equals(this.tagType);
  }

  public boolean isBodyTag(Class tagClass) {
    if(getTagExtraInfo()!=null) return BodyTag.class.isInstance(getTagExtraInfo());
    return "BODY".equals(this.tagType);
  }

  public String getPagePath() {
    return location;
  }
}
