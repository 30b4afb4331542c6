package jrun.ejb;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import solberel.rmi.Invocation;

/**
 * This class extends the <a href=Invocation.html>Invocation</a>
 * class and stores EJBContainer-specific information. It contains the
 * discovery flag, the invocation ID and the instance data that
 * will be used for the invocation.
 *
 */
public class EJBContainerInvocation extends Invocation {
  /**
   * Bean state and ID travel in marshalled form. The decoded ID is kept transient and rebuilt on
   * demand by getID.
   */
  private Object marshalledBean;
  private boolean isDiscovery = false;
  private transient Object id;
  private Object marshalledId;

  public EJBContainerInvocation() {
    setSystem(2);
  }

  /**
   * Get boolean to indicate if this invocation came from a discovery request
   *
   * @return true if invocation is from discovery request
   */
  public boolean isDiscovery() {
    return isDiscovery;
  }

  /**
   * Set boolean to indicate if this invocation came from a client discovery request
   *
   * @param isDiscovery true or false
   */
  public void setDiscovery(boolean isDiscovery) {
    this.isDiscovery = isDiscovery;
  }

  /**
   * Get ID for this invocation
   *
   * @return Object ID of this Invocation
   */
  public Object getID() throws Exception {
    // On the receiving side only marshalledId is set after readExternal, so the ID is unmarshalled
    // once here and then reused.
    if(id == null && marshalledId != null) {
      id = unmarshall(marshalledId);
    }
    return id;
  }

  /**
   * Set ID for this invocation
   *
   * @param id Object ID for this invocation
   */
  public void setID(Object id) throws Exception {
    this.id = id;

    // A null ID leaves any previously marshalled ID in place.
    if(id != null)
      setMarshalledId(marshall(id));
  }

  /**
   * Set the marshalled ID for this invocation
   *
   * @param id the marshalled ID for this invocation
   */
  public void setMarshalledId(Object id) {
    marshalledId = id;
  }

  /**
   * Set the serialized bean for this invocation
   *
   * @param bean the serialized bean, or null
   */
  public void setSerializedInstanceBean(byte[] bean) {
    if(bean == null)
      marshalledBean = null;
    else
      try {
        marshalledBean = marshall(bean);
      } catch (java.io.IOException e) {}
  }

  /**
   * Get the serialized bean for this Invocation
   *
   * @return the serialized bean, or null
   */
  public byte[] getSerializedInstanceBean() {
    byte[] bean = null;

    if(marshalledBean != null)
            try {
        // Any unmarshalling failure yields null, the same as when no bean is set.
        bean = (byte[])unmarshall(marshalledBean);
      } catch (Exception ce) {}
    return bean;
  }

  /**
   * Get Object for this Invocation
   *
   * @return Object for this invocation
   */
  public Object getMarshalledBean() {
    return marshalledBean;
  }

  /**
   * Set the bean (Object) for this Invocation
   *
   * @param bean the marshalled bean for this invocation
   */
  public void setMarshalledBean(Object bean) {
    this.marshalledBean = bean;
  }

  /**
   * saves the content of the invocation to ObjectOutput
   *
   * @param out is ObjectOutput stream to write the content to different targets
   */

  public void writeExternal(ObjectOutput out) throws IOException {
    super.writeExternal(out);
    // Field order must match readExternal exactly. The bean is written only for non-discovery
    // invocations, so discovery requests carry just the ID and flag.
    out.writeObject(marshalledId);
    out.writeBoolean(isDiscovery);

    if(!isDiscovery)
      out.writeObject(marshalledBean);
    }

  /**
   * reads the content of the invocation from ObjectInput
   * packet
   * @param in the input from which to read the object
   * @throws IOException if an error occurs while reading an DataInput
   * @throws ClassNotFoundException if the class of the object do not exist in the JVM
   */

  public void readExternal(ObjectInput in) throws IOException,
    ClassNotFoundException {
    super.readExternal(in);
    marshalledId = in.readObject();
    isDiscovery = in.readBoolean();

    if(!isDiscovery)
      marshalledBean = in.readObject();
    }

  /**
   * duplicates an invocation, copying the discovery flag and the
   * marshalled ID
   * @return the new clone instance
   */
  public Object clone() {
    // Only the discovery flag and marshalled ID are copied. The clone carries no bean, and the
    // state handled by super is not copied here.
    EJBContainerInvocation inv = new EJBContainerInvocation();

    inv.setDiscovery(isDiscovery);
    inv.setMarshalledId(marshalledId);
    return inv;
    }
  }
