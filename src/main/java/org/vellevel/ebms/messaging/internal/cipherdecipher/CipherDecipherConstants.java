/*
 * Holds the fixed token that represents an enciphered empty password, so EncryptDecrypt maps "" to
 * and from it.
 */
package org.vellevel.ebms.messaging.internal.cipherdecipher;

public enum CipherDecipherConstants {

    EMPTY_STRING_CIPHER("bJwmx/Z1hjs=");

    private final String keyValue;

    CipherDecipherConstants(String keyValue) {
        this.keyValue = keyValue;
    }

    public String getValue() {
        return this.keyValue;
    }
}
