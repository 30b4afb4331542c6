/*
 * Servlet filter that lets a request through only when the client's address matches the IP of a
 * server listed by the cluster manager. On each request doFilter looks the manager up through the
 * naming service, walks its server list and compares addresses with matches. Unmatched requests
 * get 403, and matched ones continue down the chain. init must run first, because the failure path
 * logs through the stored FilterConfig.
 */
package solberel.cluster;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;

import javax.naming.NamingException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import jrun.naming.NamingService;

import solberel.util.NetUtil;
import solberel.util.RB;

/*
 *	This is a filter used to deny access to cluster resources to clients that are not on our cluster.
 */
public class SecurityFilter implements javax.servlet.Filter {
    /**
     * Kept from init only to reach the ServletContext for logging when the manager lookup fails.
     */
    private FilterConfig filterConfig ;

    public void destroy() {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws ServletException, IOException {

        boolean found = false ;

        String clientAddress = request.getRemoteAddr() ;

        try {
            String managerPath = "JRunServer-Domain/ClusterManager" ;
            ClusterManager cfmanager = (ClusterManager) NamingService.lookupInServerContext(managerPath) ;
            List clusteredServerInfo = cfmanager.getClusteredServersInfo() ;
            Iterator it = clusteredServerInfo.iterator() ;
            // Stops at the first server whose address matches; an empty server list leaves found
            // false, so the request is refused.
            while (!found && it.hasNext()) {
                ServerInfo tmpInfo = (ServerInfo) it.next() ;
                String clusteredAddress = tmpInfo.getIP() ;

                if (matches(clusteredAddress, clientAddress)) {
                    found = true ;
                }
            }
        } catch (NamingException ne) {
            // A failed lookup is only logged; found stays false and the request falls through to
            // the 403 below.
            ServletContext ctx = this.filterConfig.getServletContext() ;
            String msg = RB.getString(this, "FailToLocateClusterManager") ;
            ctx.log(msg, ne) ;
        }

        if (!found) {
            HttpServletResponse res = (HttpServletResponse) response ;
            res.sendError(HttpServletResponse.SC_FORBIDDEN) ;
        } else {
            try {
                chain.doFilter(request, response);
            } catch (java.io.FileNotFoundException fnf) {
                // A FileNotFoundException from further down the chain is answered with 404 instead
                // of propagating.
                HttpServletResponse res = (HttpServletResponse) response ;
                res.sendError(HttpServletResponse.SC_NOT_FOUND) ;
            }
        }

    }

    /**
     * Resolves each address with NetUtil.getActualIP and compares the results as strings; an
     * address that cannot be resolved is compared as given, so a match then needs exact string
     * equality.
     */
    private boolean matches(String ip1, String ip2)
    {
        try {
            ip1 = NetUtil.getActualIP(ip1) ;
        } catch (UnknownHostException uhe){
            // unresolvable, compare the address as given
        }

        try {
            ip2 = NetUtil.getActualIP(ip2) ;
        } catch (UnknownHostException uhe){
            // unresolvable, compare the address as given
        }

        return ip1.equals(ip2);
    }

    public void init(javax.servlet.FilterConfig filterConfig) {
        this.filterConfig = filterConfig ;
    }


}
