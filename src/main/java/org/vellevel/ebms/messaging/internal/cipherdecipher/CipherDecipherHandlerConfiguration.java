/*
 * Builds the processor singletons once at class load and hands the same ones to every
 * CipherDecipherService. One AESGCMProcessor is both the cipher processor and the first decipher
 * processor, and list order sets decipher priority.
 */
package org.vellevel.ebms.messaging.internal.cipherdecipher;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

final class CipherDecipherHandlerConfiguration {
    private CipherDecipherHandlerConfiguration() {}

    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private static final AESGCMProcessor AESGCM_PROCESSOR = new AESGCMProcessor(SECURE_RANDOM);

    private static final Base64CipherDecryptor BASE_64_CIPHER_DECRYPTOR = new Base64CipherDecryptor();

    /**
     * This field must stay below the three fields it uses, because static fields initialise in
     * text order and moving it up would register nulls.
     */
    private static final List<DecipherProcessor> DECIPHER_PROCESSOR_LIST = registerDecipherProcessors();

    static List<DecipherProcessor> getDecipherProcessors() {
        return DECIPHER_PROCESSOR_LIST;
    }

    private static List<DecipherProcessor> registerDecipherProcessors() {
        List<DecipherProcessor> decipherProcessorList = new ArrayList<>();
        decipherProcessorList.add(AESGCM_PROCESSOR);
        decipherProcessorList.add(new AESGCMLegacyProcessor(BASE_64_CIPHER_DECRYPTOR));
        return decipherProcessorList;
    }

    static CipherProcessor getCipherProcessor() {
        return AESGCM_PROCESSOR;
    }

}
