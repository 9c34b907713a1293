/*
 * Encrypts and decrypts password strings with AES-GCM, producing text that carries its own format
 * marker. canProcess and getType both rest on the prefix, cipherPassword adds it, and
 * decipherPassword strips it before splitting the IV from the ciphertext. The caller supplies the
 * SecureRandom that produces every IV.
 */
package org.vellevel.ebms.messaging.internal.cipherdecipher;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * The current format: "AESGCM-" followed by Base64 of a fresh random 12-byte IV and the
 * AES/GCM/NoPadding ciphertext with a 128-bit tag, from the JDK's own provider.
 */
public class AESGCMProcessor implements CipherProcessor, DecipherProcessor {

    public static final String AESGCM_PREFIX = "AESGCM-";

    private static final String CIPHER_TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;

    private final SecureRandom secureRandom;

    AESGCMProcessor(SecureRandom secureRandom) {
        this.secureRandom = secureRandom;
    }

    @Override
    public String cipherPassword(String data, SecretKey secretKey) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException,
            BadPaddingException {
        byte[] iv = new byte[IV_LENGTH];
        // A new IV on each call keeps two encryptions under one key from sharing an IV, which GCM
        // requires.
        secureRandom.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
        byte[] cipherText = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
        // The layout is IV, then ciphertext with the tag at its end. Example: a 5-byte password
        // gives 5 + 16 tag bytes, plus 12 IV bytes, for 33 bytes; Base64 turns these into 44
        // characters, or 51 with the prefix.
        byte[] ivAndCipherText = ByteBuffer.allocate(IV_LENGTH + cipherText.length).put(iv).put(cipherText).array();
        return AESGCM_PREFIX + Base64.getEncoder().encodeToString(ivAndCipherText);
    }

    @Override
    public boolean canProcess(String cipheredPassword) {
        return cipheredPassword.startsWith(AESGCM_PREFIX);
    }

    @Override
    public String getType() {
        return AESGCM_PREFIX;
    }

    @Override
    public String decipherPassword(String cipheredData, SecretKey secretAesKey) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException,
            BadPaddingException {
        byte[] ivAndCipherText = Base64.getDecoder().decode(cipheredData.substring(AESGCM_PREFIX.length()));
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        // The first 12 decoded bytes are the IV and the rest is ciphertext plus tag. A wrong key
        // or altered text fails the tag check in doFinal, which throws instead of returning wrong
        // plaintext.
        cipher.init(Cipher.DECRYPT_MODE, secretAesKey, new GCMParameterSpec(TAG_LENGTH_BITS, ivAndCipherText, 0, IV_LENGTH));
        byte[] plainText = cipher.doFinal(ivAndCipherText, IV_LENGTH, ivAndCipherText.length - IV_LENGTH);
        return new String(plainText, StandardCharsets.UTF_8);
    }
}
