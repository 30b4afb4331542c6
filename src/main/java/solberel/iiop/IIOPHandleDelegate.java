/*
 * Writes EJB object and home references with plain Java serialization and reads them back as
 * RMI-IIOP stubs. getStub, which both read methods share, reconnects each stub to the ORB from
 * ORBManager and narrows it to the requested interface.
 */
package solberel.iiop;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.spi.HandleDelegate;
import javax.rmi.CORBA.Stub;
import javax.rmi.PortableRemoteObject;

public final class IIOPHandleDelegate implements HandleDelegate 
{

    public void writeEJBObject(EJBObject ejbObject, ObjectOutputStream 
        ostream) throws IOException {
        ostream.writeObject(ejbObject);
    }

    public EJBObject readEJBObject(ObjectInputStream istream) throws 
        IOException, ClassNotFoundException {
        return (EJBObject)getStub(istream, javax.ejb.EJBObject.class);
    }

    public void writeEJBHome(EJBHome ejbHome, ObjectOutputStream ostream) 
        throws IOException {
        ostream.writeObject(ejbHome);
    }

    public EJBHome readEJBHome(ObjectInputStream istream) throws 
        IOException, ClassNotFoundException {
        return (EJBHome)getStub(istream, javax.ejb.EJBHome.class);
    }

    private Object getStub(ObjectInputStream istream, Class stubClass) 
        throws IOException, ClassNotFoundException {

        // The stream must hold a javax.rmi.CORBA.Stub, or the cast throws ClassCastException.
        Stub stub = (Stub)istream.readObject();
        // The deserialized stub is connected to the local ORB here, before narrowing, so it can
        // make remote calls.
        stub.connect(ORBManager.getORB());

        return PortableRemoteObject.narrow(stub, stubClass);
    }

}
