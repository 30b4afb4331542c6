package jrun.servlet;

/**
 * Hold a mapping servlet or a static handler associated with a very specific web application.
 */
public class WebAppMapping extends ServletMapping
{
   /**
    * This flag only matters for static file serving, where it chooses which web server root is the
    * base directory.
    */
   private boolean useWebServerRoot;
   /**
    * This is the web application that owns the mapping. It stays null until set.
    */
   private WebApplication webapp;

   /**
    * Set the appropriate useWebServerRoot flag which determines which web server root will be
    * used as the base directory. This is only applicable for static file serving.
    */
   public void setUseWebServerRoot(boolean b)
   {
      this.useWebServerRoot = b;
   }

   /**
    * Set the web application associated with this mapping
    */
   public void setWebApplication(WebApplication webapp)
   {
      this.webapp = webapp;
   }

   /**
    * Get the web application associated with this mapping
    */
   public WebApplication getWebApplication()
   {
      return this.webapp;
   }
}
