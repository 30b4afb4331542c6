package solberel.iiop;

import solberel.iiop.tx.InterceptorImpl;

import org.omg.CORBA.LocalObject;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;

/**
 * Initializer of the server's ORB (ORBManager names it): gives POAEJBORB the codec of the
 * components it adds to references, and installs the interceptor that carries transaction
 * contexts with calls.
 */
public class J2EEInitializer extends LocalObject implements ORBInitializer
{
    /**
     * Nothing is needed before the ORB's initial references exist.
     */
    public void pre_init(ORBInitInfo info)
    {
    }

    public void post_init(ORBInitInfo info)
    {
        try {
            // CDR encapsulation, GIOP version 1.2. InterceptorImpl builds its codec the same way.
            POAEJBORB.setCodec(info.codec_factory().create_codec(
                new Encoding(ENCODING_CDR_ENCAPS.value, (byte)1, (byte)2)));

            // One instance serves both the client and the server side, and POAEJBORB is given that
            // same instance.
            InterceptorImpl interceptor = new InterceptorImpl();
            info.add_client_request_interceptor(interceptor);
            info.add_server_request_interceptor(interceptor);
            POAEJBORB.setJTSInterceptor(interceptor);
        } catch (Exception e) {
            // post_init cannot throw a checked exception, so any failure is reported as INTERNAL.
            throw new org.omg.CORBA.INTERNAL(e.toString());
        }
    }
}
