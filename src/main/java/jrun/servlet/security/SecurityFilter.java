package jrun.servlet.security;

import javax.servlet.Filter;

/**
 * A servlet filter that also reports its mapping for log and trace messages.
 */
public interface SecurityFilter extends Filter {

    /**
     *  Get the string mapping of this securityFilter for logging purposes
     */
    public String getMapping();
}
