/*
 * Runs CBC mode over a wrapped BlockCipher. setCipher must come first, since it records the block
 * size and allocates the feedback and temporary buffers; either init then keys the wrapped cipher
 * and loads the IV into feedback. encrypt and decrypt carry the chaining value across blocks and
 * across calls through feedback, and reset rewinds it to the IV.
 */
package com.sun.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

class CipherBlockChaining extends BlockCipher implements ModeCipher {

    /** the mode of this cipher */
    private static final String MODE = "CBC";

    /**
     * Stays null until setCipher succeeds.
     */
    private BlockCipher cipher;

    /**
     * Stays -1 until setCipher reads the wrapped cipher's size.
     */
    private int blockSize = -1;
    // initialization vector
    private byte[] iv = null;

    // chaining value, updated after each block
    private byte[] feedback;

    // internal temporary buffer
    private byte[] tempBlock;

    //
    // ModeCipher interface methods
    //
    public String getMode() {
        return MODE;
    }

    /**
     * Returns the IV set by the last init, or null before any init.
     */
    public byte[] getIV2() {
        return this.iv; 
    }
 
    /**
     * Requires a prior init, since iv is null before one.
     */
    public void reset() {
        System.arraycopy(iv, 0, feedback, 0, blockSize);
    }

    //
    // BlockCipher interface methods 
    //
    void setCipher(BlockCipher cipher)
        throws NoSuchAlgorithmException {
        // A null cipher or a non-positive block size is rejected, and in both cases no buffers are
        // allocated.
        if ((cipher!=null) && ((blockSize = cipher.getBlockSize()) > 0)) {
            this.cipher = cipher;
            this.tempBlock = new byte[blockSize];
            this.feedback= new byte[blockSize];
        } else {
            throw new NoSuchAlgorithmException("Incompatible algorithm type and mode");
        }
    }

    int getBlockSize() {
        return blockSize;
    }

     void encrypt(byte[] plain, int start, int len,
        byte[] cipher, int startOut) throws IllegalBlockSizeException {
         int length = start+len;
             // Each pass consumes one whole block: with blockSize 8 and len 16 it runs twice,
             // covering input bytes 0 to 15.
             while(start<length) {
                for (int j=0; j<blockSize; j++)
                    tempBlock[j] = (byte) (plain[j+start] ^ feedback[j]);
                // XORs the plaintext block with the previous ciphertext (or the IV) and encrypts
                // it straight into the output.
                this.cipher.encrypt(tempBlock,0,blockSize,cipher,startOut);

                // the cipher block becomes the next feedback
                System.arraycopy(cipher, startOut, feedback,0, blockSize);
                start+=blockSize;
                startOut+=blockSize;
             }
     }

   void decrypt(byte[] encryptedBlock, int start, int len,
        byte[] result, int startOut) throws IllegalBlockSizeException {

        int length = start+len;
        byte[] nextFeedback = new byte[blockSize];
        while(start<length) {
           // Saves the ciphertext block before result is written, so chaining still sees it when
           // result and encryptedBlock are the same array.
           System.arraycopy(encryptedBlock, start, nextFeedback, 0, blockSize);
           cipher.decrypt(encryptedBlock, start, blockSize, tempBlock, 0);
           for (int i=0; i<blockSize; i++)
                result[i + startOut] = (byte) (tempBlock[i] ^ feedback[i]);
           // the cipher block becomes the next feedback
           System.arraycopy(nextFeedback, 0, feedback,0, blockSize);
           start+=blockSize;
           startOut+=blockSize;
        }
    }

    /**
     * The random IV is kept in iv, and the decrypting side needs it from getIV2.
     */
    void init(Key key) throws InvalidKeyException {
        cipher.init(key);
        SecureRandom rand = new SecureRandom();
        iv = new byte[blockSize];
        rand.nextBytes(iv);
        System.arraycopy(iv, 0, feedback, 0, blockSize);
    }

    void init(Key key, AlgorithmParameterSpec params)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        cipher.init(key);
        if ((params!=null)&&(params instanceof IvParameterSpec)){
            iv = ((IvParameterSpec) params).getIV();
            // The IV must be exactly blockSize bytes long, for example 8 for an 8-byte block
            // cipher.
            if ((iv!=null)&&(iv.length==blockSize))
                System.arraycopy(iv, 0, feedback, 0, blockSize);
            else
                throw new InvalidAlgorithmParameterException("Wrong IV length: must be " + blockSize + " bytes long");
        } else {
            throw new InvalidAlgorithmParameterException(
                "Wrong parameter type: IV expected");
        }
    }
}
