/*
 * Server-side dispatcher for remote calls on a SecurityContextCache. dispatch maps each incoming
 * call to one of fourteen operations, reads that operation's arguments from the call's input
 * stream, runs the matching method on the target object and writes any return value to the result
 * stream. The operations table lists the signatures in the same order as the switch cases, so
 * table entry n and case n must stay aligned. On every path the input stream is released before
 * the target method runs and before the result stream is opened.
 */
package jrun.security;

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
import java.util.Collection;

import solberel.cluster.ServerInfo;
import solberel.rmi.Invocation;

public final class SecurityContextCache_Skel implements Skeleton
{
  /**
   * Each entry's position is its operation number: entry 0 is case 0 in dispatch, and so on.
   * Reordering or inserting an entry means renumbering both the switch and the hash chain in
   * dispatch.
   */
  private static final Operation[] operations = {
    new Operation("jrun.security.SecurityContext get(java.lang.Object)"),
    new Operation("jrun.security.DatedSecurityContext getDatedContext(java.lang.Object)"),
    new Operation("java.util.ArrayList getPeers()"),
    new Operation("java.lang.String getRemoteHostIP()"),
    new Operation("java.lang.String getRemoteHostName()"),
    new Operation("java.lang.String getRemoteServerName()"),
    new Operation("solberel.cluster.ServerInfo getServerInfo()"),
    new Operation("solberel.rmi.Invocation invoke(solberel.rmi.Invocation)"),
    new Operation("void killRemoteServer()"),
    new Operation("int numPeers()"),
    new Operation("void put(java.lang.Object, jrun.security.SecurityContext, java.lang.Integer)"),
    new Operation("void putAll(java.util.Collection)"),
    new Operation("void remove(java.lang.Object)"),
    new Operation("java.rmi.Remote toStub()")
  };

  /**
   * Holds the same value as the literal that dispatch compares when a non-negative operation
   * number arrives. Changing one without the other makes every index-based call fail with
   * SkeletonMismatchException.
   */
  private static final long interfaceHash = 3083005109598484099L;

  public void dispatch(Remote obj, RemoteCall call, int opnum, long hash) throws Exception 
  { 
    // A negative opnum means the caller named the method by hash instead of by index. The chain
    // maps each known hash to the case number of its operation, and an unknown hash is rejected
    // before the target object is touched.
    if (opnum < 0) {
      if (hash == 156571739575099807L) {
        opnum = 0;
      } else if (hash == -3041393206185359556L) {
        opnum = 1;
      } else if (hash == -8790763571676905126L) {
        opnum = 2;
      } else if (hash == -9037869108964932374L) {
        opnum = 3;
      } else if (hash == -1148839637478716581L) {
        opnum = 4;
      } else if (hash == 9038091486255654629L) {
        opnum = 5;
      } else if (hash == 1659500068726469587L) {
        opnum = 6;
      } else if (hash == 5198076187567123511L) {
        opnum = 7;
      } else if (hash == -8423288583314632874L) {
        opnum = 8;
      } else if (hash == 6736565850047604099L) {
        opnum = 9;
      } else if (hash == 4289642249913160078L) {
        opnum = 10;
      } else if (hash == -7921936909562264183L) {
        opnum = 11;
      } else if (hash == 4460578865329725433L) {
        opnum = 12;
      } else if (hash == -2304636231455611435L) {
        opnum = 13;
      } else {
        throw new UnmarshalException("invalid method hash");
      }
    } else {
      // For index-based calls the hash argument carries the interface hash, so a caller built
      // against a different operation list is refused instead of being sent to the wrong case.
      if (hash != 3083005109598484099L)
        throw new SkeletonMismatchException("interface hash mismatch");
    }

    // This cast throws ClassCastException if the exported object is not a SecurityContextCache. It
    // runs only after opnum and hash have been checked, so bad hashes are reported first.
    SecurityContextCache server = (SecurityContextCache) obj;
    switch (opnum) {
    case 0: // get(Object)
      {
        Object $param_Object_1;
        try {
          ObjectInput in = call.getInputStream();
          // Only IOException and ClassNotFoundException are wrapped as UnmarshalException. If the
          // stream holds an object of another type, a cast like this one raises ClassCastException
          // unwrapped.
          $param_Object_1 = (Object) in.readObject();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          // Releasing in finally closes the input side whether or not the read succeeded, and it
          // happens before the result stream is requested.
          call.releaseInputStream();
        }
        // An exception thrown by the cache method propagates out of dispatch, and no result stream
        // is opened for this call.
        SecurityContext $result = server.get($param_Object_1);
        try {
          // Passing true asks for a normal-return result stream. The value, which may be null,
          // follows as one serialized object.
          ObjectOutput out = call.getResultStream(true);
          out.writeObject($result);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

    case 1: // getDatedContext(Object)
      {
        Object $param_Object_1;
        try {
          ObjectInput in = call.getInputStream();
          $param_Object_1 = (Object) in.readObject();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        // Same read, release, call and write sequence as get, differing only in the method called
        // and the result type.
        DatedSecurityContext $result = server.getDatedContext($param_Object_1);
        try {
          ObjectOutput out = call.getResultStream(true);
          out.writeObject($result);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

    case 2: // getPeers()
      {
        // There are no arguments to read, so the input stream is released at once.
        call.releaseInputStream();
        ArrayList $result = server.getPeers();
        try {
          ObjectOutput out = call.getResultStream(true);
          out.writeObject($result);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

    case 3: // getRemoteHostIP()
      {
        call.releaseInputStream();
        String $result = server.getRemoteHostIP();
        try {
          ObjectOutput out = call.getResultStream(true);
          out.writeObject($result);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

    case 4: // getRemoteHostName()
      {
        call.releaseInputStream();
        String $result = server.getRemoteHostName();
        try {
          ObjectOutput out = call.getResultStream(true);
          out.writeObject($result);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

    case 5: // getRemoteServerName()
      {
        call.releaseInputStream();
        String $result = server.getRemoteServerName();
        try {
          ObjectOutput out = call.getResultStream(true);
          out.writeObject($result);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

    case 6: // getServerInfo()
      {
        call.releaseInputStream();
        ServerInfo $result = server.getServerInfo();
        try {
          ObjectOutput out = call.getResultStream(true);
          out.writeObject($result);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

    case 7: // invoke(Invocation)
      {
        Invocation $param_Invocation_1;
        try {
          ObjectInput in = call.getInputStream();
          // An object that is not an Invocation fails this cast with ClassCastException, which the
          // catch clauses here do not wrap.
          $param_Invocation_1 = (Invocation) in.readObject();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        Invocation $result = server.invoke($param_Invocation_1);
        try {
          ObjectOutput out = call.getResultStream(true);
          out.writeObject($result);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

    case 8: // killRemoteServer()
      // killRemoteServer takes no arguments, so there is nothing to read before releasing input.
      call.releaseInputStream();
      server.killRemoteServer();
      try {
        // This is a void operation: obtaining the result stream is what tells the caller the call
        // returned normally. Nothing is written to it.
        ObjectOutput out = call.getResultStream(true);
      } catch (java.io.IOException e) {
        throw new MarshalException("error marshalling return", e);
      }
      break;

    case 9: // numPeers()
      {
        call.releaseInputStream();
        int $result = server.numPeers();
        try {
          ObjectOutput out = call.getResultStream(true);
          // The count is written as a primitive int, not a boxed object, so the reading side must
          // use readInt.
          out.writeInt($result);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

    case 10: // put(Object, SecurityContext, Integer)
      {
        Object $param_1;
        SecurityContext $param_2;
        Integer $param_3;
        try {
          ObjectInput in = call.getInputStream();
          // Arguments are read in declaration order: key, context, then Integer. Reading them in
          // another order would cast the wrong object and fail with ClassCastException.
          $param_1 = (Object) in.readObject();
          $param_2 = (SecurityContext) in.readObject();
          $param_3 = (Integer) in.readObject();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        // All three values reach put as read, including null if null was sent.
        server.put($param_1, $param_2, $param_3);
        try {
          // As with killRemoteServer, the stream is opened only to signal a normal void return.
          ObjectOutput out = call.getResultStream(true);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

    case 11: // putAll(Collection)
      {
        Collection $param_Collection_1;
        try {
          ObjectInput in = call.getInputStream();
          // Only the outer object is cast to Collection; its elements are passed on to putAll
          // without any type check here.
          $param_Collection_1 = (Collection) in.readObject();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        server.putAll($param_Collection_1);
        try {
          ObjectOutput out = call.getResultStream(true);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

    case 12: // remove(Object)
      {
        Object $param_Object_1;
        try {
          ObjectInput in = call.getInputStream();
          $param_Object_1 = (Object) in.readObject();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        // The key is passed as read; nothing is checked before remove runs.
        server.remove($param_Object_1);
        try {
          ObjectOutput out = call.getResultStream(true);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

    case 13: // toStub()
      {
        call.releaseInputStream();
        // The object returned by toStub is serialized like any other result.
        Remote $result = server.toStub();
        try {
          ObjectOutput out = call.getResultStream(true);
          out.writeObject($result);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

    // Reached when a non-negative opnum outside 0 to 13 has passed the interface-hash check.
    default:
      throw new UnmarshalException("invalid method number");
    }
  }

  /**
   * Returns a shallow copy, so callers cannot reorder or replace entries in the shared table that
   * dispatch's numbering depends on.
   */
  public Operation[] getOperations() {
    try {
      return (Operation[]) operations.clone();
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Casting to the inferred type parameter lets any Throwable, checked or not, be thrown from a
   * method that declares no checked exception. The RuntimeException return type only exists so
   * callers can write throw rethrow(t).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }
}
