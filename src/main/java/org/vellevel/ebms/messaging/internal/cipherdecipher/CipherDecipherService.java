/*
 * Sends ciphering to one processor and deciphering to the first registered processor that
 * recognises the input. Every checked JCA exception becomes a CipherDecipherException marked as a
 * configuration or runtime error. Before deciphering, it installs the BouncyCastle provider if no
 * provider of that name is present, since the legacy processor asks for "BC" by name.
 */
package org.vellevel.ebms.messaging.internal.cipherdecipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class CipherDecipherService {

    private final List<DecipherProcessor> decipherProcessorList;
    private final CipherProcessor cipherProcessor;

    /**
     * Instances built this way share the configuration's static list and processors.
     */
    public CipherDecipherService() {
        this(CipherDecipherHandlerConfiguration.getDecipherProcessors(),
                CipherDecipherHandlerConfiguration.getCipherProcessor());
    }

    private CipherDecipherService(List<DecipherProcessor> decipherProcessorList, CipherProcessor cipherProcessor) {
        this.decipherProcessorList = decipherProcessorList;
        this.cipherProcessor = cipherProcessor;
    }

    public String cipherPassword(String data, SecretKey secretKey) {
        try {
            // Key and algorithm setup failures count as configuration errors; block, padding,
            // buffer and provider failures count as runtime errors.
            return cipherProcessor.cipherPassword(data, secretKey);
        } catch (InvalidAlgorithmParameterException | InvalidKeyException | NoSuchPaddingException |
                NoSuchAlgorithmException e) { // Configuration error
            throw new CipherDecipherException("Unable to cipher the password due to configuration error: "
                    + e.getMessage(), e);
        } catch (IllegalBlockSizeException | BadPaddingException | ShortBufferException | NoSuchProviderException e) {
            throw new CipherDecipherException("Unable to cipher the password due to runtime error: "
                    + e.getMessage(), e);
        }
    }

    /**
     * One instance for the class, added to Security by the first decipher call that finds no
     * provider of that name.
     */
    private static final BouncyCastleProvider BOUNCY_CASTLE_PROVIDER = new BouncyCastleProvider();

    public String decipherPassword(String cipheredData, SecretKey secretAesKey) {
        try {
            // Be sure to have the provider needed to make the decipher work
            if (Security.getProvider(BOUNCY_CASTLE_PROVIDER.getName()) == null) {
                Security.addProvider(BOUNCY_CASTLE_PROVIDER);
            }

            // The first match is final: a processor that accepts a value but then fails does not
            // fall back to the next one. Example: "AES-..." is offered to AESGCMProcessor first
            // and reaches the legacy processor only if that one declines it.
            for (DecipherProcessor decipherProcessor : decipherProcessorList) {
                if (decipherProcessor.canProcess(cipheredData)) {
                    return decipherProcessor.decipherPassword(cipheredData, secretAesKey);
                }
            }

            // If the cipheredData does not match with the registered decipherers then the decipher is not supported
            throw new CipherDecipherException("Unable to decipher the ciphered password due to no matching algorithm found");
        } catch (InvalidAlgorithmParameterException | InvalidKeyException | NoSuchPaddingException |
                NoSuchAlgorithmException | NoSuchProviderException e) { // Configuration error
            throw new CipherDecipherException("Unable to decipher the password due to configuration error: "
                    + e.getMessage(), e);
        } catch (IllegalBlockSizeException | BadPaddingException | ShortBufferException e) {
            throw new CipherDecipherException("Unable to decipher the password due to runtime error: "
                    + e.getMessage(), e);
        }
    }

}
