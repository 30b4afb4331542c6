/*
 * Receives remote calls for a ServletUsersService object under the Java RMI skeleton protocol and
 * runs them on the local object. dispatch turns the caller's method identifier into an index into
 * the operations table, reads any arguments from the call's input stream, releases that stream,
 * invokes the matching method, and writes the return value, if any, to the result stream. Failures
 * while reading arguments surface as UnmarshalException, and failures while writing results
 * surface as MarshalException. Exceptions thrown by the service method itself pass out of dispatch
 * unchanged. getOperations exposes the signature table whose order defines the operation numbers.
 */
package jrun.servlet.security;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;
import java.util.ArrayList;
import java.util.HashMap;

import solberel.cluster.ServerInfo;
import solberel.rmi.Invocation;

public final class ServletUsersService_Skel
    implements Skeleton
{

    /**
     * Each signature's position in this array is the operation number that the switch in dispatch
     * handles, so reordering or inserting entries would route calls to the wrong method; the two
     * removeUserRemote overloads sit at 10 and 11.
     */
    private static final Operation operations[] = { new Operation("void addAll(java.util.HashMap)"), new Operation("void addUserRemote(jrun.servlet.security.AuthenticatedUser, java.lang.String)"), new Operation("java.util.ArrayList getPeers()"), new Operation("java.lang.String getRemoteHostIP()"), new Operation("java.lang.String getRemoteHostName()"), new Operation("java.lang.String getRemoteServerName()"), new Operation("solberel.cluster.ServerInfo getServerInfo()"), new Operation("solberel.rmi.Invocation invoke(solberel.rmi.Invocation)"), new Operation("void killRemoteServer()"), new Operation("int numPeers()"), new Operation("void removeUserRemote(java.lang.String)"), new Operation("void removeUserRemote(java.lang.String, java.lang.String)"), new Operation("java.rmi.Remote toStub()") };
    /**
     * Interface hash for this skeleton; dispatch compares the same literal against the caller's
     * hash whenever an operation number is supplied.
     */
    private static final long interfaceHash = 1216342692661479602L;

    public ServletUsersService_Skel()
    {
    }

    /**
     * The int i is the operation number and the long l is either a method hash (when i is
     * negative) or the interface hash; declared to throw Exception because service methods may
     * throw anything and it is passed back to the RMI runtime.
     */
    public void dispatch(Remote remote, RemoteCall call, int i, long l)
        throws Exception
    {
        // A negative operation number means the call is identified by its method hash
        if(i < 0)
        {
            // Each known method hash selects one index in the operations table, for example this
            // hash selects 0, addAll; an unknown hash is refused before any argument is read.
            if(l == -5811444730255038240L)
            {
                i = 0;
            } else
            if(l == -3780138693111103607L)
            {
                i = 1;
            } else
            if(l == -8790763571676905126L)
            {
                i = 2;
            } else
            if(l == -9037869108964932374L)
            {
                i = 3;
            } else
            if(l == -1148839637478716581L)
            {
                i = 4;
            } else
            if(l == 9038091486255654629L)
            {
                i = 5;
            } else
            if(l == 1659500068726469587L)
            {
                i = 6;
            } else
            if(l == 5198076187567123511L)
            {
                i = 7;
            } else
            if(l == -8423288583314632874L)
            {
                i = 8;
            } else
            if(l == 6736565850047604099L)
            {
                i = 9;
            } else
            if(l == -7571016886720025847L)
            {
                i = 10;
            } else
            if(l == 4754807692923581661L)
            {
                i = 11;
            } else
            if(l == -2304636231455611435L)
            {
                i = 12;
            } else
            {
                throw new UnmarshalException("invalid method hash");
            }
        } else
        if(l != 1216342692661479602L)
        {
            throw new SkeletonMismatchException("interface hash mismatch");
        }
        // The cast comes after the index is settled, so a bad hash or interface is reported before
        // the remote object's type is checked.
        ServletUsersService service = (ServletUsersService)remote;
        switch(i)
        {
        case 0:
            HashMap map;
            try
            {
                ObjectInput input = call.getInputStream();
                // Arguments must be read in the same order and with the same types that the caller
                // wrote them; a wrong type fails here with ClassCastException rather than
                // UnmarshalException.
                map = (HashMap)input.readObject();
            }
            catch(IOException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            catch(ClassNotFoundException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            finally
            {
                // The finally block releases the input stream whether reading succeeded or failed,
                // so it is always released before the service method runs and before the result
                // stream is requested.
                call.releaseInputStream();
            }
            // An exception thrown here leaves dispatch before any result stream is opened, letting
            // the RMI runtime report it to the caller.
            service.addAll(map);
            try
            {
                // A void method still opens the result stream, with true marking a normal return,
                // so the caller receives a success reply carrying no value.
                call.getResultStream(true);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;

        case 1:
            AuthenticatedUser user;
            String userArgument;
            try
            {
                ObjectInput input = call.getInputStream();
                user = (AuthenticatedUser)input.readObject();
                // The user object is read first and the String second, matching the parameter
                // order of addUserRemote.
                userArgument = (String)input.readObject();
            }
            catch(IOException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            catch(ClassNotFoundException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            finally
            {
                call.releaseInputStream();
            }
            service.addUserRemote(user, userArgument);
            try
            {
                call.getResultStream(true);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;

        case 2:
            // Methods without parameters have nothing to read, so the input stream is released at
            // once.
            call.releaseInputStream();
            ArrayList peers = service.getPeers();
            try
            {
                ObjectOutput output = call.getResultStream(true);
                // The list is serialized with writeObject, so a null return reaches the caller as
                // null.
                output.writeObject(peers);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;

        case 3:
            call.releaseInputStream();
            String remoteHostIP = service.getRemoteHostIP();
            try
            {
                ObjectOutput output = call.getResultStream(true);
                output.writeObject(remoteHostIP);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;

        case 4:
            call.releaseInputStream();
            String remoteHostName = service.getRemoteHostName();
            try
            {
                ObjectOutput output = call.getResultStream(true);
                output.writeObject(remoteHostName);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;

        case 5:
            call.releaseInputStream();
            String remoteServerName = service.getRemoteServerName();
            try
            {
                ObjectOutput output = call.getResultStream(true);
                output.writeObject(remoteServerName);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;

        case 6:
            call.releaseInputStream();
            ServerInfo serverInfo = service.getServerInfo();
            try
            {
                ObjectOutput output = call.getResultStream(true);
                output.writeObject(serverInfo);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;

        case 7:
            Invocation invocation;
            try
            {
                ObjectInput input = call.getInputStream();
                invocation = (Invocation)input.readObject();
            }
            catch(IOException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            catch(ClassNotFoundException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            finally
            {
                call.releaseInputStream();
            }
            // Both the argument and the result of invoke are Invocation objects, serialized in
            // each direction.
            Invocation invocationResult = service.invoke(invocation);
            try
            {
                ObjectOutput output = call.getResultStream(true);
                output.writeObject(invocationResult);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;

        case 8:
            call.releaseInputStream();
            service.killRemoteServer();
            try
            {
                // The acknowledgement is written only after killRemoteServer returns normally.
                call.getResultStream(true);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;

        case 9:
            call.releaseInputStream();
            int numPeers = service.numPeers();
            try
            {
                ObjectOutput output = call.getResultStream(true);
                // The primitive int is written with writeInt rather than writeObject, so the
                // reading side must use the matching primitive read.
                output.writeInt(numPeers);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;

        case 10:
            String removeArgument;
            try
            {
                ObjectInput input = call.getInputStream();
                removeArgument = (String)input.readObject();
            }
            catch(IOException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            catch(ClassNotFoundException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            finally
            {
                call.releaseInputStream();
            }
            // Index 10 is the one-String overload of removeUserRemote.
            service.removeUserRemote(removeArgument);
            try
            {
                call.getResultStream(true);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;

        case 11:
            String firstArgument;
            String secondArgument;
            try
            {
                ObjectInput input = call.getInputStream();
                firstArgument = (String)input.readObject();
                secondArgument = (String)input.readObject();
            }
            catch(IOException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            catch(ClassNotFoundException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            finally
            {
                call.releaseInputStream();
            }
            // Index 11 is the two-String overload; the arguments are passed in the order they were
            // read.
            service.removeUserRemote(firstArgument, secondArgument);
            try
            {
                call.getResultStream(true);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;

        case 12:
            call.releaseInputStream();
            Remote stub = service.toStub();
            try
            {
                ObjectOutput output = call.getResultStream(true);
                // The Remote returned by toStub is written to the result stream with writeObject,
                // like every other object result.
                output.writeObject(stub);
            }
            catch(IOException e)
            {
                throw new MarshalException("error marshalling return", e);
            }
            break;

        default:
            // Only a non-negative operation number above 12 can reach this branch, since the hash
            // path always sets an index from 0 to 12.
            throw new UnmarshalException("invalid method number");
        }
    }

    public Operation[] getOperations()
    {
        // Cloning hands callers a new array, so they cannot reorder or replace entries in the
        // shared table; the Operation objects themselves are still shared.
        return (Operation[])operations.clone();
    }
}
