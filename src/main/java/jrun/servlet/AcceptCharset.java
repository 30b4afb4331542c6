package jrun.servlet;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Parse and search Accept-Charset header
 */
public class AcceptCharset {

  /**
   * values and qfactors are parallel vectors: index i of one always pairs with index i of the
   * other, so every insert or removal must touch both.
   */
  private Vector values = new Vector();
  private Vector qfactors = new Vector();
  private boolean asterisk = false;
  /**
   * Only the last "*" entry in the header sets this, because each "*" overwrites it.
   */
  private double asterisk_value = 0;

  public AcceptCharset(String header) {
    // A null header parses like an empty one, leaving no charsets and no wildcard.
    if (header == null)
      parse("");
    else
      parse(header);
  }
  
  public AcceptCharset(String[] headers) {
    if (headers == null)
      parse("");
    else
      parse(convertArray(headers));
  }

  public AcceptCharset(Enumeration headers) {
    if (headers == null)
      parse("");
    else
      parse(convertEnum(headers));
  }

  /**
   * Break up the header into the charset specifications and
   * prepare them for access via the getCharsets() enumeration.
   * The getCharsets() enumeration will contain the charset
   * specifications in the order in which they appeared in the
   * header with highest quality first.
   */
  private void parse(String header) {
    // Tokens that are empty after trimming still reach getCharset and insert, giving an empty
    // charset name with q of 1.
    if (header.length() > 0) {
      // process comma-delimited specifications
      StringTokenizer st = new StringTokenizer(header, ",");
      String t = null;
      String charset = null;
      double q_val = 0.0;

      while (st.hasMoreTokens()) {
        t = st.nextToken().trim(); // in case multiple values here
        charset = getCharset(t);
        q_val = getQVal(t);
        // The wildcard is never stored in values; callers read it through isSpecialRangePresent
        // and getSpecialRangeValue.
        if (charset.equals("*")) {
          asterisk = true;
          asterisk_value = q_val;
        }
        else {
          // A q of 0 or an unparsable q drops the charset, so "utf-8;q=0" never appears in
          // getCharsets().
          if (q_val > 0) {
            insert(charset, q_val);
          }
        }
      }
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
    // The buffer is created lazily so an empty enumeration returns "" instead of failing on a null
    // buffer.
    StringBuffer sb = null;

    while (headers.hasMoreElements()) {
      if (first) {
        sb = new StringBuffer();
        first = false;
      }
      else
        sb.append(",");
      sb.append((String)headers.nextElement());
    }

    if (sb == null)
      return "";
    
    return sb.toString();
  }

  /**
   * Clear out values and qfactors, thus reseting the "first"
   * accept charset to none.
   */
  public void reset(String header) {
    values.removeAllElements();
    qfactors.removeAllElements();
    asterisk = false;
    asterisk_value = 0.0;
    
    // A null header passed here throws, because parse calls length() without the null check the
    // constructors make.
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


  /** This returns the charset for our search */
  private String getCharset(String t) {
    int index = t.indexOf(";");
    if (index != -1) {
      return t.substring(0, index).trim();
    }

    return t;
  }
  

  /**
   * This retrieves the q value for the specification of
   * the charset.  If no q value exists then 1 is returned;
   * if it cannot be parsed then 0 is returned.
   */
  private double getQVal(String t) {
    int index = t.indexOf(";");
    // A trailing ";" with nothing after it, as in "utf-8;", counts as q of 1.
    if (index == t.length() - 1)
      return 1.0;
    
    if (index == -1)
      return 1.0;

    String qpair = t.substring(index + 1).trim();

    // Any parameter not starting with "q" leaves the default of 1; only the first parameter after
    // ";" is examined.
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
      // "q=0.5" yields 0.5; "q=abc" throws and yields 0, which parse treats as rejected.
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
   * Insert the charset specification in descending order
   * according to the q value.  Thus occupy the first position
   * which is displaced by the given specification with
   * lower q value.
   */
  private void insert(String c, double q) {
    // remove any matching charsets first

    int i = 0;
    // A repeated charset replaces the earlier entry, so the last occurrence's q wins. Matching is
    // case-sensitive here.
    if (values.contains(c)) {
      int idx = values.indexOf(c);
      values.removeElementAt(idx);
      qfactors.removeElementAt(idx);
    }
    
    for (i = 0; i < qfactors.size(); i++) {
      double qval = ((Double)qfactors.elementAt(i)).doubleValue();
      // Strict ">" places a new entry after existing ones of equal q, so ties keep header order.
      // With "a;q=0.5,b,c;q=0.5" the result is b, a, c.
      if (q > qval)
        break;
    }
    values.insertElementAt(c, i);
    qfactors.insertElementAt(new Double(q), i);
  }
    
  /** return the supplied char-set values, highest quality first */
  public Enumeration getCharsets() {
    return values.elements();
  }

  /** Indicate whether or not any char-sets were supplied */
  public boolean exists() {
    return values.size() != 0;
  }

  /** Access the supplied charset with the highest quality */
  public String getFirstCharset() {
    // Throws if no charsets were accepted; check exists() first.
    return (String) values.elementAt(0);
  }

  /** Return the charset at the top of the list with a different
      value.  */
  public String getFirstCharsetExclude(String exclude) {
    // Returns exclude itself when the list is empty, and returns the last entry when every entry
    // matches exclude.
    String cset = exclude;
    Enumeration e = getCharsets();
    while (e.hasMoreElements()) {
      cset = (String) e.nextElement();
      if (!cset.equalsIgnoreCase(exclude))
        break;
    }
    return cset;
  }

  /** given a charset value, return the related qvalue */
  public double getQValueForCharset(String charset) {
    // Lookup is case-sensitive and returns 0 for unknown charsets, the same as an explicit q of 0.
    if (values.contains(charset)) {
      int idx = values.indexOf(charset);
      Double qValue = (Double) qfactors.elementAt(idx);
      return qValue.doubleValue();
    }

    return 0.0;
  }


  public static void main(String[] args) {
    if (args.length != 1) {
      System.err.println("Usage: AcceptCharset header");
      return;
    }

    AcceptCharset ac = new AcceptCharset(args[0]);
    Enumeration cs = ac.getCharsets();

    String c = null;
    while (cs.hasMoreElements()) {
      c = (String)cs.nextElement();
      System.out.println("charset: " + c);
    }
  }

}
