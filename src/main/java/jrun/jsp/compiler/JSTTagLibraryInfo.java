package jrun.jsp.compiler;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;

import jrun.jsp.JSPEngine;
import jrun.jsp.JSTTranslator;

public class JSTTagLibraryInfo extends TagLibraryInfo {
  
  private JSTTranslator translator;
  private JSPEngine jspEngine;
  private ServletContext application;
  private String jstRoot=null; //root for loading jsts from
  private Map tagInfos;

  public JSTTagLibraryInfo(String uri, String resolved_uri, JSPEngine jspEngine) {
    super(null,uri);
    this.tagInfos=new HashMap();
    this.urn=resolved_uri;
    jstRoot=resolved_uri;
    // Adds a trailing slash so tag names append directly, e.g. "/tags" plus "foo.jst" gives
    // "/tags/foo.jst".
    if(!jstRoot.endsWith("/")) jstRoot+='/';
    this.jspEngine=jspEngine;
    application=jspEngine.getServletContext();
  }

  public JSTTagInfo getLoadedTag(String tagName) {
    return (JSTTagInfo)tagInfos.get(tagName);
  }

  public boolean translateJST(String tagName) throws ServletException,IOException {
    try {
      boolean changed=loadJST(tagName);
      return changed;
    } catch(ClassNotFoundException cnfe) {
      throw new ServletException(cnfe);
    }
  }

  /**
   * Find a TagInfo in this library, given a tag name. If loading the
   * tag fails, an ErrorTagInfo is returned.
   *
   * @param tagName Tag name
   * @return TagInfo for the given tag
   */
  public TagInfo getTag(String tagName) {
    try {
      loadJST(tagName); //ignore return value, we don't care if it was translated
    } catch(Exception e) {
      // Runtime exceptions propagate; checked failures turn into an ErrorTagInfo instead of an
      // exception.
      if (e instanceof RuntimeException)
	throw ((RuntimeException) e);
      else
	return new ErrorTagInfo(e);
    }
    return (TagInfo)tagInfos.get(tagName);
  }

  //returns status of whether the jst was translated or not
  private boolean loadJST(String tagName) throws ServletException,IOException,ClassNotFoundException {
    String jst_location=getJSTLocation(tagName);
    boolean fresh=jspEngine.translateJST(jst_location,this);
    JSTTagInfo tagInfo=(JSTTagInfo)tagInfos.get(tagName);
    // The class is reloaded when retranslated or when no tag info exists yet, so an unchanged tag
    // keeps its loaded class.
    if(fresh || tagInfo==null) {
      Class cls=jspEngine.loadClass(jst_location);
      if(tagInfo==null) tagInfo=createJSTTagInfo(jst_location,tagName);
      tagInfo.setClass(cls);
    }
    return fresh;
  }

  JSTTagInfo createJSTTagInfo(String jst_location,String tagName) {
    JSTTagInfo tagInfo=new JSTTagInfo(jst_location,tagName,TagInfo.BODY_CONTENT_JSP,this);
    // Registering here makes a later getLoadedTag find this instance.
    tagInfos.put(tagInfo.getTagName(),tagInfo);
    return tagInfo;
  }

  public JSTTranslator getTranslator() {
    if(translator==null) {
      translator=new JSTTranslator(application,jspEngine,this);
    }
    return translator;
  }

  private String getJSTLocation(String tagName) {
    //check for .jst file on the webapp
    String jst_location=null;
    String[] suffixes=jspEngine.getJSTSuffixes();
    // First suffix with an existing resource wins; if none exists the result is null.
    for(int i=0; i<suffixes.length; i++) {
      jst_location=jstRoot+tagName+suffixes[i];
      try {
	if(application.getResource(jst_location)==null) jst_location=null;
	else break;
      } catch(MalformedURLException ex) {
	//pass
      }
    }
    return jst_location;
  }
}
