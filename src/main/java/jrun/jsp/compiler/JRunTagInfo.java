/*
 * Builds a TagInfo for a tag library tag. Body content defaults to JSP. When a TagExtraInfo class
 * name is given, the class is instantiated and linked to this tag in both directions. Classes load
 * by name through the thread context class loader current at each call, so that loader decides
 * which handler and TagExtraInfo classes are found. Beyond the type tests on a handler class, it
 * derives variables from the TLD's variable entries when the TagExtraInfo yields none.
 */
package jrun.jsp.compiler;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.IterationTag;
import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;
import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.TryCatchFinally;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * A tag of a tag library. Its handler and TagExtraInfo classes are loaded through the thread
 * context class loader.
 */
public class JRunTagInfo extends TagInfo {

  public JRunTagInfo(String tagName, String tagClass, String bodyContent, String infoString,
                     TagLibraryInfo tli, String teiClassName, TagAttributeInfo[] attributes,
                     String displayName, String smallIcon, String largeIcon,
                     TagVariableInfo[] tvi) {
    // The TagExtraInfo argument is null here and set below, once an instance exists to link back
    // to this tag.
    super(tagName, tagClass, bodyContent == null ? BODY_CONTENT_JSP : bodyContent, infoString,
          tli, null, attributes, displayName, smallIcon, largeIcon, tvi);
    if (teiClassName != null) {
      try {
        TagExtraInfo tei = (TagExtraInfo) loadClass(teiClassName).newInstance();
        setTagExtraInfo(tei);
        // Linking back lets the TagExtraInfo read this tag's data when asked for variables or
        // validation.
        tei.setTagInfo(this);
      } catch (Exception e) {
        // Any failure to load, cast or instantiate the class becomes an IllegalArgumentException
        // that names it.
        throw new IllegalArgumentException(teiClassName + ": " + e);
      }
    }
  }

  public JRunTagInfo(String tagName, String tagClass, String bodyContent, String infoString,
                     TagLibraryInfo tli, String teiClassName, TagAttributeInfo[] attributes) {
    this(tagName, tagClass, bodyContent, infoString, tli, teiClassName, attributes,
         null, null, null, null);
  }

  private static Class loadClass(String name) throws ClassNotFoundException {
    // Passing true runs the class's static initializers when it loads.
    return Class.forName(name, true, Thread.currentThread().getContextClassLoader());
  }

  /**
   * The handler class, or null when it cannot be loaded.
   */
  public Class getTagHandlerClass() {
    try {
      return loadClass(getTagClassName());
    } catch (ClassNotFoundException cnfe) {
      return null;
    } catch (LinkageError le) {
      // A LinkageError, such as a missing dependency of the handler, gives null just as a missing
      // class does.
      return null;
    }
  }

  public boolean isTryCatchFinally(Class tagClass) {
    return TryCatchFinally.class.isAssignableFrom(tagClass);
  }

  public boolean isIterationTag(Class tagClass) {
    return IterationTag.class.isAssignableFrom(tagClass);
  }

  public boolean isBodyTag(Class tagClass) {
    return BodyTag.class.isAssignableFrom(tagClass);
  }

  /**
   * The page a tag is written in; only tag files have one.
   */
  public String getPagePath() {
    return null;
  }

  /**
   * The variables of the TagExtraInfo, else those the TLD declares with variable elements.
   */
  public VariableInfo[] getVariableInfo(TagData data) {
    VariableInfo[] vis = super.getVariableInfo(data);
    TagVariableInfo[] tvis = getTagVariableInfos();
    // Keeps the TagExtraInfo result when it has variables, and also when the TLD declares none, in
    // which case the result may be null or empty.
    if ((vis != null && vis.length > 0) || tvis == null || tvis.length == 0)
      return vis;
    List list = new ArrayList();
    for (int i = 0; i < tvis.length; i++) {
      String name = tvis[i].getNameGiven();
      // A name taken from an attribute is used only when that attribute's value is known at
      // translation time; a request-time value leaves the name null, and the variable is skipped.
      if (name == null
          && data.getAttribute(tvis[i].getNameFromAttribute()) != TagData.REQUEST_TIME_VALUE)
        name = data.getAttributeString(tvis[i].getNameFromAttribute());
      if (name == null)
        continue;
      String cls = tvis[i].getClassName();
      // The class defaults to java.lang.String: an entry whose name comes from attribute var, used
      // with var="item", gives a String variable named item.
      list.add(new VariableInfo(name, cls == null ? "java.lang.String" : cls,
                                tvis[i].getDeclare(), tvis[i].getScope()));
    }
    return (VariableInfo[]) list.toArray(new VariableInfo[list.size()]);
  }
}
