package com.sun.crypto.provider;

import javax.crypto.ShortBufferException;

/**
 * Interface for Cipher Engine
 */

public interface CipherEngine { 

    /**
     * Transform the bytes passed as parameter.
     * @param in the input buffer with the data to be encrypted or 
     * decrypted
     * @param inOfs the offset in in where the input data starts
     * @param inLen the byte length of the data inside in that needs 
     *              to be encrypted or decrypted
     * @return the number of bytes produced
     * @exception ShortBufferException if there is insufficient space
     * to hold the result
     */
    public int processBlocks(byte[] in, int inOfs, int inLen)
         throws ShortBufferException; 

    /**
     * Returns the length in bytes of the output that would be obtained if
     * <code>inLen</code> bytes of the input array were used as the input
     * of an encryption or decryption operation.
     *
     * @param inLen the input length
     * @return the length in bytes of the output
     */
    public int getOutputSize(int inLen); 

    /** 
     * Transform the bytes passed as parameter in place.
     * @param bos the bytes to transform
     * @param offset the offset into <code>bos</code> where the input
     * starts
     * @param len the length of the input in <code>bos</code>
     * @exception ShortBufferException if the input cannot be transformed
     */
    public void updateInPlace(byte[] bos, int offset, int len)
          throws ShortBufferException;

    /** 
     * Transform the bytes passed as parameter in place and finish
     * the operation.
     * @param bos the bytes to transform
     * @param offset the offset into <code>bos</code> where the input
     * starts
     * @param len the length of the input in <code>bos</code>
     * @return the point in the byte array, where the output starts
     */
    public int doFinal(byte[] bos, int offset, int len);

}
