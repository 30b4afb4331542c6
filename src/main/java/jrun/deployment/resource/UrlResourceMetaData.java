package jrun.deployment.resource;

import solberel.xml.XMLMetaData;

/**
 * Metadata for one URL resource bound in JNDI; unset fields keep the defaults below: empty
 * description, type java.net.URL, no validation.
 */
public class UrlResourceMetaData extends XMLMetaData {
    private String description = "";
    /**
     * Used as the lookup and removal key in ResourceDeployer and in its log messages; it has no
     * default and stays null until set.
     */
    private String jndiName;
    private String urlValue;
    private String urlType = "java.net.URL";
    /**
     * False by default, so a URL is not validated on configuration unless this is set.
     */
    private boolean validate = false;


    /************** getter & setter ***********************/

    /**
     * Returns description of url.
     * @return description of url
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the url description
     * @param description description of url
     */
    public void setDescription(String description) {
        this.description = description;
    }


    /**
     * Returns the JNDI binding name of this UrlResource.
     * @return the JNDI binding name of this UrlResource
     */
    public String getJndiName() {
        return jndiName;
    }

    /**
     * Set the JNDI binding name of this UrlResource.
     * @param jndiName the JNDI binding name of this UrlResource
     */
    public void setJndiName(String jndiName) {
        this.jndiName = jndiName;
    }

    /**
     * Returns the actual string representation of a UrlResource
     * @return the actual string representation of a UrlResource
     */
    public String getUrlValue() {
        return urlValue;
    }

    /**
     * Set the actual string representation of a UrlResource
     * @param urlValue the actual string representation of a UrlResource
     */
    public void setUrlValue(String urlValue) {
        this.urlValue = urlValue;
    }

    /**
     * Returns the java type of this UrlResource - default to java.net.URL
     * @return the java type of this UrlResource - default to java.net.URL
     */
    public String getUrlType() {
        return urlType;
    }

    /**
     * Set the java type of this UrlResource - usually java.net.URL.
     * @param urlType the java type of this UrlResource - default to java.net.URL
     */
    public void setUrlType(String urlType) {
        this.urlType = urlType;
    }

    /**
     * Get if the url should be validated on configuration or not - default is no
     * @return if the url should be validated on configuration or not
     */
    public boolean getValidate() {
        return validate;
    }

    /**
     * Set if the url should be validated on configuration or not - default is no
     * @param validate if the url should be validated on configuration or not
     */
    public void setValidate(boolean validate) {
        this.validate = validate;
    }

}
