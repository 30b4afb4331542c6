/*
 * Implements UserTransaction over a Tyrex transaction manager for both local callers and remote
 * RMI clients. Each public operation first gets the caller's client thread hash code; when it
 * differs from the current thread's hash code, the call is treated as remote and handed to that
 * client's RUTransaction worker thread, which calls back the Xid-taking overloads on this object.
 * The caller polls every 10 ms until the worker resets op to -1 (or sets completed, for commit and
 * rollback), then rethrows any Throwable the worker stored. ClientThreadToXidMap holds the Xid
 * begun for each remote client and threadMap holds each client's worker; commit and rollback
 * remove both entries. Local calls go straight to the overloads with a null Xid, which fall back
 * to the manager's current transaction.
 */
package jrun.transaction;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.UserTransaction;
import javax.transaction.xa.Xid;

import solberel.kernel.ServiceAdapter;
import solberel.rmi.RMIBroker;
import solberel.tyrex.tm.impl.TransactionDomainImpl;
import solberel.util.RB;
import solberel.util.Trace;

import tyrex.tm.TyrexTransaction;
import tyrex.tm.TyrexTransactionManager;

public class JRunUserTransaction 
    extends ServiceAdapter
    implements JRunUserTransactionMBean, UserTransaction {

    // Constants
    public static final String OBJECT_NAME = "JRunUserTransaction";
    /**
     * Maps a remote client's thread hash code to the Xid begun for it. begin(Integer) adds
     * entries, and commit and rollback remove them before the worker runs. It is synchronized
     * because different clients' threads use it at once.
     */
    private transient Map ClientThreadToXidMap = Collections.synchronizedMap(new HashMap());
    // The transaction manager.
    private transient TyrexTransactionManager txManager;
    /**
     * Maps a client thread hash code to its RUTransaction worker. It is synchronized because
     * concurrent calls from different clients share it.
     */
    private transient Map threadMap = Collections.synchronizedMap(new HashMap());
    
    /**
     * Constructor
     */
    public JRunUserTransaction(TyrexTransactionManager tyrexTM) {
        txManager = tyrexTM;
    }

    // Calls from a remote client are handed to a per-client RUTransaction thread.
    public void begin() throws NotSupportedException, SystemException {
        // For local calls this is the current thread's own hash code, so the comparison below is
        // how remote and local callers are told apart.
        Integer _clientThreadHC = getClientThreadHashCode();
        if (Trace.usrtrn)
          Trace.trace("JRunUserTransaction.begin(): thread = "+_clientThreadHC+" time + "
            +System.currentTimeMillis()  );
        if (_clientThreadHC.intValue() != Thread.currentThread().hashCode()  ) { // remote client call
            RUTransaction remoteTx = (RUTransaction)
                threadMap.get(_clientThreadHC);
            // The first begin (or setTransactionTimeout) from a client creates and starts its
            // worker; later calls reuse it, so each of that client's operations runs on the same
            // worker thread, which the manager sees as the transaction's thread.
            if (remoteTx == null )  {
                remoteTx =
                    new RUTransaction (this,_clientThreadHC);
                threadMap.put(_clientThreadHC,remoteTx);
                remoteTx.start();
            }
            // The worker checks op every 200 ms and resets it to -1 when it finishes, or when it
            // dies from a Throwable, so this wait ends in both cases.
            remoteTx.setOp(0); // begin
            while (remoteTx.getOp() != -1) {
                try {
                    Thread.sleep(10);
                }catch (InterruptedException ie ){}
            }
            // An error the worker stored earlier is not cleared here, so a stale exception can be
            // rethrown. The declared exception types are rethrown as they are; any other Throwable
            // is rethrown unchecked or wrapped in a SystemException.
            Throwable th = remoteTx.t;
            if ( th != null ) {
                if (th instanceof NotSupportedException)
                    throw (NotSupportedException)th;
                else if (th instanceof SystemException)
                    throw (SystemException)th;
                else if (th instanceof RuntimeException)
                    throw (RuntimeException)th;
                else if (th instanceof Error)
                    throw (Error)th;
                else
                    throw new SystemException(th.toString());
            }
                
        }
        else
            begin (_clientThreadHC);
    }

    public void commit() throws RollbackException, HeuristicMixedException,
        HeuristicRollbackException, SecurityException, IllegalStateException, SystemException {
        Integer _clientThreadHC = getClientThreadHashCode();
        // Stays null for local calls, so commit(Xid) commits whatever transaction the manager has
        // current on this thread.
        Xid _xid = null;
        if (Trace.usrtrn)
          Trace.trace("Got commit request for client thread"+ _clientThreadHC+" at: " +System.currentTimeMillis());
        if ( _clientThreadHC.intValue() != Thread.currentThread().hashCode() ) {
            
            _xid  =  (Xid)ClientThreadToXidMap.get(_clientThreadHC);
            if (Trace.usrtrn)
              Trace.trace("JRunUserTransaction.commit(): Removing client transaction assotiation");
                // The association is dropped before the worker commits, so the client has no
                // recorded Xid afterwards even when the commit fails.
                ClientThreadToXidMap.remove(_clientThreadHC);
                RUTransaction remoteTx = (RUTransaction)
                    threadMap.get(_clientThreadHC);
                // No worker means this client has no begin in progress here (or its worker already
                // ended), so there is nothing to commit.
                if (remoteTx == null)
                    throw new IllegalStateException();
                remoteTx.setRemoteXid( _xid );
                remoteTx.setOp(1); // commit
                // Waits on completed rather than op because commit ends the worker loop; the
                // worker sets completed both after success and in its catch block.
                while (!remoteTx.completed) {
                    try {
                        Thread.sleep(10);
                    }catch (InterruptedException ie ){}
                }
                // The finished worker is discarded so the client's next begin starts a new one.
                threadMap.remove (_clientThreadHC);
                // propagate exception if any.
                Throwable th = remoteTx.t;
                if ( th != null ) {
                   if (th instanceof RollbackException)
                       throw (RollbackException)th;
                   else if (th instanceof HeuristicMixedException)
                       throw (HeuristicMixedException)th;
                   else if (th instanceof HeuristicRollbackException)
                       throw (HeuristicRollbackException)th;
                    else if (th instanceof  SecurityException)
                        throw (  SecurityException)th;
                    else if (th instanceof IllegalStateException)
                        throw (IllegalStateException) th;
                    else if (th instanceof SystemException)
                        throw (SystemException)th;
                }
        }
        else
            commit( _xid );
    }

     public void rollback() throws IllegalStateException, SecurityException, SystemException  {
        Xid _xid = null;
            Integer _clientThreadHC = getClientThreadHashCode();
            if ( _clientThreadHC.intValue() != Thread.currentThread().hashCode() ) {
                _xid  =  (Xid)ClientThreadToXidMap.get(_clientThreadHC);
                if (Trace.usrtrn)
                  Trace.trace("JRunUserTransaction. rollback(): Removing client transaction assotiation");
                // Same cleanup as commit: the Xid association is removed now, and the worker is
                // removed once it finishes, so the client can begin again.
                ClientThreadToXidMap.remove(_clientThreadHC);
                RUTransaction remoteTx = (RUTransaction)
                    threadMap.get(_clientThreadHC);
                if (remoteTx == null)
                    throw new IllegalStateException();
                remoteTx.setRemoteXid( _xid );
                // Rollback also ends the worker, which is why the wait below is on completed.
                remoteTx.setOp(2); // rollback
                while (!remoteTx.completed) {
                    try {
                        Thread.sleep(10);
                    }catch (InterruptedException ie ){}
                }
                threadMap.remove ( _clientThreadHC);
                Throwable th = remoteTx.t;
                if ( th != null ) {
                   if (th instanceof  SecurityException)
                        throw (  SecurityException)th;
                    else if (th instanceof IllegalStateException)
                        throw (IllegalStateException) th;
                    else if (th instanceof SystemException)
                        throw (SystemException)th;
                }
            }
            else
                rollback( _xid );
    }

    public int getStatus() {
        int _status = Status.STATUS_NO_TRANSACTION;
        Xid _xid = null;
        Integer _clientThreadHC = getClientThreadHashCode();
        if (Trace.usrtrn)
          Trace.trace("JRunUserTransaction.getStatus(): thread = "+_clientThreadHC+" time + "
            +System.currentTimeMillis()  );
        if ( _clientThreadHC.intValue() != Thread.currentThread().hashCode()) {
            _xid  =  (Xid)ClientThreadToXidMap.get(_clientThreadHC);
            RUTransaction remoteTx = (RUTransaction)
                threadMap.get(_clientThreadHC);
            // A client without a worker reports STATUS_NO_TRANSACTION without asking the manager.
            if (remoteTx == null )
                return Status.STATUS_NO_TRANSACTION;
            remoteTx.setRemoteXid (_xid);
            remoteTx.setOp(4); // getStatus
            while (remoteTx.getOp() != -1) {
                try {
                    Thread.sleep(10);
                }catch (InterruptedException ie ){}
            }
            // The worker writes retValue before resetting op, and both are volatile, so the status
            // is visible once the wait ends.
            _status = remoteTx.getResult();
        }
        else
            _status =  getStatus (_xid);
        return _status;
    }

     /**
      * Returns the ServiceAdapter lifecycle status, because getStatus() in this class returns the
      * transaction status instead.
      */
     public int getServiceStatus() {
	 return super.getStatus();
     }

     public void setRollbackOnly() throws IllegalStateException, SystemException {
       Xid _xid = null;
       Integer _clientThreadHC = getClientThreadHashCode();
       if ( _clientThreadHC.intValue() !=  Thread.currentThread().hashCode() ) {
          _xid  =  (Xid)ClientThreadToXidMap.get(_clientThreadHC);
            RUTransaction remoteTx = (RUTransaction)
                threadMap.get(_clientThreadHC);
            // Unlike begin, a missing worker is an error here rather than a reason to create one.
            if (remoteTx == null)
                throw new IllegalStateException();
            // When the client has no recorded Xid this is null, and setRollbackOnly(Xid) falls
            // back to the transaction current on the worker thread.
            remoteTx.setRemoteXid (_xid);
            remoteTx.setOp (3); // setRollbackOnly
            while (remoteTx.getOp() != -1) {
                try {
                    Thread.sleep(10);
                }catch (InterruptedException ie ){}
            }
            Throwable th = remoteTx.t;
            if ( th != null ) {
            if (th instanceof IllegalStateException)
                        throw (IllegalStateException) th;
                    else if (th instanceof SystemException)
                        throw (SystemException)th;
            }
       }
       else
           setRollbackOnly( _xid );
    }

    /**
     *  @param value length of time for TX to be valid, in seconds.
     */
    public void setTransactionTimeout(int value ) throws SystemException {
        Xid _xid = null;
        Integer _clientThreadHC = getClientThreadHashCode();
        if (_clientThreadHC.intValue() != Thread.currentThread().hashCode() ) {
            _xid  =  (Xid)ClientThreadToXidMap.get(_clientThreadHC);
            RUTransaction remoteTx =
                (RUTransaction)threadMap.get(_clientThreadHC);
            // A worker is created here as in begin, so a client may set a timeout before its first
            // begin. For example, value 30 with no Xid yet calls setTransactionTimeout(null, 30)
            // on the worker, which sets the manager's timeout for that worker thread.
            if (remoteTx == null )  {
                remoteTx =
                    new RUTransaction (this,_clientThreadHC);
                threadMap.put(_clientThreadHC,remoteTx);
                remoteTx.start();
            }
            remoteTx.setRemoteXid( _xid);
            remoteTx.setArg(value);
            remoteTx.setOp(5); // setTransactionTimeout
            while (remoteTx.getOp() != -1) {
                try {
                    Thread.sleep(10);
                }catch (InterruptedException ie ){}
            }
            Throwable th = remoteTx.t;
            if ( th != null ) {
            if (th instanceof SystemException)
                throw (SystemException)th;
            }

        }
        else
            setTransactionTimeout (_xid,value);
    }

    public Xid getXid() throws SystemException {
        Xid _xid =  null;
        Integer _clientThreadHC = getClientThreadHashCode();
        if (Trace.usrtrn)
          Trace.trace("JRunUserTransaction.getXid(): thread = "+_clientThreadHC+" time + "
            +System.currentTimeMillis()  );
        if (Thread.currentThread().hashCode()  != _clientThreadHC.intValue() ) {
           // Remote lookups read the recorded Xid directly without involving the worker; the
           // result is null when the client has none.
           _xid  =  (Xid)ClientThreadToXidMap.get(_clientThreadHC);
        }
        else {
            // Local callers get the Xid of the transaction the manager associates with this
            // thread, or null when there is none.
            TyrexTransaction _tx = ( TyrexTransaction)txManager.getTransaction();
            if (_tx != null )
                _xid = _tx.getXid();
        }
        return _xid;
    }

    public Xid begin(Integer clienthashCode) throws SystemException,
        NotSupportedException {
        Xid _xid = null;
            // Runs on the calling thread, which for remote clients is the client's worker, so the
            // new transaction belongs to that worker thread.
            txManager.begin();

            TyrexTransaction _tx = (TyrexTransaction)txManager.getTransaction();
            if (_tx != null) {
                _xid = _tx.getXid();
                // Inside a worker the current thread is the RUTransaction, whose hash code differs
                // from the client's, so only remote begins are recorded in the map.
                if (  Thread.currentThread().hashCode()  != clienthashCode.intValue() ) {
                    // clientThreadCase. Check whether client has transaction alive.
                    if ( ClientThreadToXidMap.containsKey (clienthashCode)){
                     //check whether transaction is active. If so, if thread
                        // is calling begin, do not allow nested transactions.
                            if (Trace.usrtrn)
                              Trace.trace("JRunUserTransaction. begin(Integer clienthashCode): client has assotiated transaction");
                            Xid _oldXid = (Xid)
                                ClientThreadToXidMap.get(clienthashCode);
                            Transaction _trx = txManager.getTransaction(_oldXid);
                            // An earlier Xid counts as still running only while ACTIVE or
                            // MARKED_ROLLBACK; one whose transaction is gone or in any other state
                            // is simply replaced below.
                            if ( _trx != null &&
                                (_trx.getStatus() == Status.STATUS_ACTIVE ||
                                _trx.getStatus() == Status.STATUS_MARKED_ROLLBACK )) {
                                if (Trace.usrtrn)
                                  Trace.trace("JRunUserTransaction. begin(Integer clienthashCode): Transaction stil active");
                                throw new NotSupportedException( RB.getString(this, "JRunUserTransaction.nestedTransaction") );
                            }
                    }
                    // Overwrites any earlier association for this client.
                    ClientThreadToXidMap.put(clienthashCode,_xid);
                }
            }
        // Null when the manager reports no current transaction after begin.
        return _xid;
        }

    public void commit(Xid xid) throws RollbackException,
        HeuristicMixedException, HeuristicRollbackException, SystemException,
        IllegalStateException {
                // Make the transaction associated with the correct Xid current.
                Transaction transaction = null;
                if ( xid != null) {
                    transaction = txManager.getTransaction( xid );
                }
                // Transactions in other states are not made current, so the commit below then
                // applies to whatever the manager already has current on this thread.
                if ( (transaction != null) &&
                    (transaction.getStatus() == Status.STATUS_ACTIVE ||
                    transaction.getStatus() ==  Status.STATUS_MARKED_ROLLBACK )) {
                    TransactionDomainImpl.makeCurrent(txManager, transaction);
                }
                // With a null xid (local call) this commits the thread's current transaction.
                txManager.commit();        
    }

    public void rollback( Xid xid  ) throws SystemException,
        IllegalStateException  {
                // Make the transaction associated with the correct Xid current.
                Transaction transaction = null;
                if ( xid != null) {
                    transaction = txManager.getTransaction( xid );
                }
                if(transaction != null){
                    if (Trace.usrtrn)
                      Trace.trace("JRunUserTransaction.rollback( Xid xid ): gotTransaction");
                    if ( transaction  != null &&
                        (transaction.getStatus() == Status.STATUS_ACTIVE ||
                        transaction.getStatus() ==  Status.STATUS_MARKED_ROLLBACK  )) {
                        TransactionDomainImpl.makeCurrent(txManager, transaction);
                    }
                }
                if (Trace.usrtrn)
                  Trace.trace("JRunUserTransaction.rollback( Xid xid ): rolling back");
                    // Runs even when no transaction was found for xid, in which case it acts on
                    // the thread's current transaction.
                    txManager.rollback();
            }

    public void setRollbackOnly( Xid xid  ) throws SystemException,
        IllegalStateException  {
                Transaction transaction = null;
                if ( xid != null) {
                    transaction = txManager.getTransaction( xid );
                }
                // Unlike commit and rollback, a found transaction is marked directly, without a
                // status check or making it current.
                if (transaction != null)
                    transaction.setRollbackOnly();
                else
                    txManager.setRollbackOnly();
    }

    public  int getStatus( Xid xid ){
        int _status = Status.STATUS_NO_TRANSACTION;
            try {
             Transaction transaction = null;
                if ( xid != null) {
                    transaction = txManager.getTransaction( xid );
                }
                if (transaction != null)
                    _status = transaction.getStatus();
                else
                    _status =  txManager.getStatus();
            }catch ( SystemException se ) {
                // A SystemException is reported as STATUS_ACTIVE instead of being rethrown,
                // because neither getStatus method declares SystemException.
                _status = Status.STATUS_ACTIVE;
            }
        return _status;
        }

    public void setTransactionTimeout(Xid xid,int seconds )
        throws SystemException {
            TyrexTransaction transaction = null;
                if ( xid != null ) {
                    // The cast gives access to a per-transaction timeout; without a transaction
                    // the manager's own timeout is set instead.
                    transaction = (TyrexTransaction)txManager.getTransaction( xid  );
                }
                if ( transaction != null )
                    transaction.setTransactionTimeout(seconds);
                else
                    txManager.setTransactionTimeout( seconds );
         }

    // The calling RMI client's thread hash code, or the current thread's for local calls.
    private Integer getClientThreadHashCode()  {
        // When the broker gives null, the current thread's hash code is used, which every caller
        // then reads as a local call.
        Integer _clientThreadHC = RMIBroker.getClientThreadHashCode();
        if (_clientThreadHC == null )
            _clientThreadHC = new Integer(Thread.currentThread().hashCode());
        return _clientThreadHC;
    }
    // Runs the transactional operations of one remote client on its own thread.
    // Operation codes: 0 begin, 1 commit, 2 rollback, 3 setRollbackOnly,
    // 4 getStatus, 5 setTransactionTimeout; -1 means idle.
    public static class RUTransaction extends Thread {
        /**
         * These fields are shared with caller threads and are volatile, so the worker's writes
         * become visible to the polling loops in those threads.
         */
        private volatile boolean completed;

        /**
         * Written by the caller to request an operation and reset to -1 by the worker when it is
         * done.
         */
        private volatile int op;
        private volatile int arg;
        /**
         * Set only by the getStatus operation.
         */
        private volatile int retValue;
        /**
         * Set by the caller before each operation; begin also stores the new Xid here, which later
         * callers overwrite with the value from ClientThreadToXidMap.
         */
        private volatile Xid remote_xid;
        private volatile Throwable t;
        /**
         * The key under which this worker sits in the owner's threadMap, removed from there if the
         * worker fails.
         */
        private Integer _clientHashCode;
        private final JRunUserTransaction owner;
        /**
         * Starts idle with op -1; the caller must start() the thread before it handles any
         * operation.
         */
        public RUTransaction (JRunUserTransaction owner,Integer clientHashCode) {
            this.owner = owner;
            completed = false;
            op = -1;
            t = null;
            _clientHashCode = clientHashCode;
        }
        public void setRemoteXid ( Xid xid ) { remote_xid = xid; }
        public void setOp ( int op ) { this.op = op; }
        public int getOp() {return op;}
        public void setArg ( int arg ) {this.arg = arg;}
        public int getResult () { return retValue;}
        public Throwable getError ( ) {
            Throwable th = t;
            t = null;
            return th;
        }

        public void run() {
            // Any Throwable from an operation leaves the loop: the catch block stores it in t,
            // removes this worker from threadMap, and sets completed and op so that both kinds of
            // caller wait end. The client's next begin then creates a new worker.
            try {
                while ( completed == false ) {
                if (op != -1) {
                    switch (op) {
                        case 0:
                            // begin(Integer) also records this Xid in the owner's
                            // ClientThreadToXidMap for the client.
                            remote_xid = owner.begin(_clientHashCode);
                            break;
                        case 1:
                            owner.commit( remote_xid );
                            // Commit and rollback end the loop; op is still reset below before the
                            // thread exits.
                            completed = true;
                            break;
                        case 2:
                            owner.rollback( remote_xid );
                            completed = true;
                            break;
                        case 3:
                            owner.setRollbackOnly( remote_xid );
                            break;
                        case 4:
                            retValue = owner.getStatus( remote_xid );
                            break;
                        case 5:
                            owner.setTransactionTimeout( remote_xid,arg );
                            break;
                    }// switch
                 // Reset only after results such as retValue are stored, so a caller that sees -1
                 // also sees the result.
                 op = -1;
                }

                    // A new op is picked up on the next pass, so each remote call takes up to
                    // about 200 ms on top of the operation itself.
                    RUTransaction.sleep(200);
                } // while
            }catch ( Throwable th ) { t = th; owner.threadMap.remove(_clientHashCode); completed = true; op = -1;}

        }// run.
    }
}
