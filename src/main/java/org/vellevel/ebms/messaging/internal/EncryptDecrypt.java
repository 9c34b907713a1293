/*
 * Static entry point that turns stored passwords into plain text and back through one shared
 * CipherDecipherService and a single AES key built once at class load. Null passes through as
 * null. The empty string maps to and from a fixed token without touching the cipher. Any failure
 * is logged and returned as an empty string rather than thrown.
 */
package org.vellevel.ebms.messaging.internal;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.vellevel.ebms.messaging.internal.cipherdecipher.CipherDecipherConstants;
import org.vellevel.ebms.messaging.internal.cipherdecipher.CipherDecipherService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncryptDecrypt {

    private EncryptDecrypt() {}

    private static final Logger LOGGER = LoggerFactory.getLogger(EncryptDecrypt.class);

    private static final CipherDecipherService CIPHER_DECIPHER_SERVICE = new CipherDecipherService();
    private static SecretKey AES_KEY;

    static {
        // Placeholder for the 256-bit AES key
        var keyData = new byte[] {
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0
        };
        AES_KEY = new SecretKeySpec(keyData, "AES");
    }

    public static String decipherPassword(String string) {
        if (string == null)
            return null;
        // The token check lets the output of cipherPassword("") come back as "" without reaching a
        // processor.
        if ("".equals(string) || CipherDecipherConstants.EMPTY_STRING_CIPHER.getValue().equals(string))
            return "";
        try {
            return CIPHER_DECIPHER_SERVICE.decipherPassword(string, AES_KEY);
        } catch(Exception ex) {
            LOGGER.error("Error while deciphering database password: " + ex.getMessage());
            return "";
        }
    }

    public static String cipherPassword(String string) {
        if(string == null)
            return null;
        if("".equals(string))
            return CipherDecipherConstants.EMPTY_STRING_CIPHER.getValue();
        try {
            return CIPHER_DECIPHER_SERVICE.cipherPassword(string, AES_KEY);
        } catch(Exception ex) {
            LOGGER.error("Error while ciphering database password: " + ex.getMessage());
            return "";
        }
    }
}
