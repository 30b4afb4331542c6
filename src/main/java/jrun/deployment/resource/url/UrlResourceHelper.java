/*
 * Binds URL resources described by metadata into JNDI and removes them again. createUrlResource
 * accepts only the type java.net.URL, parses the value, binds it under a name with the jrun:
 * prefix, and can then open a connection to check the URL. destroyUrlResource unbinds the same
 * prefixed name, and both methods build that name through one private helper so it stays
 * consistent.
 */
package jrun.deployment.resource.url;

import java.net.HttpURLConnection;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import jrun.deployment.resource.UrlResourceMetaData;
import jrun.naming.JndiSecurityHelper;

import solberel.util.ContextUtil;
import solberel.util.RB;

public class UrlResourceHelper
{
  /**
   * Binds the URL described by the metadata into JNDI and, if requested,
   * checks that it can be opened.
   */
  public static void createUrlResource (UrlResourceMetaData metaData)
                 throws UrlResourceCreationException,
                        UrlResourceValidationException
  {
    String javaType = metaData.getUrlType();

    // Any other declared type is rejected before anything is bound. A null type would throw
    // NullPointerException at this point.
    if (javaType.equals("java.net.URL"))
    {
      URL url = null;

      try
      {
        url = new URL(metaData.getUrlValue());
      }
      catch (MalformedURLException malformedUrlException)
      {
        throw new UrlResourceCreationException(malformedUrlException.getMessage());
      }

      try
      {
        // Binding happens before validation, so a URL that later fails validation is still bound
        // when the validation exception is thrown.
        ContextUtil.rebind(
                         JndiSecurityHelper.getInitialContext(null),
                         generateJndiName(metaData.getJndiName()), url);
      }
      catch(Exception bindFailure)
      {
        throw new UrlResourceCreationException(bindFailure.getMessage());
      }

      if (metaData.getValidate())
      {
        try
        {
          URL newUrl = new URL(metaData.getUrlValue());
          URLConnection connection = newUrl.openConnection();

          // The check depends on the connection type: HTTP sends a request and reads the status
          // code, a jar URL reads the manifest, and any other type just connects. An HTTP error
          // status is returned rather than thrown, so it still counts as success.
          if (connection instanceof HttpURLConnection)
          {
            HttpURLConnection http = (HttpURLConnection) connection;

            http.getResponseCode();

            http.disconnect();
          }
          else if (connection instanceof JarURLConnection)
          {
            JarURLConnection jar = (JarURLConnection) connection;

            jar.getManifest();
          }
          else
          {
            connection.connect();
          }

          connection = null;
          newUrl     = null;
        }
        catch (Exception validationException)
        {
          throw new UrlResourceValidationException();
        }
      }
    }
    else
      throw new UrlResourceCreationException(RB.getString(UrlResourceHelper.class,
                                                          "url.resource.errorUnknownType"));
  }

  /**
   * Unbinds the URL resource from JNDI.
   */
  public static void destroyUrlResource (UrlResourceMetaData metaData)
                      throws UrlResourceNoSuchResourceException
  {
    try
    {
      ContextUtil.unbind(JndiSecurityHelper.getInitialContext(null),
      generateJndiName(metaData.getJndiName()));
    }
    catch(Exception e)
    {
      throw new UrlResourceNoSuchResourceException(e.getMessage());
    }
  }

  private static String generateJndiName (final String jndiName)
  {
    // For example, a metadata JNDI name of mail/Home becomes jrun:mail/Home.
    return "jrun:" + jndiName;
  }
}
