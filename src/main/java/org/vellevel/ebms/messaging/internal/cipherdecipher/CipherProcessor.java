/*
 * Contract for turning a plain password into its stored ciphered string under a given key.
 * AESGCMProcessor implements it and is the instance CipherDecipherService calls, and the service
 * wraps every checked exception listed here.
 */
package org.vellevel.ebms.messaging.internal.cipherdecipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

interface CipherProcessor {
    String cipherPassword(String data, SecretKey secretKey) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, NoSuchProviderException, ShortBufferException;
}
