/*
 * An ORB subclass that rewrites each IOR it creates through the objectReferenceCreated hook. A
 * persistent reference is rebuilt with the daemon or persistent server port. A reference from the
 * EJB POA gets a CSIv2 security component plus OTS and invocation-policy components, and a
 * naming-context reference gets an SSL component instead. Static fields hold the codec, the
 * transaction identification, the interceptor and this ORB instance, so that code running at
 * different times can share them. setCodec must run before any EJB reference is created.
 * initTransactionService and setJTSInterceptor may run in either order: whichever runs second
 * hands the identification to the interceptor.
 */
package solberel.iiop;

import com.sun.corba.ee.CosTransactions.TransactionService;
import com.sun.corba.ee.internal.POA.BadServerIdHandler;
import com.sun.corba.ee.internal.POA.GenericPOAServerSC;
import com.sun.corba.ee.internal.TxPOA.TSIdentificationImpl;
import com.sun.corba.ee.internal.TxPOA.TxPIORB;
import com.sun.corba.ee.internal.core.ClientSubcontract;
import com.sun.corba.ee.internal.core.IOR;
import com.sun.corba.ee.internal.core.MarshalOutputStream;
import com.sun.corba.ee.internal.ior.IIOPAddress;
import com.sun.corba.ee.internal.ior.IIOPProfile;
import com.sun.corba.ee.internal.ior.IIOPProfileTemplate;
import com.sun.corba.ee.internal.ior.ObjectKey;
import com.sun.corba.ee.internal.ior.ObjectKeyTemplate;
import com.sun.corba.ee.internal.ior.POAId;
import com.sun.corba.ee.internal.ior.POAObjectKeyTemplate;

import java.util.Properties;
import java.util.Set;

import solberel.iiop.tx.InterceptorImpl;
import solberel.iiop.tx.NoInteropTransactionService;
import solberel.util.Trace;

import org.omg.CORBA.Any;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TSIdentification;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CosTSInteroperation.TAG_INV_POLICY;
import org.omg.CosTSInteroperation.TAG_OTS_POLICY;
import org.omg.CosTransactions.ADAPTS;
import org.omg.CosTransactions.Current;
import org.omg.CosTransactions.SHARED;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecPackage.InvalidTypeForEncoding;
import org.omg.IOP.TaggedComponent;

public final class POAEJBORB
  extends TxPIORB {

  // RMI_TAG is a constant string that are used as the intial
  // part of an entry specifying a tag in the Type Id list of
  // an IIOP Profile.
  private static final String RMI_TAG = "RMI:";

  /**
   * Matched as a prefix, so versioned ids such as IDL:omg.org/CosNaming/NamingContext:1.0, and
   * also NamingContextExt ids, count as naming contexts.
   */
  private static final String NAMING_CTX_TYPEID =
    "IDL:omg.org/CosNaming/NamingContext";

  /**
   * Each port is paired with a flag because 0 is a valid port value; getPersistentServerPort
   * checks the flags, not the ports.
   */
  private int _daemonPort;
  private boolean _daemonPortInitialized = false;
  private int _persistentServerPort;
  private boolean _persistentPortInitialized = false;
  private static final String INTEROP_NS_SSL_REQD = "interop.nameservice.ssl.required";
  private static final String SECURE_PROPERTIES = "security.properties";
  private static boolean interopNameServiceSSLReqd = false;

  private static InterceptorImpl jtsInterceptor;
  private static TSIdentification staticTSIdentification;
  private static POAEJBORB staticPOAEJBORB;

  private static Codec codec;

  /**
   * The persistent-port rewrite runs first, so the profile is read again afterwards from the IOR
   * that may have been replaced.
   */
  protected IOR objectReferenceCreated(IOR ior) {
    IIOPProfile prof = ior.getProfile();
    if (isPersistent(prof)) {
      String typeId = ior.getTypeId();
      IIOPProfileTemplate ptemp = prof.getTemplate();
      IIOPAddress addr = ptemp.getPrimaryAddress();
      // Throws a RuntimeException if neither setDaemonPort nor setPersistentServerPort has been
      // called.
      int port = getPersistentServerPort();
      ior = new IOR(this, typeId, addr.getHost(), 
                    port, prof.getObjectKey());
    }
    prof = ior.getProfile();
    ObjectKey objectKey = prof.getObjectKey();
    // The cast assumes every object key was built by a POA.
    POAObjectKeyTemplate oktemp = (POAObjectKeyTemplate)objectKey.getTemplate();
    POAId pid = oktemp.getPOAId();
    // Only EJB references get the CSIv2 and OTS components. Because of the else-if, they never
    // also get the naming SSL component.
    if (ORBManager.isEJBPOA(pid)) {
      ior = addAllTaggedComponents(ior);
    } else if (ior.getTypeId().startsWith(NAMING_CTX_TYPEID)) {
      ior = addNameServiceSSLComponent(ior);
    }
    return ior;

  }

  IOR addAllTaggedComponents(IOR ior) {
    // addCSIv2Component may build a new IOR from host, port 0 and object key, so it runs before
    // the OTS components are attached to the result.
    ior = addCSIv2Component(ior);
    ior = addOTSComponents(ior);
    return ior;
  }

  private IOR addNameServiceSSLComponent(IOR ior) {
    ior.getProfile();
    // Naming contexts always use the transient SSL port, whatever their lifespan.
    int sslport  = getServerPort("SSL");
    CSIV2TaggedComponentInfo ctc = new CSIV2TaggedComponentInfo(this);
    TaggedComponent stcs =
    ctc.createSecurityTaggedComponent(sslport, interopNameServiceSSLReqd);
    if (stcs != null) {
      ior = ior.addComponent(stcs);
    }
    return ior;

  }

  private IOR addCSIv2Component(IOR ior) {

    IIOPProfile prof = ior.getProfile();
    ObjectKey objectKey = prof.getObjectKey();
    // A return of -1 means no SSL listener, and the IOR is then returned unchanged.
    int sslport = findSSLPort(prof);

    if (Trace.iiop) {
      System.out.println("Server Port:" + getServerPort("IIOP_CLEAR_TEXT"));
      System.out.println("SSL Server Port:" + sslport);
    }
    if (sslport == -1)
      return ior; // No SSL port so dont need a CSIv2 Component

    TaggedComponent stcs = null;
    CSIV2TaggedComponentInfo ctc = new CSIV2TaggedComponentInfo(this);
    // The descriptors are looked up by the raw object id bytes. A null result, for a target that
    // is not an EJB proxy, leaves the IOR without a security component.
    Set iorDescSet = ORBManager.getIORDescriptors(
                         objectKey.getId().getId());
    if (iorDescSet == null)
      return ior;

    // When every mechanism needs SSL, the IOR is rebuilt with clear-text port 0, so clients can
    // only connect through the SSL port carried in the tagged component.
    if (ctc.allMechanismsRequireSSL(iorDescSet)) {
      String typeId = ior.getTypeId();
      IIOPProfileTemplate ptemp = prof.getTemplate();
      IIOPAddress addr = ptemp.getPrimaryAddress();
      ior = new IOR(this, typeId, addr.getHost(), 0, objectKey);
    }

    if (Trace.iiop) {
      System.out.println("IOR Descriptor:" + iorDescSet);
    }
    stcs = ctc.createSecurityTaggedComponent(sslport, iorDescSet);
    if (stcs != null) {
      ior = ior.addComponent(stcs);
    }
    return ior;
  }

  private int findSSLPort(IIOPProfile p) {
    int port;
    boolean isPersistent = isPersistent(p);
    if (isPersistent) {
      // Persistent references advertise the persistent SSL listener, and transient ones the
      // regular SSL listener.
      port = getServerPort("PERSISTENT_SSL");
    } else {
      port = getServerPort("SSL");
    }
    return port;
  }

  private boolean isPersistent(IIOPProfile p) {
    boolean isPersistent;

    ObjectKey objectKey = p.getObjectKey();

    ObjectKeyTemplate oktemp = objectKey.getTemplate();
    // Lifespan is read from the subcontract id in the object key template, not from any POA
    // policy.
    int scId = oktemp.getSubcontractId();

    // persistent if scid is not transient
    if (GenericPOAServerSC.isTransient(scId)) {
      isPersistent = false;
    } else {
      isPersistent = true;
    }
    return isPersistent;
  }

  private IOR addOTSComponents(IOR ior) {

    // the component values are Anys holding a SHORT rather than policies

    short invPolicyValue = SHARED.value;
    // SHARED and ADAPTS are the fixed values advertised for every EJB reference.
    short otsPolicyValue = ADAPTS.value;

    // The singleton ORB from ORB.init() is used only as a factory for Anys.
    Any otsAny = ORB.init().create_any();
    Any invAny = ORB.init().create_any();

    otsAny.insert_short(otsPolicyValue);
    invAny.insert_short(invPolicyValue);

    byte[] otsCompValue = null;
    byte[] invCompValue = null;

    try {
      // Relies on the static codec that setCodec installs. If it is unset, this throws
      // NullPointerException.
      otsCompValue = codec.encode_value(otsAny);
      invCompValue = codec.encode_value(invAny);
    }
    catch (InvalidTypeForEncoding e) {
      // Rethrown as a CORBA INTERNAL system exception, so the checked encoding error does not
      // escape through objectReferenceCreated.
      throw new INTERNAL(
        "POAEJBORB: InvalidTypeForEncoding " +
        e.getMessage());

    }

    // tags 31 and 32: OTS policy and invocation policy components
    TaggedComponent otsComp = new TaggedComponent(
      TAG_OTS_POLICY.value,
      otsCompValue);

    TaggedComponent invComp = new TaggedComponent(
      TAG_INV_POLICY.value,
      invCompValue);

    ior = ior.addComponent(otsComp);
    ior = ior.addComponent(invComp);

    return ior;
  }

  static void setCodec(Codec c) {
    codec = c;
  }

  private TaggedComponent createCodebaseComponent(String cb) {

    // Builds a CDR encapsulation: the byte-order marker first, then the codebase string, as the
    // component payload.
    MarshalOutputStream out = newOutputStream();
    out.putEndian();
    out.write_string(cb);
    byte[] cbb = out.toByteArray();
    TaggedComponent tc = new TaggedComponent(
      org.omg.IOP.TAG_JAVA_CODEBASE.value,
      cbb);

    return tc;
  }

  public IOR getIOR(ObjectImpl obj) {
    Delegate del = obj._get_delegate();
    ClientSubcontract sc = (ClientSubcontract)del;
    IOR ior = sc.marshal();
    return ior;
  }

  public boolean isTargetAnEJB(org.omg.CORBA.Object obj) {
    ObjectImpl impl = (ObjectImpl)obj;
    // An id such as RMI:javax.ejb.EJBHome:<hash> drops the RMI: prefix and keeps everything up to
    // the next colon, giving javax.ejb.EJBHome. Only ids naming exactly EJBHome or EJBObject
    // return true.
    String ids[] = impl._ids();
    for (int i = 0; i < ids.length; i++) {
      if (ids[i].startsWith(RMI_TAG)) {
        String s = ids[i].substring(RMI_TAG.length(), ids[i].length());
        String name = s.substring(0, s.indexOf(':'));
        if (name.equals("javax.ejb.EJBHome") ||
            name.equals("javax.ejb.EJBObject")) {
          return true;
        }
      }
    }
    return false;
  }

  public String getClassName(IOR ior) {
    String id = ior.getTypeId();
    // Parses the type id the same way as isTargetAnEJB, so it expects an RMI: type id;
    // RMI:a.B:<hash> yields a.B.
    String s = id.substring(RMI_TAG.length(), id.length());
    String name = s.substring(0, s.indexOf(':'));
    return name;
  }

  public void setDaemonPort(int port) {
    _daemonPort = port;
    _daemonPortInitialized = true;
    // The daemon port is kept locally, and the superclass gets persistent port 0.
    // getPersistentServerPort prefers the daemon port, so persistent IORs advertise it.
    super.setPersistentServerPort(0);
  }

  @Override
  public void setPersistentServerId(int id) {
    super.setPersistentServerId(id);
  }

  @Override
  public void setPersistentServerPort(int port) {
    // Recorded here as well, because objectReferenceCreated reads the port through
    // getPersistentServerPort rather than through the superclass.
    _persistentServerPort = port;
    _persistentPortInitialized = true;
    super.setPersistentServerPort(port);
  }

  @Override
  public void setBadServerIdHandler(BadServerIdHandler handler) {
    super.setBadServerIdHandler(handler);
  }

  private int getPersistentServerPort() {
    if (_daemonPortInitialized) {
      return _daemonPort;
    }
    if (_persistentPortInitialized) {
      return _persistentServerPort;
    }
    throw new RuntimeException(
      "Persistent ServerPort not initialized");
  }

  @Override
  protected void initServices() {
    super.initServices();
    // Keeps the superclass's identification from service start-up so that setJTSInterceptor can
    // use it if it runs before initTransactionService.
    staticTSIdentification = this.tsi;

    // The static handle lets setJTSInterceptor, which is static, give the interceptor this ORB.
    staticPOAEJBORB = this;
  }

  /* Initialize the Java Transaction Service */
  public void initTransactionService() throws Exception {
    try {
      TransactionService jts =
          new NoInteropTransactionService();

      TSIdentificationImpl tsIdent = new TSIdentificationImpl();

      // The transaction service is bound to this ORB with a new identification object and empty
      // properties.
      jts.identify_ORB(this, tsIdent, new Properties());

      Current transactionCurrent = jts.get_current();
      // Makes the service's Current available through
      // resolve_initial_references("TransactionCurrent").
      register_initial_reference("TransactionCurrent", transactionCurrent);

      // put the jtsIdentification into the jtsInterceptor, or keep it for setJTSInterceptor
      InterceptorImpl.setOrb(this);
      if (jtsInterceptor != null) {
        jtsInterceptor.setTSIdentification(tsIdent);
      } else {
        staticTSIdentification = tsIdent;
      }
    } catch (Exception ex) {
      // Failures are printed and not rethrown, so start() continues without a transaction service.
      ex.printStackTrace();
    }
  }

  static void setJTSInterceptor(InterceptorImpl intr) {
    // May run before initTransactionService; in that case the interceptor gets the identification
    // stored by initServices, and initTransactionService later replaces it.
    jtsInterceptor = intr;
    InterceptorImpl.setOrb(staticPOAEJBORB);
    jtsInterceptor.setTSIdentification(staticTSIdentification);
  }

} // Class POAEJBORB
