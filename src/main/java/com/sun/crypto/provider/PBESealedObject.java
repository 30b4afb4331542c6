/*
 * Subclasses SealedObject to reach its protected encodedParams and rebuild them as PBE
 * AlgorithmParameters from the SunJCE provider. Both constructors pass straight to SealedObject:
 * one seals an object with a cipher and the other copies an existing sealed object.
 */
package com.sun.crypto.provider;

import java.io.IOException;
import java.io.Serializable;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SealedObject;

final class PBESealedObject extends SealedObject {

    PBESealedObject(Serializable object, Cipher c)
            throws IOException, IllegalBlockSizeException {
        super(object, c);
    }

    PBESealedObject(SealedObject so) {
        super(so);
    }

    AlgorithmParameters getParameters() {
        AlgorithmParameters result = null;
        // Returns null when there are no encoded parameters or when the provider or algorithm
        // lookup fails. Each caught exception's stack trace is printed.
        if (this.encodedParams != null) {
            try {
                result = AlgorithmParameters.getInstance("PBE", "SunJCE");
                result.init(this.encodedParams);
            } catch (NoSuchProviderException nspe) {
                nspe.printStackTrace();
            } catch (NoSuchAlgorithmException nsae) {
                nsae.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        return result;
    }
}
