/*
 * Holds one servlet declaration: its name, class or JSP file, display data, init parameters,
 * load-on-startup value, run-as identity and security role references. The two private list fields
 * are assigned only by createEmpty, so the iterator, lookup, remove and clear methods need it to
 * have run first. The load-on-startup value uses -1 as its not-set marker, which hasLoadOnStartup
 * tests and the startup comparator uses to place servlets. toString returns the servlet name, so a
 * servlet prints as its name.
 */
package jrun.servlet.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jrun.j2ee.metadata.DescriptionMetaData;
import jrun.j2ee.metadata.IconMetaData;
import jrun.j2ee.metadata.SecurityRoleRefMetaData;

public class ServletMetaData extends DescriptionMetaData {

    private IconMetaData iconMetaData;
    private String servletName;
    private String displayName;
    private String description;
    private String servletClass;
    private String jspFile;
    private List initParamMetaData;
    /**
     * -1 means no value was given; any other number, including 0 and other negatives, counts as
     * set.
     */
    private int loadOnStartup = -1;
    private RunAsMetaData runAsMetaData;
    private List securityRoleRefMetaData;

    public IconMetaData getIcon() {
        return iconMetaData;
    }

    public void setIcon(IconMetaData iconMetaData) {
        this.iconMetaData = iconMetaData;
    }

    public String getServletName() {
        return servletName;
    }

    public void setServletName(String servletName) {
        this.servletName = servletName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getServletClass() {
        return servletClass;
    }

    public void setServletClass(String servletClass) {
        this.servletClass = servletClass;
    }

    public String getJSPFile() {
        return jspFile;
    }

    public void setJSPFile(String jspFile) {
        this.jspFile = jspFile;
    }

    public Iterator getInitParams() {
        return initParamMetaData.iterator();
    }

    public void addInitParam(InitParamMetaData initParam) {
        initParam.setParent(this);
    }

    /**
     * Linear search that returns the first parameter whose name equals the argument. A null name
     * returns null at once, and parameters with a null name never match, because equals is called
     * on the argument.
     */
    public InitParamMetaData getInitParam(String name) {
        if (name == null) {
            return null;
        }
        InitParamMetaData initData = null;
        Iterator iterator = getInitParams();
        while (iterator.hasNext()) {
            InitParamMetaData id = (InitParamMetaData)iterator.next();
            String paramName = id.getParamName();
            if (name.equals(paramName)) {
                initData = id;
                break;
            }
        }
        return initData;
    }

    public void clearInitParams() {
        initParamMetaData.clear();
        sync();
    }

    /**
     * True for every value except -1, so setLoadOnStartup(-1) turns the setting back off.
     */
    public boolean hasLoadOnStartup() {
        return loadOnStartup != -1;
    }

    public int getLoadOnStartup() {
        return loadOnStartup;
    }

    public void setLoadOnStartup(int loadOnStartup) {
        this.loadOnStartup = loadOnStartup;
    }

    public RunAsMetaData getRunAs() {
        return runAsMetaData;
    }

    public void setRunAs(RunAsMetaData runAsMetaData) {
        this.runAsMetaData = runAsMetaData;
    }

    public Iterator getSecurityRoleRefs() {
        return securityRoleRefMetaData.iterator();
    }

    public void addSecurityRoleRef(SecurityRoleRefMetaData securityRoleRefMetaData) {
        securityRoleRefMetaData.setParent(this);
    }

    /**
     * Takes a zero-based index and returns the removed reference.
     */
    public SecurityRoleRefMetaData removeSecurityRoleRef(int index) {
        return (SecurityRoleRefMetaData)securityRoleRefMetaData.remove(index);
    }

    public void clearSecurityRoleRefs() {
        securityRoleRefMetaData.clear();
    }

    /**
     * Each call replaces both lists with new empty ones and drops any entries they already held.
     */
    public void createEmpty() {
        securityRoleRefMetaData = new ArrayList();
        initParamMetaData = new ArrayList();
    }

    /**
     * Returns null when no name has been set.
     */
    public String toString() {
        return servletName;
    }
}
