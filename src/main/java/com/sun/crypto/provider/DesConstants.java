package com.sun.crypto.provider;

/**
 * Interface used to hold DES constants.
 */
interface DesConstants {

    static final int DES_BLOCK_SIZE = 8;            // block size in bytes
    /**
     * 8 * 7 = 56 key bits, seven usable bits per key byte.
     */
    static final int DES_KEY_SIZE = 8 * 7;          // key size  in bits

}
