/*
 * Routes incoming RMI calls to a DeployerService object on the server side. dispatch first works
 * out which remote method is wanted. If the method number is negative, it matches a per-method
 * hash; otherwise it uses the number itself after checking the interface hash. It then casts the
 * target, reads any URL or Invocation argument, releases the input stream, calls the matching
 * method and writes any result to the result stream. The operations table lists signatures in the
 * same order as the case numbers, and failures while reading arguments or writing results surface
 * as UnmarshalException or MarshalException.
 */
package jrun.deployment;

import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;

import solberel.cluster.ServerInfo;
import solberel.rmi.Invocation;

public final class DeployerService_Skel
    implements Skeleton
{
    /**
     * Order matters: position i is the signature handled by case i in dispatch, for example index
     * 7 is isDeployed, so inserting an entry shifts the meaning of every later case.
     */
    private static final Operation operations[] = {
        new Operation("void deploy(java.net.URL)"), new Operation("java.util.ArrayList getPeers()"), new Operation("java.lang.String getRemoteHostIP()"), new Operation("java.lang.String getRemoteHostName()"), new Operation("java.lang.String getRemoteServerName()"), new Operation("solberel.cluster.ServerInfo getServerInfo()"), new Operation("solberel.rmi.Invocation invoke(solberel.rmi.Invocation)"), new Operation("boolean isDeployed(java.net.URL)"), new Operation("boolean isStartupDeployComplete()"), new Operation("void killRemoteServer()"), new Operation("int numPeers()"), new Operation("void redeploy(java.net.URL)"), new Operation("java.rmi.Remote toStub()"), new Operation("void undeploy(java.net.URL)")
    };
    /**
     * dispatch compares against the same literal directly instead of reading this field, so both
     * must change together.
     */
    private static final long interfaceHash = -7288352763681891090L;

    public void dispatch(Remote remote, RemoteCall call, int methodNumber, long hash)
        throws Exception
    {
        // A negative method number means the caller names the method by its hash; each recognised
        // hash becomes the index of its operations entry, and any other hash is rejected before
        // anything is read from the call.
        if (methodNumber < 0)
        {
            if (hash == -6961028772101717966L)
            {
                methodNumber = 0;
            } else
            if (hash == -8790763571676905126L)
            {
                methodNumber = 1;
            } else
            if (hash == -9037869108964932374L)
            {
                methodNumber = 2;
            } else
            if (hash == -1148839637478716581L)
            {
                methodNumber = 3;
            } else
            if (hash == 9038091486255654629L)
            {
                methodNumber = 4;
            } else
            if (hash == 1659500068726469587L)
            {
                methodNumber = 5;
            } else
            if (hash == 5198076187567123511L)
            {
                methodNumber = 6;
            } else
            if (hash == -3962898861347979100L)
            {
                methodNumber = 7;
            } else
            if (hash == -1577281481245244603L)
            {
                methodNumber = 8;
            } else
            if (hash == -8423288583314632874L)
            {
                methodNumber = 9;
            } else
            if (hash == 6736565850047604099L)
            {
                methodNumber = 10;
            } else
            if (hash == 7916731982906292872L)
            {
                methodNumber = 11;
            } else
            if (hash == -2304636231455611435L)
            {
                methodNumber = 12;
            } else
            if (hash == -3379356303464153069L)
            {
                methodNumber = 13;
            } else
            {
                throw new UnmarshalException("invalid method hash");
            }
        } else
        if (hash != -7288352763681891090L)
        {
            throw new SkeletonMismatchException("interface hash mismatch");
        }
        // The cast assumes the exported object implements DeployerService; any other object fails
        // here with ClassCastException before any stream is read.
        DeployerService server = (DeployerService)remote;
        switch (methodNumber)
        {
        case 0:
            // The URL argument is read and the input released in finally, so the stream is freed
            // even when reading fails; if deploy throws, dispatch exits without opening a result
            // stream.
            java.net.URL $param_URL_1;
            try
            {
                java.io.ObjectInput in = call.getInputStream();
                $param_URL_1 = (java.net.URL)in.readObject();
            }
            catch (java.io.IOException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            catch (java.lang.ClassNotFoundException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            finally
            {
                call.releaseInputStream();
            }
            server.deploy($param_URL_1);
            try
            {
                // Opening the result stream with true marks a normal return; void methods write
                // nothing, but the open still tells the caller the call succeeded.
                call.getResultStream(true);
            }
            catch (java.io.IOException ex)
            {
                throw new MarshalException("error marshalling return", ex);
            }
            return;

        case 1:
            // There are no arguments, but the input stream is still released before the server
            // method runs, so the call can go on to writing its result.
            call.releaseInputStream();
            java.util.ArrayList $result_ArrayList_1 = server.getPeers();
            try
            {
                java.io.ObjectOutput out = call.getResultStream(true);
                out.writeObject($result_ArrayList_1);
            }
            catch (java.io.IOException ex)
            {
                throw new MarshalException("error marshalling return", ex);
            }
            return;

        case 2:
            call.releaseInputStream();
            java.lang.String $result_String_1 = server.getRemoteHostIP();
            try
            {
                java.io.ObjectOutput out = call.getResultStream(true);
                out.writeObject($result_String_1);
            }
            catch (java.io.IOException ex)
            {
                throw new MarshalException("error marshalling return", ex);
            }
            return;

        case 3:
            call.releaseInputStream();
            java.lang.String $result_String_2 = server.getRemoteHostName();
            try
            {
                java.io.ObjectOutput out = call.getResultStream(true);
                out.writeObject($result_String_2);
            }
            catch (java.io.IOException ex)
            {
                throw new MarshalException("error marshalling return", ex);
            }
            return;

        case 4:
            call.releaseInputStream();
            java.lang.String $result_String_3 = server.getRemoteServerName();
            try
            {
                java.io.ObjectOutput out = call.getResultStream(true);
                out.writeObject($result_String_3);
            }
            catch (java.io.IOException ex)
            {
                throw new MarshalException("error marshalling return", ex);
            }
            return;

        case 5:
            call.releaseInputStream();
            ServerInfo $result_ServerInfo_1 = server.getServerInfo();
            try
            {
                java.io.ObjectOutput out = call.getResultStream(true);
                out.writeObject($result_ServerInfo_1);
            }
            catch (java.io.IOException ex)
            {
                throw new MarshalException("error marshalling return", ex);
            }
            return;

        case 6:
            // The Invocation is read with readObject, so a class unknown on this side raises
            // ClassNotFoundException, which is reported as an UnmarshalException like any read
            // failure.
            Invocation $param_Invocation_1;
            try
            {
                java.io.ObjectInput in = call.getInputStream();
                $param_Invocation_1 = (Invocation)in.readObject();
            }
            catch (java.io.IOException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            catch (java.lang.ClassNotFoundException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            finally
            {
                call.releaseInputStream();
            }
            Invocation $result_Invocation_1 = server.invoke($param_Invocation_1);
            try
            {
                java.io.ObjectOutput out = call.getResultStream(true);
                out.writeObject($result_Invocation_1);
            }
            catch (java.io.IOException ex)
            {
                throw new MarshalException("error marshalling return", ex);
            }
            return;

        case 7:
            java.net.URL $param_URL_2;
            try
            {
                java.io.ObjectInput in = call.getInputStream();
                $param_URL_2 = (java.net.URL)in.readObject();
            }
            catch (java.io.IOException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            catch (java.lang.ClassNotFoundException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            finally
            {
                call.releaseInputStream();
            }
            // The URL is unmarshalled before the call and the input released in finally, following
            // the same order as the deploy case.
            boolean $result_boolean_1 = server.isDeployed($param_URL_2);
            try
            {
                java.io.ObjectOutput out = call.getResultStream(true);
                // Primitive results use writeBoolean or writeInt rather than writeObject, so the
                // caller must read them back with the matching primitive read.
                out.writeBoolean($result_boolean_1);
            }
            catch (java.io.IOException ex)
            {
                throw new MarshalException("error marshalling return", ex);
            }
            return;

        case 8:
            call.releaseInputStream();
            boolean $result_boolean_2 = server.isStartupDeployComplete();
            try
            {
                java.io.ObjectOutput out = call.getResultStream(true);
                out.writeBoolean($result_boolean_2);
            }
            catch (java.io.IOException ex)
            {
                throw new MarshalException("error marshalling return", ex);
            }
            return;

        case 9:
            call.releaseInputStream();
            // killRemoteServer runs before the result stream is opened, so if it throws, no
            // normal-return header is sent.
            server.killRemoteServer();
            try
            {
                call.getResultStream(true);
            }
            catch (java.io.IOException ex)
            {
                throw new MarshalException("error marshalling return", ex);
            }
            return;

        case 10:
            call.releaseInputStream();
            int $result_int_1 = server.numPeers();
            try
            {
                java.io.ObjectOutput out = call.getResultStream(true);
                // numPeers is sent as a raw int, for example 3 goes out as four bytes with no
                // object wrapper.
                out.writeInt($result_int_1);
            }
            catch (java.io.IOException ex)
            {
                throw new MarshalException("error marshalling return", ex);
            }
            return;

        case 11:
            java.net.URL $param_URL_3;
            try
            {
                java.io.ObjectInput in = call.getInputStream();
                $param_URL_3 = (java.net.URL)in.readObject();
            }
            catch (java.io.IOException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            catch (java.lang.ClassNotFoundException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            finally
            {
                call.releaseInputStream();
            }
            // The redeploy case follows the same order as deploy: read the URL, release the input,
            // call the method, then open the result stream.
            server.redeploy($param_URL_3);
            try
            {
                call.getResultStream(true);
            }
            catch (java.io.IOException ex)
            {
                throw new MarshalException("error marshalling return", ex);
            }
            return;

        case 12:
            call.releaseInputStream();
            java.rmi.Remote $result_Remote_1 = server.toStub();
            try
            {
                java.io.ObjectOutput out = call.getResultStream(true);
                // The Remote returned by toStub is written with writeObject, the same as every
                // other object result.
                out.writeObject($result_Remote_1);
            }
            catch (java.io.IOException ex)
            {
                throw new MarshalException("error marshalling return", ex);
            }
            return;

        case 13:
            java.net.URL $param_URL_4;
            try
            {
                java.io.ObjectInput in = call.getInputStream();
                $param_URL_4 = (java.net.URL)in.readObject();
            }
            catch (java.io.IOException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            catch (java.lang.ClassNotFoundException e)
            {
                throw new UnmarshalException("error unmarshalling arguments", e);
            }
            finally
            {
                call.releaseInputStream();
            }
            // Any exception from undeploy propagates out of dispatch before the result stream is
            // opened, as in the other void cases.
            server.undeploy($param_URL_4);
            try
            {
                call.getResultStream(true);
            }
            catch (java.io.IOException ex)
            {
                throw new MarshalException("error marshalling return", ex);
            }
            return;
        }
        // Reached only when a non-negative method number passed the interface hash check but lies
        // outside 0 to 13, for example 14.
        throw new UnmarshalException("invalid method number");
    }

    public Operation[] getOperations()
    {
        try
        {
            // Returns a copy so callers cannot reorder or replace entries in the shared table that
            // the case numbers rely on; the Operation objects themselves are shared with the copy.
            return (Operation[])operations.clone();
        }
        catch (Throwable t)
        {
            throw rethrow(t);
        }
    }

    // rethrows any throwable unchecked, without wrapping it
    private static <T extends Throwable> RuntimeException rethrow(Throwable t)
        throws T
    {
        // The unchecked cast lets a checked throwable leave a method that declares none, because
        // the compiler treats T as unchecked at this call site.
        throw (T) t;
    }

    public DeployerService_Skel()
    {
    }
}
