/*
 * Declares the block primitive contract used by CipherBlockChaining, which both wraps one and
 * implements it: init with a key (optionally with parameters), then encrypt or decrypt len bytes
 * from an input offset into a result array offset, with getBlockSize giving the unit size.
 */
package com.sun.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

/**
 * This class represents an encryption block cipher.
 */
abstract class BlockCipher {

    abstract void encrypt(byte[] cipherBlock, int start, int len,
        byte[] result, int startOut) throws IllegalBlockSizeException;

    abstract void decrypt(byte[] encryptedBlock, int start, int len,
        byte[] result, int startOut) throws IllegalBlockSizeException;

    abstract int getBlockSize();

    abstract void init(Key key) throws InvalidKeyException;

    abstract void init(Key key, AlgorithmParameterSpec params)
       throws InvalidKeyException, InvalidAlgorithmParameterException;
}
