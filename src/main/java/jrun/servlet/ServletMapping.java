package jrun.servlet;

/**
 * Hold a mapping between a path and a servlet.
 *
 */
public class ServletMapping
{
   /**
    * Name is only descriptive; toString prints the path and target, not this name.
    */
   private String name;
   private String path;
   private String target;
   private boolean isServlet;
   private boolean isDefault;

   /**
    * Host is lowercased and null when the path has no "//host" part.
    */
   private String host;
   /**
    * Prefix has any trailing "/" removed and keeps its original case.
    */
   private String prefix;
   /**
    * The extension is lowercased and is "" when the path has no '*'.
    */
   private String ext;
   /**
    * Sort length: the prefix length, or Integer.MAX_VALUE for a wildcard path, less one if a
    * trailing "/" was removed.
    */
   private int mapLen;

   /**
    * Set the name of the servlet, used for description purposes.
    */
   public void setName(String name)
   {
      this.name = name;
   }

   /**
    * Get the name of the servlet, used for description purposes.
    */
   public String getName()
   {
      return name;
   }

   /**
    * Set the abstract mapping path.
    * <p/>
    * Mappings can be of a number of forms including: <code>//host/prefix/*.ext</code>
    */
   public void setPath(String path)
   {
      this.path = path;
      int i;

      if (path.startsWith("//"))
      {
         // The host ends at the first '/' after "//". If there is none, the whole rest is the host
         // and the prefix is "".
         i = path.indexOf('/', 2);
         if (i == -1)
            i = path.length();
         this.host = path.substring(2, i).toLowerCase();
         this.prefix = path.substring(i);
      }
      else
      {
         this.host = null;
         this.prefix = path;
      }

      // Only the first '*' splits the path, and everything after it becomes the extension. For
      // "*.jsp" the prefix is "" and the ext is ".jsp".
      if ((i = prefix.indexOf('*')) != -1)
      {
         this.ext = prefix.substring(i + 1).toLowerCase();
         this.prefix = prefix.substring(0, i);
         mapLen = Integer.MAX_VALUE;
      }
      else
      {
         this.ext = "";
         // Example: "/app/" gives 5 here, then 4 once the trailing slash is removed below.
         mapLen = prefix.length();
      }

      if (prefix.endsWith("/"))
      {
         this.prefix = prefix.substring(0, prefix.length() - 1);
         mapLen--;
      }
   }

   /**
    * Get the abstract mapping path.
    */
   public String getPath()
   {
      return path;
   }

   /**
    * Set the target servlet which will execute requests.
    */
   public void setTarget(String name)
   {
      this.target = name;
   }

   /**
    * Get the target servlet which will execute requests.
    */
   public String getTarget()
   {
      return target;
   }

   /**
    * Get the host which must match during a mapping.
    */
   public String getHost()
   {
      return host;
   }

   /**
    * Get the prefix or context portion of the mapping.
    */
   public String getPrefix()
   {
      return prefix;
   }

   /**
    * Get the extension that must match in order for a mapping to succeed
    * (when dealing with wildcarded mappings).
    */
   public String getExtension()
   {
      return ext;
   }

   /**
    * Used for sort priority when ordering mappings.
    * <p/>
    * Get the length of the mapping (typically the length of the prefix).
    */
   public int getLength()
   {
      return mapLen;
   }

   /**
    * Set whether the target is a servlet.
    */
   public void setServlet(boolean servlet)
   {
      this.isServlet = servlet;
   }

   /**
    * Set whether this mapping is for the default servlet or not.
    */
   public void setDefault(boolean b)
   {
      this.isDefault = b;
   }

   /**
    * Get whether the target is a servlet.
    */
   public boolean isServlet()
   {
      return isServlet;
   }

   /**
    * Get whether this mapping is for the default servlet or not.
    */
   public boolean isDefault()
   {
      return isDefault;
   }

   /**
    * Human readable representation of a mapping.
    */
   public String toString()
   {
      return path + '=' + target;
   }

   /**
    * This builds a new plain ServletMapping rather than calling super.clone, so a subclass's extra
    * fields are not carried over. Host, prefix, ext and length are rebuilt by setPath.
    */
   public Object clone() throws CloneNotSupportedException
   {
      ServletMapping sm = new ServletMapping();

      sm.setName(this.getName());
      sm.setPath(this.getPath());
      sm.setTarget(this.getTarget());
      sm.setServlet(this.isServlet());
      sm.setDefault(this.isDefault());

      return sm;
   }
}
