/*
 * Lets a tag receive name and value parameters; the implementers shown append them to a URI query
 * string.
 */
package jrun.jsp.tags;

public interface ParamParent {
  public void addParameter (String name, Object value);
}
