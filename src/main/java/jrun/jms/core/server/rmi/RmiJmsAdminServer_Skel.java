/*
 * Receives remote administration calls and turns each into a local call on an RmiJmsAdminServer
 * object. dispatch first settles which of thirteen operations is meant, either from a per-method
 * hash when the operation number is negative or from the number itself after checking an interface
 * hash. Each case then reads its arguments from the call's input stream, releases that stream,
 * invokes the matching server method and writes any result to the call's result stream.
 * getOperations exposes the same thirteen signatures, indexed in the same order as the case
 * numbers. The class keeps no mutable state; its operation table is static and only read.
 */
package jrun.jms.core.server.rmi;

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
import java.util.Vector;

/**
 * Implements java.rmi.server.Skeleton, so the RMI runtime calls dispatch once per incoming request
 * and may call getOperations to list what can be invoked.
 */
public final class RmiJmsAdminServer_Skel implements Skeleton
{
    /**
     * Holds the same value that dispatch compares against when a request names its operation by
     * number; dispatch tests the literal rather than this field, so the two must be changed
     * together.
     */
    private static final long                   interfaceHash = 3932515241218276805L;
    /**
     * The position of each entry is its operation number: index 0 is addDestination and index 12
     * is unregisterConsumer, matching the case labels in dispatch and the targets of the hash
     * chain. Reordering this array without renumbering both would send calls to the wrong server
     * method.
     */
    private static final Operation[]             operations   =
        new Operation[] {
            new Operation ("boolean addDestination(java.lang.String, java.lang.Boolean)"),
            new Operation ("boolean addDurableConsumer(java.lang.String, java.lang.String)"),
            new Operation ("boolean durableConsumerExists(java.lang.String)"),
            new Operation ("java.util.Vector getAllDestinations()"),
            new Operation ("int getDurableConsumerMessageCount(java.lang.String, java.lang.String)"),
            new Operation ("java.util.Vector getDurableConsumers(java.lang.String)"),
            new Operation ("int getQueueMessageCount(java.lang.String)"),
            new Operation ("boolean isConnected(java.lang.String)"),
            new Operation ("int purgeMessages()"),
            new Operation ("boolean removeDestination(java.lang.String)"),
            new Operation ("boolean removeDurableConsumer(java.lang.String)"),
            new Operation ("void stopServer()"),
            new Operation ("boolean unregisterConsumer(java.lang.String)")
        };
    /**
     * Runs one remote call end to end on the caller's thread. Any exception thrown by the server
     * method itself is not caught here and leaves dispatch unchanged, after the input stream has
     * already been released and before a result stream is requested.
     */
    public void dispatch (Remote             obj,
                          RemoteCall         call,
                          int                opnum,
                          long               hash) throws Exception
    {
        // A negative opnum means the request identifies its method by a per-method hash instead of
        // an index, so the hash is translated into the index used by the switch below.
        if (opnum < 0)
        {
            // Each literal maps to exactly one index: for example, a request with opnum -1 whose
            // hash equals the fifth literal becomes opnum 4 and reaches
            // getDurableConsumerMessageCount. A hash matching none of the thirteen is rejected
            // before any argument is read.
            if (hash == -4542251007738999982L)
            { opnum = 0; }
            else if (hash == -2812184184127422584L)
            { opnum = 1; }
            else if (hash == -7594631650685604800L)
            { opnum = 2; }
            else if (hash == -2283731375165370699L)
            { opnum = 3; }
            else if (hash == 2157796993424742083L)
            { opnum = 4; }
            else if (hash == 4524133902292387590L)
            { opnum = 5; }
            else if (hash == 4574273186316595186L)
            { opnum = 6; }
            else if (hash == 3970345597815242464L)
            { opnum = 7; }
            else if (hash == 7189905266946613257L)
            { opnum = 8; }
            else if (hash == 432797638804718691L)
            { opnum = 9; }
            else if (hash == 8252619603843887059L)
            { opnum = 10; }
            else if (hash == -7285159952680643823L)
            { opnum = 11; }
            else if (hash == -7961147392301918675L)
            { opnum = 12; }
            else
            { throw new UnmarshalException ("invalid method hash"); }
        }
        else
        {
            // For a numbered request the hash must equal the interface hash, so a caller built
            // against a different version of the remote interface fails here rather than having
            // its arguments read with the wrong types.
            if (hash != 3932515241218276805L)
            { throw new SkeletonMismatchException ("interface hash mismatch"); }
        }

        // The cast happens before any stream is touched, so an object of the wrong type fails with
        // ClassCastException and no arguments are consumed.
        RmiJmsAdminServer server = (RmiJmsAdminServer)obj;
        switch (opnum)
        {
        // Arguments are read in declaration order, String then Boolean, and must have been written
        // in that same order. A null written by the caller arrives as null and is passed through
        // unchanged.
        case 0: // addDestination(String, Boolean)
            {
                String $param_String_1;
                Boolean $param_Boolean_2;
                try
                {
                    ObjectInput in = call.getInputStream();
                    // An object of the wrong class in the stream raises ClassCastException from
                    // the cast, which is not among the caught exceptions and so escapes unwrapped;
                    // only IOException and ClassNotFoundException become UnmarshalException.
                    $param_String_1 = (String)in.readObject();
                    $param_Boolean_2 = (Boolean)in.readObject();
                }
                catch (IOException iox)
                { throw new UnmarshalException ("error unmarshalling arguments", iox); }
                catch (ClassNotFoundException cnfx)
                { throw new UnmarshalException ("error unmarshalling arguments", cnfx); }
                finally
                { call.releaseInputStream(); }

                boolean $result = server.addDestination($param_String_1, $param_Boolean_2);
                try
                {
                    // Passing true marks the reply as a normal return; the primitive result is
                    // then written directly with writeBoolean, so the caller must read it as a
                    // boolean.
                    ObjectOutput out = call.getResultStream(true);
                    out.writeBoolean ($result);
                }
                catch (IOException iox)
                { throw new MarshalException ("error marshalling return", iox); }

                break;
            }

        // Both arguments are Strings, so their order on the wire alone decides which becomes the
        // first parameter of addDurableConsumer.
        case 1: // addDurableConsumer(String, String)
            {
                String $param_String_1;
                String $param_String_2;
                try
                {
                    ObjectInput in = call.getInputStream();
                    $param_String_1 = (String)in.readObject();
                    $param_String_2 = (String)in.readObject();
                }
                catch (IOException iox)
                { throw new UnmarshalException ("error unmarshalling arguments", iox); }
                catch (ClassNotFoundException cnfx)
                { throw new UnmarshalException ("error unmarshalling arguments", cnfx); }
                finally
                { call.releaseInputStream(); }

                boolean $result = server.addDurableConsumer($param_String_1, $param_String_2);
                try
                {
                    ObjectOutput out = call.getResultStream(true);
                    out.writeBoolean ($result);
                }
                catch (IOException iox)
                { throw new MarshalException ("error marshalling return", iox); }

                break;
            }

        // Same pattern as the other single-String cases: read one argument, release, invoke, write
        // a boolean.
        case 2: // durableConsumerExists(String)
            {
                String $param_String_1;
                try
                {
                    ObjectInput in = call.getInputStream();
                    $param_String_1 = (String)in.readObject();
                }
                catch (IOException iox)
                { throw new UnmarshalException ("error unmarshalling arguments", iox); }
                catch (ClassNotFoundException cnfx)
                { throw new UnmarshalException ("error unmarshalling arguments", cnfx); }
                finally
                { call.releaseInputStream(); }

                boolean $result = server.durableConsumerExists($param_String_1);
                try
                {
                    ObjectOutput out = call.getResultStream(true);
                    out.writeBoolean ($result);
                }
                catch (IOException iox)
                { throw new MarshalException ("error marshalling return", iox); }

                break;
            }

        // getAllDestinations takes no arguments, so the input stream is released at once without
        // reading anything.
        case 3: // getAllDestinations()
            {
                call.releaseInputStream();
                Vector $result = server.getAllDestinations();
                try
                {
                    ObjectOutput out = call.getResultStream(true);
                    // Object results go through writeObject, so the Vector and every element it
                    // holds must be serializable or marshalling fails with MarshalException.
                    out.writeObject ($result);
                }
                catch (IOException iox)
                { throw new MarshalException ("error marshalling return", iox); }

                break;
            }

        // Returns an int, written with writeInt, so the caller must read exactly four bytes as an
        // int.
        case 4: // getDurableConsumerMessageCount(String, String)
            {
                String $param_String_1;
                String $param_String_2;
                try
                {
                    ObjectInput in = call.getInputStream();
                    $param_String_1 = (String)in.readObject();
                    $param_String_2 = (String)in.readObject();
                }
                catch (IOException iox)
                { throw new UnmarshalException ("error unmarshalling arguments", iox); }
                catch (ClassNotFoundException cnfx)
                { throw new UnmarshalException ("error unmarshalling arguments", cnfx); }
                finally
                { call.releaseInputStream(); }

                int $result = server.getDurableConsumerMessageCount($param_String_1, $param_String_2);
                try
                {
                    ObjectOutput out = call.getResultStream(true);
                    out.writeInt ($result);
                }
                catch (IOException iox)
                { throw new MarshalException ("error marshalling return", iox); }

                break;
            }

        // Like getAllDestinations, the Vector returned here is written whole with writeObject; a
        // null return is written as null.
        case 5: // getDurableConsumers(String)
            {
                String $param_String_1;
                try
                {
                    ObjectInput in = call.getInputStream();
                    $param_String_1 = (String)in.readObject();
                }
                catch (IOException iox)
                { throw new UnmarshalException ("error unmarshalling arguments", iox); }
                catch (ClassNotFoundException cnfx)
                { throw new UnmarshalException ("error unmarshalling arguments", cnfx); }
                finally
                { call.releaseInputStream(); }

                Vector $result = server.getDurableConsumers($param_String_1);
                try
                {
                    ObjectOutput out = call.getResultStream(true);
                    out.writeObject ($result);
                }
                catch (IOException iox)
                { throw new MarshalException ("error marshalling return", iox); }

                break;
            }

        // One String argument in, one int out.
        case 6: // getQueueMessageCount(String)
            {
                String $param_String_1;
                try
                {
                    ObjectInput in = call.getInputStream();
                    $param_String_1 = (String)in.readObject();
                }
                catch (IOException iox)
                { throw new UnmarshalException ("error unmarshalling arguments", iox); }
                catch (ClassNotFoundException cnfx)
                { throw new UnmarshalException ("error unmarshalling arguments", cnfx); }
                finally
                { call.releaseInputStream(); }

                int $result = server.getQueueMessageCount($param_String_1);
                try
                {
                    ObjectOutput out = call.getResultStream(true);
                    out.writeInt ($result);
                }
                catch (IOException iox)
                { throw new MarshalException ("error marshalling return", iox); }

                break;
            }

        // Reads one String and replies with a boolean.
        case 7: // isConnected(String)
            {
                String $param_String_1;
                try
                {
                    ObjectInput in = call.getInputStream();
                    $param_String_1 = (String)in.readObject();
                }
                catch (IOException iox)
                { throw new UnmarshalException ("error unmarshalling arguments", iox); }
                catch (ClassNotFoundException cnfx)
                { throw new UnmarshalException ("error unmarshalling arguments", cnfx); }
                finally
                { call.releaseInputStream(); }

                boolean $result = server.isConnected($param_String_1);
                try
                {
                    ObjectOutput out = call.getResultStream(true);
                    out.writeBoolean ($result);
                }
                catch (IOException iox)
                { throw new MarshalException ("error marshalling return", iox); }

                break;
            }

        // No arguments: the input stream is released before the server method runs, and the int
        // result is written with writeInt.
        case 8: // purgeMessages()
            {
                call.releaseInputStream();
                int $result = server.purgeMessages();
                try
                {
                    ObjectOutput out = call.getResultStream(true);
                    out.writeInt ($result);
                }
                catch (IOException iox)
                { throw new MarshalException ("error marshalling return", iox); }

                break;
            }

        // Reads one String and replies with the boolean from removeDestination.
        case 9: // removeDestination(String)
            {
                String $param_String_1;
                try
                {
                    ObjectInput in = call.getInputStream();
                    $param_String_1 = (String)in.readObject();
                }
                catch (IOException iox)
                { throw new UnmarshalException ("error unmarshalling arguments", iox); }
                catch (ClassNotFoundException cnfx)
                { throw new UnmarshalException ("error unmarshalling arguments", cnfx); }
                finally
                { call.releaseInputStream(); }

                boolean $result = server.removeDestination($param_String_1);
                try
                {
                    ObjectOutput out = call.getResultStream(true);
                    out.writeBoolean ($result);
                }
                catch (IOException iox)
                { throw new MarshalException ("error marshalling return", iox); }

                break;
            }

        // Reads one String and replies with the boolean from removeDurableConsumer.
        case 10: // removeDurableConsumer(String)
            {
                String $param_String_1;
                try
                {
                    ObjectInput in = call.getInputStream();
                    $param_String_1 = (String)in.readObject();
                }
                catch (IOException iox)
                { throw new UnmarshalException ("error unmarshalling arguments", iox); }
                catch (ClassNotFoundException cnfx)
                { throw new UnmarshalException ("error unmarshalling arguments", cnfx); }
                finally
                { call.releaseInputStream(); }

                boolean $result = server.removeDurableConsumer($param_String_1);
                try
                {
                    ObjectOutput out = call.getResultStream(true);
                    out.writeBoolean ($result);
                }
                catch (IOException iox)
                { throw new MarshalException ("error marshalling return", iox); }

                break;
            }

        // A void method still requests the result stream with true, which is what signals a normal
        // return to the caller even though nothing follows it. If stopServer throws, that request
        // is never made.
        case 11: // stopServer()
            {
                call.releaseInputStream();
                server.stopServer();
                try
                {
                    ObjectOutput out = call.getResultStream(true);
                }
                catch (IOException iox)
                { throw new MarshalException ("error marshalling return", iox); }

                break;
            }

        // Reads one String and replies with the boolean from unregisterConsumer.
        case 12: // unregisterConsumer(String)
            {
                String $param_String_1;
                try
                {
                    ObjectInput in = call.getInputStream();
                    $param_String_1 = (String)in.readObject();
                }
                catch (IOException iox)
                { throw new UnmarshalException ("error unmarshalling arguments", iox); }
                catch (ClassNotFoundException cnfx)
                { throw new UnmarshalException ("error unmarshalling arguments", cnfx); }
                finally
                { call.releaseInputStream(); }

                boolean $result = server.unregisterConsumer($param_String_1);
                try
                {
                    ObjectOutput out = call.getResultStream(true);
                    out.writeBoolean ($result);
                }
                catch (IOException iox)
                { throw new MarshalException ("error marshalling return", iox); }

                break;
            }

        // Reached only with an opnum of 13 or more whose interface hash matched, since negative
        // numbers were either mapped to 0 through 12 or rejected above.
        default:
            throw new UnmarshalException ("invalid method number");
        }
    }

    /**
     * Returns a clone of the array, so a caller replacing entries cannot change the table dispatch
     * relies on; the clone is shallow, so the Operation objects themselves are shared.
     */
    public Operation[] getOperations()
    { return operations.clone(); }
}
