/*
 * Serves one side of a Java RMI remote cache of transaction contexts: it takes an incoming remote
 * call, works out which of fourteen operations the caller wants, reads that operation's arguments
 * from the call stream, invokes the matching method on a local TransactionContextCacheImpl and
 * writes any return value back. The static operations table, the method-number mapping in dispatch
 * and the switch cases share one numbering, so an index in the table, a resolved method number and
 * a case label all name the same operation. Callers may send either a method number checked
 * against an interface hash or a per-method hash, and dispatch reduces both to a method number
 * before doing any work.
 */
package jrun.transaction;

import solberel.cluster.ServerInfo;
import solberel.rmi.Invocation;

/**
 * The RMI runtime calls dispatch once per incoming call on an exported
 * TransactionContextCacheImpl; the class keeps only static, read-only state, so one instance can
 * serve concurrent calls.
 */
public final class TransactionContextCacheImpl_Skel implements java.rmi.server.Skeleton
{
  /**
   * Signatures are listed in alphabetical order, and each position is the method number used by
   * dispatch, for example index 10 is put and case 10 unmarshals a TransactionContext.
   */
  private static final java.rmi.server.Operation[] operations = {
    new java.rmi.server.Operation("void enlist(javax.transaction.xa.Xid, java.lang.String)"),
    new java.rmi.server.Operation("jrun.transaction.TransactionContext get(javax.transaction.xa.Xid)"),
    new java.rmi.server.Operation("java.util.ArrayList getPeers()"),
    new java.rmi.server.Operation("java.lang.String getRemoteHostIP()"),
    new java.rmi.server.Operation("java.lang.String getRemoteHostName()"),
    new java.rmi.server.Operation("java.lang.String getRemoteServerName()"),
    new java.rmi.server.Operation("solberel.cluster.ServerInfo getServerInfo()"),
    new java.rmi.server.Operation("solberel.rmi.Invocation invoke(solberel.rmi.Invocation)"),
    new java.rmi.server.Operation("void killRemoteServer()"),
    new java.rmi.server.Operation("int numPeers()"),
    new java.rmi.server.Operation("void put(jrun.transaction.TransactionContext)"),
    new java.rmi.server.Operation("void remove(javax.transaction.xa.Xid)"),
    new java.rmi.server.Operation("java.rmi.Remote toStub()"),
    new java.rmi.server.Operation("void update(javax.transaction.xa.Xid, int)")
  };
  
  /**
   * Compared with the incoming hash only when the caller sends a nonnegative method number; a
   * mismatch means the caller was built against a different remote interface.
   */
  private static final long interfaceHash = 2943727226665316235L;
  
  /* (non-Javadoc)
   * @see java.rmi.server.Skeleton#dispatch(java.rmi.Remote, java.rmi.server.RemoteCall, int, long)
   */
  public void dispatch(java.rmi.Remote remote, java.rmi.server.RemoteCall call, int methodNum, long hash)
    throws java.lang.Exception
  {
    TransactionContextCacheImpl impl;
    
    // A negative method number means the caller identifies the operation by a per-method hash
    // instead, so each known hash is mapped to its table position before the shared switch below
    // runs.
    if (methodNum < 0) {
      if (hash == -6952246590071450893L) {
        methodNum = 0;
      } else if (hash == 5526563010278441216L) {
        methodNum = 1;
      } else if (hash == -8790763571676905126L) {
        methodNum = 2;
      } else if (hash == -9037869108964932374L) {
        methodNum = 3;
      } else if (hash == -1148839637478716581L) {
        methodNum = 4;
      } else if (hash == 9038091486255654629L) {
        methodNum = 5;
      } else if (hash == 1659500068726469587L) {
        methodNum = 6;
      } else if (hash == 5198076187567123511L) {
        methodNum = 7;
      } else if (hash == -8423288583314632874L) {
        methodNum = 8;
      } else if (hash == 6736565850047604099L) {
        methodNum = 9;
      } else if (hash == -4881789818501782422L) {
        methodNum = 10;
      } else if (hash == 7021696448695414102L) {
        methodNum = 11;
      } else if (hash == -2304636231455611435L) {
        methodNum = 12;
      } else if (hash == 8168466453138830287L) {
        methodNum = 13;
      } else {
        // An unknown hash is reported as an unmarshalling failure, so the caller gets a remote
        // exception and no cache method is invoked.
        throw new java.rmi.UnmarshalException("invalid method hash");
      }
    } else {
      if (hash != interfaceHash)
        throw new java.rmi.server.SkeletonMismatchException("interface hash mismatch");
    }
    
    // The RMI runtime passes the exported object here; the cast fails with ClassCastException if
    // some other remote type reaches this dispatcher.
    impl = (TransactionContextCacheImpl) remote;
    
    switch (methodNum)
    {
        // Argument-taking cases follow one pattern: read the arguments in the same order the
        // signature lists them, release the input stream, invoke the implementation, then open the
        // result stream.
        case 0: // enlist(javax.transaction.xa.Xid, java.lang.String)
        {
          javax.transaction.xa.Xid $param_Xid_1;
          java.lang.String $param_String_2;

          try {
            java.io.ObjectInput in = call.getInputStream();
            $param_Xid_1 = (javax.transaction.xa.Xid) in.readObject();
            $param_String_2 = (java.lang.String) in.readObject();
          } catch (java.io.IOException e) {
            throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
          } catch (java.lang.ClassNotFoundException e) {
            throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
          } finally {
            // Releasing in finally frees the input stream even when reading fails, before the
            // exception reaches the caller.
            call.releaseInputStream();
          }
          
          // Exceptions thrown by the implementation are not caught here; they leave dispatch
          // before getResultStream, so the RMI runtime reports them to the caller instead of a
          // normal return.
          impl.enlist($param_Xid_1, $param_String_2);
          try {
            // Void operations still ask for the result stream, passing true for a normal return,
            // because that call is what tells the caller the invocation completed; no value is
            // written afterwards.
            java.io.ObjectOutput out = call.getResultStream(true);
          } catch (java.io.IOException e) {
            throw new java.rmi.MarshalException("error marshalling return", e);
          }
        }
        break;
      case 1: // get(javax.transaction.xa.Xid)
        {
          javax.transaction.xa.Xid $param_Xid_1;

          try {
            java.io.ObjectInput in = call.getInputStream();
            $param_Xid_1 = (javax.transaction.xa.Xid) in.readObject();
          } catch (java.io.IOException e) {
            throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
          } catch (java.lang.ClassNotFoundException e) {
            throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
          } finally {
            call.releaseInputStream();
          }
            // The returned context, which may be null, is written with writeObject, so whatever
            // TransactionContext instance the implementation returns must be serializable to reach
            // the caller.
            TransactionContext $result = impl.get($param_Xid_1);
            
            try {
              java.io.ObjectOutput out = call.getResultStream(true);
              out.writeObject($result);
            } catch (java.io.IOException e) {
              throw new java.rmi.MarshalException("error marshalling return", e);
            }
        }
        break;
      case 2: // getPeers()
        {
          // Operations without arguments read nothing, but the input stream is still released
          // before the implementation runs so the call can move on to writing its result.
          call.releaseInputStream();
          java.util.ArrayList $result = impl.getPeers();
          
          try {
            java.io.ObjectOutput out = call.getResultStream(true);
            out.writeObject($result);
          } catch (java.io.IOException e) {
            throw new java.rmi.MarshalException("error marshalling return", e);
          }
        }
        break;
      case 3: // getRemoteHostIP()
        {
          call.releaseInputStream();
          java.lang.String $result = impl.getRemoteHostIP();
          
          try {
            java.io.ObjectOutput out = call.getResultStream(true);
            out.writeObject($result);
          } catch (java.io.IOException e) {
            throw new java.rmi.MarshalException("error marshalling return", e);
          }
        }
        break;
      case 4: // getRemoteHostName()
        {
          call.releaseInputStream();
          java.lang.String $result = impl.getRemoteHostName();
          
          try {
            java.io.ObjectOutput out = call.getResultStream(true);
            out.writeObject($result);
          } catch (java.io.IOException e) {
            throw new java.rmi.MarshalException("error marshalling return", e);
          }
        }
        break;
      case 5: // getRemoteServerName()
        {
          call.releaseInputStream();
          java.lang.String $result = impl.getRemoteServerName();
          
          try {
            java.io.ObjectOutput out = call.getResultStream(true);
            out.writeObject($result);
          } catch (java.io.IOException e) {
            throw new java.rmi.MarshalException("error marshalling return", e);
          }
        }
        break;
      case 6: // getServerInfo()
        {
          call.releaseInputStream();
          ServerInfo $result = impl.getServerInfo();
          
          try {
            java.io.ObjectOutput out = call.getResultStream(true);
            out.writeObject($result);
          } catch (java.io.IOException e) {
            throw new java.rmi.MarshalException("error marshalling return", e);
          }
        }
        break;
      case 7: // invoke(solberel.rmi.Invocation)
        {
          Invocation $param_Invocation_1;
          
          try {
            java.io.ObjectInput in = call.getInputStream();
            $param_Invocation_1 = (Invocation) in.readObject();
          } catch (java.io.IOException e) {
            throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
          } catch (java.lang.ClassNotFoundException e) {
            throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
          } finally {
            call.releaseInputStream();
          }
          
          // The Invocation returned by the implementation is sent back as a whole object, so the
          // caller receives whatever the implementation returns.
          Invocation $result = impl.invoke($param_Invocation_1);
          
          try {
            java.io.ObjectOutput out = call.getResultStream(true);
            out.writeObject($result);
          } catch (java.io.IOException e) {
            throw new java.rmi.MarshalException("error marshalling return", e);
          }
        }
        break;
      case 8: // killRemoteServer()
        {
          call.releaseInputStream();
          impl.killRemoteServer();
          
          try {
            java.io.ObjectOutput out = call.getResultStream(true);
          } catch (java.io.IOException e) {
            throw new java.rmi.MarshalException("error marshalling return", e);
          }
        }
        break;
      case 9: // numPeers()
        {
          call.releaseInputStream();
          // A primitive int result is written with writeInt rather than writeObject, which the
          // caller must read back with the matching readInt.
          int $result = impl.numPeers();
          
          try {
            java.io.ObjectOutput out = call.getResultStream(true);
            out.writeInt($result);
          } catch (java.io.IOException e) {
            throw new java.rmi.MarshalException("error marshalling return", e);
          }
        }
        break;
      case 10: // put(jrun.transaction.TransactionContext)
        {
          TransactionContext $param_TransactionContext_1;
          
          try {
            java.io.ObjectInput in = call.getInputStream();
            $param_TransactionContext_1 = (TransactionContext) in.readObject();
          } catch (java.io.IOException e) {
            throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
          } catch (java.lang.ClassNotFoundException e) {
            throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
          } finally {
            call.releaseInputStream();
          }

          // Unlike the remaining void operations, put receives a whole TransactionContext object,
          // so the argument's class must be loadable here or a ClassNotFoundException becomes an
          // UnmarshalException.
          impl.put($param_TransactionContext_1);
          
          try {
            java.io.ObjectOutput out = call.getResultStream(true);
          } catch (java.io.IOException e) {
            throw new java.rmi.MarshalException("error marshalling return", e);
          }
        }
        break;
      case 11: // remove(javax.transaction.xa.Xid)
        {
          javax.transaction.xa.Xid $param_Xid_1;

          try {
            java.io.ObjectInput in = call.getInputStream();
            $param_Xid_1 = (javax.transaction.xa.Xid) in.readObject();
          } catch (java.io.IOException e) {
            throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
          } catch (java.lang.ClassNotFoundException e) {
            throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
          } finally {
            call.releaseInputStream();
          }
          
            impl.remove($param_Xid_1);
          
            try {
              java.io.ObjectOutput out = call.getResultStream(true);
            } catch (java.io.IOException e) {
              throw new java.rmi.MarshalException("error marshalling return", e);
            }
        }
        break;
      case 12: // toStub()
        {
          call.releaseInputStream();
          // The Remote returned here is written with writeObject; the RMI runtime may replace an
          // exported object with its stub while writing it.
          java.rmi.Remote $result = impl.toStub();
          
          try {
            java.io.ObjectOutput out = call.getResultStream(true);
            out.writeObject($result);
          } catch (java.io.IOException e) {
            throw new java.rmi.MarshalException("error marshalling return", e);
          }
        }
        break;
      case 13: // update(javax.transaction.xa.Xid, int)
        {
          javax.transaction.xa.Xid $param_Xid_1;
          int $param_int_2;

          try {
            java.io.ObjectInput in = call.getInputStream();
            $param_Xid_1 = (javax.transaction.xa.Xid) in.readObject();
            // The int argument is read with readInt because it travels as a primitive after the
            // Xid object, in the order the update signature declares.
            $param_int_2 = in.readInt();
          } catch (java.io.IOException e) {
            throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
          } catch (java.lang.ClassNotFoundException e) {
            throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
          } finally {
            call.releaseInputStream();
          }
          
          impl.update($param_Xid_1, $param_int_2);
          
          try {
            java.io.ObjectOutput out = call.getResultStream(true);
          } catch (java.io.IOException e) {
            throw new java.rmi.MarshalException("error marshalling return", e);
          }
        }
        break;
      // Reached only when a nonnegative method number outside 0 to 13 arrives with the correct
      // interface hash, since the hash mapping above yields only valid numbers.
      default:
        throw new java.rmi.UnmarshalException("invalid method number");
    }
  }
  
  /* (non-Javadoc)
   * @see java.rmi.server.Skeleton#getOperations()
   */
  public java.rmi.server.Operation[] getOperations()
  {
    try {
      // A copy is returned so callers cannot replace entries in the shared static table that
      // defines the method numbering.
      return (java.rmi.server.Operation[]) operations.clone();
    }
    catch (Throwable e) {
      throw rethrow(e);
    }
  }
  
  /**
   * Throws the given throwable as it is, with no wrapping; the declared RuntimeException return
   * type only lets callers write throw rethrow(e) so the compiler sees the branch end.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
  {
    throw (T) t;
  }
}
