/*
 * Exposes Cipher's protected constructor so this package can build a Cipher directly from a
 * CipherSpi and a provider.
 */
package com.sun.crypto.provider;

import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;

final class CipherWrapper extends Cipher {
    protected CipherWrapper(CipherSpi spi,
                            Provider provider, String transformation) {
        // this constructor is non-public in javax.crypto.Cipher
        super(spi, provider, transformation);
    }
}
