/*
 * Management view of a deployed enterprise application: its description and display name, and
 * lists of its app clients, EJBs, RARs and WARs.
 */
package jrun.ea;

import java.util.ArrayList;

import jrun.j2ee.J2EEModuleMBean;

/**
 * Extends the {@link J2EEModuleMBean} interface
 * for enterprise applications.
 *
 */
public interface EnterpriseApplicationMBean extends J2EEModuleMBean  {
    public static final String OBJECT_NAME="EnterpriseApplication";

    public ArrayList getAppClients();
    public String getDescription();
    public String getDisplayName();
    public ArrayList getEJBs();
    public ArrayList getRARs();
    public ArrayList getWARs();
}
