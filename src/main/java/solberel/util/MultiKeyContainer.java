/*
 * Stores several String values per key on top of FlatHashtable: a key with one value holds a plain
 * String, and a key with more holds a String[] in the order added. add(key, value) grows that
 * form, get returns only the first value, and getAll returns every value. The bulk add overloads
 * and clone all copy entries through add(key, value). addQueryString parses a URL-encoded query
 * into this structure, with unescape decoding inside the reused char buffer sb.
 */
package solberel.util;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

public class MultiKeyContainer extends FlatHashtable {
    
    /**
     * Scratch buffer shared by addQueryString and unescape; it only grows, to the longest query
     * string seen.
     */
    private char[] sb;

    //
    // add(key,value) adds a key/String
    //
    public synchronized Object add(Object key, String value) {
            
        // put overwrites first and any previous value is then merged back, so add("a","x")
        // followed by add("a","y") leaves {"x","y"}. The returned object is the value held before
        // this call.
        Object old = put(key, value);
        
        if (old != null) {
            if (old instanceof String[]) {
                String[] oldv = (String[])old;
                String[] v = new String[1+oldv.length];

                System.arraycopy(oldv, 0, v, 0, oldv.length);
                v[oldv.length] = value;
                put(key, v);
            } 
            else {
                String[] v = new String[2];

                v[0] = (String)old;
                v[1] = value;
                put(key, v);
            }
        }
        return old;
    }
    //
    // add(Hashtable) adds an entire hashtable to this one.
    // if it is a MultiKeyContainer, delegate to add(MultiKeyContainer)
    //
    public synchronized void add(Hashtable h) {
        // A MultiKeyContainer's get hands back only the first of several values, so such a source
        // is copied through getAll instead.
        if (h instanceof MultiKeyContainer) {
            add((MultiKeyContainer)h);
            return;
        }
        for (Enumeration e = h.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            Object o = h.get(key);

            if (o instanceof String[] ) {
                String[] v = (String[])o;
                for (int i = 0; i < v.length; i++)
                    add(key, v[i]);
            }
            else if (o instanceof String) 
                add(key, (String)o);
        }
    }
    //
    // add(MultiKeyContainer) adds an entire container to this one.
    // Uses getAll so every value of a key is copied.
    //
    public void add(MultiKeyContainer h) {
        for (Enumeration e = h.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            Object o = h.getAll(key);

            if (o instanceof String[] ) {
                String[] v = (String[])o;
                for (int i = 0; i < v.length; i++)
                    add(key, v[i]);
            }
            else if (o instanceof String) 
                add(key, (String)o);
        }
    }
    //
    // get returns the first String in an array
    //
    public Object get(Object key) {
        Object value = super.get(key);

        // Callers using the plain Hashtable view see a single String even when the key has many
        // values.
        if (value instanceof String[]) {
            return (Object)((String[])value)[0];
        }
        return value;
    }
    //
    // getAll returns the String[] to callers that know about multiplicity.
    //
    public String[] getAll(Object key) {
        Object o = super.get(key);

        if (o instanceof String[] )
            return (String[])o;

        if (o != null) {
            String[] v = new String[1];

            v[0] = (String)o;
            return v;
        }
        return null;
    }
    //
    // Decodes '+' and %xx / %uxxxx escapes of sb[off..end) in place.
    //
    private String unescape(int off, int end, char sb[], String enc) {
    
        // Decoding compacts in place: the write index j never passes the read index i, so unread
        // characters are not overwritten.
        int i = off;
        int j = i;
        
        while (i < end) {
            int ic;
            char c = sb[i];
            
            if (c == '+')
                c = ' ';
            else if (c == '%') {
                // Four hex digits d1..d4 after '%u' form one char, ((d1*16+d2)*16+d3)*16+d4; a '%'
                // with too few characters left before end is copied as a literal '%'.
                if (i + 6 <= end &&  sb[i+1] =='u' ) {
                    ic = Character.digit(sb[i+2], 16);
                    ic = (ic << 4) | Character.digit(sb[i+3], 16);
                    ic = (ic << 4) | Character.digit(sb[i+4], 16);
                    c = (char)((ic << 4) | Character.digit(sb[i+5], 16));
                    i += 5;
                }  
                else if (i + 3 <= end) {
                    // Two hex digits form one char; for "%2B" this is 2<<4 | 11 = 43.
                    ic = Character.digit(sb[i+1], 16);
                    c = (char)((ic << 4) | Character.digit(sb[i+2], 16));
                    i += 2;
                }
            }
            sb[j++] = c;
            i++;
        }
        String str = String.copyValueOf(sb, off, j - off);
        if (enc != null) {
            try {
                // Each decoded char is taken as one byte and the bytes are re-read in enc, so a
                // run of %xx escapes spelling a multi-byte character in enc becomes that
                // character.
                str = new String(str.getBytes("ISO-8859-1"), enc);
            } 
            catch (UnsupportedEncodingException e) {
                throw new IllegalArgumentException(e.getMessage());
            }
        }
        return str;
    }
    //
    //  addQueryString adds parameters from a queryString
    //
    public void addQueryString(String queryString, String enc) {
    
        if (queryString == null) 
            return;
            
        int end = queryString.length();

        //
        // need to keep sb around to avoid excessive char[] churn.
        // Since we can have any size queryString, care to avoid
        // over allocation is necessary.
        //
        if (sb == null || sb.length < end)
            sb = new char[end];
        // getChars fills only [0, end), so a larger buffer left from an earlier call does no harm.
        queryString.getChars( 0, end, sb, 0);
        int i, j;
        // Each pass handles one '&'-delimited pair, and only the first '=' splits key from value:
        // "a=1=2&b" gives a="1=2" and b="".
        for(i=0; i<end;i=j+1) {
            String key = null;
            String value = "";
            for ( j=i ; j<end && sb[j]!='&' ; j++ ) {
                if ( sb[j]=='=' ) {
                    if ( key==null ) {
                        key = unescape(i, j, sb,enc);
                        i = j+1;
                    }
                }
            }
            if (key==null)
                key = unescape( i, j, sb, enc);
            else
                value = unescape( i, j, sb, enc);
            // Empty keys, as produced by "&&" or "=x", are dropped.
            if (key.length() > 0)
                add(key, value);
        }
    }

    public Object clone(){
        MultiKeyContainer cloned;
        try {
            // Instantiating the runtime class keeps a subclass's type in the copy; if that fails,
            // a plain MultiKeyContainer is used.
            cloned = (MultiKeyContainer)getClass().newInstance();
        }
        catch (Exception e) {
            cloned = new MultiKeyContainer();
        }
        // add(this) resolves to the MultiKeyContainer overload, so every value of every key is
        // copied, and the arrays are rebuilt by add rather than shared.
        cloned.add(this);
        return cloned;
    }
}
