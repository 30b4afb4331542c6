/*
 * Management interface of the enterprise application factory: the object name that getObjectName
 * returns, plus the IIOP switch.
 */
package jrun.ea;

import jrun.j2ee.J2EEModuleFactoryMBean;

/**
 * EnterpriseApplicationFactoryMBean class.
 *
 */
public interface EnterpriseApplicationFactoryMBean extends J2EEModuleFactoryMBean {
    public static final String OBJECT_NAME="EnterpriseApplicationFactory";

    public abstract boolean isIIOP();
    void setIIOP(boolean iiop);

}
