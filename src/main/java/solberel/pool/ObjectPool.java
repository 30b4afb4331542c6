package solberel.pool;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import jrun.naming.JndiSecurityHelper;

import solberel.kernel.JRun;
import solberel.kernel.JRunServer;
import solberel.logger.FileLogEventHandler;
import solberel.logger.Logger;
import solberel.logger.LoggerService;
import solberel.util.RB;

/**
 * Base pool that tracks every object in exactly one of two tables: locked (checked out) or
 * unlocked (idle), each keyed by the object and valued with a millisecond timestamp. count is the
 * number of objects the pool considers alive.
 */
public abstract class ObjectPool 
implements Pool {

  protected PoolMetaData metadata;
  protected int count;
  protected Hashtable locked, unlocked;
  protected Thread skimmer, lifeguard;
  protected boolean createdLogger;
  public Logger logger;
  protected boolean isDefault = false;

  public ObjectPool(PoolMetaData metad) {
    super();

    metadata = metad;
    locked = new Hashtable(1);
    unlocked = new Hashtable(1);
    isDefault = false;
  }

  public void init() 
    throws Exception {

    initLogger();

     // if we have a minimum number of initial objects, we'll go ahead and create them now
    if(metadata.getInitialObjects() > 0 && !metadata.isDisablePooling()) {

      if(logger.isDebugEnabled())
	logger.logDebug(RB.getString(this, "ObjectPool.creatingInitialObject", ""+metadata.getInitialObjects(), metadata.getName()));

      // Objects are checked out first and all checked in afterwards, so that each checkOut must
      // create a new object instead of reusing the one just returned.
      ArrayList initialObjects = new ArrayList();
      for(int i = 0; i < metadata.getInitialObjects() && (metadata.isMaximumSoft() || i < metadata.getMaximumSize()); i++) {
	initialObjects.add(checkOut());
      }
      for(int i = 0; i < initialObjects.size(); i++) {
	checkIn(initialObjects.get(i));
      }

      if(logger.isDebugEnabled())
	logger.logDebug(RB.getString(this, "ObjectPool.init"));
    }

     // start the skimmer thread at the defined frequency if checking is enabled  
    if(!metadata.isDisablePooling()) {
      // The skimmer only runs when both the frequency and the object timeout are positive; with a
      // zero timeout every idle object would look expired.
      if(metadata.getSkimmerFrequency() > 0 && metadata.getObjectTimeout() > 0) {
     	if(logger.isDebugEnabled())
     	  logger.logDebug(RB.getString(this, "ObjectPool.startedSkimmer", ""+metadata.getSkimmerFrequency()));
     	skimmer = new Thread(new PoolSkimmerThread(metadata.getSkimmerFrequency(), this), "obj-skimmer");
     	skimmer.setDaemon(true);
     	skimmer.start();
      }
      else {
     	if(logger.isDebugEnabled())
     	  logger.logDebug(RB.getString(this, "ObjectPool.noSkimmer", ""+metadata.getSkimmerFrequency()));
      }
    }
    else {
      if(logger.isDebugEnabled())
	logger.logDebug(RB.getString(this, "ObjectPool.noSkimmer", ""+metadata.getSkimmerFrequency()));
    }
  }

  protected abstract Object create()
    throws Exception;

  protected abstract boolean validate(Object o);

   // true if the object is held in a "transaction" and must not be validated; none by default

  protected boolean holdingLock(Object o) {
    return false;
  }

    // default implementation - closes the resources of a PooledObject

  protected void expire(Object o) {

    if(o instanceof PooledObject)
      ((PooledObject)o).closeAllResources();
  }
  
  public String getPoolname() {
    return metadata.getName();
  }

  public boolean isDefault() {
    return isDefault;
  }

  public void setIsDefault(boolean value) {
    isDefault = value;
  }

  public Object requestObject() {

    try {
      return checkOut();
    }
    catch(Exception e) {
      return null;
    }
  }

  public void returnObject(Object o) {
    checkIn(o);
  }

  public synchronized int numTotalObjects() {
    return count;
  }

  public synchronized int numCheckedOutObjects() {
    return locked.size();
  }

  public synchronized int numCheckedInObjects() {
    return unlocked.size();
  }

  /**
   * Reuses the first idle object that passes validate, expiring each one that fails along the way.
   * Objects for which holdingLock is true are skipped without validation, and they stay unlocked.
   */
  protected synchronized Object checkOut()
    throws Exception {

    while(true) {
    long now = System.currentTimeMillis();
    Object o = null;

     // Does an unlocked object exist?
    if(unlocked.size() > 0) {

       // validate the unlocked objects
      Enumeration e = unlocked.keys();
      while(e.hasMoreElements()) {
	o = e.nextElement();
	// A key held in a lock is skipped and o is cleared, so it is not returned while still in the
	// unlocked table.
	if (!holdingLock(o)) { // object in a transaction so don't check it
	    if(validate(o) == true) {
	  	unlocked.remove(o);
		locked.put(o, new Long(now));
		break;
	    } else {
	    	count--;
	    	unlocked.remove(o);
	    	expire(o);
		o = null;
	    }
	} else {
	    o = null;
	}
      }
    }

     // return an unlocked object
    if(o != null) {
      if(logger.isDebugEnabled())
	logger.logDebug(RB.getString(this, "ObjectPool.returnedExistingObject"));
      return o;
    }

     // create a new object if the pool size allows it
    if(count < metadata.getMaximumSize()) {
      o = create();
      locked.put(o, new Long(now));
      count++;

      if(logger.isDebugEnabled())
	logger.logDebug(RB.getString(this, "ObjectPool.createdNewObject"));
      return o;
    }

     // No unlocked objects, max objects reached...
    else {

       // create a local object if applicable
      if (metadata.isMaximumSoft()) {

	if(logger.isDebugEnabled())
	  logger.logDebug(RB.getString(this, "ObjectPool.maxSoft"));

	o = create();
	locked.put(o, new Long(now));
	count++;
	return o;	
      }

       // normal operation - wait for an available object
      if(logger.isDebugEnabled())
	logger.logDebug(RB.getString(this, "ObjectPool.waiting"));

      // wait releases this monitor so checkIn can run. After three seconds, or after a notifyAll,
      // the whole lookup is retried.
      wait(3000L);
    }
    }

  }

  /**
   * When pooling is disabled the object is closed and dropped instead of being kept idle.
   * Otherwise it is put in unlocked with a fresh timestamp, which restarts its idle timeout.
   */
  protected synchronized void checkIn(Object o) {

     // pooling is disabled... close the object
    if (metadata.isDisablePooling()) {
      
      expire(o);
      locked.remove(o);
      count--;
    }
     // return object to pool
    else {
     
       // put object in unlocked pool
      locked.remove(o);
      unlocked.put(o, new Long(System.currentTimeMillis()));

       // tell a thread that it can grab that bad boy
      if(!metadata.isMaximumSoft())
	notifyAll();
    }
  }

   // updates the timestamp of a locked object are used in the Lifeguard
  public synchronized void updateLocked(PooledObject o) {

    if(locked.containsKey(o))
      locked.put(o, new Long(System.currentTimeMillis()));
  }

   // remove all surplus objects in the pool...
  protected synchronized void cleanUp() {

    if(logger.isDebugEnabled())
      logger.logDebug(RB.getString(this, "ObjectPool.skimmerCheck", ""+unlocked.size()));

    // A shrinkBy below 1 falls back to 5 objects per pass.
    int minSize = metadata.getMinimumSize();
    int maxSize = metadata.getMaximumSize();
    int shrunken = 0;
    int shrinkBy = metadata.getShrinkBy();
    if (shrinkBy < 1) shrinkBy = 5;

    try {
 
       // remove unlocked objects that have timed out from the sessions
      long now = System.currentTimeMillis();

       // return right away if there's the minimum matching pool size
      if(unlocked.size() == minSize)
	return;

       // too few pooled objects in the unpooled... create them now
      else if(unlocked.size() < minSize) {
	while(unlocked.size() < minSize && count < maxSize) {
	  Object o = create();
	  unlocked.put(o, new Long(now));
	  count++;
	  if(logger.isDebugEnabled())
	    logger.logDebug(RB.getString(this, "ObjectPool.skimmerCreatedObject"));
	}
	return;
      }

       // iterate through unpooled object timestamps and remove those entries
      ArrayList unlockedObjects = new ArrayList();
      Enumeration enumeration = unlocked.keys();
      while(enumeration.hasMoreElements()) {
	unlockedObjects.add(enumeration.nextElement());
      }
      for (int i = 0; i < unlockedObjects.size(); i ++) {
	Object o = unlockedObjects.get(i);
	long lasttouch = ((Long)unlocked.get(o)).longValue();
	// getObjectTimeout is in seconds. For example, a timeout of 60 expires idle objects untouched
	// for more than 60000 ms.
	if(now - lasttouch > (1000 * metadata.getObjectTimeout())) {

	   // remove unused objects from the unlocked pool
	  unlocked.remove(o);
	  expire(o);
	  count--; 
	  shrunken++;

	  o = null;

	  if(logger.isDebugEnabled())
	    logger.logDebug(RB.getString(this, "ObjectPool.objectSkimmed", ""+getPoolname()));
	}
	  	 
	 // don't shrink any further if minimum reached
	if(unlocked.size() <= minSize)
	  return;

	 // don't shrink by more than the shrink by value once the pool is within max size
	if(shrunken >= shrinkBy && unlocked.size() + locked.size() <= maxSize)
	    return;
      }
    }
    catch(Exception e) {
      if(logger.isErrorEnabled())
	logger.logError(RB.getString(this, "ObjectPool.cleanFailed"));
    }
  }

  /**
   * Lifeguard pass: objects checked out for longer than getUserTimeout seconds are taken back into
   * the idle table. A PooledObject is taken back only if clean() succeeds. When pooling is
   * disabled the object is expired but stays in locked, and count is not lowered.
   */
  protected synchronized void checkTimeout() {

    long now = System.currentTimeMillis();

    try {
 
       // return locked objects that have timed out to the pool
      ArrayList lockedObjects = new ArrayList();
      Enumeration enumeration = locked.keys();
      while(enumeration.hasMoreElements()) {
        lockedObjects.add(enumeration.nextElement());
      }
      for (int i = 0; i < lockedObjects.size(); i ++) {
        Object o = lockedObjects.get(i);
        long lasttouch = ((Long)locked.get(o)).longValue();
        if(System.currentTimeMillis() - lasttouch > (1000 * metadata.getUserTimeout())) {

          if(logger.isDebugEnabled())
	    logger.logDebug(RB.getString(this, "ObjectPool.lifeguardReturned", getPoolname()));

          if(o instanceof PooledObject) {

            PooledObject po = (PooledObject)o;
     
           if (po.clean()) {
             if (metadata.isDisablePooling()) {
         
              expire(o);

             } else {

  	      locked.remove(o);
	      unlocked.put(o, new Long(System.currentTimeMillis()));
	     }
           }
           
         } else if (metadata.isDisablePooling()) {
         
           expire(o);
	  
         } else {

           // remove locked objects that have timed out from the locked pool
	   // and return them to the unlocked objects
  	  locked.remove(o);
	  unlocked.put(o, new Long(System.currentTimeMillis()));
	}
      }
    }
    }
    catch(Exception e) {
      if(logger.isDebugEnabled())
	logger.logDebug(RB.getString(this, "ObjectPool.lifeguardFailed"));
    }
  }

   // if the pool is terminated, just kill all open resources
  public synchronized void closeAllResources() {

     // kill all unlocked objects
    Enumeration enumeration = unlocked.keys();
    while(enumeration.hasMoreElements()) {
      Object o = enumeration.nextElement();
      expire(o);
      o = null;
    } 

     // kill all the locked objects
    enumeration = locked.keys();
    while(enumeration.hasMoreElements()) {
      Object o = enumeration.nextElement();
      expire(o);
      o = null;
    }

     // close loggers after we're done with the pool
    if(createdLogger) {
      try {  
	logger.stop();
	logger.destroy();
      }
      catch(Exception e) {}
      createdLogger = false;
    }
  }

   // destroy the class
  public void finalize() {
    closeAllResources();
  }

  /**
   * Prefers the kernel logger. Otherwise it builds its own LoggerService writing to
   * logs/jrun-resources.log under the server root, and records ownership in createdLogger so that
   * closeAllResources stops only a logger this pool created.
   */
  public void initLogger() {

    if(logger == null) {
     // get a log service instance from the kernel      
      logger = JRun.getLogger();
      if(logger == null) {

       // fall back on our own logging mechanism
	try {
	   // This is set before setup, so a logger that fails partway is still stopped later.
	   createdLogger = true;
	   logger = new LoggerService();
	   logger.setDebugEnabled(false);
	   logger.setInfoEnabled(true);
	   logger.setWarningEnabled(true);
	   logger.setErrorEnabled(true);
	
        // handy way to get the JRUN_ROOT
	  javax.naming.Context jrunContext = JndiSecurityHelper.getInitialContext(null);
          JRunServer myServer = (JRunServer) jrunContext.lookup("jrun:service/JRunServer");

	  String poolLogFile = myServer.getServerRootDirectory() + "/logs/jrun-resources.log";
	  FileLogEventHandler handler = new FileLogEventHandler();
	  handler.setFilename(poolLogFile);
	  logger.addLogEventHandler(handler); 
	
	   handler.status = 3;
	   logger.init();
	   logger.start();
	}
	catch(Exception e) {
          e.printStackTrace();
	}
      }
    }
  }

  public Logger getLogger() {
   
   return logger;  
  }

}
