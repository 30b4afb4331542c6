/*
 * A principal made from a name and a type (USER or ROLE); equality and hashing use the name alone.
 */
package jrun.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * A user or a role, known by its name.
 */
public class SimplePrincipal implements Principal, Serializable {

    public static final String USER = "USER";
    public static final String ROLE = "ROLE";

    private String name;
    private String type;

    /**
     * The type defaults to USER.
     */
    public SimplePrincipal(String name) {
        this(name, USER);
    }

    public SimplePrincipal(String name, String type) {
        this.name = name;
        this.type = type;
    }

    /**
     * Keeps the type of another SimplePrincipal; any other principal becomes a USER.
     */
    public SimplePrincipal(Principal principal) {
        this(principal.getName(),
             (principal instanceof SimplePrincipal) ? ((SimplePrincipal)principal).getType() : USER);
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    /**
     * The principal a security context acts for: a plain principal stands for itself.
     */
    public Principal getRealPrincipal() {
        return this;
    }

    /**
     * Any Principal with the same name is equal and the type is ignored, so a USER "admin" equals
     * a ROLE "admin"; two null names are also equal.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof Principal)) {
            return false;
        }
        String other = ((Principal)obj).getName();
        return (name == null) ? other == null : name.equals(other);
    }

    public int hashCode() {
        // This follows equals: the hash uses the name only, and a null name gives 0.
        return (name == null) ? 0 : name.hashCode();
    }

    public String toString() {
        return name;
    }
}
