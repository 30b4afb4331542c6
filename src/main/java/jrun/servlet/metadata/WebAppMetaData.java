/*
 * Holds a whole web-app deployment descriptor and can layer a second WebAppMetaData of defaults
 * beneath it. Most list getters combine this object's entries with the defaults' entries through
 * mergeLists. Own entries come first, except for servlet mappings, where the defaults come first.
 * Single-valued settings other than the welcome file list ignore the defaults. Servlet,
 * servlet-mapping and MIME-mapping merges are cached in transient fields on first use, so
 * setDefaultMetaData has to be called before those getters. Name lookups walk the merged lists and
 * return the first match, so an entry here hides a default with the same name.
 */
package jrun.servlet.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import jrun.deployment.DeploymentException;
import jrun.j2ee.metadata.IconMetaData;
import jrun.j2ee.metadata.SecurityRoleMetaData;
import jrun.j2ee.metadata.ServerJ2EEMetaData;

/**
 * A wrapper for accessing <web-app> element of web.xml
 */

public class WebAppMetaData extends ServerJ2EEMetaData {

    private IconMetaData iconMetaData;
    private boolean distributable;
    private List contextParamMetaData;
    private List filterMetaData;
    private List filterMappingMetaData;
    private List listenerMetaData;
    private List servletMetaData;
    private List servletMappingMetaData;
    private SessionConfigMetaData sessionConfig;
    private List mimeMappingMetaData;
    private WelcomeFileListMetaData welcomeFileList;
    private List errorPageMetaData;
    private List taglibMetaData;
    private List securityConstraintMetaData;
    private LoginConfigMetaData loginConfig;
    private List securityRoleMetaData;

    /**
     * Cached merge results. Being transient, Java serialization skips them, and the getters
     * rebuild them on their next call after deserialization.
     */
    private transient List mergedServlets;
    private transient List mergedServletMappings;
    private transient List mergedMimeMappings;
    /**
     * The defaults layer. It is also transient, so a deserialized instance has no defaults until
     * setDefaultMetaData is called again.
     */
    private transient WebAppMetaData defaults;

    public void setDefaultMetaData(WebAppMetaData defaultMetaData) {
        this.defaults = defaultMetaData;
    }

    public WebAppMetaData getDefaultMetaData() {
        return defaults;
    }

    public boolean isDistributable() {
        return distributable;
    }

    public void setDistributable(boolean distributable) {
        this.distributable = distributable;
    }

    public Iterator getContextParams() {
        return mergeLists(contextParamMetaData, (defaults == null) ? null : defaults.contextParamMetaData).iterator();
    }

    public void addContextParam(ContextParamMetaData contextParam) {
        contextParam.setParent(this);
    }

    public Iterator getFilterMetaData() {
        return mergeLists(filterMetaData, (defaults == null) ? null : defaults.getFiltersList()).iterator();
    }

    /**
     * Returns this object's own list only, without the defaults; getFilterMetaData gives the
     * merged view.
     */
    public List getFiltersList() {
        return filterMetaData;
    }

    public void addFilter(FilterMetaData filter) {
        filterMetaData.add(filter);
    }

    public Iterator getFilterMappings() {
        return mergeLists(filterMappingMetaData, (defaults == null) ? null : defaults.getFilterMappingsList()).iterator();
    }

    public List getFilterMappingsList() {
        return filterMappingMetaData;
    }

    public void addFilterMapping(FilterMappingMetaData filterMapping) {
        filterMappingMetaData.add(filterMapping);
    }

    public Iterator getListeners() {
        return mergeLists(listenerMetaData, (defaults == null) ? null : defaults.getListenersList()).iterator();
    }

    public List getListenersList() {
        return listenerMetaData;
    }

    public void addListener(ListenerMetaData listener) {
        listenerMetaData.add(listener);
    }

    /**
     * Built once and reused; removeServlet resets it to null so the next call rebuilds it from the
     * current lists.
     */
    public Iterator getServlets() {
        if (mergedServlets == null) {
            this.mergedServlets = mergeLists(servletMetaData, (defaults == null) ? null : defaults.servletMetaData);
        }
        return mergedServlets.iterator();
    }

    public List getServletsList() {
        return servletMetaData;
    }

    /**
     * When the cache exists, the servlet is also added to it so getServlets sees it without a
     * rebuild. If no defaults are set, the cache is the servletMetaData list itself, because
     * mergeLists returns a single non-null list unchanged.
     */
    public void addServlet(ServletMetaData servlet) {
        servlet.setParent(this);
        if (mergedServlets != null) {
            mergedServlets.add(servlet);
        }
    }

    /**
     * The defaults are passed as the first list here, so default mappings come before this
     * application's own mappings in the iteration.
     */
    public Iterator getServletMappings() {
        if (mergedServletMappings == null) {
            this.mergedServletMappings = mergeLists((defaults == null) ? null : defaults.servletMappingMetaData, servletMappingMetaData);
        }
        return mergedServletMappings.iterator();
    }

    public List getServletMappingsList() {
        return servletMappingMetaData;
    }

    public void addServletMapping(ServletMappingMetaData servletMapping) {
        servletMapping.setParent(this);
    }

    public SessionConfigMetaData getSessionConfig() {
        return sessionConfig;
    }

    public void setSessionConfig(SessionConfigMetaData sessionConfig) {
        this.sessionConfig = sessionConfig;
    }

    /**
     * Cached like getServlets and built on the first call. Mappings added later through
     * addMimeMapping show up in the cache only when mergeLists returned mimeMappingMetaData
     * itself, which happens when there are no defaults.
     */
    public Iterator getMimeMappings() {
        if (mergedMimeMappings == null) {
            this.mergedMimeMappings = mergeLists(mimeMappingMetaData, (defaults == null) ? null : defaults.mimeMappingMetaData);
        }
        return mergedMimeMappings.iterator();
    }

    public void addMimeMapping(MimeMappingMetaData mimeMapping) {
        mimeMappingMetaData.add(mimeMapping);
    }

    /**
     * A welcome file list set here replaces the default one entirely rather than being combined
     * with it. Only when none is set does the lookup fall through, recursively, to the defaults
     * and then to their own defaults.
     */
    public WelcomeFileListMetaData getWelcomeFileList() {
        WelcomeFileListMetaData wfl = welcomeFileList;
        if (wfl == null && defaults != null) {
            wfl = defaults.getWelcomeFileList();
        }
        return wfl;
    }

    public void setWelcomeFileList(WelcomeFileListMetaData welcomeFileList) {
        this.welcomeFileList = welcomeFileList;
    }

    public Iterator getErrorPages() {
        return mergeLists(errorPageMetaData, (defaults == null) ? null : defaults.errorPageMetaData).iterator();
    }

    public void addErrorPage(ErrorPageMetaData errorPage) {
        errorPageMetaData.add(errorPage);
    }

    public Iterator getTaglibMetaData() {
        return mergeLists(taglibMetaData, (defaults == null) ? null : defaults.taglibMetaData).iterator();
    }

    public void addTaglib(TaglibMetaData Taglib) {
        taglibMetaData.add(Taglib);
    }

    public Iterator getSecurityConstraints() {
        return mergeLists(securityConstraintMetaData, (defaults == null) ? null : defaults.securityConstraintMetaData).iterator();
    }

    public void addSecurityConstraint(SecurityConstraintMetaData securityConstraint) {
        securityConstraintMetaData.add(securityConstraint);
    }

    public LoginConfigMetaData getLoginConfig() {
        return loginConfig;
    }

    public void setLoginConfig(LoginConfigMetaData loginConfig) {
        this.loginConfig = loginConfig;
    }

    public Iterator getSecurityRoles() {
        return mergeLists(securityRoleMetaData, (defaults == null) ? null : defaults.securityRoleMetaData).iterator();
    }

    public void addSecurityRole(SecurityRoleMetaData securityRole) {
        securityRoleMetaData.add(securityRole);
    }

    /**
     * Merges afresh rather than reading the getServlets cache, then sorts into startup order with
     * ServletLoadingComparator; each call returns a new set.
     */
    public Set getSortedServlets() {
        SortedSet set = new TreeSet(new ServletLoadingComparator());
        set.addAll(mergeLists(servletMetaData, (defaults == null) ? null : defaults.servletMetaData));
        return set;
    }

    /**
     * Searches the merged view, so a servlet declared here wins over a default servlet with the
     * same name.
     */
    public ServletMetaData getServlet(String name) {
        ServletMetaData servlet = null;
        Iterator iterator = getServlets();
        while (iterator.hasNext()) {
            ServletMetaData md = (ServletMetaData)iterator.next();
            if (md.getServletName().equals(name)) {
                servlet = md;
                break;
            }
        }
        return servlet;
    }

    /**
     * Calls remove on the first own servlet with the given name, repeats the removal down the
     * defaults chain, and finally drops the cached merge so that getServlets rebuilds it.
     */
    public void removeServlet(String name) {
        ServletMetaData servlet = null;
        Iterator iterator = servletMetaData.iterator();
        while (iterator.hasNext()) {
            ServletMetaData md = (ServletMetaData)iterator.next();
            if (md.getServletName().equals(name)) {
                servlet = md;
                break;
            }
        }
        if (servlet != null) {
            servlet.remove();
        }
        if (defaults != null) {
            defaults.removeServlet(name);
        }
        this.mergedServlets = null;
    }

    public FilterMetaData getFilter(String name) {
        FilterMetaData filter = null;
        Iterator iterator = getFilterMetaData();
        while (iterator.hasNext()) {
            FilterMetaData md = (FilterMetaData)iterator.next();
            if (md.getFilterName().equals(name)) {
                filter = md;
                break;
            }
        }
        return filter;
    }

    /**
     * A null class name matches nothing and yields null. The comparison is exact, so an entry for
     * a superclass of the thrown exception is not matched.
     */
    public ErrorPageMetaData getErrorPage(String className) {
        ErrorPageMetaData errorPage = null;
        Iterator iterator = getErrorPages();
        while (iterator.hasNext()) {
            ErrorPageMetaData md = (ErrorPageMetaData)iterator.next();
            if (className != null && className.equals(md.getExceptionType())) {
                errorPage = md;
                break;
            }
        }
        return errorPage;
    }

    /**
     * Matches the decimal form of the code against the trimmed error-code text; for example, 404
     * becomes "404" and matches an entry of " 404 ". Entries without an error code are skipped.
     */
    public ErrorPageMetaData getErrorPage(int code) {
        String codeString = "" + code;
        ErrorPageMetaData errorPage = null;
        String s;
        Iterator iterator = getErrorPages();
        while (iterator.hasNext()) {
            ErrorPageMetaData md = (ErrorPageMetaData)iterator.next();
            s = md.getErrorCode();
            if (s != null && codeString.equals(s.trim())) {
                errorPage = md;
                break;
            }
        }
        return errorPage;
    }

    /**
     * Does an exact, case-sensitive match on the extension as given and returns the first hit from
     * the merged mappings, so own mappings shadow the defaults. A null extension returns null.
     */
    public String getMimeType(String extension) {
        String type = null;
        if (extension != null) {
            MimeMappingMetaData map;
            for (Iterator iterator = getMimeMappings(); iterator.hasNext();) {
                map = (MimeMappingMetaData)iterator.next();
                if (map.getExtension().equals(extension)) {
                    type = map.getMimeType();
                    break;
                }
            }
        }
        return type;
    }

    public void init() throws DeploymentException {
        super.init();
    }

    /**
     * Never returns null. When both lists exist, a new list holds l1's entries followed by l2's.
     * When only one exists, that same list object is returned, so changes to the result reach the
     * source list. Example: l1 [a] and l2 [b] give a new [a, b], while l1 null and l2 [b] give l2
     * itself.
     */
    private static List mergeLists(List l1, List l2) {
        List l;
        if (l1 == null && l2 == null) {
            l = new ArrayList();
        } else if (l1 != null && l2 != null) {
            l = new ArrayList();
            l.addAll(l1);
            l.addAll(l2);
        } else {
            l = (l1 == null) ? l2 : l1;
        }
        return l;
    }

}
