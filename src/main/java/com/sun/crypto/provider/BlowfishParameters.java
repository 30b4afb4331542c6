/*
 * Holds a Blowfish initialization vector of exactly 8 bytes as algorithm parameters. It is set
 * from an IvParameterSpec or from bytes read through m, and handed back as an IvParameterSpec, as
 * bytes written through l, or as bracketed text from o. One of the engineInit methods must run
 * first, since every getter reads iv.
 */
package com.sun.crypto.provider;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

public final class BlowfishParameters
        extends AlgorithmParametersSpi
{

    public BlowfishParameters()
    {
    }

    protected byte[] engineGetEncoded()
        throws IOException
    {
        l out = new l();
        out.b(iv);
        return out.toByteArray();
    }

    /**
     * The format name is ignored, so every format yields the same bytes.
     */
    protected byte[] engineGetEncoded(String s)
        throws IOException
    {
        return engineGetEncoded();
    }

    protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
        throws InvalidParameterSpecException
    {
        try
        {
            // isAssignableFrom also accepts supertypes of IvParameterSpec, so a request for
            // AlgorithmParameterSpec.class still gets a new IvParameterSpec over iv.
            if(Class.forName("javax.crypto.spec.IvParameterSpec").isAssignableFrom(paramSpec))
                return new IvParameterSpec(iv);
            throw new InvalidParameterSpecException("Inappropriate parameter specification");
        }
        catch(ClassNotFoundException e)
        {
            throw new InvalidParameterSpecException((new StringBuffer()).append("Unsupported parameter specification: ").append(e.getMessage()).toString());
        }
    }

    protected void engineInit(AlgorithmParameterSpec spec)
        throws InvalidParameterSpecException
    {
        if(!(spec instanceof IvParameterSpec))
            throw new InvalidParameterSpecException("Inappropriate parameter specification");
        byte ivv[] = ((IvParameterSpec)spec).getIV();
        if(ivv.length != 8)
        {
            throw new InvalidParameterSpecException("IV not 8 bytes long");
        } else
        {
            // Storing a clone keeps iv separate from the array the spec returned.
            iv = (byte[])ivv.clone();
            return;
        }
    }

    protected void engineInit(byte b[])
        throws IOException
    {
        m val = new m(b);
        byte octets[] = val.i();
        if(val.a() != 0)
            throw new IOException("IV parsing error: extra data");
        // The decoded value must be exactly 8 bytes; 16 bytes, for example, throws IOException.
        if(octets.length != 8)
        {
            throw new IOException("IV not 8 bytes long");
        } else
        {
            iv = octets;
            return;
        }
    }

    protected void engineInit(byte b[], String s)
        throws IOException
    {
        engineInit(b);
    }

    protected String engineToString()
    {
        String s = "\n    iv:\n[";
        p encoder = new o();
        s = (new StringBuffer(String.valueOf(s))).append(encoder.b(iv)).toString();
        s = (new StringBuffer(String.valueOf(s))).append("]\n").toString();
        return s;
    }

    /**
     * Null until an engineInit call succeeds; both init paths leave it 8 bytes long.
     */
    private byte iv[];
}
