/*
 * Converts resource settings between flat java.util.Properties maps and five metadata types: data
 * source, JMS destination, JMS connection factory, mail session and URL resource. The maps are
 * keyed by the string constants declared here. Each to...MetaData method builds a fresh metadata
 * object and copies each key it knows through the matching setter. Each toProperties overload
 * reads the getters back into a new Properties. Both directions use the same key constants, so
 * renaming a key here changes the reader and the writer together. The class keeps no mutable state
 * and every method is static, so calls may come in any order.
 */
package jrun.deployment.resource;

import java.util.Properties;

/**
 * This helper class translates between the deployment descriptor xml objects
 * and their Properties representation.
 */
public class JmcHelper
{
   // Local convenience constants
   public static final String JMCPROP_DESCRIPTION  = "description";
   /**
    * The "jndiName" key is read and written by all five conversions, so one Properties key names
    * the binding for every resource kind.
    */
   public static final String JMCPROP_JNDINAME     = "jndiName";
   public static final String JMCPROP_URLVALUE     = "URLValue";
   public static final String JMCPROP_URLTYPE      = "URLType";
   /**
    * This key is parsed more loosely than the boolean data source keys: toUrlResourceMetaData
    * accepts "true" or "yes" in any case, while toProperties only ever writes "true", and only
    * when validation is on.
    */
   public static final String JMCPROP_VALIDATE     = "validate";

   // Mail session property names
   public static final String JMCPROP_STOREPROTOCOL     = "storeProtocol";
   public static final String JMCPROP_TRANSPORTPROTOCOL = "transportProtocol";
   public static final String JMCPROP_HOST              = "host";
   /**
    * "user" is a different key from "username": mail sessions use this one, while data sources and
    * JMS connection factories use "username".
    */
   public static final String JMCPROP_USER              = "user";
   public static final String JMCPROP_SMTPHOST          = "smtpHost";
   public static final String JMCPROP_SMTPUSER          = "smtpUser";
   public static final String JMCPROP_IMAPHOST          = "imapHost";
   public static final String JMCPROP_IMAPUSER          = "imapUser";
   public static final String JMCPROP_POP3HOST          = "pop3Host";
   public static final String JMCPROP_POP3USER          = "pop3User";
   public static final String JMCPROP_FROM              = "from";
   /**
    * Mail debug is carried as plain text and never parsed, unlike the data source "debugging" key,
    * which is read as a boolean.
    */
   public static final String JMCPROP_DEBUG             = "debug";

   // JMS destination property names
   public static final String JMCPROP_DESTINATIONNAME = "destinationName";
   public static final String JMCPROP_DESTINATIONTYPE = "destinationType";

   // JMS connection factory property names
   public static final String JMCPROP_FACTORYNAME     = "factoryname";
   public static final String JMCPROP_TYPE            = "type";
   public static final String JMCPROP_TRANSPORT       = "transport";
   /**
    * Shared by data sources and JMS connection factories, each conversion passing it to its own
    * setter; the same holds for the password key below.
    */
   public static final String JMCPROP_USERNAME        = "username";
   public static final String JMCPROP_PASSWORD        = "password";
   public static final String JMCPROP_AUTHENTICATION  = "authentication";

   // the following are datasource-specific
   public static final String JMCPROP_DBNAME              = "dbname";
   public static final String JMCPROP_DRIVER              = "driver";
   public static final String JMCPROP_URL                 = "url";
   public static final String JMCPROP_ISOLATIONLEVEL      = "isolationLevel";
   public static final String JMCPROP_NATIVERESULTS       = "nativeResults";
   public static final String JMCPROP_TRANSACTIONDOMAIN   = "transactionDomain";
   /**
    * Integer-valued keys such as this one go through Integer.parseInt when read, so "10" becomes
    * 10, but "ten" or an empty string throws NumberFormatException out of toDataSourceMetaData.
    */
   public static final String JMCPROP_INITIALCONNECTIONS  = "initialConnections";
   public static final String JMCPROP_MINIMUMSIZE         = "minimumSize";
   public static final String JMCPROP_MAXIMUMSIZE         = "maximumSize";
   public static final String JMCPROP_MAXIMUMSOFT         = "maximumSoft";
   public static final String JMCPROP_DISABLEPOOLING      = "disablePooling";
   public static final String JMCPROP_CONNECTIONTIMEOUT   = "connectionTimeout";
   public static final String JMCPROP_USERTIMEOUT         = "userTimeout";
   public static final String JMCPROP_SKIMMERFREQUENCY    = "skimmerFrequency";
   public static final String JMCPROP_SHRINKBY            = "shrinkBy";
   public static final String JMCPROP_VALIDATIONQUERY     = "validationQuery";
   public static final String JMCPROP_DEBUGGING           = "debugging";
   public static final String JMCPROP_CACHEENABLED        = "cacheEnabled";
   public static final String JMCPROP_CACHESIZE           = "cacheSize";
   public static final String JMCPROP_CACHEREFRESHINTERVAL= "cacheRefreshInterval";
   public static final String JMCPROP_REMOVEONEXCEPTIONS  = "removeOnExceptions";
   public static final String JMCPROP_POOLSTATEMENTS      = "poolStatements";

   /**
    * String-valued keys are passed to their setters as they are, so a missing one stores null.
    * Numeric and boolean keys are set only when present, because a primitive setter cannot take
    * null; a missing one leaves whatever value the new object starts with. For example,
    * maximumSize=25 sets 25, while no maximumSize key leaves that field untouched.
    */
   public static DataSourceMetaData toDataSourceMetaData( Properties properties )
   {
      DataSourceMetaData dataSourceMetaData = new DataSourceMetaData();


      dataSourceMetaData.setDbname( properties.getProperty( JMCPROP_DBNAME ) );
      dataSourceMetaData.setJNDIName( properties.getProperty( JMCPROP_JNDINAME ) );
      dataSourceMetaData.setDriver( properties.getProperty( JMCPROP_DRIVER ) );
      dataSourceMetaData.setURL( properties.getProperty( JMCPROP_URL ) );
      dataSourceMetaData.setUserName( properties.getProperty( JMCPROP_USERNAME ) );
      dataSourceMetaData.setPassword( properties.getProperty( JMCPROP_PASSWORD ) );
      dataSourceMetaData.setIsolationLevel( properties.getProperty( JMCPROP_ISOLATIONLEVEL ) );
      // Boolean.valueOf gives true only for "true" in any case; "yes", "1" or "on" all give false,
      // unlike the validate key of URL resources.
      if ( properties.getProperty( JMCPROP_NATIVERESULTS ) != null )
         dataSourceMetaData.setNativeResults( Boolean.valueOf( properties.getProperty( JMCPROP_NATIVERESULTS ) ).booleanValue() );
      dataSourceMetaData.setTransactionDomain( properties.getProperty( JMCPROP_TRANSACTIONDOMAIN ) );
      // The null check only guards against a missing key; Integer.parseInt does not trim, so a
      // value with a trailing space such as "5 " still throws NumberFormatException.
      if ( properties.getProperty( JMCPROP_INITIALCONNECTIONS ) != null )
         dataSourceMetaData.setInitialConnections( Integer.parseInt( properties.getProperty( JMCPROP_INITIALCONNECTIONS ) ) );
      if ( properties.getProperty( JMCPROP_MINIMUMSIZE ) != null )
         dataSourceMetaData.setMinimumSize( Integer.parseInt( properties.getProperty( JMCPROP_MINIMUMSIZE ) ) );
      if ( properties.getProperty( JMCPROP_MAXIMUMSIZE ) != null )
         dataSourceMetaData.setMaximumSize( Integer.parseInt( properties.getProperty( JMCPROP_MAXIMUMSIZE ) ) );
      if ( properties.getProperty( JMCPROP_MAXIMUMSOFT ) != null )
         dataSourceMetaData.setMaximumSoft( Boolean.valueOf( properties.getProperty( JMCPROP_MAXIMUMSOFT ) ).booleanValue() );
      if ( properties.getProperty( JMCPROP_DISABLEPOOLING ) != null )
         dataSourceMetaData.setDisablePooling( Boolean.valueOf( properties.getProperty( JMCPROP_DISABLEPOOLING ) ).booleanValue() );
      if ( properties.getProperty( JMCPROP_CONNECTIONTIMEOUT ) != null )
         dataSourceMetaData.setConnectionTimeout( Integer.parseInt( properties.getProperty( JMCPROP_CONNECTIONTIMEOUT ) ) );
      if ( properties.getProperty( JMCPROP_USERTIMEOUT ) != null )
         dataSourceMetaData.setUserTimeout( Integer.parseInt( properties.getProperty( JMCPROP_USERTIMEOUT ) ) );
      if ( properties.getProperty( JMCPROP_SKIMMERFREQUENCY ) != null )
         dataSourceMetaData.setSkimmerFrequency( Integer.parseInt( properties.getProperty( JMCPROP_SKIMMERFREQUENCY ) ) );
      if ( properties.getProperty( JMCPROP_SHRINKBY ) != null )
         dataSourceMetaData.setShrinkBy( Integer.parseInt( properties.getProperty( JMCPROP_SHRINKBY ) ) );
      // Copied without a null guard, so an absent key sets the query to null rather than keeping
      // the object's initial value.
      dataSourceMetaData.setValidationQuery( properties.getProperty( JMCPROP_VALIDATIONQUERY ) );
      if ( properties.getProperty( JMCPROP_DEBUGGING ) != null )
         dataSourceMetaData.setDebugging( Boolean.valueOf( properties.getProperty( JMCPROP_DEBUGGING ) ).booleanValue() );
      if ( properties.getProperty( JMCPROP_CACHEENABLED ) != null )
         dataSourceMetaData.setCacheEnabled( Boolean.valueOf( properties.getProperty( JMCPROP_CACHEENABLED ) ).booleanValue() );
      if ( properties.getProperty( JMCPROP_CACHESIZE ) != null )
         dataSourceMetaData.setCacheSize( Integer.parseInt( properties.getProperty( JMCPROP_CACHESIZE ) ) );
      if ( properties.getProperty( JMCPROP_CACHEREFRESHINTERVAL ) != null )
         dataSourceMetaData.setCacheRefreshInterval( Integer.parseInt( properties.getProperty( JMCPROP_CACHEREFRESHINTERVAL ) ));
      if ( properties.getProperty( JMCPROP_REMOVEONEXCEPTIONS ) != null )
         dataSourceMetaData.setRemoveOnExceptions( Boolean.valueOf(properties.getProperty( JMCPROP_REMOVEONEXCEPTIONS) ).booleanValue() );
      // poolStatements is read here and written by toProperties(DataSourceMetaData), so a
      // round trip through Properties and back keeps its value.
      if ( properties.getProperty( JMCPROP_POOLSTATEMENTS ) != null )
         dataSourceMetaData.setPoolStatements( Boolean.valueOf( properties.getProperty( JMCPROP_POOLSTATEMENTS ) ).booleanValue() );

      return dataSourceMetaData;
   }

   /**
    * Copies the three destination keys straight into setters, so an absent key leaves that field
    * null. Nothing is parsed, so destinationType stays a string such as "0" and no input can make
    * this method throw.
    */
   public static JmsDestinationMetaData toJmsDestinationMetaData( Properties properties )
   {
      JmsDestinationMetaData jmsDestinationMetaData = new JmsDestinationMetaData();

      jmsDestinationMetaData.setJNDIName( properties.getProperty( JMCPROP_JNDINAME ) );
      jmsDestinationMetaData.setDestinationName( properties.getProperty( JMCPROP_DESTINATIONNAME ) );
      jmsDestinationMetaData.setDestinationType( properties.getProperty( JMCPROP_DESTINATIONTYPE) );

      return jmsDestinationMetaData;
   }

   /**
    * All seven keys are copied unguarded, so absent ones become null. toProperties for this type
    * skips null fields, so a round trip keeps exactly the keys that had values.
    */
   public static JmsConnectionFactoryMetaData toJmsConnectionFactoryMetaData( Properties properties )
   {
      JmsConnectionFactoryMetaData jmsConnectionFactoryMetaData = new JmsConnectionFactoryMetaData();

      jmsConnectionFactoryMetaData.setFactoryName( properties.getProperty( JMCPROP_FACTORYNAME ) );
      jmsConnectionFactoryMetaData.setJNDIName( properties.getProperty( JMCPROP_JNDINAME ) );
      jmsConnectionFactoryMetaData.setType( properties.getProperty( JMCPROP_TYPE ) );
      jmsConnectionFactoryMetaData.setTransport( properties.getProperty( JMCPROP_TRANSPORT ) );
      jmsConnectionFactoryMetaData.setUsername( properties.getProperty( JMCPROP_USERNAME ) );
      jmsConnectionFactoryMetaData.setPassword( properties.getProperty( JMCPROP_PASSWORD ) );
      jmsConnectionFactoryMetaData.setAuthentication( properties.getProperty( JMCPROP_AUTHENTICATION ) );

      return jmsConnectionFactoryMetaData;
   }

   /**
    * Copies all fourteen mail session keys unguarded, absent ones becoming null; every value is a
    * string, including debug, so no parse can fail here.
    */
   public static MailSessionMetaData toMailSessionMetaData( Properties properties )
   {
      MailSessionMetaData mailSessionMetaData = new MailSessionMetaData();

      mailSessionMetaData.setJNDIName( properties.getProperty( JMCPROP_JNDINAME ) );
      mailSessionMetaData.setDescription( properties.getProperty( JMCPROP_DESCRIPTION ) );
      mailSessionMetaData.setStoreProtocol( properties.getProperty( JMCPROP_STOREPROTOCOL ) );
      mailSessionMetaData.setTransportProtocol( properties.getProperty( JMCPROP_TRANSPORTPROTOCOL ) );
      mailSessionMetaData.setHost( properties.getProperty( JMCPROP_HOST ) );
      mailSessionMetaData.setUser( properties.getProperty( JMCPROP_USER ) );
      mailSessionMetaData.setSmtpHost( properties.getProperty( JMCPROP_SMTPHOST ) );
      mailSessionMetaData.setSmtpUser( properties.getProperty( JMCPROP_SMTPUSER ) );
      mailSessionMetaData.setImapHost( properties.getProperty( JMCPROP_IMAPHOST ) );
      mailSessionMetaData.setImapUser( properties.getProperty( JMCPROP_IMAPUSER ) );
      mailSessionMetaData.setPop3Host( properties.getProperty( JMCPROP_POP3HOST ) );
      mailSessionMetaData.setPop3User( properties.getProperty( JMCPROP_POP3USER ) );
      mailSessionMetaData.setFrom( properties.getProperty( JMCPROP_FROM ) );
      mailSessionMetaData.setDebug( properties.getProperty( JMCPROP_DEBUG ) );

      return mailSessionMetaData;
   }

   /**
    * Unlike the other readers, description and urlType are set only when present, so a missing key
    * keeps the new object's initial value instead of overwriting it with null. jndiName and
    * urlValue are always set, to null when absent.
    */
   public static UrlResourceMetaData toUrlResourceMetaData( Properties properties )
   {

      UrlResourceMetaData urlResourceMetaData = new UrlResourceMetaData();

      if (properties.getProperty( JMCPROP_DESCRIPTION ) != null)
         urlResourceMetaData.setDescription( properties.getProperty( JMCPROP_DESCRIPTION ));

      urlResourceMetaData.setJndiName( properties.getProperty( JMCPROP_JNDINAME ) );
      urlResourceMetaData.setUrlValue( properties.getProperty( JMCPROP_URLVALUE ) );

      if (properties.getProperty( JMCPROP_URLTYPE ) != null)
         urlResourceMetaData.setUrlType( properties.getProperty( JMCPROP_URLTYPE ) );

      // An absent key skips setValidate entirely instead of forcing false, leaving the object's
      // initial value in place.
      if (properties.getProperty( JMCPROP_VALIDATE ) != null) {
         String strValidate = properties.getProperty( JMCPROP_VALIDATE );
         // For example, "Yes" and "TRUE" give true, while "no", "1" or "on" give false.
         urlResourceMetaData.setValidate(strValidate.equalsIgnoreCase( "true" ) || strValidate.equalsIgnoreCase("yes"));
      }

      return urlResourceMetaData;
   }

   /**
    * Convert DataSourceMetaData to a Properties object.
    */
   public static Properties toProperties( DataSourceMetaData data )
   {
      // Nullable strings are checked first because Properties, being a Hashtable, throws
      // NullPointerException on a null value. Every int and boolean field is written
      // unconditionally with String.valueOf, so minimumSize 0 becomes "0" and nativeResults false
      // becomes "false".
      Properties properties = new Properties();

      if ( data.getDbname() != null )
         properties.setProperty( JMCPROP_DBNAME, data.getDbname() );
      if ( data.getJNDIName() != null )
         properties.setProperty( JMCPROP_JNDINAME, data.getJNDIName() );
      if ( data.getDriver() != null )
         properties.setProperty( JMCPROP_DRIVER, data.getDriver() );
      if ( data.getURL() != null )
         properties.setProperty( JMCPROP_URL, data.getURL() );
      if ( data.getUserName() != null )
         properties.setProperty( JMCPROP_USERNAME, data.getUserName() );
      if ( data.getPassword() != null )
         properties.setProperty( JMCPROP_PASSWORD, data.getPassword() );
      if ( data.getIsolationLevel() != null )
         properties.setProperty( JMCPROP_ISOLATIONLEVEL, data.getIsolationLevel() );
      // Written even when false, so reading it back with Boolean.valueOf("false") restores false
      // rather than leaving the reader's initial value.
      properties.setProperty( JMCPROP_NATIVERESULTS, String.valueOf( data.isNativeResults() ));
      if ( data.getTransactionDomain() != null )
         properties.setProperty( JMCPROP_TRANSACTIONDOMAIN, data.getTransactionDomain() );

      // An int turned into text by String.valueOf always parses back with Integer.parseInt, so
      // each numeric pool setting, negatives like -1 included, survives conversion to Properties
      // and back.
      properties.setProperty( JMCPROP_INITIALCONNECTIONS, String.valueOf( data.getInitialConnections() ));
      properties.setProperty( JMCPROP_MINIMUMSIZE, String.valueOf( data.getMinimumSize() ));
      properties.setProperty( JMCPROP_MAXIMUMSIZE, String.valueOf( data.getMaximumSize() ));
      properties.setProperty( JMCPROP_MAXIMUMSOFT, String.valueOf( data.isMaximumSoft() ));
      properties.setProperty( JMCPROP_DISABLEPOOLING, String.valueOf( data.isDisablePooling() ));
      properties.setProperty( JMCPROP_CONNECTIONTIMEOUT, String.valueOf( data.getConnectionTimeout() ));
      properties.setProperty( JMCPROP_USERTIMEOUT, String.valueOf( data.getUserTimeout() ));
      properties.setProperty( JMCPROP_SKIMMERFREQUENCY, String.valueOf( data.getSkimmerFrequency() ));
      properties.setProperty( JMCPROP_SHRINKBY, String.valueOf( data.getShrinkBy() ));
      // When this key is left out, toDataSourceMetaData later calls setValidationQuery(null),
      // which gives back the same null.
      if ( data.getValidationQuery() != null )
         properties.setProperty( JMCPROP_VALIDATIONQUERY, data.getValidationQuery() );
      properties.setProperty( JMCPROP_DEBUGGING, String.valueOf( data.isDebugging() ));
      properties.setProperty( JMCPROP_CACHEENABLED, String.valueOf( data.isCacheEnabled() ));
      properties.setProperty( JMCPROP_CACHESIZE, String.valueOf( data.getCacheSize() ));
      properties.setProperty( JMCPROP_CACHEREFRESHINTERVAL, String.valueOf( data.getCacheRefreshInterval() ));
      properties.setProperty( JMCPROP_REMOVEONEXCEPTIONS, String.valueOf( data.isRemoveOnExceptions() ));
      properties.setProperty( JMCPROP_POOLSTATEMENTS, String.valueOf( data.getPoolStatements() ));

      return properties;
   }

   /**
    * Convert JmsConnectionFactoryMetaData to a Properties object.
    */
   public static Properties toProperties( JmsConnectionFactoryMetaData data )
   {
      // Every field is a string and each null one is skipped, so the result holds only keys whose
      // values are set; an object with nothing set yields an empty Properties.
      Properties properties = new Properties();

      if ( data.getFactoryName() != null )
         properties.setProperty( JMCPROP_FACTORYNAME, data.getFactoryName() );
      if ( data.getJNDIName() != null )
         properties.setProperty( JMCPROP_JNDINAME, data.getJNDIName() );
      if ( data.getType() != null )
         properties.setProperty( JMCPROP_TYPE, data.getType() );
      if ( data.getTransport() != null )
         properties.setProperty( JMCPROP_TRANSPORT, data.getTransport() );
      if ( data.getUsername() != null )
         properties.setProperty( JMCPROP_USERNAME, data.getUsername() );
      if ( data.getPassword() != null )
         properties.setProperty( JMCPROP_PASSWORD, data.getPassword() );
      if ( data.getAuthentication() != null )
         properties.setProperty( JMCPROP_AUTHENTICATION, data.getAuthentication() );

      return properties;
   }

   /**
     *     destinationName         =  AnAuto2
     *     jndiName                =  TestQ/AnAuto2
     *     destinationType         =  0
     */
   public static Properties toProperties( JmsDestinationMetaData data)
   {
      // Same pattern as the connection factory writer; with the values shown above the result
      // holds three entries, and destinationType is written as the string it holds.
      Properties properties = new Properties();

      if ( data.getJNDIName() != null )
         properties.setProperty( JMCPROP_JNDINAME, data.getJNDIName() );
      if ( data.getDestinationName() != null )
         properties.setProperty( JMCPROP_DESTINATIONNAME, data.getDestinationName() );
      if ( data.getDestinationType() != null )
         properties.setProperty( JMCPROP_DESTINATIONTYPE, data.getDestinationType() );

      return properties;
   }



   /**
    * <mail-session>
    * <jndi-name>jmcens/Mailsession</jndi-name>
    * <store-protocol>imap</store-protocol>
    * <transport-protocol>smtp</transport-protocol>
    * </mail-session>
    */
   public static Properties toProperties( MailSessionMetaData data)
   {
      // Properties rejects null values, so an unset field simply leaves its key out.
      Properties properties = new Properties();

      // are any of these really optional?  For now set every one that is present.
      if ( data.getJNDIName() != null )
         properties.setProperty( JMCPROP_JNDINAME, data.getJNDIName() );
      if ( data.getDescription() != null )
         properties.setProperty( JMCPROP_DESCRIPTION, data.getDescription() );
      if ( data.getStoreProtocol() != null )
         properties.setProperty( JMCPROP_STOREPROTOCOL, data.getStoreProtocol() );
      if ( data.getTransportProtocol() != null )
         properties.setProperty( JMCPROP_TRANSPORTPROTOCOL, data.getTransportProtocol() );
      if ( data.getHost() != null )
         properties.setProperty( JMCPROP_HOST, data.getHost() );
      if ( data.getUser() != null )
         properties.setProperty( JMCPROP_USER, data.getUser() );
      if ( data.getSmtpHost() != null )
         properties.setProperty( JMCPROP_SMTPHOST, data.getSmtpHost() );
      if ( data.getSmtpUser() != null )
         properties.setProperty( JMCPROP_SMTPUSER, data.getSmtpUser() );
      if ( data.getImapHost() != null )
         properties.setProperty( JMCPROP_IMAPHOST, data.getImapHost() );
      if ( data.getImapUser() != null )
         properties.setProperty( JMCPROP_IMAPUSER, data.getImapUser() );
      if ( data.getPop3Host() != null )
         properties.setProperty( JMCPROP_POP3HOST, data.getPop3Host() );
      if ( data.getPop3User() != null )
         properties.setProperty( JMCPROP_POP3USER, data.getPop3User() );
      if ( data.getFrom() != null )
         properties.setProperty( JMCPROP_FROM, data.getFrom() );
      // Debug is written as whatever text it holds, e.g. "true" or "yes"; it is not normalised to
      // a boolean.
      if ( data.getDebug() != null )
         properties.setProperty( JMCPROP_DEBUG, data.getDebug() );

      return properties;
   }

   /**
    * <url-resource>
    *  <description>sdfsdfsdsdfsdf</description>
    *  <jndi-name>dsfgsdfgdsgds</jndi-name>
    *  <url-value>sdfgsdfgsdfsdfsdf</url-value>
    *  <url-type>java.net.URL</url-type>
    *  <validate>yes</validate>
    * </url-resource>
    */
   public static Properties toProperties( UrlResourceMetaData data)
   {
      // Description and urlType are skipped when null, but jndiName and urlValue are put without a
      // check, so both must be non-null here because Properties.setProperty throws
      // NullPointerException on a null value.
      Properties properties = new Properties();

      if ( data.getDescription() != null )
         properties.setProperty( JMCPROP_DESCRIPTION, data.getDescription());

      properties.setProperty( JMCPROP_JNDINAME, data.getJndiName() );
      properties.setProperty( JMCPROP_URLVALUE, data.getUrlValue() );

      if ( data.getUrlType() != null )
         properties.setProperty( JMCPROP_URLTYPE, data.getUrlType() );

      // Validation is written only when true, as "true"; when false the key is left out, and
      // toUrlResourceMetaData then skips setValidate, leaving the new object's initial value in
      // place.
      if(data.getValidate())
         properties.setProperty( JMCPROP_VALIDATE, "true");

      return properties;
   }
}
