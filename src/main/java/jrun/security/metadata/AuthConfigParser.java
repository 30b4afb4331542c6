/*
 * Parses login configuration text into AuthConfigMetaData with a StreamTokenizer and one token of
 * lookahead. getConfiguration sets up the tokenizer and calls parseLoginEntry until end of input.
 * Each entry is a name and a braced list of modules, and a semicolon follows the closing brace.
 * Each module is a class, a control flag and key=value options, ended by a semicolon. match
 * consumes an expected token and advances the lookahead, peek tests the lookahead without
 * consuming it, and nextToken skips line ends. Syntax errors surface as IOException.
 */
package jrun.security.metadata;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.util.HashMap;
import java.util.HashSet;

import jrun.security.JRunSecurityException;

import solberel.util.JRunClassFinder;
import solberel.util.RB;

/**
 * This class parses a loginModule configuration entry file
 * and outputs and sets the generated LoginModule data structure
 * from the configuration file to the AuthConfigMetaData class.
 */
public class AuthConfigParser {

	/**
	 * The tokenizer and lookahead are shared by all methods and set up by getConfiguration, so one
	 * instance parses one reader at a time.
	 */
	private StreamTokenizer st;
	// lookahead token
	private int lookahead;
	//line number from parsed auth config file
	private int linenum;

	/**
	 * When true, every option value passes through PropertyExpander, which is called through
	 * JRunClassFinder; nothing in this class sets it to false.
	 */
	private boolean expandProp = true;

	/**
	 * Read and store the configuration entries contained in the given Reader.
	 * 
	 * @param reader read the configuration entries from this Reader
	 * @param newConfig the AuthConfigMetaData
	 * @throws JRunSecurityException if JRunSecurity errors occured
	 * @throws IOException if I/O errors occured
	 */
	public void getConfiguration(Reader reader, AuthConfigMetaData newConfig) throws JRunSecurityException, IOException {
		int linenum = 1;
		if (!(reader instanceof BufferedReader))
			reader = new BufferedReader(reader);

		st = new StreamTokenizer(reader);
		st.quoteChar('"');
		st.wordChars('$', '$');
		st.wordChars('_', '_');
		st.wordChars('-', '-');
		st.lowerCaseMode(false);
		st.slashSlashComments(true);
		st.slashStarComments(true);
		st.eolIsSignificant(true);
		// Primes the single lookahead token that every match and peek call reads.
		lookahead = nextToken();

		// Each parseLoginEntry call consumes a whole entry through its closing brace and
		// semicolon, so the loop ends at end of input or on an exception.
		while (lookahead != StreamTokenizer.TT_EOF) {
			parseLoginEntry(newConfig);
		}
	}


	/*
	 * Parse the login entry.
	 * 
	 *	loginEntry : application_name LeftCurly tokenlist RightCurly  Semicolon
	 *	tokenlist : module_class token_control_flag tokenlist2 Semicolon
	 *	tokenlist2 : token_option_name EqualSign token_option_value
	 */
	private void parseLoginEntry(AuthConfigMetaData newConfig) throws IOException, JRunSecurityException {

		String appName = st.sval;
		DomainMetaData app = new DomainMetaData(appName);

		lookahead = nextToken();
		match("{");
		// Runs once per module; an entry with no modules, such as 'name { };', is accepted and
		// yields an empty domain.
		while (!peek("}")) {

			HashSet loginModules = new HashSet();
			HashMap options;
			String moduleClass = match("module class name");
			String controlFlag = match("controlFlag");
			// Flags are checked case-insensitively but stored as written, so 'Required' is kept as
			// 'Required'.
			if (controlFlag.equalsIgnoreCase("REQUIRED") || 
				controlFlag.equalsIgnoreCase("REQUISITE") || 
				controlFlag.equalsIgnoreCase("SUFFICIENT") || 
				controlFlag.equalsIgnoreCase("OPTIONAL")) {
				// specified flag ok
			} else {
				throw new IOException(RB.getString(this, "AuthConfigParser.ParseException"));	
			}

			options = new HashMap();
			String value= "";
			// Options are read until the semicolon that ends the module; a module with no options
			// gets an empty map.
			while (!peek(";")) {
				String key = match("option key");
				match("=");

				//supporting PropertyExpander
				try {
					// An empty expansion result, or an expansion error from PropertyExpander, is
					// rethrown as IOException.
					value = expand(match("option value"));
				} catch (IOException ioe) {
					throw ioe;
				} catch (Exception peee) {
					Class ex = JRunClassFinder.getActualClass("PropertyExpander.ExpandException");
					if (ex.isAssignableFrom(peee.getClass())) {
						throw new IOException(peee.getLocalizedMessage());
					}
				}
				options.put(key, value);

			}
			// Consumes the module's semicolon, which peek only looked at.
			lookahead = nextToken();
			LoginModuleMetaData entry = new LoginModuleMetaData( moduleClass, controlFlag, options);
			// addLoginModule throws JRunSecurityException if this entry already has an equal
			// module, meaning the same class, flag and options.
			app.addLoginModule(entry);
		}
		match("}");
		match(";");

		// A repeated entry name fails the whole parse, but domains added from earlier entries
		// remain in newConfig.
		if (newConfig.getDomainByName(appName) != null) {
			throw new IOException(RB.getString(this, "AuthConfigParser.ParseException"));
		} else {
			newConfig.addDomainMetaData(app);
		}
	}

	/**
	 * Words and quoted strings are accepted only where a class name, flag, option key or option
	 * value is expected, and their text is returned. The four symbols are accepted only when that
	 * symbol is expected, and the result is null. Anything else throws, including end of input and
	 * numbers, since number parsing stays on. For example, an unquoted option value 10 arrives as
	 * TT_NUMBER and fails, while "10" in quotes is accepted.
	 */
	private String match(String expect) throws IOException {

		String value = null;

		switch(lookahead) {
		case StreamTokenizer.TT_WORD:
		case '"':
			if(	expect.equalsIgnoreCase("module class name") ||
				expect.equalsIgnoreCase("controlFlag") ||
				expect.equalsIgnoreCase("option key") ||
				expect.equalsIgnoreCase("option value")) {
					value = st.sval;
					lookahead = nextToken();
			} else
				throw new IOException(RB.getString(this, "AuthConfigParser.ParseException"));
			break;
		case '{':
			if(expect.equalsIgnoreCase("{"))
				lookahead = nextToken();
			else
				throw new IOException(RB.getString(this, "AuthConfigParser.ParseException"));
			break;
		case '}':
			if(expect.equalsIgnoreCase("}"))
				lookahead = nextToken();
			else
				throw new IOException(RB.getString(this, "AuthConfigParser.ParseException"));
			break;
		case ';':
			if(expect.equalsIgnoreCase(";"))
				lookahead = nextToken();
			else
				throw new IOException(RB.getString(this, "AuthConfigParser.ParseException"));
			break;
		case '=':
			if(expect.equalsIgnoreCase("="))
				lookahead = nextToken();
			else
				throw new IOException(RB.getString(this, "AuthConfigParser.ParseException"));
			break;
		case StreamTokenizer.TT_EOF:
			throw new IOException(RB.getString(this, "AuthConfigParser.ParseException"));
		default:
			throw new IOException(RB.getString(this, "AuthConfigParser.ParseException"));
		}
		return value;
	}

	/**
	 * Only symbol tokens can match, so for a module class name peek("}") is false and the module
	 * loop keeps parsing.
	 */
	private boolean peek(String expect) {
		boolean found = false;

		switch(lookahead) {
		case '{':
			if(expect.equalsIgnoreCase("{"))
				found = true;
			break;
		case '}':
			if(expect.equalsIgnoreCase("}"))
				found = true;
			break;
		case ';':
			if(expect.equalsIgnoreCase(";"))
				found = true;
			break;
		case ',':
			if(expect.equalsIgnoreCase(","))
				found = true;
			break;
		default:
			break;
		}
		return found;
	}

	private int nextToken() throws IOException {

		int tok;

		// Callers never see TT_EOL; each skipped line end only increments the counter.
		while((tok = st.nextToken()) == StreamTokenizer.TT_EOL)
			linenum++;

		return tok;
	}

	//supporting PropertyExpander
	private String expand(String value) throws IOException , Exception {
		// PropertyExpander.expand is invoked reflectively by class and method name. A null or
		// empty result counts as a parse error, so an empty option value, or one that expands to
		// nothing, is rejected.
		if (expandProp) {
			String s = (String)JRunClassFinder.invoke("PropertyExpander", null, "expand", new Object[]{value}); 
			if (s != null && s.length() != 0)
				return s;
			else
				throw new IOException(RB.getString(this, "AuthConfigParser.ParseException"));
		} else
			return value;
	}
}
