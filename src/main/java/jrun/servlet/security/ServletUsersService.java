package jrun.servlet.security;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import jrun.servlet.WebApplication;

import solberel.cluster.ClusterManager;
import solberel.cluster.ClusterableService;
import solberel.cluster.ClusterableServiceAdapter;
import solberel.cluster.PeerListener;
import solberel.util.RB;
import solberel.util.Trace;

/**
 * A JRun service to maintain a global repositories of users per JVM.
 * 
 */   
public class ServletUsersService 
    extends ClusterableServiceAdapter 
    implements ServletUsers, PeerListener, ServletUsersRemote {
    
    // the Map of each user to the applications they've logged in to
    // keys are the sessionIds and values are StoredUser objects
    public HashMap storedUsers = new HashMap();

    /**
     * This method associates a jsessionId with an AuthenticatedUser to
     * maintain a global repository of logged in User objects per JVM,
     * and propagates it to the cluster peers.
     * 
     * @param user
     *            the User object that is logging in.
     * @param jsessionId
     *            the session handling this user.
     * @param webApp
     *            the web application this user logged in to.
     */
    public void addUser(
        AuthenticatedUser user,
        String jsessionId,
        WebApplication webApp) {

        // first, add this user to this JVM
        addUserLocal(user, jsessionId, webApp);

        // The local map is updated before propagation, so a propagation failure never undoes the
        // local change.
        if (ClusterManager.PROCESS_CLUSTERED) {
            // next, propagate this to all my peers
            // iterate through all peers and invoke method remotely
            try {
                // If getPeers throws, no peer is updated at all; the error is only logged.
                ArrayList peers = getPeers();
                for (int i = 0; i < peers.size(); i++) {
                    // Each peer has its own catch, so one failing peer does not stop the others
                    // from being updated.
                    try {
                        ServletUsersRemote peerStub = 
                            (ServletUsersRemote) peers.get(i);
                        // Peers are compared by server name so that this JVM does not call itself.
                        if (!peerStub.getRemoteServerName().equals(getServerName())) {
                            peerStub.addUserRemote(user, jsessionId);
                        }
                    } catch (Exception e) {
                        // just log the error and continue
                        if (getLogger().isWarningEnabled()) {
                            getLogger().logWarning(RB
                                .getString(
                                    this,
                                    "ServletUser.ErrorPropagating",
                                    e.getLocalizedMessage()));
                        }
                    }
                }
            } catch (RemoteException re) {
                // just log the error and continue
                if (getLogger().isWarningEnabled()) {
                    getLogger().logWarning(RB
                        .getString(
                            this,
                            "ServletUser.ErrorPropagating",
                            re.getLocalizedMessage()));
                }
            }
        }
    }

    /**
     * This method locally associates a sessionId (jsessionId, not j_security_check sessionId)
     * with an AuthenticatedUser to maintain a global repository of logged in 
     * User objects per JVM.
     * 
     * @param user
     *            the User object that is logging in.
     * @param jsessionId
     *            the session handling this user.
     * @param webApp
     *            the web application this user tried to access, used to
     *            determine if the user has already been logged onto this
     *            application
     */
    private void addUserLocal(
        AuthenticatedUser user,
        String jsessionId,
        WebApplication webApp) {
        if (Trace.websecurity) {
            Trace.trace("Adding user to ServletUsers: " + user);
        }

        // grab a lock and process
        synchronized (storedUsers) {
            // A new session id gets a fresh StoredUser. For a known id with the same user name,
            // the existing entry and its user object are kept. For a different name, the old user
            // is logged off and replaced, and the new entry starts with no web apps.
            StoredUser storedUser =
                (StoredUser) storedUsers.get(jsessionId);
            if (storedUser == null) {
                storedUser = new StoredUser(user);
                storedUsers.put(jsessionId, storedUser);
            } else {
                if (!user.getName().equals(
                    storedUser.getUser().getName())) {

                    if (getLogger().isWarningEnabled()) {
                        getLogger().logWarning(
                            RB.getString(
                                this,
                                "ServletUsers.TwoUsers",
                                jsessionId,
                                storedUser.getUser().getName(),
                                user.getName()));
                    }
                    storedUser.getUser().logoff();
                    storedUser = new StoredUser(user);
                    storedUsers.put(jsessionId, storedUser);
                }
            }

            // Remote adds pass null here, so on peers the entry records no web app names.
            if (webApp != null) {
                // associated application with user
                storedUser.add(webApp.getName());
            }
        }
    }

    /**
     * This method returns a User object for a given sessionId.
     * 
     * @param jsessionId
     *            This is the jsessionId to lookup the user
     * @param webApp
     *            the web application this user tried to access, used to
     *            determine if the user has already been logged onto this
     *            application
     * @return The user object assoicated with this session or null to indicate
     *         that no user has been logged into this jsessionId.
     */
    public AuthenticatedUser getUser(
        String jsessionId,
        WebApplication webApp) {
        StoredUser user = null;

        // A null session id returns null without taking the lock.
        if (jsessionId != null) {
            // grab lock and get user
            synchronized (storedUsers) {
                user = (StoredUser) storedUsers.get(jsessionId);
                // Once a user is found, webApp must not be null. The app is recorded as visited,
                // so a session logged into one app becomes associated with every app it then
                // reaches through this lookup.
                if (user != null) {
                    // mark that the user has accessed this app
                    String webAppJMXName = webApp.getName();
                    if (!user.contains(webAppJMXName)) {
                        user.add(webAppJMXName);
                    }
                }
            }
        }

        if (Trace.websecurity) {
            Trace.trace(
                "Found user " + user + " in session " + jsessionId);
        }

        // Callers get the AuthenticatedUser, not the StoredUser set of app names.
        return (user == null ? null : user.getUser());
    }

    /**
     * This method removes a sessionId (jsessionId, not j_security_check sessionId)
     * from the ServletUsers maintained by this JVM and propagates the
     * removal to the cluster peers.
     * 
     * @param jsessionId
     *            Remove this user from the system
     */
    public void removeUser(String jsessionId) {
        // first locally remove this user
        removeUserLocal(jsessionId);

        if (ClusterManager.PROCESS_CLUSTERED) {
            // next, propagate this info to my peers and
            // invoke method remotely
            try {
                ArrayList peers = getPeers();
                for (int i = 0; i < peers.size(); i++) {
                    try {
                        ServletUsersRemote peerStub =
                            (ServletUsersRemote) peers.get(i);
                        if (!peerStub
                            .getRemoteServerName()
                            .equals(getServerName())) {
                            peerStub.removeUserRemote(jsessionId);
                        }
                    } catch (Exception e) {
                        // just log the error and continue
                        if (getLogger().isWarningEnabled()) {
                            getLogger().logWarning(RB
                                .getString(
                                    this,
                                    "ServletUser.ErrorPropagating",
                                    e.getLocalizedMessage()));
                        }
                    }
                }
            } catch (RemoteException re) {
                // just log the error and continue
                if (getLogger().isWarningEnabled()) {
                    getLogger().logWarning(RB
                        .getString(
                            this,
                            "ServletUser.ErrorPropagating",
                            re.getLocalizedMessage()));
                }
            }
        }
    }

    /**
     * This method locally removes a sessionId from the ServletUsers
     * maintained by this JVM, logging the user off from all applications.
     * 
     * @param jsessionId
     *            Remove this user from the system
     */
     public void removeUserLocal(String jsessionId) {
        if (Trace.websecurity) {
            Trace.trace(
                "Removing user from ServletUsers: sessionId ="
                    + jsessionId);
        }

        // grab a lock and process
        synchronized (storedUsers) {
            // Drops the entry for every web app at once. An unknown or null id leaves the map
            // unchanged.
            storedUsers.remove(jsessionId);
        }
    }

    /**
     * This method removes a user for a specific application. If the jsessionId
     * in question goes on to another application, it is possible that they will
     * be automatically logged in again.
     * 
     * @param jsessionId
     *            This is the jsessionId to remove
     * @param webApp
     *            This is the webApp in question
     */
    public void removeUser(String jsessionId, WebApplication webApp) {
        // webApp must not be null. Its name is taken once and is used both locally and for the
        // peers.
        String webAppJMXName = webApp.getName();
        // first locally remove this user
        removeUserLocal(jsessionId, webAppJMXName);

        if (ClusterManager.PROCESS_CLUSTERED) {
            // next, propagate this info to my peers and
            // invoke method remotely
            try {
                ArrayList peers = getPeers();
                for (int i = 0; i < peers.size(); i++) {
                    try {
                        ServletUsersRemote peerStub =
                            (ServletUsersRemote) peers.get(i);
                        if (!peerStub
                            .getRemoteServerName()
                            .equals(getServerName())) {
                            peerStub.removeUserRemote(
                                jsessionId,
                                webAppJMXName);
                        }
                    } catch (Exception e) {
                        // just log the error and continue
                        if (getLogger().isWarningEnabled()) {
                            getLogger().logWarning(RB
                                .getString(
                                    this,
                                    "ServletUser.ErrorPropagating",
                                    e.getLocalizedMessage()));
                        }
                    }
                }
            } catch (RemoteException re) {
                // just log the error and continue
                if (getLogger().isWarningEnabled()) {
                    getLogger().logWarning(RB
                        .getString(
                            this,
                            "ServletUser.ErrorPropagating",
                            re.getLocalizedMessage()));
                }
            }
        }
    }

    /**
     * This method removes a user for a specific application. If the jsessionId
     * in question goes on to another application, it is possible that they will
     * be automatically logged in again.
     * 
     * @param jsessionId
     *            This is the jsessionId to remove
     * @param webAppName
     *            This is the webAppName in question, retrieved from
     *            WebApp getName()
     */
    public void removeUserLocal(String jsessionId, String webAppName) {
        if (Trace.websecurity) {
            Trace.trace(
                "Removing user from ServletUsers: sessionId ="
                    + jsessionId
                    + ", webAppName ="
                    + webAppName);
        }

        // grab a lock and process
        synchronized (storedUsers) {
            StoredUser user =
                ((StoredUser) storedUsers.get(jsessionId));

            // An unknown session id is ignored.
            if (user != null) {
                // remove the user from the webAppName list
                user.remove(webAppName);

                // When the last app name is gone, the whole entry is dropped. The nested
                // synchronized block on storedUsers re-enters the lock already held by this
                // thread.
                if (user.isEmpty()) {
                    // remove the jsessionId from the storedUsers
                    removeUserLocal(jsessionId);
                }
            }
        }
    }

    /**
     * Indicates whether any users are logged in.
     * @return <code>true</code> if users are currently logged in.
     * @see #addUser
     */
    public boolean hasUsers() {
        // True while any session id has an entry, including entries added by a peer that have no
        // app names.
        return !storedUsers.isEmpty();
    }

    /**
     *  Return an iterator to the list of users
     */
    public Iterator getAuthenticatedUsers() {
        // Walks session ids, not user objects. The iterator is over the live key set, so changing
        // the map while iterating makes it throw ConcurrentModificationException.
        return storedUsers.keySet().iterator();
    }

    /**
     * Gets an instance of this service.
     * @return this service instance.
     */
    public ServletUsers getServletUsers() {
        return this;
    }

    /**
     * Called when a new peer is added.
     * @param peer ClusterableService of new peer
     */
    public void peerAddedEvent(ClusterableService peer) {
        // my new peer needs to get a one time copy of my
        // currently logged in users
        try {
            // Only a peer with a different server name receives the copy.
            if (!peer.getRemoteServerName().equals(getServerName())) {
                // propagate all users stored in this JVM to peers
                ServletUsersRemote servletUsersRemote =
                    (ServletUsersRemote) peer;
                // Sends the whole map in one call, so the new peer's entries match this JVM's at
                // this moment.
                HashMap usersCopy;
                synchronized (storedUsers) {
                    usersCopy = new HashMap();
                    // Each user's set of web apps changes under the lock too, so it is copied here.
                    for (Iterator i = storedUsers.keySet().iterator(); i.hasNext();) {
                        Object id = i.next();
                        usersCopy.put(id, ((StoredUser) storedUsers.get(id)).clone());
                    }
                }
                servletUsersRemote.addAll(usersCopy);
            }
        } catch (Exception e) {
            // just log the error and continue; this peer just 
            // won't know about the users in this jvm
            if (getLogger().isWarningEnabled()) {
                getLogger().logWarning(
                    RB.getString(
                        this,
                        "ServletUser.ErrorPropagating",
                        e.getLocalizedMessage()));
            }
        }
    }

    /**
     * Called when a peer is removed.
     * @param peer
     */
    public void peerRemovedEvent(ClusterableService peer) {
    }

    /**
     * Starts the ServletUsersService.
     * @throws Exception
     */
     public void start() throws Exception {
         super.start();
         // The peer listener is registered only in a clustered process, after the adapter has
         // started.
         if (ClusterManager.PROCESS_CLUSTERED) {
             addPeerListener(this);
         }
     }

    /**
     * Adds a user to the server.
     * Methods in this interface differ from the ServletUsers
     * in that they can be invoked remotely
     * @param user
     * @param jsessionId
     */
    public void addUserRemote(
        AuthenticatedUser user,
        String jsessionId) {
        if (Trace.websecurity) {
            Trace.trace(
                "Adding user from remote ServletUsers: " + user);
        }

        // Calls the local variant, so the change is not sent on to other peers again. The null
        // webApp means no app name is recorded.
        addUserLocal(user, jsessionId, null);
    }

    /**
     * Removes a user using its sessionId.  The sessionId is the jsessionId from 
     * the request.
     * @param jsessionId
     */
    public void removeUserRemote(String jsessionId) {
        if (Trace.websecurity) {
            Trace.trace(
                "Removing user from remote ServletUsers: sessionId = "
                    + jsessionId);
        }

        // Local only, so the removal is not passed on further.
        removeUserLocal(jsessionId);
    }

    /**
     * Remove a user from a specific application
     * @param jsessionId
     * @param webAppName
     */
    public void removeUserRemote(String jsessionId, String webAppName) {
        if (Trace.websecurity) {
            Trace.trace(
                "Removing user from remote ServletUsers: sessionId = "
                    + jsessionId
                    + ", webAppName ="
                    + webAppName);
        }

        // Local only; if this empties the entry, the session id is removed entirely.
        removeUserLocal(jsessionId, webAppName);
    }

    /** 
     * Add a stored users map to this server
     * This method is used to copy all of the currently 
     * logged in users to a new server.
     * @param users
     */
    public void addAll(HashMap users) {
        // Entries whose session id is already present are replaced. Unlike addUserLocal, the
        // replaced user is not logged off.
        synchronized (storedUsers) {
            this.storedUsers.putAll(users);
        }
    }

}
