package solberel.xml;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import solberel.util.ReflectionMessageException;
import solberel.util.XMLReader;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/*
 * Command line tool that substitutes, appends, deletes and views nodes
 * of an XML document selected by XPath expressions.
 */
public class XMLScript {
    /**
     * Entry point for XMLScript
     *
     * @param args Command line arguments
     */
    public static void main(String[] args)
        throws Exception
    {
        boolean success = true;
        try {
            List l = command(args);
            if (l != null) {
                Iterator i = l.iterator();
                while (i.hasNext()) {
                    System.out.println(i.next().toString());
                }
            }
        }catch(Exception e) {
            // Any failure, including a missing node, ends the process with exit status 1; success
            // exits with 0.
            success = false;
            System.err.println(e.toString());
        }

        System.exit(success ? 0:1);
    }

    /**
     * Run the XMLScript command.
     * <p>
     * Unlike the main entry point of the <code>XMLScript</code>, this method
     * does not encapsulate Exceptions.
     *
     * @param args Command line arguments.
     * @return the result of view statements if there are any or null otherwise.
     */
    public static List command(String[] args)
        throws SAXException,
        ParserConfigurationException,
        TransformerConfigurationException,
        TransformerException,
        IOException
    {
        String inputFile = null, outputFile = null;
        List
            statements = new ArrayList(),
            addStatements = new ArrayList(),
            deleteStatements = new ArrayList(),
            viewStatements = new ArrayList();
        String scriptFile = null;

        // parse args
        if (args.length == 0) {
            usage();
            return null;
        }
        for(int i = 0; i < args.length; ++i) {
            String arg = args[i];
            // Arguments not starting with '-' are ignored. An empty argument throws
            // StringIndexOutOfBoundsException here, and "-" alone fails on charAt(1).
            if (arg.charAt(0) == '-') {
                // Unknown option letters are skipped silently, without consuming a following
                // value.
                switch(arg.charAt(1)) {
                case '?':
                case 'h':
                    usage();
                    return null;
                case 's':
                    // Consumes the next two arguments as xpath and value; if too few remain,
                    // ArrayIndexOutOfBoundsException is thrown.
                    statements.add(new String[]{args[++i], args[++i]});
                    break;
                case 'a':
                    addStatements.add(new String[]{args[++i], args[++i]});
                    break;
                case 'd':
                    deleteStatements.add(new String[]{args[++i]});
                    break;
                case 'v':
                    viewStatements.add(new String[]{args[++i]});
                    break;
                case 'i':
                    inputFile = args[++i];
                    break;
                case 'o':
                    outputFile = args[++i];
                    break;
                case 'f':
                    scriptFile = args[++i];
                    break;
                }
            }
        }

        if (scriptFile != null) {
            // Script lines are appended after the command line statements of the same kind.
            List scriptStatements = new ArrayList();
            readScriptFile(scriptFile, scriptStatements);
            Iterator si = scriptStatements.iterator();
            while (si.hasNext()) {
                String[] s = (String[]) si.next();
                switch (s[2].charAt(0)) {
                case 'a':
                    addStatements.add(s);
                    break;
                case 'd':
                    deleteStatements.add(s);
                    break;
                case 'v':
                    viewStatements.add(s);
                    break;
                default:
                    statements.add(s);
                    break;
                }
            }
        }

        // set up input and output; the parser reads the bytes in the encoding the document declares
        InputStream input;
        if (inputFile == null) {
            input = System.in;
        }else {
            input = new BufferedInputStream(new FileInputStream(inputFile));
        }

        Writer writer;
        // Without -o, an input file is rewritten in place.
        if (outputFile == null && inputFile != null) {
            outputFile = inputFile;
        }

        // The serializer declares UTF-8, so the output is written in UTF-8.
        if (outputFile == null || outputFile.equals("-")) {
            writer = new OutputStreamWriter(System.out, "UTF-8");
        }else {
            // buffer the output so the input file can be overwritten after it has been read
            writer = new CharArrayWriter((int) (new File(outputFile)).length()) {
                public char[] toCharArray() {
                    // Returns the internal buffer without copying; only the first size() chars are
                    // valid, so callers must bound writes by size().
                    return this.buf;
                }
            };
        }

        List list = null;
        try {
            list = apply(input, writer, statements, addStatements, deleteStatements, viewStatements);
            // The output file is opened only after the whole input has been parsed and
            // transformed, so the input file is fully read before being truncated.
            if (writer instanceof CharArrayWriter) {
                Writer fileWriter = new OutputStreamWriter(new FileOutputStream(outputFile), "UTF-8");
                CharArrayWriter caw = (CharArrayWriter) writer;
                try {
                    fileWriter.write(caw.toCharArray(), 0, caw.size());
                }finally {
                    fileWriter.close();
                }
            }
        }finally {
            input.close();
            // The writer is flushed, not closed, so System.out stays open for the view results.
            writer.flush();
        }

        return list;
    }

    /**
     * Print the XMLScript usage.
     */
    public static void usage() {
        System.err.println("Usage:");
        System.err.println ("[-i input-file] [-o output-file] [-f script-file] [statements...]");
        System.err.println ("");
        System.err.println ("input-file defaults to stdin");
        System.err.println ("output-file defaults to input-file if specified, stdout otherwise ('-' also means stdout)");
        System.err.println ("");
        System.err.println ("statements takes one of the following forms:");
        System.err.println ("[-s xpath-expr value]");
        System.err.println ("[-a xpath-expr value]");
        System.err.println ("[-d xpath-expr]");
        System.err.println ("[-v xpath-expr]");
        System.err.println ("If '-s', then the value is (s)ubstitute from the node found from the xpath expression.");
        System.err.println ("If '-a' then the value is (a)ppended to the node found from the xpath expression.");
        System.err.println ("If '-d' then the node found from the xpath expression will be (d)eleted.");
        System.err.println ("If '-v' then the the node found from the xpath expression will be (v)iewed.");
        System.err.println ("");
        System.err.println ("script-file is a line separated list of statements.");
    }

    /**
     * Apply the xml transformations to a xml document represented as an
     * <code>InputStream</code> and return the xml document as a <code>Writer</code>.
     *
     * @param input The xml document represented as an <code>InputStream</code>.
     * @param output The writer to read the xml document into.
     * @param statements The substitute statements to apply to the xml document.
     * @param addStatements The append statements to apply to the xml document.
     * @param deleteStatements The delete statements to apply to the xml document.
     * @param viewStatements The view statements to apply to the xml document.
     * @return The ordered results of view statements if there are any or null.
     */
    public static List apply(InputStream input, Writer output,
                             List statements, List addStatements,
                             List deleteStatements, List viewStatements)
        throws SAXException,
        ParserConfigurationException,
        TransformerConfigurationException,
        TransformerException,
        IOException
    {

        // get input document
        InputSource is = new InputSource(input);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = factory.newDocumentBuilder();
        docBuilder.setEntityResolver(new XMLReader());
        Document doc = docBuilder.parse(is);

        // create serializer
        TransformerFactory serializerFactory = TransformerFactory.newInstance();
        Transformer serializer = serializerFactory.newTransformer();

        // prepare the serializer if the document has a DocType
        DocumentType docType = doc.getDoctype();
        if (docType != null) {
            // Carrying over the public and system ids keeps the DOCTYPE declaration in the output;
            // without them the transformer drops it.
            serializer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, docType.getPublicId());
            serializer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, docType.getSystemId());
        }

        // apply update statements
        Iterator iterator = statements.iterator();
        // Order is fixed: substitutions, then appends, then deletes, then views. A later XPath
        // sees the changes of earlier statements.
        while (iterator.hasNext()) {
            String[] statement = (String[])iterator.next();
            applyStatement(doc, statement[0], statement[1]);
        }

        // apply addition statements
        iterator = addStatements.iterator();
        while (iterator.hasNext()) {
            String[] statement = (String[])iterator.next();
            applyAddStatement(doc, statement[0], statement[1]);
        }

        // apply delete statements
        iterator = deleteStatements.iterator();
        while (iterator.hasNext()) {
            String[] statement = (String[])iterator.next();
            applyDeleteStatement(doc, statement[0]);
        }

        // apply view statements
        List list = null;
        iterator = viewStatements.iterator();
        while (iterator.hasNext()) {
            // The list is created lazily so that a run with no view statements returns null, not
            // an empty list.
            if (list == null) {
                list = new ArrayList();
            }
            String[] statement = (String[])iterator.next();
            list.add(applyViewStatement(doc, statement[0]));
        }

        // serialize results
        serializer.transform(new DOMSource(doc), new StreamResult(output));

        return list;
    }

    private static void applyStatement(Document doc, String xpath, String value)
        throws TransformerException
    {
        // Only the first node matching the xpath is changed; others are left alone.
        Node n = XPathAPI.selectSingleNode(doc, xpath);
        if (n == null) {
            throw new NoSuchNodeTransformerException(xpath);
        }
        // Selecting the document element itself gives the Document as parent, which cannot take a
        // text child, so the DOM call throws.
        Node p = n.getParentNode();
        // The replacement text node takes the removed node's place. For <a><b/><c/></a>,
        // substituting b with "x" gives <a>x<c/></a>.
        p.replaceChild(doc.createTextNode(value), n);
    }

    private static void applyAddStatement(Document doc, String xpath, String value)
        throws TransformerException
    {
        Node n = XPathAPI.selectSingleNode(doc, xpath);
        if (n == null) {
            throw new NoSuchNodeTransformerException(xpath);
        }
        n.appendChild(doc.createTextNode(value));
    }

    private static void applyDeleteStatement(Document doc, String xpath)
        throws TransformerException
    {
        Node n = XPathAPI.selectSingleNode(doc, xpath);
        if (n == null) {
            throw new NoSuchNodeTransformerException(xpath);
        }
        Node p = n.getParentNode();
        p.removeChild(n);
    }

    private static String applyViewStatement(Document doc, String xpath)
        throws TransformerException
    {
        Node n = XPathAPI.selectSingleNode(doc, xpath);
        if (n == null) {
            throw new NoSuchNodeTransformerException(xpath);
        }
        // getNodeValue is null for element nodes, so viewing an element adds null to the result;
        // select a text() or attribute node for content.
        return n.getNodeValue();
    }

    private static void readScriptFile(String file, List statements)
        throws IOException
    {
        String arg;
        BufferedReader r = new BufferedReader(new FileReader(file));
        while((arg = r.readLine()) != null) {
            arg = arg.trim();
            // A line like "-s /a/b v" becomes "/a/b v"; otherwise the first character is dropped.
            // A blank line throws StringIndexOutOfBoundsException.
            char option = 's';
            if (arg.charAt(0) == '-') {
                option = arg.charAt(1);
                arg = arg.substring(2).trim();
            } else {
                arg = arg.substring(1).trim();
            }
            // A delete or view line holds only the xpath.
            if (option == 'd' || option == 'v') {
                statements.add(new String[]{ arg, null, String.valueOf(option) });
                continue;
            }
            // The xpath ends at the first space, so it cannot contain spaces; the value is
            // everything after it, inner spaces included. A line without a space raises
            // IllegalArgumentException.
            int split = arg.indexOf(' ');
            if (split == -1) {
                throw new IllegalArgumentException(arg);
            }
            String xpath_expr = arg.substring(0, split);
            String value = arg.substring(split + 1);
            statements.add(new String[]{ xpath_expr, value, String.valueOf(option) });
        }
    }

    /**
     * Indicates a transformation was attempted on a nonexistent node.
     */
    public static class NoSuchNodeTransformerException
            extends TransformerException
    {
        /**
         * The xpath that matched no node.
         */
        public final String expression;

        public NoSuchNodeTransformerException(String expression) {
            super("");
            this.expression = expression;
        }

        public String getMessage() {
            // The message is built from this exception's fields rather than the empty string
            // passed to super.
            return ReflectionMessageException.getMessage(this);
        }
    }
}
