/*
 * Parses XML into a validating DOM while resolving DTDs from classpath resources instead of their
 * system ids. A static table maps public ids to resource paths; a mappings file under the server
 * home, loaded once per JVM and shared by all instances, can override it. resolveEntity falls back
 * to "META-INF/" plus the system id's file name, and returns an empty DTD if nothing is found.
 * Warnings and validity errors are only logged; fatal errors end the parse.
 */
package solberel.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import solberel.logger.Logger;
import solberel.util.metadata.JRunDtdMappingsMetaData;
import solberel.util.metadata.LocalDtdMappingMetaData;

import org.w3c.dom.Document;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Extending HandlerBase lets one object act as both the entity resolver and the error handler
 * installed on each DocumentBuilder.
 */
public class XMLReader extends HandlerBase {

  // Instance Variables -------------------------------------------------------
  private boolean logWarnings;
  private boolean logErrors;
  /**
   * When null, warnings and errors are printed to System.err instead.
   */
  private Logger logger;
  /**
   * Only parse(URL) sets this, so a direct call to parse(InputStream) reports the previous source
   * name, or null on a fresh reader.
   */
  private String parsingName;


  // Static Instance Variables ------------------------------------------------
  private static JRunDtdMappingsMetaData jrunDtdMappingsMetaData;


  // Constructors -------------------------------------------------------------
  public XMLReader(boolean logWarnings, boolean logErrors, Logger logger) {
    // User mappings load during construction, so they are in place before the first resolveEntity
    // call.
    this(logWarnings, logErrors, logger, true);
  }


  private XMLReader(boolean logWarnings, boolean logErrors, 
		 Logger logger, boolean loadUserDtds) {
    this.logWarnings = logWarnings;
    this.logErrors = logErrors;
    this.logger = logger;

    if (loadUserDtds) {
      this.loadUserDtdMappings();
    }
  }


  /**
   * Logs both warnings and errors to System.err.
   */
  public XMLReader() {
    this(true, true, null);
  }


  // Instance methods ---------------------------------------------------------
  public Document parse(URL url) 
    throws IOException, SAXException,
           ParserConfigurationException {
    
    // The name is recorded before the stream opens, so messages from this parse cite the URL.
    parsingName = url.toString();
    return parse(url.openStream());
  }


  protected Document parse(InputStream in) 
    throws IOException, SAXException,
           ParserConfigurationException {

    DocumentBuilderFactory docBuilderFactory =
      DocumentBuilderFactory.newInstance();

    // Validation makes the parser request the DTD through resolveEntity and send validity problems
    // to error().
    docBuilderFactory.setValidating(true);

    DocumentBuilder docBuilder =
      docBuilderFactory.newDocumentBuilder();

    // Without this resolver the parser would fetch DTDs from their system ids.
    docBuilder.setEntityResolver(this);
    docBuilder.setErrorHandler(this);

    // Validity errors only reach error(), so an invalid document is still returned; only
    // fatalError aborts.
    return docBuilder.parse(in);
  }


  /**
   * The message comes from a resource bundle key filled with the source name, parser message, line
   * and column.
   */
  public void warning(SAXParseException saxParseException) {
    if (logWarnings) {
      String message =
	RB.getString(this, "XMLReader.ParseWarning",
		     parsingName,
		     saxParseException.getMessage(),
		     Integer.toString(saxParseException.getLineNumber()),
		     Integer.toString(saxParseException.getColumnNumber()));

      if (logger == null) {
	System.err.println(message);
      }
      else {
	logger.logWarning(message);
      }
    }
  }


  public void error(SAXParseException saxParseException) {
    if (logErrors) {
      String message =
	RB.getString(this, "XMLReader.ParseError",
		     parsingName,
		     saxParseException.getMessage(),
		     Integer.toString(saxParseException.getLineNumber()),
		     Integer.toString(saxParseException.getColumnNumber()));

      if (logger == null) {
	System.err.println(message);
      }
      else {
	logger.logError(message);
      }
    }
  }


  /**
   * Rethrowing makes malformed XML abort docBuilder.parse with this same exception.
   */
  public void fatalError(SAXParseException ex) throws SAXException {
    throw ex;
  }


  // Static Instance Variables ------------------------------------------------
  private static Map dtds = new HashMap();

  static {
    // Servlet DTDs
    dtds.put("-//Sun Microsystems, Inc.//DTD Web Application 2.2//EN",
	     "javax/servlet/resources/web-app_2_2.dtd");

    // Paths are resolved against the class loader root in resolveEntity; addDtdMapping can replace
    // any entry.
    dtds.put("-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN",
	     "javax/servlet/resources/web-app_2_3.dtd");

    // EJB DTDs
    dtds.put("-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 1.1//EN",
	     "META-INF/ejb-jar_1_1.dtd");

    dtds.put("-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 2.0//EN",
	     "META-INF/ejb-jar_2_0.dtd");

    // J2EE DTDs
    dtds.put("-//Sun Microsystems, Inc.//DTD J2EE Application 1.2//EN",
	     "META-INF/application_1_2.dtd");

    dtds.put("-//Sun Microsystems, Inc.//DTD J2EE Application 1.3//EN",
	     "META-INF/application_1_3.dtd");

    dtds.put("-//Sun Microsystems, Inc.//DTD J2EE Application Client 1.2//EN",
	     "META-INF/application-client_1_2.dtd");

    dtds.put("-//Sun Microsystems, Inc.//DTD J2EE Application Client 1.3//EN",
	     "META-INF/application-client_1_3.dtd");

    // Connector DTDs
    dtds.put("-//Sun Microsystems, Inc.//DTD Connector 1.0//EN",
	     "META-INF/connector_1_0.dtd");

    // JSP DTDs
    dtds.put("-//Sun Microsystems, Inc.//DTD JSP Tag Library 1.1//EN",
	     "javax/servlet/jsp/resources/web-jsptaglibrary_1_1.dtd");

    dtds.put("-//Sun Microsystems, Inc.//DTD JSP Tag Library 1.2//EN",
	     "javax/servlet/jsp/resources/web-jsptaglibrary_1_2.dtd");

    // JRun 4 DTD mappings
    dtds.put("-//Macromedia, Inc.//DTD jrun-application-client 4.0//EN",
             "META-INF/jrun-application-client.dtd");
    dtds.put("-//Macromedia, Inc.//DTD jrun-ejb-jar 4.0//EN",
             "META-INF/jrun-ejb-jar.dtd");
    dtds.put("-//Macromedia, Inc.//DTD jrun-jms 4.0//EN",
             "META-INF/jrun-jms.dtd");
    dtds.put("-//Macromedia, Inc.//DTD jrun-connectionfactory 4.0//EN",
             "META-INF/jrun-ra.dtd");
    dtds.put("-//Macromedia, Inc.//DTD jrun-resources 4.0//EN",
             "META-INF/jrun-resources.dtd");
    dtds.put("-//Macromedia, Inc.//DTD jrun-server 4.0//EN",
             "META-INF/jrun-server.dtd");
    dtds.put("-//Macromedia, Inc.//DTD jrun-users 4.0//EN",
             "META-INF/jrun-users.dtd");
    dtds.put("-//Macromedia, Inc.//DTD jrun-dtd-mappings 4.0//EN",
             "META-INF/jrun-dtd-mappings.dtd");
    dtds.put("-//Macromedia, Inc.//DTD servers 4.0//EN",
             "META-INF/servers.dtd");
    dtds.put("-//Macromedia, Inc.//DTD jrun-web 4.0//EN", 
             "META-INF/jrun-web.dtd");
  }


  // Important methods for resolving external DTDs ----------------------------
  protected void loadUserDtdMappings() {

    // if already loaded do nothing
    if (XMLReader.jrunDtdMappingsMetaData != null) {
      // The mapping object is created before the file is read, so a missing or unreadable file is
      // never retried.
      return;
    }
    // Without this property user mappings stay null and only the static table is consulted.
    String serverHome = System.getProperty("jrun.server.home");

    if (serverHome != null) {

      String name = serverHome + "/SERVER-INF/jrun-dtd-mappings.xml";
      InputStream in = null;

      XMLReader.jrunDtdMappingsMetaData = new JRunDtdMappingsMetaData();

      try {
	File file = new File(name);

	if (file.exists()) {
	  if (Trace.debug) {
	    Trace.trace(RB.getString(this, "XMLReader.ReadingUserDtd",
				     name.replace('\\','/')));
	  }

	  // Import failures are caught below and logged, so constructing the reader does not fail.
	  XMLReader.jrunDtdMappingsMetaData.importXML(file.toURL());
	}
      }
      catch (Exception ex) {
	if (logger != null) {
	  logger.logError(ex);
	}
	else {
	  ex.printStackTrace(System.err);
	}
      }
      finally {
	if (in != null) {
	  try {
	    in.close();
	  }
	  catch (IOException ioe) {
	  }
	}
      }
    }
  }


  /**
   * Lookup order: user mappings, the static table, then the system id's file name under META-INF,
   * then an empty DTD.
   */
  public InputSource resolveEntity(String publicId, String systemId)
    throws SAXException {

    String localDtd = getDtdMapping(publicId);

    if (localDtd == null && systemId != null) {
      // For systemId "a/b/foo.dtd" this gives 4, so localDtd becomes "META-INF/foo.dtd"; with no
      // slash lastIndexOf gives -1, the sum is 0 and no fallback is tried.
      int slashIndex = systemId.lastIndexOf("/") + 1;

      if (slashIndex > 0) {
	String dtd = systemId.substring(slashIndex);
	localDtd = "META-INF/" + dtd;
      }
    }

    InputSource is = null;
    
    if (localDtd != null) {
      try {
	// The stream is null when the resource is missing; that case, like an exception, is only
	// traced.
	InputStream  dtdStream = 
	  this.getClass().getClassLoader().getResourceAsStream(localDtd);

	if (dtdStream == null) {
	  if (Trace.all) {
	    Trace.trace("Cannot find local copy of '" + systemId + 
			"'. Looked for " + localDtd);
	  }
	}
	else {
	  is = new InputSource(dtdStream);
	}
      }
      catch (Exception ex) {
	if (Trace.all) {
	  Trace.trace("Cannot find local copy of '" + systemId + 
		      "'. Looked for " + localDtd);
	}
      }
    }

    // With no local copy the DTD reads as empty, so that no descriptor needs the network.
    if (is != null)
      return is;
    
    // Returning an InputSource rather than null stops the parser from falling back to the system
    // id.
    return new InputSource(new StringReader(""));

  }


  /**
   * A user mapping takes precedence over the static table; null means neither knows the public id.
   */
  public static String getDtdMapping(String publicId) {

    String localDtd = null;

    if (XMLReader.jrunDtdMappingsMetaData != null) {
      localDtd = XMLReader.jrunDtdMappingsMetaData.getLocalDtd(publicId);
    }

    if (localDtd == null) {
      localDtd = (String)XMLReader.dtds.get(publicId);
    }

    return localDtd;
  }


  /**
   * API enforcers
   * access to the dtd Mappings from other components
   */
  public static void addDtdMapping(String publicId, String dtdurl) {

    // The user mappings get the entry only once they are loaded, but the static table always does,
    // so getDtdMapping finds it either way.
    if (XMLReader.jrunDtdMappingsMetaData != null) {
      LocalDtdMappingMetaData localDtdMappingMetaData =
	new LocalDtdMappingMetaData();

      localDtdMappingMetaData.setPublicId(publicId);
      localDtdMappingMetaData.setLocalResource(dtdurl);

      XMLReader.jrunDtdMappingsMetaData.addLocalDtdMapping(localDtdMappingMetaData);
    }

    // HashMap.put replaces any earlier resource for the same public id.
    XMLReader.dtds.put(publicId, dtdurl);
  }
}
