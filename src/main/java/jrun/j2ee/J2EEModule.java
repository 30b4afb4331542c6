/*
 * Holds the deployment state of one module: a name taken from its URL, its deployment origin,
 * class loader, metadata, running flag and a collection of EJB container peers. resolveEJBLinks
 * fills in the JNDI name of each ejb-link from those peers, so setEJBPeers has to be called before
 * it; with no peers set, links are left as they are.
 */
package jrun.j2ee;

import java.net.URL;
import java.util.Collection;
import java.util.Iterator;

import jrun.ejb.EJBContainer;
import jrun.ejb.metadata.EJBMetaData;
import jrun.j2ee.metadata.EJBLinkMetaData;
import jrun.j2ee.metadata.J2EEMetaData;

import solberel.kernel.ConfigurableServicePartition;

public class J2EEModule extends ConfigurableServicePartition implements J2EEModuleMBean {

    private boolean isRunning;
    private String name;
    private String deploymentOrigin;
    private ClassLoader classloader;
    private J2EEMetaData j2eeMetaData;
    /**
     * Each element is cast to EJBContainer when links are resolved.
     */
    private Collection ejbPeers;

    public J2EEModule() {}

    public J2EEMetaData getJ2EEMetaData() {
        return j2eeMetaData;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void setDeploymentOrigin(String deployOrigin) {
        this.deploymentOrigin = deployOrigin;
    }

    public String getDeploymentOrigin() {
        return deploymentOrigin;
    }


    public Collection getEJBPeers() {
        return ejbPeers;
    }

    public void postStart() throws Exception {}

    /**
     * Resolve the different ejb-link defined in this module to an actual JNDI name
     * @param ejbLinkIterator the ejb-link that you want to resolve.
     */
    protected void resolveEJBLinks(Iterator ejbLinkIterator) {
        while (ejbLinkIterator.hasNext()) {
            EJBLinkMetaData ejbLinkMetaData = (EJBLinkMetaData) ejbLinkIterator.next();

            String ejbLink = ejbLinkMetaData.getEJBLink();
            // Entries without an ejb-link are skipped and keep their current JNDI name.
            if(ejbLink == null)
              continue;

            if (ejbPeers != null) {
              Iterator ejbPeerIterator = ejbPeers.iterator();

              while (ejbPeerIterator.hasNext()) {
                EJBContainer ejbContainer = (EJBContainer) ejbPeerIterator.next();
                EJBMetaData ejbMetaData = ejbContainer.getEJBMetaData();
                String ejbModuleName = ejbContainer.getEJBModuleName();
                String ejbName = ejbMetaData.getEJBName();

                // A link matches either the bare bean name or the module name, '#', and the bean
                // name, e.g. "Cart" or "shop.jar#Cart". The first matching peer wins; a link that
                // matches no peer keeps its current JNDI name.
                if (ejbLink.equals(ejbName)) {
                  ejbLinkMetaData.setJNDIName(ejbMetaData.getJNDIName());
                  break;
                } else if (ejbLink.equals(ejbModuleName + '#' + ejbName)) {
                  ejbLinkMetaData.setJNDIName(ejbMetaData.getJNDIName());
                  break;
                }
              }
            }
        }
    }

    public void setJ2EEMetaData(J2EEMetaData j2EEMetaData) {
        j2eeMetaData = j2EEMetaData;
    }

    /**
     * Drops one trailing slash, then keeps the text after the last slash: "/apps/shop.war/" gives
     * "shop.war". With no slash, lastIndexOf returns -1, so the whole path is kept.
     */
    public void setName(URL url) {
        String file = url.getFile();
        if(file.endsWith("/"))
          file = file.substring(0, file.length() - 1);
        
        int rindex = file.lastIndexOf("/") + 1;
        name = file.substring(rindex);
    }

    public void setEJBPeers(Collection ejbPeers) {
        this.ejbPeers = ejbPeers;
    }

    public void setRunning(boolean isRunning) {
        this.isRunning = isRunning;
    }

    public ClassLoader getClassLoader() {
        return classloader;
    }

    public void setClassLoader(ClassLoader classLoader) {
        classloader = classLoader;
    }
}
