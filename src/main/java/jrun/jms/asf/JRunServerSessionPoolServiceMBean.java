/*
 * Management attributes of a server session pool service: its minimum and maximum pool sizes, each
 * with a getter and setter.
 */
package jrun.jms.asf;

import solberel.kernel.ServiceMBean;

public interface JRunServerSessionPoolServiceMBean extends ServiceMBean
{
    public void set_minPoolSize(int n);

    public int get_minPoolSize();

    public void set_maxPoolSize(int n);

    public int get_maxPoolSize();
}
