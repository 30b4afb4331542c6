/*
 * Adds get and set access to the output file name on top of the base handler MBean.
 */
package jrun.samples.logging;

import solberel.logger.LogEventHandlerMBean;

public interface XMLLogEventHandlerMBean extends LogEventHandlerMBean {
    public void setFilename(String val);
    public String getFilename();
}
