package jrun.security;

import java.security.InvalidKeyException;

import org.bouncycastle.crypto.engines.TwofishEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * The Twofish block cipher (16 byte blocks), one block at a time, over the
 * served implementation. A key made by makeKey is handed back to the block
 * methods.
 */
public final class Twofish_Algorithm {

    private static final int BLOCK_SIZE = 16;

    public static Object makeKey(byte[] k) throws InvalidKeyException {
        // Key lengths accepted are 8, 16, 24 or 32 bytes.
        if (k == null || (k.length != 8 && k.length != 16 && k.length != 24 && k.length != 32)) {
            throw new InvalidKeyException("Twofish key length");
        }
        // The key is opaque to callers and is passed back unchanged to blockEncrypt and
        // blockDecrypt.
        return new KeyParameter(k);
    }

    public static int blockSize() {
        return BLOCK_SIZE;
    }

    public static byte[] blockEncrypt(byte[] in, int inOffset, Object sessionKey) {
        return process(true, in, inOffset, sessionKey);
    }

    public static byte[] blockDecrypt(byte[] in, int inOffset, Object sessionKey) {
        return process(false, in, inOffset, sessionKey);
    }

    private static byte[] process(boolean encrypt, byte[] in, int inOffset, Object sessionKey) {
        // A new engine for each block, so calls share no state and blocks are not chained.
        TwofishEngine engine = new TwofishEngine();
        engine.init(encrypt, (KeyParameter)sessionKey);
        byte[] out = new byte[BLOCK_SIZE];
        // Reads 16 bytes of in from inOffset. The engine throws if fewer remain.
        engine.processBlock(in, inOffset, out, 0);
        return out;
    }
}
