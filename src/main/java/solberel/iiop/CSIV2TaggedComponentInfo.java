/*
 * Builds the CSIv2 tagged component that lets an IIOP object reference advertise TLS transport.
 * The ORB given to the constructor supplies the server host name and the marshalling streams.
 * createSecurityTaggedComponent first encodes a TLS_SEC_TRANS body in its own encapsulation and
 * wraps it as the transport component of one CompoundSecMech. It then encodes a one-element
 * mechanism list as the outer component. The Set overload derives the required flag from
 * per-mechanism descriptors through allMechanismsRequireSSL.
 */
package solberel.iiop;

import java.util.Iterator;
import java.util.Set;

import com.sun.corba.ee.internal.core.MarshalOutputStream;
import com.sun.corba.ee.org.omg.CSIIOP.AS_ContextSec;
import com.sun.corba.ee.org.omg.CSIIOP.CompoundSecMech;
import com.sun.corba.ee.org.omg.CSIIOP.CompoundSecMechList;
import com.sun.corba.ee.org.omg.CSIIOP.CompoundSecMechListHelper;
import com.sun.corba.ee.org.omg.CSIIOP.Confidentiality;
import com.sun.corba.ee.org.omg.CSIIOP.Integrity;
import com.sun.corba.ee.org.omg.CSIIOP.SAS_ContextSec;
import com.sun.corba.ee.org.omg.CSIIOP.ServiceConfiguration;
import com.sun.corba.ee.org.omg.CSIIOP.TAG_CSI_SEC_MECH_LIST;
import com.sun.corba.ee.org.omg.CSIIOP.TAG_TLS_SEC_TRANS;
import com.sun.corba.ee.org.omg.CSIIOP.TLS_SEC_TRANS;
import com.sun.corba.ee.org.omg.CSIIOP.TLS_SEC_TRANSHelper;
import com.sun.corba.ee.org.omg.CSIIOP.TransportAddress;

import org.omg.CORBA.ORB;
import org.omg.IOP.TaggedComponent;

/**
 * Makes the CSIv2 component of an object reference: one mechanism whose transport is TLS on the
 * server's SSL port, supporting (or requiring) integrity and confidentiality, with no
 * authentication or identity layer.
 */
public class CSIV2TaggedComponentInfo
{
    /**
     * Integrity and confidentiality are ORed as the supported options, and the same mask serves as
     * the required set when SSL is required.
     */
    private static final short TLS_OPTIONS = (short)(Integrity.value | Confidentiality.value);

    private com.sun.corba.ee.spi.orb.ORB orb;

    public CSIV2TaggedComponentInfo(ORB orb)
    {
        // The cast needs the Sun EE ORB implementation, because the host name and
        // MarshalOutputStream come from it; any other ORB throws ClassCastException here.
        this.orb = (com.sun.corba.ee.spi.orb.ORB)orb;
    }

    /** null without an SSL port */
    public TaggedComponent createSecurityTaggedComponent(int sslPort, boolean sslRequired)
    {
        // A zero or negative port means there is no SSL listener, so no component is made and
        // callers must handle null.
        if (sslPort <= 0)
            return null;

        // With sslRequired false, requires is 0 and a client may still use plain IIOP. With true,
        // requires equals the supported bits, so TLS is mandatory.
        short requires = sslRequired ? TLS_OPTIONS : 0;
        // The IDL unsigned short port maps to a Java short, so a port above 32767 shows as
        // negative in Java while keeping the same bits on the wire.
        TransportAddress[] addresses = { new TransportAddress(orb.getORBData().getORBServerHost(), (short)sslPort) };
        MarshalOutputStream out = new MarshalOutputStream(orb);
        // putEndian writes the byte-order flag that opens a CDR encapsulation, so the component
        // bytes can be decoded on their own.
        out.putEndian();
        TLS_SEC_TRANSHelper.write(out, new TLS_SEC_TRANS(TLS_OPTIONS, requires, addresses));
        TaggedComponent transport = new TaggedComponent(TAG_TLS_SEC_TRANS.value, out.toByteArray());

        // AS and SAS contexts with zero support and zero requirement declare no client
        // authentication and no identity assertion layer.
        CompoundSecMech mech = new CompoundSecMech(requires, transport,
            new AS_ContextSec((short)0, (short)0, new byte[0], new byte[0]),
            new SAS_ContextSec((short)0, (short)0, new ServiceConfiguration[0], new byte[0][], 0));
        // A fresh stream keeps the transport encapsulation out of the outer list's bytes.
        out = new MarshalOutputStream(orb);
        out.putEndian();
        // The stateful flag is false and the list holds exactly one mechanism.
        CompoundSecMechListHelper.write(out, new CompoundSecMechList(false, new CompoundSecMech[] { mech }));
        return new TaggedComponent(TAG_CSI_SEC_MECH_LIST.value, out.toByteArray());
    }

    /**
     * The IOR descriptors of an EJB tell, one a mechanism, whether it requires SSL
     * (Boolean.TRUE).
     */
    public TaggedComponent createSecurityTaggedComponent(int sslPort, Set iorDescriptors)
    {
        return createSecurityTaggedComponent(sslPort, allMechanismsRequireSSL(iorDescriptors));
    }

    public boolean allMechanismsRequireSSL(Set iorDescriptors)
    {
        // An empty set yields false, so SSL stays optional when no descriptors exist.
        if (iorDescriptors.isEmpty())
            return false;
        for (Iterator i = iorDescriptors.iterator(); i.hasNext(); ) {
            // Any element that is not Boolean.TRUE, including null or Boolean.FALSE, makes the
            // whole result false.
            if (!Boolean.TRUE.equals(i.next()))
                return false;
        }
        return true;
    }
}
