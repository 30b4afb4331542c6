/*
 * Digest authentication is not supported. Every call sends 403 Forbidden with a localized message
 * and returns false, and an IOException from sendError is ignored.
 */
package jrun.servlet.security;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.http.HttpServletResponse;

import jrun.servlet.ForwardRequest;
import jrun.servlet.JRunResponse;

import solberel.util.RB;

public class DigestAuthentication
{
    static boolean authenticate(WebAppSecurity appSecurity, 
                                ForwardRequest request, 
                                JRunResponse response,
                                Collection roleNames)
    {
    boolean shouldService = false;
    
    try {
        response.sendError(HttpServletResponse.SC_FORBIDDEN, 
                   RB.getString(appSecurity, "DigestAuthentication.NotAvailable"));
        }catch(IOException ioe) {}

    return shouldService;
    }
}
