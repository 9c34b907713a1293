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

/**
 * Implementations are tried in registration order, and the first whose canProcess returns true
 * deciphers the value. Each should match only its own prefix. decipherPassword receives the full
 * string and must strip the prefix itself.
 */
public interface DecipherProcessor {

    /**
     * Tells whether this processor can decipher the given ciphered password.
     *
     * @return true if the ciphered password is in this processor's format
     */
    boolean canProcess(String cipheredPassword);

    /**
     * Identify the cipher algorithm.
     *
     * @return Prefix identifying the cipher algorithm
     */
    String getType();

    /**
     * Deciphers the given ciphered password.
     *
     * @param cipheredData A string representing a ciphered data
     * @return The deciphered data
     */
    String decipherPassword(String cipheredData, SecretKey secretAesKey) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, NoSuchProviderException, ShortBufferException;
}
