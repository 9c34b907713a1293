/*
 * Unchecked wrapper for cipher failures, which lets CipherDecipherService methods drop throws
 * clauses and lets EncryptDecrypt catch them.
 */
package org.vellevel.ebms.messaging.internal.cipherdecipher;

class CipherDecipherException extends RuntimeException {

    CipherDecipherException(String message, Throwable throwable) {
        super(message, throwable);
    }

    CipherDecipherException(String message) {
        super(message);
    }

}
