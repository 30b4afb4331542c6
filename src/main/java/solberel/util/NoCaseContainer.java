package solberel.util;

import java.io.IOException;

import jrun.servlet.ServletConnection;

public final class NoCaseContainer extends MultiKeyContainer {

    //
    // A lower ASCII case transcoding table.
    //
    private static byte[] codes = new byte[256];
    static {
        for (char i =0; i < 256; i++)
            codes[i] = (byte)Character.toLowerCase(i);
    }

    private int noCaseHashCode(String key) {
        //
        // Take a very small sample of the key string
        // and mix it with shifts and xor.
        //
        int h = 0;
        // Hashes only four sampled characters, at 0, n/4, n/2 and 3n/4, lowercased; an empty key
        // throws on charAt(0).
        int skip = key.length() / 4;
        h = codes[(((int)key.charAt(0)) & 0xff)];
        h = (h << 1) ^ codes[(((int)key.charAt(skip)) & 0xff)];
        h = (h << 1) ^ codes[(((int)key.charAt(skip+skip)) & 0xff)];
        h = (h << 1) ^ codes[(((int)key.charAt(skip+skip+skip)) & 0xff)];
        return h;
    }

    //
    // CaseInsensitive super.find to find the next available key.
    // Also returns a place to put the object.
    // 
    protected synchronized int find(Object key) {
        if (key == null)
            throw new NullPointerException();

        String sKey = key.toString();
        int hash = noCaseHashCode(sKey);
        int code = (hash & 0x7FFFFFFF) % keys.length; // hash
        int attempts = 0;
        int replcode = -1;
        while (attempts ++ < keys.length) {
            Object k = keys[code];
            // Returns either the matching key's slot or the first empty slot; REMOVED slots are
            // passed over and never reused here.
            if (k == null || (!REMOVED.equals(k) && 
                    (k == key || sKey.equalsIgnoreCase(k.toString())))) 
                return code;
            //
            // nonblank, not removed, not us.  Rehash for the next
            // spot.  Each collision extends the lookup sequence
            // but does not stay the same.
            //
            hash = (code << 1) ^ attempts ^ hash;
            code = (hash & 0x7FFFFFFF) % keys.length; // hash
        }
        // step by 1
        while (attempts-- > 0) {
            Object k = keys[code];
            if (k == null || (!REMOVED.equals(k) 
                    && (k == key || sKey.equalsIgnoreCase(k.toString()))) )
                return code;
            code = (code + 1) % keys.length;
        }
        throw new IllegalStateException();
    }
    //
    // writeTo the ServletConnection.
    //
    public synchronized void writeTo(ServletConnection response) 
                         throws IOException {
        int len = keys.length;
        for(int k = 0; k<len;k++){
            Object key = keys[k];
            if (key == null || key.equals(REMOVED))
                continue;

            // Each value of a repeated key is written as its own header line; null entries are
            // skipped.
            if (values[k] instanceof String[]) {
                String[] v = (String[])values[k];
                for (int i = 0; i<v.length; i++) 
                    if (v[i] != null)
                        response.writeHeader((String)key, v[i]);
            }
            else if (values[k] != null)
                response.writeHeader((String)key, (String)values[k]);
        }
    }
}
