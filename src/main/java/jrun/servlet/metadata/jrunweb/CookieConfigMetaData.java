/*
 * Holds a session cookie's settings as wrapper values: an active flag, max age, secure flag,
 * domain, comment, path and name. Every field starts null and changes only through its setter. A
 * null from a getter therefore means the value was never set, or was set to null. It does not mean
 * false, zero or an empty string, so callers must choose their own default for it.
 */
package jrun.servlet.metadata.jrunweb;

import solberel.xml.XMLMetaData;

public class CookieConfigMetaData extends XMLMetaData
{

    public void setActive(Boolean active)
    {
        this.active = active;
    }

    public void setCookieMaxAge(Integer cookieMaxAge)
    {
        this.cookieMaxAge = cookieMaxAge;
    }

    public void setCookieSecure(Boolean cookieSecure)
    {
        this.cookieSecure = cookieSecure;
    }

    public void setCookieDomain(String cookieDomain)
    {
        this.cookieDomain = cookieDomain;
    }

    public void setCookieComment(String cookieComment)
    {
        this.cookieComment = cookieComment;
    }

    public void setCookiePath(String cookiePath)
    {
        this.cookiePath = cookiePath;
    }

    public void setCookieName(String cookieName)
    {
        this.cookieName = cookieName;
    }

    public Boolean getActive()
    {
        return active;
    }

    public Integer getCookieMaxAge()
    {
        return cookieMaxAge;
    }

    public Boolean getCookieSecure()
    {
        return cookieSecure;
    }

    public String getCookieDomain()
    {
        return cookieDomain;
    }

    public String getCookieComment()
    {
        return cookieComment;
    }

    public String getCookiePath()
    {
        return cookiePath;
    }

    public String getCookieName()
    {
        return cookieName;
    }

    private Boolean active;

    /**
     * Kept as an Integer rather than an int, so an unset max age stays null instead of reading as
     * 0.
     */
    private Integer cookieMaxAge;

    private Boolean cookieSecure;

    private String cookieDomain;

    private String cookieComment;

    private String cookiePath;

    private String cookieName;
}
