/*
 * Base64-decodes a ciphertext, runs it through a cipher the caller has already initialised, and
 * returns the result as UTF-8 text.
 */
package org.vellevel.ebms.messaging.internal.cipherdecipher;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

public class Base64CipherDecryptor {

    public String getBase64DecodedString(String base64CipherText, Cipher cipher) throws ShortBufferException,
            IllegalBlockSizeException, BadPaddingException {
        var cipherText = Base64.getDecoder().decode(base64CipherText);
        var plainText = new byte[cipher.getOutputSize(cipherText.length)];
        var offset = cipher.update(cipherText, 0, cipherText.length, plainText, 0);
        // offset sums the bytes that update and doFinal actually wrote, so spare bytes reserved by
        // getOutputSize never reach the string.
        offset += cipher.doFinal(plainText, offset);
        return new String(plainText, 0, offset, StandardCharsets.UTF_8);
    }
}
