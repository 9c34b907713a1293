/*
 * Tests how passwords are ciphered for storage and read back: new values carry an AESGCM- prefix
 * and decipher to the input, values under the older AES- prefix still decipher, the empty password
 * maps to a marker constant, and EncryptedDataSource gives its pool the deciphered or unchanged
 * password.
 */
package org.vellevel.ebms.messaging.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;
import org.vellevel.ebms.messaging.internal.cipherdecipher.CipherDecipherConstants;

class EncryptDecryptTest {

    private static final String EMPTY = CipherDecipherConstants.EMPTY_STRING_CIPHER.getValue();

    @Test
    void aesGcmRoundTripsWithFreshCiphertextEachCall() {
        String first = EncryptDecrypt.cipherPassword("secret");
        String second = EncryptDecrypt.cipherPassword("secret");

        assertTrue(first.startsWith("AESGCM-"), first);
        // Ciphering the same input twice must give different text, yet both results must decipher
        // to the input.
        assertNotEquals(first, second);
        assertEquals("secret", EncryptDecrypt.decipherPassword(first));
        assertEquals("secret", EncryptDecrypt.decipherPassword(second));
    }

    @Test
    void legacyAesValueIsReadBack() throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", new BouncyCastleProvider());
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[32], "AES"), new IvParameterSpec(new byte[8]));
        byte[] cipherText = cipher.doFinal("legacy".getBytes(StandardCharsets.UTF_8));

        // The value is built outside EncryptDecrypt with a fixed key and IV, so this assertion
        // pins the parameters that the AES- branch of decipherPassword must use.
        assertEquals("legacy", EncryptDecrypt.decipherPassword("AES-" + Base64.getEncoder().encodeToString(cipherText)));
    }

    @Test
    void emptyPasswordUsesMarker() {
        assertEquals(EMPTY, EncryptDecrypt.cipherPassword(""));
        assertEquals("", EncryptDecrypt.decipherPassword(EMPTY));
        // A plain empty string must also decipher to empty, not only the marker.
        assertEquals("", EncryptDecrypt.decipherPassword(""));
    }

    @Test
    void unknownPrefixDeciphersToEmpty() {
        // An unrecognised prefix gives an empty string rather than an exception.
        assertEquals("", EncryptDecrypt.decipherPassword("DES-c2VjcmV0"));
    }

    @Test
    void dataSourceGetsDecipheredPassword() {
        EncryptedDataSource dataSource = new EncryptedDataSource();
        dataSource.setPassword(EncryptDecrypt.cipherPassword("secret"));

        assertEquals("secret", dataSource.getPoolProperties().getPassword());
    }

    @Test
    void dataSourceKeepsRawPassword() {
        EncryptedDataSource dataSource = new EncryptedDataSource();
        dataSource.setPassword("plain");

        // Unlike decipherPassword with an unknown prefix, the data source keeps a value it does
        // not treat as ciphered.
        assertEquals("plain", dataSource.getPoolProperties().getPassword());
    }
}
