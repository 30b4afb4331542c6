package jrun.servlet;

import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Parse and search Accept-Language header
 */
public class AcceptLanguage {

  /**
   * values holds Locale objects parallel to qfactors while parsing; qfactors is emptied once parse
   * finishes.
   */
  private Vector values = new Vector();
  private Vector qfactors = new Vector();
  private boolean asterisk = false;
  private double asterisk_value = 0;

  public AcceptLanguage(String header) {
    if (header == null)
      parse("");
    else
      parse(header);
  }
  
  public AcceptLanguage(String[] headers) {
    if (headers == null)
      parse("");
    else
      parse(convertArray(headers));
  }

  public AcceptLanguage(Enumeration headers) {
    if (headers == null)
      parse("");
    else
      parse(convertEnum(headers));
    
  }

  /**
   * Break up the header into the language specifications and
   * prepare them for access via the getLocales() enumeration.
   * The getLocales() enumeration will contain the language
   * specifications in the order in which they appeared in the
   * header with highest quality first.
   */
  private void parse(String header) {
    if (header.length() > 0) {
      // process comma-delimited specifications
      StringTokenizer st = new StringTokenizer(header, ",");
      String t = null;
      String lang = null;
      String country = null;
      double q_val = 0.0;

      while (st.hasMoreTokens()) {
        t = st.nextToken().trim(); // in case multiple values here
        lang = getLanguage(t);
        country = getCountry(t);
        q_val = getQVal(t);
        
        if (lang.equals("*")) {
          asterisk = true;
          asterisk_value = q_val;
        }
        else {
          if (q_val > 0) {
            // Language is lowercased and country uppercased, so "EN-us" and "en-US" become the
            // same Locale.
            Locale loc = new Locale(lang.toLowerCase(), country.toUpperCase());
            insert(loc, q_val);
          }
        }
      }
      // Because the q values are cleared here, a header split across several parse calls would not
      // merge by quality; reset clears values first.
      qfactors.removeAllElements(); // q values are not needed after sorting
    }
  }

  private String convertArray(String[] headers) {
    boolean first = true;
    StringBuffer sb = new StringBuffer();

    for (int i = 0; i < headers.length; i++) {
      if (first)
        first = false;
      else
        sb.append(",");
      sb.append(headers[i]);
    }
    
    return sb.toString();
  }

  private String convertEnum(Enumeration headers) {
    boolean first = true;
    // Unlike the charset version, the buffer is created eagerly, so an empty enumeration returns
    // "".
    StringBuffer sb = new StringBuffer();

    while (headers.hasMoreElements()) {
      if (first)
        first = false;
      else
        sb.append(",");
      sb.append((String)headers.nextElement());
    }
    
    return sb.toString();
  }

  /**
   * Clear out values and qfactors, thus reseting the "first"
   * accept language to none.
   */
  public void reset(String header) {
    values.removeAllElements();
    qfactors.removeAllElements();
    asterisk = false;
    asterisk_value = 0.0;
    
    parse(header);
  }


  public void reset(String[] headers) {
    reset(convertArray(headers));
  }

  public void reset(Enumeration headers) {
    reset(convertEnum(headers));
  }

  private String removeQualityFactor(String t) {
    int index = t.indexOf(";");
    if (index != -1)
      return t.substring(0, index).trim(); // in case there are spaces before the ";"
    else
      return t;
  }


  /** This returns the language for a locale */
  private String getLanguage(String t) {
    t = removeQualityFactor(t);
    int index = t.indexOf("-");
    // A leading "-", as in "-US", gives an empty language with the text after the dash as country.
    if (index == 0)
      return "";
    else if (index == -1)
      return t;
    else
      return t.substring(0, index);
  }

  /** This returns the country for a locale */
  private String getCountry(String t) {
    t = removeQualityFactor(t);
    int index = t.indexOf("-");

    // A trailing dash, as in "en-", gives an empty country.
    if (index == t.length() - 1)
      return "";
    else if (index == -1)
      return "";
    else
      return t.substring(index + 1);
  }

  /**
   * This retrieves the q value for the specification of
   * the language.  If no q value exists then 1 is returned;
   * if it cannot be parsed then 0 is returned.
   */
  private double getQVal(String t) {
    int index = t.indexOf(";");
    if (index == t.length() - 1)
      return 1.0;
    
    if (index == -1)
      return 1.0;

    String qpair = t.substring(index + 1).trim();

    if (! qpair.startsWith("q"))
      return 1.0;

    index = qpair.indexOf("=");
    if (index == qpair.length() - 1)
      return 1.0;

    if (index == -1)
      return 1.0;

    String val = qpair.substring(index + 1).trim();

    // parse the value into a double
    try {
      return (new Double(val)).doubleValue();
    }
    catch (Exception ex) {
      return 0.0;
    }
  }
  
  /**
   * We parse the header and set this value for the case
   * where an wildcard was seen in the header.
   */
  public boolean isSpecialRangePresent() {
    return asterisk;
  }

  public double getSpecialRangeValue() {
    return asterisk_value;
  }
  
  /**
   * Insert the language specification in descending order
   * according to the q value.  Thus occupy the first position
   * which is displaced by the given specification with
   * lower q value.
   */
  private void insert(Locale loc, double q) {
    int i = 0;
    
    for (i = 0; i < values.size(); i++) {
      Locale l = (Locale)values.elementAt(i);
      // Duplicates match ignoring case, and the later occurrence's q replaces the earlier one.
      if ((l.getLanguage().equalsIgnoreCase(loc.getLanguage())) &&
          (l.getCountry().equalsIgnoreCase(loc.getCountry()))) {
        values.removeElementAt(i);
        qfactors.removeElementAt(i);
        break;
      }
    }
    
    for (i = 0; i < qfactors.size(); i++) {
      double qval = ((Double)qfactors.elementAt(i)).doubleValue();
      // Strict ">" keeps header order among entries of equal q.
      if (q > qval)
        break;
    }
    
    values.insertElementAt(loc, i);
    qfactors.insertElementAt(new Double(q), i);
  }
    
  /** return the supplied locales, highest quality first */
  public Enumeration getLocales() {
    return values.elements();
  }

  /** Indicate whether or not any languages were supplied */
  public boolean exists() {
    return values.size() != 0;
  }

  /** Access the supplied locale with the highest quality */
  public Locale getFirstLocale() {
    // Throws when no language was accepted; check exists() first.
    return (Locale) values.elementAt(0);
  }

  public static void main(String[] args) {
    if (args.length != 1) {
      System.err.println("Usage: AcceptLanguage header");
      return;
    }

    AcceptLanguage al = new AcceptLanguage(args[0]);
    Enumeration locs = al.getLocales();

    Locale loc = null;
    while (locs.hasMoreElements()) {
      loc = (Locale)locs.nextElement();
      System.out.println("language code: " + loc.getLanguage());
      System.out.println("country code: " + loc.getCountry());
      System.out.println("language name: " + loc.getDisplayLanguage());
      System.out.println("country name: " + loc.getDisplayCountry());
    }
  }

}
