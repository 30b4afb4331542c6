package jrun.servlet.session;

/**
 * Holds the session for one ID.  Other classes go through here to get the
 * InMemory session if there is one, or have it swapped back in if it has
 * been swapped out.
 */
public final class SessionHolder
	implements Runnable
{

	/**
	 * Values for state. getSession returns null for STATE_LOST and STATE_INVALID.
	 */
	public static final int STATE_INMEMORY = 0;
        public static final int STATE_SWAPPED = 2;
        public static final int STATE_LOST= 3;
        public static final int STATE_INVALID= 4;

         protected Session service;

         protected int state;

         protected long lastAccessMS = 0L;
   protected long inactiveMS = 0L;
	protected long expireTime = 0L;
	protected int lruID = -1;

   protected JRunSession inMemorySession;
   protected String sessionID;

   /**
	 * Boolean indicates a session is invalidating, although may not be
	 * completely done yet.
	 * this is to avoid sessions from clobbering each other.
	 */
	boolean invalidating;

   /**
    * Constructs a holder with the given service area and session ID.
    * Session ID given must be unique.
    */
   public SessionHolder(Session service, String id) {
      this.service = service;
      this.sessionID = id;
      // Creates a fresh session. The holder starts in STATE_INMEMORY because state defaults to 0.
      this.inMemorySession = new JRunSession(service, id, this);
   }

   public SessionHolder(Session service, JRunSession session) {
   	this.service = service;
      this.sessionID = session.getId();
      this.inMemorySession = session;
   }

	/**
	 * Retrieve the valid session for this ID.
	 * A swapped out session is retrieved from the store; if that fails
	 * the session is marked lost and invalidated.
	 */
   public JRunSession getSession() {

   	JRunSession session = null;
   	switch (state) {

   		case STATE_INMEMORY: {
   			//session active right now.
   			session = inMemorySession;
   			break;
   		}

   		case STATE_SWAPPED: {
				//swapping in is synchronized on the service.
				synchronized(service) {
					// state is read outside the lock. Checking it again here stops two threads
					// from both swapping the session in and counting it twice.
					if (state == STATE_INMEMORY) {
						//another thread must have retrieved while we were blocking.
						session = inMemorySession;
					}
					else {
						//retrieve the session from store.
						session = service.retrieve(this);

						// A failed retrieve marks the holder lost and invalidates the id, so the
						// caller gets null.
						if (session == null) {
							// set the state.
							setState(SessionHolder.STATE_LOST);
							service.invalidateSession(getSessionID());
						} else {
							  //set in memory
							service.updateInMemoryCount(1);
							inMemorySession = session;
							setState(SessionHolder.STATE_INMEMORY);
	   				}
					}
					break;
   			}
   		}
   	}

      return session;
   }

	/**
	 * Set the valid session for this ID.
	 */
	public void setSession(JRunSession s) {
		synchronized (service) {
  		// Counts the session only when it moves into memory, so setting it again does not raise
  		// the in-memory count twice.
  		if (state != STATE_INMEMORY) {
	 			service.updateInMemoryCount(1);
  			setState(STATE_INMEMORY);
     	}
		 	inMemorySession = s;
		 	inMemorySession.setContext(service);
		 	inMemorySession.setHolder(this);
		}
  }

  /**
   * Retrieve the session ID.
   */
   public String getSessionID() {
      return sessionID;
   }

	protected void reschedule(long itime)
	{
		// A negative timeout means never expire: the pending run is cancelled and nothing new is
		// scheduled.
		if (itime < 0L) {
			service.unscheduleRunnable(this);
			return;
		}

		long now = System.currentTimeMillis();
		if (inactiveMS != itime) {
			service.unscheduleRunnable(this);
			expireTime = 0;
		}

		inactiveMS = itime;
		// Expiry counts from the last access, or from now if there has been none. Example: a
		// timeout of 1800000 ms with last access at 1000 gives expiry 1801000, scheduled 1801000 -
		// now ms ahead.
		long expire = inactiveMS + (lastAccessMS!=0L ? lastAccessMS : now);

		// skip if invalidating, or if already scheduled and not accessed since
		boolean skipit = invalidating;

		// A task already pending is left alone. run() checks the real deadline and reschedules
		// itself if the session was used meanwhile.
		if (expireTime != 0L && lastAccessMS != 0L && !skipit && lastAccessMS < expireTime)
			skipit = true;
		if (!skipit) {
			expireTime = expire;
			service.scheduleRunnable(this, expireTime - now);
		}
   }

   protected void setLastAccessTime(long time) {
      this.lastAccessMS = time;
      service.setMostRecentlyUsed(lruID);
   }

   protected void setLRUID(int lruID) {
      this.lruID = lruID;
   }

   protected int getLRUID() {
      return lruID;
   }

   protected void setState(int newState) {
      this.state = newState;
      switch (newState) {
         case STATE_SWAPPED: {
            inMemorySession = null;
            break;
         }
         case STATE_INVALID: {
            inMemorySession = null;
            setLRUID(-1);
            break;
         }
         
      }
   }

   protected boolean isInMemory() {
      return state == STATE_INMEMORY;
   }

   protected boolean isSwapped() {
      return state == STATE_SWAPPED;
   }
      

	/**
	 * A runnable method invoked at the session timeout.
	 * Note that the method used here fires the destroy event on the session
	 * the same as if it were invoked explicitly.
	 */
   public void run() {
	 	if (lastAccessMS + inactiveMS <= System.currentTimeMillis()) {
         switch (state) {
            case STATE_INMEMORY: {
               JRunSession session = getSession();
					if( session != null && session.isSessionValid() ) {
                  session.setTimedOut( true );
                  session.invalidate();
	         	}
					break;
            }
            case STATE_SWAPPED: {
					// Set before swapping in, so any reschedule during invalidation is skipped.
					invalidating = true;
               JRunSession s = getSession();
					if( s != null && s.isSessionValid() ) {
						s.setTimedOut(true);
                  s.invalidate();
					}
            }
         }
		} 
      else if (state != STATE_INVALID) {
			// The session was accessed since scheduling. Clearing expireTime keeps reschedule from
			// skipping, so a new run is booked for the later deadline.
			expireTime = 0L;
			reschedule(inactiveMS);
		}
	}  

}
