/*
 * Guards a web resource with HTTP Basic authentication. The name and password come from the
 * Authorization header and are checked by the web app's security, then the user's roles are
 * matched against the resource's. Any other outcome sends 401 or 403 and returns false.
 */
package jrun.servlet.security;

import java.io.IOException;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jrun.servlet.ForwardRequest;
import jrun.servlet.JRunResponse;

import solberel.logger.Logger;
import solberel.util.RB;

public class BasicAuthentication
{
    /**
     * Checks the user name and password of the Authorization header. Without one, or when they
     * are refused, the answer is 401 with the realm to log in to; a user who lacks the roles gets
     * 403. Returns true when the request may be serviced.
     */
    static boolean authenticate(WebAppSecurity appSecurity,
                                ForwardRequest request,
                                JRunResponse response,
                                WebResourceCollection resource)
    {
    boolean shouldService = false;

    try {
        String username = null;
        String password = null;
        String header = request.getHeader("Authorization");
        if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
            String credentials;
            try {
                // A Base64 part that will not decode counts as empty credentials, so it gets the
                // 401 below rather than an exception.
                credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), "ISO-8859-1");
            } catch (IllegalArgumentException iae) {
                credentials = "";
            }
            int colon = credentials.indexOf(':');
            // Only the first colon splits: "ann:a:b" gives user "ann" and password "a:b". With no
            // colon the user stays null and the request is refused.
            if (colon != -1) {
                username = credentials.substring(0, colon);
                password = credentials.substring(colon + 1);
            }
        }

        AuthenticatedUser user = null;
        if (username != null) {
            HttpSession session = request.getSession();
            // The flag is set before authenticate runs, so it stays on the session even when the
            // login fails.
            session.setAttribute("isBasicAuth", Boolean.TRUE);
            try {
                user = appSecurity.authenticate(username, password, session);
                user.setAuthType(HttpServletRequest.BASIC_AUTH);
            } catch (Exception e) {
                Logger logger = appSecurity.getLogger();
                if (logger.isDebugEnabled())
                    logger.logError(e);
                logger.logInfo(RB.getString(appSecurity,
                       "WebAppAuthentication.UserAuthFailed", username, request.getRequestURI()));
            }
        }

        if (user == null) {
            String realm = appSecurity.getWebAppMetaData().getLoginConfig().getRealmName();
            response.setHeader("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        }
        else if (appSecurity.isAuthorized(user.getPrincipal(), resource.getRoles())) {
            shouldService = true;
        }
        else {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
        }
    } catch (IOException ioe) {
        appSecurity.getLogger().logError(ioe);
    }

    return shouldService;
    }
}
