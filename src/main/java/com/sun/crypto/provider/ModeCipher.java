package com.sun.crypto.provider;

public interface ModeCipher {
    /**
     * Returns the name of this mode
     *
     * @return the name of this mode
     */
    String getMode();

    /**
     * In CipherBlockChaining this is the IV array itself, not a copy.
     */
    byte[] getIV2();

    /**
     * Reset this mode's cache
     */
    void reset();
}
