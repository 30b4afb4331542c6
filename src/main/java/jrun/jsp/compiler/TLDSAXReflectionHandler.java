package jrun.jsp.compiler;

import solberel.util.SAXReflectionHandler;

import org.xml.sax.HandlerBase;

// removes the hyphens from tld element names before they are
// mapped to method names
class TLDSAXReflectionHandler extends SAXReflectionHandler {
  
  public TLDSAXReflectionHandler(HandlerBase impl) {
    super(impl);
  }
  
  protected String getMethodName(String name) {
    int dash=name.indexOf('-');
    while(dash!=-1) {
      name=new StringBuffer(name).deleteCharAt(dash).toString();
      // Resumes at the same index because deleting shifted the following characters left, so
      // "a--b" becomes "ab".
      dash=name.indexOf('-',dash);
    }
    return super.getMethodName(name);
  }
}
