/*
 * Immutable javax.ejb.EJBMetaData value for one bean home, built by one of two constructors. The
 * entity constructor carries a primary key class, and the session constructor carries the
 * stateless flag instead. Session instances refuse getPrimaryKeyClass, and equals compares every
 * field but skips the primary key for sessions.
 */
package jrun.ejb.metadata;

import java.io.Serializable;

import javax.ejb.EJBHome;

import solberel.util.RB;

public final class JRunEJBMetaData implements javax.ejb.EJBMetaData, Serializable {

    private final EJBHome ejbHome;

    private final boolean isSession;

    private final boolean isStateless;

    private final Class homeInterfaceClass;

    private final Class remoteInterfaceClass;

    private final Class primaryKeyClass;

    public JRunEJBMetaData(EJBHome ejbHome, Class homeInterfaceClass, Class remoteInterfaceClass, Class primaryKeyClass) {
        this.ejbHome = ejbHome;
        // Entity beans are never sessions, so both flags are fixed to false.
        this.isSession = false;
        this.isStateless = false;
        this.homeInterfaceClass = homeInterfaceClass;
        this.remoteInterfaceClass = remoteInterfaceClass;
        this.primaryKeyClass = primaryKeyClass;
    }

    public JRunEJBMetaData(EJBHome ejbHome, boolean isStateless, Class homeInterfaceClass, Class remoteInterfaceClass) {
        this.ejbHome = ejbHome;
        this.isSession = true;
        this.isStateless = isStateless;
        this.homeInterfaceClass = homeInterfaceClass;
        this.remoteInterfaceClass = remoteInterfaceClass;
        // Sessions have no primary key class; getPrimaryKeyClass throws rather than returning this
        // null.
        this.primaryKeyClass = null;
    }

    public EJBHome getEJBHome() {
        return ejbHome;
    }

    public boolean isSession() {
        return isSession;
    }

    public boolean isStatelessSession() {
        return isStateless;
    }

    public Class getHomeInterfaceClass() {
        return homeInterfaceClass;
    }

    public Class getRemoteInterfaceClass() {
        return remoteInterfaceClass;
    }

    public Class getPrimaryKeyClass() {
        if (isSession) {
            throw new IllegalStateException(RB.getString(this, "JRunEJBMetaData.NoPrimaryKeys"));
        }
        return primaryKeyClass;
    }

    public boolean equals(Object object) {
        boolean equals = false;
        if (this == object) {
            equals = true;
        }
        else if (object instanceof JRunEJBMetaData) {
            JRunEJBMetaData jrunEJBMetaData = (JRunEJBMetaData) object;
            // ejbHome and both interface classes must be non-null here. The isSession comparison
            // comes before the primary key check, so the other object's getPrimaryKeyClass runs
            // only when both are entities and cannot throw. For two sessions, the trailing
            // isSession() short-circuits.
            if (ejbHome.equals(jrunEJBMetaData.getEJBHome()) &&
                    isSession == jrunEJBMetaData.isSession() &&
                    isStateless == jrunEJBMetaData.isStatelessSession() &&
                    homeInterfaceClass.equals(jrunEJBMetaData.getHomeInterfaceClass()) &&
                    remoteInterfaceClass.equals(jrunEJBMetaData.getRemoteInterfaceClass()) &&
                    (isSession() || primaryKeyClass.equals(jrunEJBMetaData.getPrimaryKeyClass()))) {
                        equals = true;
                    }
        }
        return equals;
    }

}
