/*
 * Deciphers passwords in the older "AES-" format by stripping the prefix, Base64-decoding the rest
 * and decrypting it with AES/GCM from the "BC" provider under a fixed eight-byte IV. It is
 * registered after AESGCMProcessor, so it only sees values that processor declines. It relies on
 * CipherDecipherService having installed the BouncyCastle provider first.
 */
package org.vellevel.ebms.messaging.internal.cipherdecipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AESGCMLegacyProcessor implements DecipherProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(AESGCMLegacyProcessor.class);

    public static final String AES_PREFIX = "AES-";

    private static final String CIPHER_TRANSFORMATION = "AES/GCM/NoPadding";
    private static final String CIPHER_PROVIDER = "BC";
    /**
     * Used as the IV on every decipher call.
     */
    protected static final byte[] NULL_BYTE_BLOCK8 = {0, 0, 0, 0, 0, 0, 0, 0};

    private final Base64CipherDecryptor base64CipherDecryptor;

    /**
     * Package-private: CipherDecipherHandlerConfiguration supplies the shared decryptor.
     */
    AESGCMLegacyProcessor(Base64CipherDecryptor base64CipherDecryptor) {
        this.base64CipherDecryptor = base64CipherDecryptor;
    }

    @Override
    public boolean canProcess(String cipheredPassword) {
        return cipheredPassword.startsWith(AES_PREFIX);
    }

    @Override
    public String getType() {
        return AES_PREFIX;
    }

    @Override
    public String decipherPassword(String cipheredPassword, SecretKey secretKey) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException,
            NoSuchProviderException, ShortBufferException, InvalidAlgorithmParameterException {
        LOGGER.debug("Entry: deciphering password using legacy AESGCM algorithm");
        var cipher = Cipher.getInstance(CIPHER_TRANSFORMATION, CIPHER_PROVIDER);
        // The cipher must be initialised here in decrypt mode, because the decryptor only calls
        // update and doFinal on it.
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(NULL_BYTE_BLOCK8));
        // Example: "AES-abcd" leaves "abcd", which the decryptor Base64-decodes before running the
        // cipher.
        var base64CipherText = cipheredPassword.substring(AES_PREFIX.length());
        return base64CipherDecryptor.getBase64DecodedString(base64CipherText, cipher);
    }
}
