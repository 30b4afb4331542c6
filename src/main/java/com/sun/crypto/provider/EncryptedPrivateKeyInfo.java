package com.sun.crypto.provider;

import java.io.IOException;

/* this class represents a EncryptedPrivateKeyInfo as defined in PKCS#8 */
class EncryptedPrivateKeyInfo {
    // PKCS#8 encoded form
    private byte[] encoded;
    // encryption algorithm
    private AlgorithmId algorithm;
    // encrypted private key material
    private byte[] encryptedData;

    /**
     * Keeps its own copy of encryptedData, so later changes to the caller's array do not alter it.
     * encoded stays null until getEncoded builds it.
     */
    public EncryptedPrivateKeyInfo(AlgorithmId algid, byte[] encryptedData) {
        this.algorithm = algid;
        this.encryptedData = (byte[]) encryptedData.clone();
    }

    public EncryptedPrivateKeyInfo(byte[] encoded)
            throws IOException
    {
        // Reads exactly two elements: the algorithm identifier, then the encrypted data as an
        // OCTET STRING. Leftover bytes after them, or inside either one, reject the input.
        DerValue encodedKey = new DerValue(encoded);
        DerValue[] seq = new DerValue[2];
        seq[0] = encodedKey.data.getDerValue();
        seq[1] = encodedKey.data.getDerValue();

        if (encodedKey.data.available() != 0)
            throw new IOException("overrun, bytes = "
                                  + encodedKey.data.available());

        this.algorithm = new AlgorithmId(seq[0]);
        if (seq[0].data.available() != 0)
            throw new IOException("encryptionAlgorithm field overrun");
        this.encryptedData = seq[1].getOctetString();
        if (seq[1].data.available() != 0)
            throw new IOException("encryptedData field overrun");
        // Copied so the cached encoding cannot change through the caller's array.
        this.encoded = (byte[]) encoded.clone();
    }

    // return algorithm
    public AlgorithmId getAlgorithm() {
        return this.algorithm;
    }

    /**
     * Returns the ASN.1 encoding of this EncryptedPrivateKeyInfo.
     * @return byte array containing the ASN.1 encoding
     * @exception IOException if error occurs when constructing its ASN.1 encoding
     */
    public byte[] getEncoded() throws IOException {
        // The encoding is built once and cached. Every call returns a fresh copy.
        if (this.encoded != null) return (byte[])this.encoded.clone();
        DerOutputStream tmp, out;
        out = new DerOutputStream();
        tmp = new DerOutputStream();
        algorithm.encode(tmp);
        tmp.putOctetString(encryptedData);
        // 48 is the DER SEQUENCE tag
        out.write((byte) 48, tmp);
        this.encoded = out.toByteArray();
        return (byte[]) this.encoded.clone();
    }

    /**
     * Returns the encrypted data.
     * @return byte array containing the encrypted data
     */
    public byte[] getEncryptedData() {
        return (byte[]) encryptedData.clone();
    }
}
