/*
 * Forwards calls on the registrar's remote interfaces to a server object through the RemoteRef
 * held by the RemoteStub base class. When the class is initialized, a static block resolves one
 * reflective Method per remote operation from the interface that declares it. It loads interfaces
 * and parameter types by name through class$ and caches each Class in a static field. Each remote
 * method then boxes its primitive arguments into an Object array and passes that array, its Method
 * and a fixed long to ref.invoke. It casts or unboxes the reply, rethrows unchecked and declared
 * exceptions, and wraps any other checked exception in UnexpectedException.
 */
package com.sun.jini.reggie;

import java.io.IOException;
import java.rmi.MarshalledObject;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

import net.jini.core.discovery.LookupLocator;
import net.jini.core.entry.Entry;
import net.jini.core.event.EventRegistration;
import net.jini.core.event.RemoteEventListener;
import net.jini.core.lease.UnknownLeaseException;
import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceRegistration;

/**
 * Stub class for server com.sun.jini.reggie.RegistrarImpl.
 */
public final
    class RegistrarImpl_Stub
    extends RemoteStub
    implements com.sun.jini.reggie.Registrar
{
    /** indicate compatibility with the original version of this class */
    private static final long serialVersionUID = 2;

    /**
     * Reflective handles for the remote operations, one per field, assigned once in the static
     * block and read only by the matching method below. The numeric suffix keeps the names
     * distinct, which matters for the two lookup overloads.
     */
    private static java.lang.reflect.Method $method_addAttributes_0;
    private static java.lang.reflect.Method $method_addLookupAttributes_1;
    private static java.lang.reflect.Method $method_addLookupGroups_2;
    private static java.lang.reflect.Method $method_addLookupLocators_3;
    private static java.lang.reflect.Method $method_addMemberGroups_4;
    private static java.lang.reflect.Method $method_cancelEventLease_5;
    private static java.lang.reflect.Method $method_cancelLeases_6;
    private static java.lang.reflect.Method $method_cancelServiceLease_7;
    private static java.lang.reflect.Method $method_destroy_8;
    private static java.lang.reflect.Method $method_getAdmin_9;
    private static java.lang.reflect.Method $method_getEntryClasses_10;
    private static java.lang.reflect.Method $method_getFieldValues_11;
    private static java.lang.reflect.Method $method_getLocator_12;
    private static java.lang.reflect.Method $method_getLogToSnapshotThreshold_13;
    private static java.lang.reflect.Method $method_getLookupAttributes_14;
    private static java.lang.reflect.Method $method_getLookupGroups_15;
    private static java.lang.reflect.Method $method_getLookupLocators_16;
    private static java.lang.reflect.Method $method_getMemberGroups_17;
    private static java.lang.reflect.Method $method_getMinMaxEventLease_18;
    private static java.lang.reflect.Method $method_getMinMaxServiceLease_19;
    private static java.lang.reflect.Method $method_getMinRenewalInterval_20;
    private static java.lang.reflect.Method $method_getServiceID_21;
    private static java.lang.reflect.Method $method_getServiceTypes_22;
    private static java.lang.reflect.Method $method_getSnapshotWeight_23;
    private static java.lang.reflect.Method $method_getStorageLocation_24;
    private static java.lang.reflect.Method $method_getUnicastPort_25;
    /**
     * This field and the next both name lookup. Which overload each one holds is decided by the
     * parameter list passed to getMethod in the static block, not by the name.
     */
    private static java.lang.reflect.Method $method_lookup_26;
    private static java.lang.reflect.Method $method_lookup_27;
    private static java.lang.reflect.Method $method_modifyAttributes_28;
    private static java.lang.reflect.Method $method_modifyLookupAttributes_29;
    private static java.lang.reflect.Method $method_notify_30;
    private static java.lang.reflect.Method $method_register_31;
    private static java.lang.reflect.Method $method_removeLookupGroups_32;
    private static java.lang.reflect.Method $method_removeLookupLocators_33;
    private static java.lang.reflect.Method $method_removeMemberGroups_34;
    private static java.lang.reflect.Method $method_renewEventLease_35;
    private static java.lang.reflect.Method $method_renewLeases_36;
    private static java.lang.reflect.Method $method_renewServiceLease_37;
    private static java.lang.reflect.Method $method_setAttributes_38;
    private static java.lang.reflect.Method $method_setLogToSnapshotThreshold_39;
    private static java.lang.reflect.Method $method_setLookupGroups_40;
    private static java.lang.reflect.Method $method_setLookupLocators_41;
    private static java.lang.reflect.Method $method_setMemberGroups_42;
    private static java.lang.reflect.Method $method_setMinMaxEventLease_43;
    private static java.lang.reflect.Method $method_setMinMaxServiceLease_44;
    private static java.lang.reflect.Method $method_setMinRenewalInterval_45;
    private static java.lang.reflect.Method $method_setSnapshotWeight_46;
    private static java.lang.reflect.Method $method_setStorageLocation_47;
    private static java.lang.reflect.Method $method_setUnicastPort_48;

    // lazily loaded class references used to look up the remote methods
    static Class class$com$sun$jini$reggie$Registrar;
    /**
     * Each of these caches holds one Class and starts out null. The static block fills a cache the
     * first time it needs that type, so a type named by several getMethod calls is loaded by name
     * only once.
     */
    static Class class$net$jini$core$lookup$ServiceID;
    /**
     * Fields starting with array$ hold array classes, loaded from the JVM binary name of the array
     * type, for example "[Ljava.lang.String;" for String[].
     */
    static Class array$Lcom$sun$jini$reggie$EntryRep;
    static Class class$net$jini$admin$JoinAdmin;
    static Class array$Lnet$jini$core$entry$Entry;
    static Class array$Ljava$lang$String;
    static Class array$Lnet$jini$core$discovery$LookupLocator;
    static Class class$net$jini$lookup$DiscoveryAdmin;
    static Class array$Ljava$lang$Object;
    /**
     * Holds long[]. A primitive component type uses a one-letter code in the binary name ("[J")
     * instead of the L...; form used for reference types.
     */
    static Class array$J;
    static Class class$com$sun$jini$admin$DestroyAdmin;
    static Class class$net$jini$admin$Administrable;
    static Class class$com$sun$jini$reggie$Template;
    static Class class$com$sun$jini$reggie$RegistrarAdmin;
    static Class class$java$lang$String;
    static Class class$com$sun$jini$admin$StorageLocationAdmin;
    static Class class$net$jini$core$event$RemoteEventListener;
    static Class class$java$rmi$MarshalledObject;
    static Class class$com$sun$jini$reggie$Item;

    static {
	// This block runs once, when the class is initialized and before any remote method can run. If
	// a lookup fails, the class cannot be used at all, so no method ever sees a null Method field.
	try {
	    // Each line picks the interface that declares the operation and asks it for the public
	    // method with these exact parameter types. For example, addAttributes is found on
	    // Registrar with (ServiceID, long, EntryRep[]); long.class is a primitive class and needs
	    // no loading. The assignment inside the null test fills a cache on first use, and later
	    // lines reuse it.
	    $method_addAttributes_0 = (class$com$sun$jini$reggie$Registrar == null ? (class$com$sun$jini$reggie$Registrar = class$("com.sun.jini.reggie.Registrar")) : class$com$sun$jini$reggie$Registrar).getMethod("addAttributes", new Class[] {(class$net$jini$core$lookup$ServiceID == null ? (class$net$jini$core$lookup$ServiceID = class$("net.jini.core.lookup.ServiceID")) : class$net$jini$core$lookup$ServiceID), long.class, (array$Lcom$sun$jini$reggie$EntryRep == null ? (array$Lcom$sun$jini$reggie$EntryRep = class$("[Lcom.sun.jini.reggie.EntryRep;")) : array$Lcom$sun$jini$reggie$EntryRep)});
	    // Attribute, group and locator operations for joining are resolved on JoinAdmin, not
	    // Registrar. If that interface lacks one of these signatures, getMethod throws here,
	    // during initialization, rather than failing at call time.
	    $method_addLookupAttributes_1 = (class$net$jini$admin$JoinAdmin == null ? (class$net$jini$admin$JoinAdmin = class$("net.jini.admin.JoinAdmin")) : class$net$jini$admin$JoinAdmin).getMethod("addLookupAttributes", new Class[] {(array$Lnet$jini$core$entry$Entry == null ? (array$Lnet$jini$core$entry$Entry = class$("[Lnet.jini.core.entry.Entry;")) : array$Lnet$jini$core$entry$Entry)});
	    $method_addLookupGroups_2 = (class$net$jini$admin$JoinAdmin == null ? (class$net$jini$admin$JoinAdmin = class$("net.jini.admin.JoinAdmin")) : class$net$jini$admin$JoinAdmin).getMethod("addLookupGroups", new Class[] {(array$Ljava$lang$String == null ? (array$Ljava$lang$String = class$("[Ljava.lang.String;")) : array$Ljava$lang$String)});
	    $method_addLookupLocators_3 = (class$net$jini$admin$JoinAdmin == null ? (class$net$jini$admin$JoinAdmin = class$("net.jini.admin.JoinAdmin")) : class$net$jini$admin$JoinAdmin).getMethod("addLookupLocators", new Class[] {(array$Lnet$jini$core$discovery$LookupLocator == null ? (array$Lnet$jini$core$discovery$LookupLocator = class$("[Lnet.jini.core.discovery.LookupLocator;")) : array$Lnet$jini$core$discovery$LookupLocator)});
	    // Member group operations, and the unicast port further down, are resolved on
	    // DiscoveryAdmin.
	    $method_addMemberGroups_4 = (class$net$jini$lookup$DiscoveryAdmin == null ? (class$net$jini$lookup$DiscoveryAdmin = class$("net.jini.lookup.DiscoveryAdmin")) : class$net$jini$lookup$DiscoveryAdmin).getMethod("addMemberGroups", new Class[] {(array$Ljava$lang$String == null ? (array$Ljava$lang$String = class$("[Ljava.lang.String;")) : array$Ljava$lang$String)});
	    // Both parameters are primitive longs, so this lookup touches only the Registrar cache and
	    // loads no parameter class.
	    $method_cancelEventLease_5 = (class$com$sun$jini$reggie$Registrar == null ? (class$com$sun$jini$reggie$Registrar = class$("com.sun.jini.reggie.Registrar")) : class$com$sun$jini$reggie$Registrar).getMethod("cancelEventLease", new Class[] {long.class, long.class});
	    // cancelLeases is looked up with (Object[], long[]). The second type comes from the "[J"
	    // cache, which renewLeases reuses later.
	    $method_cancelLeases_6 = (class$com$sun$jini$reggie$Registrar == null ? (class$com$sun$jini$reggie$Registrar = class$("com.sun.jini.reggie.Registrar")) : class$com$sun$jini$reggie$Registrar).getMethod("cancelLeases", new Class[] {(array$Ljava$lang$Object == null ? (array$Ljava$lang$Object = class$("[Ljava.lang.Object;")) : array$Ljava$lang$Object), (array$J == null ? (array$J = class$("[J")) : array$J)});
	    $method_cancelServiceLease_7 = (class$com$sun$jini$reggie$Registrar == null ? (class$com$sun$jini$reggie$Registrar = class$("com.sun.jini.reggie.Registrar")) : class$com$sun$jini$reggie$Registrar).getMethod("cancelServiceLease", new Class[] {(class$net$jini$core$lookup$ServiceID == null ? (class$net$jini$core$lookup$ServiceID = class$("net.jini.core.lookup.ServiceID")) : class$net$jini$core$lookup$ServiceID), long.class});
	    // An empty Class array selects the no-argument destroy declared on DestroyAdmin.
	    $method_destroy_8 = (class$com$sun$jini$admin$DestroyAdmin == null ? (class$com$sun$jini$admin$DestroyAdmin = class$("com.sun.jini.admin.DestroyAdmin")) : class$com$sun$jini$admin$DestroyAdmin).getMethod("destroy", new Class[] {});
	    // getAdmin is resolved on Administrable and, like destroy, takes no parameters.
	    $method_getAdmin_9 = (class$net$jini$admin$Administrable == null ? (class$net$jini$admin$Administrable = class$("net.jini.admin.Administrable")) : class$net$jini$admin$Administrable).getMethod("getAdmin", new Class[] {});
	    $method_getEntryClasses_10 = (class$com$sun$jini$reggie$Registrar == null ? (class$com$sun$jini$reggie$Registrar = class$("com.sun.jini.reggie.Registrar")) : class$com$sun$jini$reggie$Registrar).getMethod("getEntryClasses", new Class[] {(class$com$sun$jini$reggie$Template == null ? (class$com$sun$jini$reggie$Template = class$("com.sun.jini.reggie.Template")) : class$com$sun$jini$reggie$Template)});
	    $method_getFieldValues_11 = (class$com$sun$jini$reggie$Registrar == null ? (class$com$sun$jini$reggie$Registrar = class$("com.sun.jini.reggie.Registrar")) : class$com$sun$jini$reggie$Registrar).getMethod("getFieldValues", new Class[] {(class$com$sun$jini$reggie$Template == null ? (class$com$sun$jini$reggie$Template = class$("com.sun.jini.reggie.Template")) : class$com$sun$jini$reggie$Template), int.class, int.class});
	    $method_getLocator_12 = (class$com$sun$jini$reggie$Registrar == null ? (class$com$sun$jini$reggie$Registrar = class$("com.sun.jini.reggie.Registrar")) : class$com$sun$jini$reggie$Registrar).getMethod("getLocator", new Class[] {});
	    // Snapshot threshold, snapshot weight, lease limit and renewal interval operations are
	    // resolved on RegistrarAdmin.
	    $method_getLogToSnapshotThreshold_13 = (class$com$sun$jini$reggie$RegistrarAdmin == null ? (class$com$sun$jini$reggie$RegistrarAdmin = class$("com.sun.jini.reggie.RegistrarAdmin")) : class$com$sun$jini$reggie$RegistrarAdmin).getMethod("getLogToSnapshotThreshold", new Class[] {});
	    $method_getLookupAttributes_14 = (class$net$jini$admin$JoinAdmin == null ? (class$net$jini$admin$JoinAdmin = class$("net.jini.admin.JoinAdmin")) : class$net$jini$admin$JoinAdmin).getMethod("getLookupAttributes", new Class[] {});
	    $method_getLookupGroups_15 = (class$net$jini$admin$JoinAdmin == null ? (class$net$jini$admin$JoinAdmin = class$("net.jini.admin.JoinAdmin")) : class$net$jini$admin$JoinAdmin).getMethod("getLookupGroups", new Class[] {});
	    $method_getLookupLocators_16 = (class$net$jini$admin$JoinAdmin == null ? (class$net$jini$admin$JoinAdmin = class$("net.jini.admin.JoinAdmin")) : class$net$jini$admin$JoinAdmin).getMethod("getLookupLocators", new Class[] {});
	    $method_getMemberGroups_17 = (class$net$jini$lookup$DiscoveryAdmin == null ? (class$net$jini$lookup$DiscoveryAdmin = class$("net.jini.lookup.DiscoveryAdmin")) : class$net$jini$lookup$DiscoveryAdmin).getMethod("getMemberGroups", new Class[] {});
	    $method_getMinMaxEventLease_18 = (class$com$sun$jini$reggie$RegistrarAdmin == null ? (class$com$sun$jini$reggie$RegistrarAdmin = class$("com.sun.jini.reggie.RegistrarAdmin")) : class$com$sun$jini$reggie$RegistrarAdmin).getMethod("getMinMaxEventLease", new Class[] {});
	    $method_getMinMaxServiceLease_19 = (class$com$sun$jini$reggie$RegistrarAdmin == null ? (class$com$sun$jini$reggie$RegistrarAdmin = class$("com.sun.jini.reggie.RegistrarAdmin")) : class$com$sun$jini$reggie$RegistrarAdmin).getMethod("getMinMaxServiceLease", new Class[] {});
	    $method_getMinRenewalInterval_20 = (class$com$sun$jini$reggie$RegistrarAdmin == null ? (class$com$sun$jini$reggie$RegistrarAdmin = class$("com.sun.jini.reggie.RegistrarAdmin")) : class$com$sun$jini$reggie$RegistrarAdmin).getMethod("getMinRenewalInterval", new Class[] {});
	    $method_getServiceID_21 = (class$com$sun$jini$reggie$Registrar == null ? (class$com$sun$jini$reggie$Registrar = class$("com.sun.jini.reggie.Registrar")) : class$com$sun$jini$reggie$Registrar).getMethod("getServiceID", new Class[] {});
	    // getServiceTypes takes a Template and a String, so both the Template and the String
	    // caches are consulted here.
	    $method_getServiceTypes_22 = (class$com$sun$jini$reggie$Registrar == null ? (class$com$sun$jini$reggie$Registrar = class$("com.sun.jini.reggie.Registrar")) : class$com$sun$jini$reggie$Registrar).getMethod("getServiceTypes", new Class[] {(class$com$sun$jini$reggie$Template == null ? (class$com$sun$jini$reggie$Template = class$("com.sun.jini.reggie.Template")) : class$com$sun$jini$reggie$Template), (class$java$lang$String == null ? (class$java$lang$String = class$("java.lang.String")) : class$java$lang$String)});
	    $method_getSnapshotWeight_23 = (class$com$sun$jini$reggie$RegistrarAdmin == null ? (class$com$sun$jini$reggie$RegistrarAdmin = class$("com.sun.jini.reggie.RegistrarAdmin")) : class$com$sun$jini$reggie$RegistrarAdmin).getMethod("getSnapshotWeight", new Class[] {});
	    // The storage location getter and setter are resolved on StorageLocationAdmin.
	    $method_getStorageLocation_24 = (class$com$sun$jini$admin$StorageLocationAdmin == null ? (class$com$sun$jini$admin$StorageLocationAdmin = class$("com.sun.jini.admin.StorageLocationAdmin")) : class$com$sun$jini$admin$StorageLocationAdmin).getMethod("getStorageLocation", new Class[] {});
	    $method_getUnicastPort_25 = (class$net$jini$lookup$DiscoveryAdmin == null ? (class$net$jini$lookup$DiscoveryAdmin = class$("net.jini.lookup.DiscoveryAdmin")) : class$net$jini$lookup$DiscoveryAdmin).getMethod("getUnicastPort", new Class[] {});
	    // The next line uses the same name. getMethod with (Template) and with (Template, int)
	    // returns two distinct Method objects, and the two lookup methods further down each pass
	    // their own one to invoke.
	    $method_lookup_26 = (class$com$sun$jini$reggie$Registrar == null ? (class$com$sun$jini$reggie$Registrar = class$("com.sun.jini.reggie.Registrar")) : class$com$sun$jini$reggie$Registrar).getMethod("lookup", new Class[] {(class$com$sun$jini$reggie$Template == null ? (class$com$sun$jini$reggie$Template = class$("com.sun.jini.reggie.Template")) : class$com$sun$jini$reggie$Template)});
	    $method_lookup_27 = (class$com$sun$jini$reggie$Registrar == null ? (class$com$sun$jini$reggie$Registrar = class$("com.sun.jini.reggie.Registrar")) : class$com$sun$jini$reggie$Registrar).getMethod("lookup", new Class[] {(class$com$sun$jini$reggie$Template == null ? (class$com$sun$jini$reggie$Template = class$("com.sun.jini.reggie.Template")) : class$com$sun$jini$reggie$Template), int.class});
	    // EntryRep[] appears twice in this parameter list; the second reference reuses the cache
	    // filled by the first.
	    $method_modifyAttributes_28 = (class$com$sun$jini$reggie$Registrar == null ? (class$com$sun$jini$reggie$Registrar = class$("com.sun.jini.reggie.Registrar")) : class$com$sun$jini$reggie$Registrar).getMethod("modifyAttributes", new Class[] {(class$net$jini$core$lookup$ServiceID == null ? (class$net$jini$core$lookup$ServiceID = class$("net.jini.core.lookup.ServiceID")) : class$net$jini$core$lookup$ServiceID), long.class, (array$Lcom$sun$jini$reggie$EntryRep == null ? (array$Lcom$sun$jini$reggie$EntryRep = class$("[Lcom.sun.jini.reggie.EntryRep;")) : array$Lcom$sun$jini$reggie$EntryRep), (array$Lcom$sun$jini$reggie$EntryRep == null ? (array$Lcom$sun$jini$reggie$EntryRep = class$("[Lcom.sun.jini.reggie.EntryRep;")) : array$Lcom$sun$jini$reggie$EntryRep)});
	    $method_modifyLookupAttributes_29 = (class$net$jini$admin$JoinAdmin == null ? (class$net$jini$admin$JoinAdmin = class$("net.jini.admin.JoinAdmin")) : class$net$jini$admin$JoinAdmin).getMethod("modifyLookupAttributes", new Class[] {(array$Lnet$jini$core$entry$Entry == null ? (array$Lnet$jini$core$entry$Entry = class$("[Lnet.jini.core.entry.Entry;")) : array$Lnet$jini$core$entry$Entry), (array$Lnet$jini$core$entry$Entry == null ? (array$Lnet$jini$core$entry$Entry = class$("[Lnet.jini.core.entry.Entry;")) : array$Lnet$jini$core$entry$Entry)});
	    // notify's parameters are Template, int, RemoteEventListener, MarshalledObject and long,
	    // in that order. The Object array built in notify below must follow the same order.
	    $method_notify_30 = (class$com$sun$jini$reggie$Registrar == null ? (class$com$sun$jini$reggie$Registrar = class$("com.sun.jini.reggie.Registrar")) : class$com$sun$jini$reggie$Registrar).getMethod("notify", new Class[] {(class$com$sun$jini$reggie$Template == null ? (class$com$sun$jini$reggie$Template = class$("com.sun.jini.reggie.Template")) : class$com$sun$jini$reggie$Template), int.class, (class$net$jini$core$event$RemoteEventListener == null ? (class$net$jini$core$event$RemoteEventListener = class$("net.jini.core.event.RemoteEventListener")) : class$net$jini$core$event$RemoteEventListener), (class$java$rmi$MarshalledObject == null ? (class$java$rmi$MarshalledObject = class$("java.rmi.MarshalledObject")) : class$java$rmi$MarshalledObject), long.class});
	    // register is found on Registrar with an Item and a primitive long.
	    $method_register_31 = (class$com$sun$jini$reggie$Registrar == null ? (class$com$sun$jini$reggie$Registrar = class$("com.sun.jini.reggie.Registrar")) : class$com$sun$jini$reggie$Registrar).getMethod("register", new Class[] {(class$com$sun$jini$reggie$Item == null ? (class$com$sun$jini$reggie$Item = class$("com.sun.jini.reggie.Item")) : class$com$sun$jini$reggie$Item), long.class});
	    $method_removeLookupGroups_32 = (class$net$jini$admin$JoinAdmin == null ? (class$net$jini$admin$JoinAdmin = class$("net.jini.admin.JoinAdmin")) : class$net$jini$admin$JoinAdmin).getMethod("removeLookupGroups", new Class[] {(array$Ljava$lang$String == null ? (array$Ljava$lang$String = class$("[Ljava.lang.String;")) : array$Ljava$lang$String)});
	    $method_removeLookupLocators_33 = (class$net$jini$admin$JoinAdmin == null ? (class$net$jini$admin$JoinAdmin = class$("net.jini.admin.JoinAdmin")) : class$net$jini$admin$JoinAdmin).getMethod("removeLookupLocators", new Class[] {(array$Lnet$jini$core$discovery$LookupLocator == null ? (array$Lnet$jini$core$discovery$LookupLocator = class$("[Lnet.jini.core.discovery.LookupLocator;")) : array$Lnet$jini$core$discovery$LookupLocator)});
	    $method_removeMemberGroups_34 = (class$net$jini$lookup$DiscoveryAdmin == null ? (class$net$jini$lookup$DiscoveryAdmin = class$("net.jini.lookup.DiscoveryAdmin")) : class$net$jini$lookup$DiscoveryAdmin).getMethod("removeMemberGroups", new Class[] {(array$Ljava$lang$String == null ? (array$Ljava$lang$String = class$("[Ljava.lang.String;")) : array$Ljava$lang$String)});
	    $method_renewEventLease_35 = (class$com$sun$jini$reggie$Registrar == null ? (class$com$sun$jini$reggie$Registrar = class$("com.sun.jini.reggie.Registrar")) : class$com$sun$jini$reggie$Registrar).getMethod("renewEventLease", new Class[] {long.class, long.class, long.class});
	    // renewLeases takes one Object[] and two long[]; both long[] entries resolve to the same
	    // cached class.
	    $method_renewLeases_36 = (class$com$sun$jini$reggie$Registrar == null ? (class$com$sun$jini$reggie$Registrar = class$("com.sun.jini.reggie.Registrar")) : class$com$sun$jini$reggie$Registrar).getMethod("renewLeases", new Class[] {(array$Ljava$lang$Object == null ? (array$Ljava$lang$Object = class$("[Ljava.lang.Object;")) : array$Ljava$lang$Object), (array$J == null ? (array$J = class$("[J")) : array$J), (array$J == null ? (array$J = class$("[J")) : array$J)});
	    $method_renewServiceLease_37 = (class$com$sun$jini$reggie$Registrar == null ? (class$com$sun$jini$reggie$Registrar = class$("com.sun.jini.reggie.Registrar")) : class$com$sun$jini$reggie$Registrar).getMethod("renewServiceLease", new Class[] {(class$net$jini$core$lookup$ServiceID == null ? (class$net$jini$core$lookup$ServiceID = class$("net.jini.core.lookup.ServiceID")) : class$net$jini$core$lookup$ServiceID), long.class, long.class});
	    $method_setAttributes_38 = (class$com$sun$jini$reggie$Registrar == null ? (class$com$sun$jini$reggie$Registrar = class$("com.sun.jini.reggie.Registrar")) : class$com$sun$jini$reggie$Registrar).getMethod("setAttributes", new Class[] {(class$net$jini$core$lookup$ServiceID == null ? (class$net$jini$core$lookup$ServiceID = class$("net.jini.core.lookup.ServiceID")) : class$net$jini$core$lookup$ServiceID), long.class, (array$Lcom$sun$jini$reggie$EntryRep == null ? (array$Lcom$sun$jini$reggie$EntryRep = class$("[Lcom.sun.jini.reggie.EntryRep;")) : array$Lcom$sun$jini$reggie$EntryRep)});
	    $method_setLogToSnapshotThreshold_39 = (class$com$sun$jini$reggie$RegistrarAdmin == null ? (class$com$sun$jini$reggie$RegistrarAdmin = class$("com.sun.jini.reggie.RegistrarAdmin")) : class$com$sun$jini$reggie$RegistrarAdmin).getMethod("setLogToSnapshotThreshold", new Class[] {int.class});
	    $method_setLookupGroups_40 = (class$net$jini$admin$JoinAdmin == null ? (class$net$jini$admin$JoinAdmin = class$("net.jini.admin.JoinAdmin")) : class$net$jini$admin$JoinAdmin).getMethod("setLookupGroups", new Class[] {(array$Ljava$lang$String == null ? (array$Ljava$lang$String = class$("[Ljava.lang.String;")) : array$Ljava$lang$String)});
	    $method_setLookupLocators_41 = (class$net$jini$admin$JoinAdmin == null ? (class$net$jini$admin$JoinAdmin = class$("net.jini.admin.JoinAdmin")) : class$net$jini$admin$JoinAdmin).getMethod("setLookupLocators", new Class[] {(array$Lnet$jini$core$discovery$LookupLocator == null ? (array$Lnet$jini$core$discovery$LookupLocator = class$("[Lnet.jini.core.discovery.LookupLocator;")) : array$Lnet$jini$core$discovery$LookupLocator)});
	    $method_setMemberGroups_42 = (class$net$jini$lookup$DiscoveryAdmin == null ? (class$net$jini$lookup$DiscoveryAdmin = class$("net.jini.lookup.DiscoveryAdmin")) : class$net$jini$lookup$DiscoveryAdmin).getMethod("setMemberGroups", new Class[] {(array$Ljava$lang$String == null ? (array$Ljava$lang$String = class$("[Ljava.lang.String;")) : array$Ljava$lang$String)});
	    // These setters take only primitives (long here and on the next two lines), so only the
	    // declaring interface needs loading.
	    $method_setMinMaxEventLease_43 = (class$com$sun$jini$reggie$RegistrarAdmin == null ? (class$com$sun$jini$reggie$RegistrarAdmin = class$("com.sun.jini.reggie.RegistrarAdmin")) : class$com$sun$jini$reggie$RegistrarAdmin).getMethod("setMinMaxEventLease", new Class[] {long.class});
	    $method_setMinMaxServiceLease_44 = (class$com$sun$jini$reggie$RegistrarAdmin == null ? (class$com$sun$jini$reggie$RegistrarAdmin = class$("com.sun.jini.reggie.RegistrarAdmin")) : class$com$sun$jini$reggie$RegistrarAdmin).getMethod("setMinMaxServiceLease", new Class[] {long.class});
	    $method_setMinRenewalInterval_45 = (class$com$sun$jini$reggie$RegistrarAdmin == null ? (class$com$sun$jini$reggie$RegistrarAdmin = class$("com.sun.jini.reggie.RegistrarAdmin")) : class$com$sun$jini$reggie$RegistrarAdmin).getMethod("setMinRenewalInterval", new Class[] {long.class});
	    // float.class matches the primitive parameter of setSnapshotWeight. Float.class would not
	    // match, and getMethod would throw.
	    $method_setSnapshotWeight_46 = (class$com$sun$jini$reggie$RegistrarAdmin == null ? (class$com$sun$jini$reggie$RegistrarAdmin = class$("com.sun.jini.reggie.RegistrarAdmin")) : class$com$sun$jini$reggie$RegistrarAdmin).getMethod("setSnapshotWeight", new Class[] {float.class});
	    $method_setStorageLocation_47 = (class$com$sun$jini$admin$StorageLocationAdmin == null ? (class$com$sun$jini$admin$StorageLocationAdmin = class$("com.sun.jini.admin.StorageLocationAdmin")) : class$com$sun$jini$admin$StorageLocationAdmin).getMethod("setStorageLocation", new Class[] {(class$java$lang$String == null ? (class$java$lang$String = class$("java.lang.String")) : class$java$lang$String)});
	    // setUnicastPort is the last lookup. An exception on any earlier line skips every lookup
	    // after it.
	    $method_setUnicastPort_48 = (class$net$jini$lookup$DiscoveryAdmin == null ? (class$net$jini$lookup$DiscoveryAdmin = class$("net.jini.lookup.DiscoveryAdmin")) : class$net$jini$lookup$DiscoveryAdmin).getMethod("setUnicastPort", new Class[] {int.class});
	} catch (NoSuchMethodException e) {
	    // Converting to NoSuchMethodError lets the failure leave a static initializer, which
	    // cannot throw checked exceptions. Because it is an Error, the JVM throws it unchanged
	    // rather than wrapping it in ExceptionInInitializerError. Later attempts to use the class
	    // then fail with NoClassDefFoundError.
	    throw new NoSuchMethodError(
		"stub class initialization failed");
	}
    }

    // constructors
    public RegistrarImpl_Stub(RemoteRef ref) {
	// The base class keeps this RemoteRef in its protected ref field, which each remote method
	// uses to reach the server. The stub holds no per-instance state of its own.
	super(ref);
    }

    // methods from remote interfaces

    // implementation of addAttributes(ServiceID, long, EntryRep[])
    public void addAttributes(ServiceID $param_ServiceID_1, long $param_long_2, EntryRep[] $param_arrayOf_EntryRep_3)
	throws RemoteException, UnknownLeaseException
    {
	try {
	    // Parameters travel as an Object array in declaration order, so the primitive long is
	    // boxed as a Long. The long constant after the array is passed unchanged on every call of
	    // this method and stays paired with its Method.
	    ref.invoke(this, $method_addAttributes_0, new java.lang.Object[] {$param_ServiceID_1, new Long($param_long_2), $param_arrayOf_EntryRep_3}, -4393223736154669657L);
	} catch (RuntimeException e) {
	    // RuntimeException is caught first so that unchecked failures, including ones raised while
	    // casting the reply, pass through unchanged instead of reaching the generic Exception
	    // handler.
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (UnknownLeaseException e) {
	    // addAttributes declares UnknownLeaseException, so it is rethrown as is. It has to be
	    // caught before Exception for that to happen.
	    throw e;
	} catch (Exception e) {
	    // Any other checked exception is not declared by this method, so it is wrapped.
	    // UnexpectedException is a RemoteException, so the throws clause still covers it.
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of addLookupAttributes(Entry[])
    public void addLookupAttributes(Entry[] $param_arrayOf_Entry_1)
	throws RemoteException
    {
	try {
	    // Even a single array argument is wrapped in a one-element Object array. Because Entry[]
	    // is itself an Object[], passing it directly would make its elements look like separate
	    // parameters.
	    ref.invoke(this, $method_addLookupAttributes_1, new java.lang.Object[] {$param_arrayOf_Entry_1}, 495230068873959748L);
	} catch (RuntimeException e) {
	    // Only RuntimeException and RemoteException pass through unchanged here, since this method
	    // declares no other checked exception.
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of addLookupGroups(String[])
    public void addLookupGroups(String[] $param_arrayOf_String_1)
	throws RemoteException
    {
	try {
	    // The stub does not inspect the String array, so null or empty input is sent exactly as
	    // given.
	    ref.invoke(this, $method_addLookupGroups_2, new java.lang.Object[] {$param_arrayOf_String_1}, -8033838016655335476L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of addLookupLocators(LookupLocator[])
    public void addLookupLocators(LookupLocator[] $param_arrayOf_LookupLocator_1)
	throws RemoteException
    {
	try {
	    // The LookupLocator array is sent as one parameter, wrapped like the Entry array in
	    // addLookupAttributes.
	    ref.invoke(this, $method_addLookupLocators_3, new java.lang.Object[] {$param_arrayOf_LookupLocator_1}, 5285081001827630511L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of addMemberGroups(String[])
    public void addMemberGroups(String[] $param_arrayOf_String_1)
	throws RemoteException
    {
	try {
	    // This call uses the Method resolved on DiscoveryAdmin. The JoinAdmin addLookupGroups
	    // above has the same parameter type but is a different Method.
	    ref.invoke(this, $method_addMemberGroups_4, new java.lang.Object[] {$param_arrayOf_String_1}, 2910444962438370531L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of cancelEventLease(long, long)
    public void cancelEventLease(long $param_long_1, long $param_long_2)
	throws RemoteException, UnknownLeaseException
    {
	try {
	    // Both longs are boxed in order. Swapping the two Long objects would still compile and run
	    // but would pair each value with the wrong server-side parameter, because both have the
	    // same type.
	    ref.invoke(this, $method_cancelEventLease_5, new java.lang.Object[] {new Long($param_long_1), new Long($param_long_2)}, 160017981608164467L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (UnknownLeaseException e) {
	    // Like addAttributes, this lease operation lets UnknownLeaseException through unwrapped.
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of cancelLeases(Object[], long[])
    public Exception[] cancelLeases(Object[] $param_arrayOf_Object_1, long[] $param_arrayOf_long_2)
	throws RemoteException
    {
	try {
	    // The Object array and long array go over as two separate parameters. The reply comes back
	    // as a plain Object and needs a cast.
	    Object $result = ref.invoke(this, $method_cancelLeases_6, new java.lang.Object[] {$param_arrayOf_Object_1, $param_arrayOf_long_2}, 1681828595823448425L);
	    // The Exception array here is a returned value, not something thrown. A reply of any other
	    // type raises ClassCastException, which the RuntimeException handler rethrows.
	    return ((Exception[]) $result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of cancelServiceLease(ServiceID, long)
    public void cancelServiceLease(ServiceID $param_ServiceID_1, long $param_long_2)
	throws RemoteException, UnknownLeaseException
    {
	try {
	    // The ServiceID goes as a reference parameter, and the long is boxed into the second slot.
	    ref.invoke(this, $method_cancelServiceLease_7, new java.lang.Object[] {$param_ServiceID_1, new Long($param_long_2)}, 2820328565168420952L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (UnknownLeaseException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // Loads a class by name, turning a missing class into a linkage error.
    static Class class$(String className) {
	// Class.forName with one argument uses the class loader that loaded this stub and initializes
	// the named class. Array names such as "[J" are accepted in this form.
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException e) {
	    // NoClassDefFoundError is unchecked, so class$ can sit inside expressions in the static
	    // block without its own try. It carries over the message of the ClassNotFoundException.
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }

    // Methods specified by interface

    // implementation of destroy()
    public void destroy()
	throws RemoteException
    {
	try {
	    // Methods without parameters pass null as the argument list instead of an empty array.
	    ref.invoke(this, $method_destroy_8, null, 6818594404755407126L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of getAdmin()
    public Object getAdmin()
	throws RemoteException
    {
	try {
	    // getAdmin takes no parameters and returns whatever object the server sends back.
	    Object $result = ref.invoke(this, $method_getAdmin_9, null, -3932229466367774995L);
	    // The cast to Object has no effect; callers get the reply as delivered and must cast it
	    // themselves.
	    return (java.lang.Object) $result;
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of getEntryClasses(Template)
    public EntryClassBase[] getEntryClasses(Template $param_Template_1)
	throws RemoteException
    {
	try {
	    // The Template is the only parameter. The reply must be an EntryClassBase array, or the
	    // cast throws.
	    Object $result = ref.invoke(this, $method_getEntryClasses_10, new java.lang.Object[] {$param_Template_1}, -6154095421442067330L);
	    return ((EntryClassBase[]) $result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of getFieldValues(Template, int, int)
    public Object[] getFieldValues(Template $param_Template_1, int $param_int_2, int $param_int_3)
	throws RemoteException
    {
	try {
	    // Both ints are boxed separately and in order. For example, getFieldValues(t, 2, 5) sends
	    // {t, Integer 2, Integer 5}.
	    Object $result = ref.invoke(this, $method_getFieldValues_11, new java.lang.Object[] {$param_Template_1, new Integer($param_int_2), new Integer($param_int_3)}, -674058431943463060L);
	    return ((Object[]) $result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of getLocator()
    public LookupLocator getLocator()
	throws RemoteException
    {
	try {
	    // getLocator passes no arguments and casts the reply to a single LookupLocator.
	    Object $result = ref.invoke(this, $method_getLocator_12, null, 5027197832254749940L);
	    return ((LookupLocator) $result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of getLogToSnapshotThreshold()
    public int getLogToSnapshotThreshold()
	throws RemoteException
    {
	try {
	    Object $result = ref.invoke(this, $method_getLogToSnapshotThreshold_13, null, -4011359001916566292L);
	    // Primitive results come back boxed, so the Integer is unwrapped with intValue; a reply of
	    // Integer 200 returns 200.
	    return ((Integer) $result).intValue();
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of getLookupAttributes()
    public Entry[] getLookupAttributes()
	throws RemoteException
    {
	try {
	    Object $result = ref.invoke(this, $method_getLookupAttributes_14, null, -3066153955492126058L);
	    // The attributes come back as an Entry array from the JoinAdmin operation.
	    return ((Entry[]) $result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of getLookupGroups()
    public String[] getLookupGroups()
	throws RemoteException
    {
	try {
	    // This returns the JoinAdmin lookup groups. getMemberGroups below uses a separate
	    // DiscoveryAdmin Method, though both return String arrays.
	    Object $result = ref.invoke(this, $method_getLookupGroups_15, null, 251476207564230156L);
	    return ((String[]) $result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of getLookupLocators()
    public LookupLocator[] getLookupLocators()
	throws RemoteException
    {
	try {
	    // The reply is cast to a LookupLocator array; getLocator above returns a single
	    // LookupLocator instead.
	    Object $result = ref.invoke(this, $method_getLookupLocators_16, null, -34252160162550728L);
	    return ((LookupLocator[]) $result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of getMemberGroups()
    public String[] getMemberGroups()
	throws RemoteException
    {
	try {
	    // The groups come from the DiscoveryAdmin Method resolved as getMemberGroups.
	    Object $result = ref.invoke(this, $method_getMemberGroups_17, null, 8569147880049058704L);
	    return ((String[]) $result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of getMinMaxEventLease()
    public long getMinMaxEventLease()
	throws RemoteException
    {
	try {
	    // The boxed Long reply is unwrapped with longValue, for example Long 300000 becomes
	    // 300000.
	    Object $result = ref.invoke(this, $method_getMinMaxEventLease_18, null, -7440370324951453802L);
	    return ((Long) $result).longValue();
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of getMinMaxServiceLease()
    public long getMinMaxServiceLease()
	throws RemoteException
    {
	try {
	    // Same Long unwrapping as getMinMaxEventLease, through the service-lease Method.
	    Object $result = ref.invoke(this, $method_getMinMaxServiceLease_19, null, 9072768292202933085L);
	    return ((Long) $result).longValue();
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of getMinRenewalInterval()
    public long getMinRenewalInterval()
	throws RemoteException
    {
	try {
	    // The reply is again a Long, unwrapped to a primitive long.
	    Object $result = ref.invoke(this, $method_getMinRenewalInterval_20, null, -6676438748301637903L);
	    return ((Long) $result).longValue();
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of getServiceID()
    public ServiceID getServiceID()
	throws RemoteException
    {
	try {
	    // getServiceID passes no arguments and casts the reply to ServiceID.
	    Object $result = ref.invoke(this, $method_getServiceID_21, null, 3551855729045843904L);
	    return ((ServiceID) $result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of getServiceTypes(Template, String)
    public ServiceTypeBase[] getServiceTypes(Template $param_Template_1, String $param_String_2)
	throws RemoteException
    {
	try {
	    // Both parameters are references, so neither needs boxing. The reply is cast to a
	    // ServiceTypeBase array.
	    Object $result = ref.invoke(this, $method_getServiceTypes_22, new java.lang.Object[] {$param_Template_1, $param_String_2}, -8962040881968997426L);
	    return ((ServiceTypeBase[]) $result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of getSnapshotWeight()
    public float getSnapshotWeight()
	throws RemoteException
    {
	try {
	    // A float result arrives as Float and is unwrapped with floatValue.
	    Object $result = ref.invoke(this, $method_getSnapshotWeight_23, null, -5443496620232393029L);
	    return ((Float) $result).floatValue();
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of getStorageLocation()
    public String getStorageLocation()
	throws RemoteException
    {
	try {
	    // The storage location comes back as a String, cast without conversion.
	    Object $result = ref.invoke(this, $method_getStorageLocation_24, null, 1592399647905103684L);
	    return ((String) $result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of getUnicastPort()
    public int getUnicastPort()
	throws RemoteException
    {
	try {
	    // The port arrives boxed as Integer and is unwrapped with intValue.
	    Object $result = ref.invoke(this, $method_getUnicastPort_25, null, 6486323340040481012L);
	    return ((Integer) $result).intValue();
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of lookup(Template)
    public MarshalledObject lookup(Template $param_Template_1)
	throws RemoteException
    {
	try {
	    // This overload uses the Method resolved with the single (Template) parameter list and
	    // returns the reply still in MarshalledObject form. The stub never calls get on it, so the
	    // object inside is not deserialized here.
	    Object $result = ref.invoke(this, $method_lookup_26, new java.lang.Object[] {$param_Template_1}, 2983238503966816001L);
	    return ((java.rmi.MarshalledObject) $result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of lookup(Template, int)
    public Matches lookup(Template $param_Template_1, int $param_int_2)
	throws RemoteException
    {
	try {
	    // The (Template, int) overload boxes the int and casts the reply to Matches, unlike the
	    // single-argument lookup above.
	    Object $result = ref.invoke(this, $method_lookup_27, new java.lang.Object[] {$param_Template_1, new Integer($param_int_2)}, -2925611854239956644L);
	    return ((Matches) $result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of modifyAttributes(ServiceID, long, EntryRep[], EntryRep[])
    public void modifyAttributes(ServiceID $param_ServiceID_1, long $param_long_2, EntryRep[] $param_arrayOf_EntryRep_3, EntryRep[] $param_arrayOf_EntryRep_4)
	throws RemoteException, UnknownLeaseException
    {
	try {
	    // The two EntryRep arrays stay as separate parameters in slots three and four, after the
	    // ServiceID and the boxed long. Their order must match the order used in the static block.
	    ref.invoke(this, $method_modifyAttributes_28, new java.lang.Object[] {$param_ServiceID_1, new Long($param_long_2), $param_arrayOf_EntryRep_3, $param_arrayOf_EntryRep_4}, -1091119869505788339L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (UnknownLeaseException e) {
	    // modifyAttributes is a lease-checked operation, so UnknownLeaseException is rethrown
	    // rather than wrapped.
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of modifyLookupAttributes(Entry[], Entry[])
    public void modifyLookupAttributes(Entry[] $param_arrayOf_Entry_1, Entry[] $param_arrayOf_Entry_2)
	throws RemoteException
    {
	try {
	    // Two Entry arrays are sent as two separate parameters, in the order given.
	    ref.invoke(this, $method_modifyLookupAttributes_29, new java.lang.Object[] {$param_arrayOf_Entry_1, $param_arrayOf_Entry_2}, 2468085044107373363L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of notify(Template, int, RemoteEventListener, MarshalledObject, long)
    public EventRegistration notify(Template $param_Template_1, int $param_int_2, RemoteEventListener $param_RemoteEventListener_3, MarshalledObject $param_MarshalledObject_4, long $param_long_5)
	throws RemoteException
    {
	try {
	    // The int and the long are boxed in place. The listener and MarshalledObject go in as
	    // given, between them, matching the five-type order in the static block.
	    Object $result = ref.invoke(this, $method_notify_30, new java.lang.Object[] {$param_Template_1, new Integer($param_int_2), $param_RemoteEventListener_3, $param_MarshalledObject_4, new Long($param_long_5)}, 5382663118029754519L);
	    return ((EventRegistration) $result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of register(Item, long)
    public ServiceRegistration register(Item $param_Item_1, long $param_long_2)
	throws RemoteException
    {
	try {
	    // The Item goes as is and the long is boxed. The reply is cast to ServiceRegistration.
	    Object $result = ref.invoke(this, $method_register_31, new java.lang.Object[] {$param_Item_1, new Long($param_long_2)}, 444908143219260894L);
	    return ((ServiceRegistration) $result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of removeLookupGroups(String[])
    public void removeLookupGroups(String[] $param_arrayOf_String_1)
	throws RemoteException
    {
	try {
	    // The group array is sent unchanged; the stub performs no filtering of its own.
	    ref.invoke(this, $method_removeLookupGroups_32, new java.lang.Object[] {$param_arrayOf_String_1}, 838483172169936249L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of removeLookupLocators(LookupLocator[])
    public void removeLookupLocators(LookupLocator[] $param_arrayOf_LookupLocator_1)
	throws RemoteException
    {
	try {
	    // The locators are wrapped in a one-element Object array, like the other LookupLocator
	    // operations.
	    ref.invoke(this, $method_removeLookupLocators_33, new java.lang.Object[] {$param_arrayOf_LookupLocator_1}, -4444041175166262018L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of removeMemberGroups(String[])
    public void removeMemberGroups(String[] $param_arrayOf_String_1)
	throws RemoteException
    {
	try {
	    // This uses DiscoveryAdmin's removeMemberGroups, not JoinAdmin's removeLookupGroups above.
	    ref.invoke(this, $method_removeMemberGroups_34, new java.lang.Object[] {$param_arrayOf_String_1}, -476320253988885375L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of renewEventLease(long, long, long)
    public long renewEventLease(long $param_long_1, long $param_long_2, long $param_long_3)
	throws RemoteException, UnknownLeaseException
    {
	try {
	    // The three longs are boxed in order and the reply is a boxed Long. For example, arguments
	    // 1, 2, 3 go as Long 1, Long 2, Long 3.
	    Object $result = ref.invoke(this, $method_renewEventLease_35, new java.lang.Object[] {new Long($param_long_1), new Long($param_long_2), new Long($param_long_3)}, 3369281267708153180L);
	    return ((Long) $result).longValue();
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (UnknownLeaseException e) {
	    // renewEventLease declares UnknownLeaseException, so it passes through unwrapped.
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of renewLeases(Object[], long[], long[])
    public RenewResults renewLeases(Object[] $param_arrayOf_Object_1, long[] $param_arrayOf_long_2, long[] $param_arrayOf_long_3)
	throws RemoteException
    {
	try {
	    // The Object array and the two long arrays go as three parameters, and the reply is cast
	    // to RenewResults.
	    Object $result = ref.invoke(this, $method_renewLeases_36, new java.lang.Object[] {$param_arrayOf_Object_1, $param_arrayOf_long_2, $param_arrayOf_long_3}, 6282374436967142892L);
	    return ((RenewResults) $result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of renewServiceLease(ServiceID, long, long)
    public long renewServiceLease(ServiceID $param_ServiceID_1, long $param_long_2, long $param_long_3)
	throws RemoteException, UnknownLeaseException
    {
	try {
	    // The ServiceID goes first, then two boxed Longs, and the returned Long is unwrapped to a
	    // primitive.
	    Object $result = ref.invoke(this, $method_renewServiceLease_37, new java.lang.Object[] {$param_ServiceID_1, new Long($param_long_2), new Long($param_long_3)}, 1997627862220092838L);
	    return ((Long) $result).longValue();
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (UnknownLeaseException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of setAttributes(ServiceID, long, EntryRep[])
    public void setAttributes(ServiceID $param_ServiceID_1, long $param_long_2, EntryRep[] $param_arrayOf_EntryRep_3)
	throws RemoteException, UnknownLeaseException
    {
	try {
	    // The parameters match addAttributes: ServiceID, boxed long, EntryRep array. The two calls
	    // differ only in their Method and the long constant.
	    ref.invoke(this, $method_setAttributes_38, new java.lang.Object[] {$param_ServiceID_1, new Long($param_long_2), $param_arrayOf_EntryRep_3}, 2502122763698432050L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (UnknownLeaseException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of setLogToSnapshotThreshold(int)
    public void setLogToSnapshotThreshold(int $param_int_1)
	throws RemoteException
    {
	try {
	    // The int threshold is boxed as Integer before sending.
	    ref.invoke(this, $method_setLogToSnapshotThreshold_39, new java.lang.Object[] {new Integer($param_int_1)}, -4622441489812675525L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of setLookupGroups(String[])
    public void setLookupGroups(String[] $param_arrayOf_String_1)
	throws RemoteException
    {
	try {
	    // The String array replaces nothing locally; it is simply forwarded as one parameter.
	    ref.invoke(this, $method_setLookupGroups_40, new java.lang.Object[] {$param_arrayOf_String_1}, 4773486190817653271L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of setLookupLocators(LookupLocator[])
    public void setLookupLocators(LookupLocator[] $param_arrayOf_LookupLocator_1)
	throws RemoteException
    {
	try {
	    // The LookupLocator array is forwarded unchanged through the setLookupLocators Method.
	    ref.invoke(this, $method_setLookupLocators_41, new java.lang.Object[] {$param_arrayOf_LookupLocator_1}, -435475758538673208L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of setMemberGroups(String[])
    public void setMemberGroups(String[] $param_arrayOf_String_1)
	throws RemoteException
    {
	try {
	    // This call goes to DiscoveryAdmin's setMemberGroups with the String array as its only
	    // parameter.
	    ref.invoke(this, $method_setMemberGroups_42, new java.lang.Object[] {$param_arrayOf_String_1}, 5142409270382170614L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of setMinMaxEventLease(long)
    public void setMinMaxEventLease(long $param_long_1)
	throws RemoteException
    {
	try {
	    // The long is boxed as Long; the stub applies no range check of its own.
	    ref.invoke(this, $method_setMinMaxEventLease_43, new java.lang.Object[] {new Long($param_long_1)}, -4896365081838347737L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of setMinMaxServiceLease(long)
    public void setMinMaxServiceLease(long $param_long_1)
	throws RemoteException
    {
	try {
	    // Same boxing as setMinMaxEventLease, but through the service-lease Method.
	    ref.invoke(this, $method_setMinMaxServiceLease_44, new java.lang.Object[] {new Long($param_long_1)}, 7442755628188685907L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of setMinRenewalInterval(long)
    public void setMinRenewalInterval(long $param_long_1)
	throws RemoteException
    {
	try {
	    // The interval value is boxed as Long and sent unchanged.
	    ref.invoke(this, $method_setMinRenewalInterval_45, new java.lang.Object[] {new Long($param_long_1)}, -1456268580744478277L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of setSnapshotWeight(float)
    public void setSnapshotWeight(float $param_float_1)
	throws RemoteException
    {
	try {
	    // The float is boxed as Float, matching the float.class lookup in the static block.
	    ref.invoke(this, $method_setSnapshotWeight_46, new java.lang.Object[] {new Float($param_float_1)}, 5637307691297301125L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of setStorageLocation(String)
    public void setStorageLocation(String $param_String_1)
	throws IOException, RemoteException
    {
	try {
	    // setStorageLocation declares IOException, and a RemoteException is an IOException. The
	    // single IOException handler below therefore covers both.
	    ref.invoke(this, $method_setStorageLocation_47, new java.lang.Object[] {$param_String_1}, 3937929263044591449L);
	} catch (RuntimeException e) {
	    // No separate RemoteException handler is needed, because this handler already catches
	    // remote failures together with other I/O errors.
	    throw e;
	} catch (IOException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of setUnicastPort(int)
    public void setUnicastPort(int $param_int_1)
	throws IOException, RemoteException
    {
	try {
	    // The int port is boxed as Integer and sent as the only parameter.
	    ref.invoke(this, $method_setUnicastPort_48, new java.lang.Object[] {new Integer($param_int_1)}, 3341893562942923811L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (IOException e) {
	    // As in setStorageLocation, this IOException handler also rethrows RemoteException,
	    // leaving only other checked exceptions to be wrapped.
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
}
