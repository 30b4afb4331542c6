package jrun.servlet;

import solberel.kernel.ConfigurableServicePartitionMBean;

/**
 * This is the management interface exposed for the servlet engine service.
 */
public interface ServletEngineServiceMBean
        extends ConfigurableServicePartitionMBean {

    /**
     * Get this servlet engine.
     *
     * @return servlet engine
     */
    public ServletEngine getServletEngine();
    
    /**
     * Set the mime type file name.
     *
     * @param path path to mime types
     */    
    public void setMimeTypesPath(String path) throws Exception;

    /**
     * Get the mime types path.
     *
     * @return mime types path
     */
    public String getMimeTypesPath();

    /**
     * Set a mime type mapping.
     *
     * @param mapping mapping
     */
    public void setMimeMapping(MimeMapping mapping);

    /**
     * Get a mime type.
     *
     * @param name name of file for mime type
     * @return mime type or <code>null</code> if none was mapped
     */
    public String getMimeType(String name);

    /**
     * Set a virtual host mapping.
     *
     * @param mapping virtual host mapping.
     */
    public void setVirtualHostMapping(VirtualHostMapping mapping);

    /**
     * Set the default locale for this server.
     * The Locale specified here becomes the default 
     * returned by Locale.getDefault().
     *
     * @param locale locale
     */
    public void setDefaultLocale(String locale);

    /**
     * Get the default locale for this server.
     *
     * @return default locale
     */
    public String getDefaultLocale();

    /**
     * Set the servlet check interval in milliseconds.
     *
     * @param ms interval in milliseconds
     */ 
    public void setServletCheckInterval(long ms);

    /**
     * Get the servlet check interval in milliseconds.
     *
     * @return interval
     */
    public long getServletCheckInterval();

}
