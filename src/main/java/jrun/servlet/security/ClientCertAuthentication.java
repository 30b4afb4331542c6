/*
 * Authenticates with the certificate chain the container stores in the X509Certificate request
 * attribute. Returns true only when a chain is present, every certificate is within its validity
 * dates, and the common name of the first subject authenticates and passes isAuthorized for the
 * given roles. Any exception is logged and gives false.
 */
package jrun.servlet.security;

import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Collection;

import jrun.servlet.ForwardRequest;
import jrun.servlet.JRunResponse;

import solberel.util.JRunClassFinder;
import solberel.util.Trace;

public class ClientCertAuthentication
{
    static boolean authenticate(WebAppSecurity appSecurity, 
                 ForwardRequest request, JRunResponse response, 
                                Collection roleNames)
    {
    boolean shouldService = false;
    
    try {
        X509Certificate[] x509Certs = (X509Certificate[]) 
                request.getAttribute("javax.servlet.request.X509Certificate");
        if (x509Certs != null) {
            for (int i = 0; i < x509Certs.length; i++) {
                // checkValidity throws for an expired or not-yet-valid certificate, which lands in
                // the catch and gives false.
                x509Certs[i].checkValidity();
            }

            // An empty array throws here and is caught, so it also yields false.
            Principal principal = x509Certs[0].getSubjectDN();
            String userName = (String) JRunClassFinder.invoke("X500Name", principal,
                                        "getCommonName", null);

            if (Trace.security)
                Trace.trace("Got a valid cert for: " + userName);

            Principal user = appSecurity.authenticate(userName, request.getSession()).getPrincipal();
            if (appSecurity.isAuthorized(user, roleNames))
                shouldService = true;
        }
    } catch (Exception ioe) {
        appSecurity.getLogger().logError(ioe);
        shouldService = false;
    }
    
    return shouldService;
    }
}
