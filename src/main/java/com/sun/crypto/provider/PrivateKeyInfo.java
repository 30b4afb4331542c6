/*
 * Parses a DER-encoded PKCS#8 PrivateKeyInfo entirely in the constructor. It checks the outer
 * SEQUENCE tag and a version of 0, then keeps the algorithm identifier and the private key bytes.
 */
package com.sun.crypto.provider;

import java.io.IOException;
import java.math.BigInteger;

/* this class represents a PrivateKeyInfo as defined in PKCS#8 */
class PrivateKeyInfo {
    // the only accepted version
    private static final BigInteger SUPPORTED_VERSION = BigInteger.valueOf(0L);

    private AlgorithmId algorithm;
    private byte[] privateKey;

    public PrivateKeyInfo(byte[] encoded) throws IOException {
        DerValue derVal = new DerValue(encoded);
        // 48 is the DER SEQUENCE tag
        if (derVal.tag != 48) {
            throw new IOException(
                    "private key parse error: not a sequence");
        }

        BigInteger parsedVersion = derVal.data.getInteger().getBigInteger();
        // Any version other than 0 is rejected. A parsed 1 gives "version mismatch: (supported: 0,
        // parsed: 1".
        if (!(parsedVersion.equals(SUPPORTED_VERSION))) {
            throw new IOException("version mismatch: (supported: " +
                    SUPPORTED_VERSION + ", parsed: " +
                    parsedVersion);
        }
        algorithm = new AlgorithmId(derVal.data.getDerValue());
        // Fields after the key bytes are not read.
        privateKey = derVal.data.getBytes();
    }

    // return algorithm
    public AlgorithmId getAlgorithm() {
        return algorithm;
    }

}
