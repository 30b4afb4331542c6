/*
 * Carries runtime details of a query method: its resolved parameter and return classes and its
 * local and remote flags, all held in transient fields that callers fill through setters.
 */
package jrun.ejb.metadata;

public class QueryMethodMetaData extends AbstractMethodMetaData {

  ///////////////////////////////////////////////////////////////////////////
  //
  // Transient Fields
  //
  ///////////////////////////////////////////////////////////////////////////

  private transient boolean local = false;

  /**
   * Java serialization skips transient fields, so after deserializing, the flags come back as
   * false and the class fields as null.
   */
  private transient boolean remote = false;

  private transient Class[] parameterTypes;

  private transient Class returnType;

  ///////////////////////////////////////////////////////////////////////////
  //
  // Public Methods
  //
  ///////////////////////////////////////////////////////////////////////////

  public Class[] getParameterTypes() {
    return parameterTypes;
  }

  public Class getReturnType() {
    return returnType;
  }

  public boolean isLocal() {
    return local;
  }

  public boolean isRemote() {
    return remote;
  }

  /**
   * The local and remote flags are independent, so both may be true or both false.
   */
  public void setLocal(boolean local) {
    this.local = local;
  }

  public void setParameterTypes(Class[] parameterTypes) {
    this.parameterTypes = parameterTypes;
  }

  public void setRemote(boolean remote) {
    this.remote = remote;
  }

  public void setReturnType(Class returnType) {
    this.returnType = returnType;
  }
}
