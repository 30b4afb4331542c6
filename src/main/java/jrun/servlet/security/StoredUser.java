package jrun.servlet.security;

import java.util.HashSet;

/**
 *  Holds a user and the webApps the user has logged into
 */
class StoredUser extends HashSet
{
    /**
     * The set itself holds web app names. This user is fixed at construction and never replaced.
     */
    private AuthenticatedUser user;

    StoredUser(AuthenticatedUser user) {
	super();
	this.user = user;
    }

    public AuthenticatedUser getUser() {
	return user;
    }
}
