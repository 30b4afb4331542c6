/*
 * Loads services from an XML descriptor at a URL: start calls loadServices, which parses the
 * descriptor with SAX into a list of elements and hands that list to the subclass's
 * deployServices. setURL must be called before start, since a null URL raises a
 * NullPointerException carrying a localized message.
 */
package solberel.kernel;

import java.net.URL;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import solberel.util.RB;
import solberel.util.SAXReader;

import org.xml.sax.InputSource;
import org.xml.sax.Parser;

public abstract class DeploymentService extends ServiceAdapter
	implements DeploymentServiceMBean {

	private URL url;

	public URL getURL() {
		return url;
	}

	public void setURL(URL url) {
		this.url = url;
	}

	public void start() throws
		Exception {
			loadServices();
	}

	public void loadServices() throws
		Exception {
		if (url != null) {
			deployServices(parseDescriptorURL());
		} else
			throw new NullPointerException(
				RB.getString(
					this,
					"DeploymentService.NoDescriptor"));
	}

	public abstract void deployServices(Vector elements) throws
		Exception;

	protected Vector parseDescriptorURL() throws
		Exception {
		SAXReader handler = new SAXReader();
		// getParser returns the SAX1 Parser interface, so the reader is attached as a document
		// handler.
		Parser parser =
			SAXParserFactory.newInstance().newSAXParser().getParser();
			parser.setDocumentHandler(handler);
			parser.setErrorHandler(handler);
			parser.setEntityResolver(handler);
		InputSource input = new InputSource(url.openStream());
		parser.parse(input);
		return handler.getElements();
	}

}
