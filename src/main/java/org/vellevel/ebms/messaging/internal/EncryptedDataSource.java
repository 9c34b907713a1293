/*
 * Tomcat pool DataSource whose password setter accepts either plain text or a prefixed ciphered
 * value. It deciphers the prefixed value through EncryptDecrypt before storing it in the pool
 * configuration.
 */
package org.vellevel.ebms.messaging.internal;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.vellevel.ebms.messaging.internal.cipherdecipher.AESGCMLegacyProcessor;
import org.vellevel.ebms.messaging.internal.cipherdecipher.AESGCMProcessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DataSource which deciphers AES-ciphered passwords before setting them.
 */
public class EncryptedDataSource extends DataSource {

    private static final Logger logger = LoggerFactory.getLogger(EncryptedDataSource.class);

    @Override
    public void setPassword(String password) {
        logger.info("Entry: set database password");
        // Only these two processor prefixes trigger deciphering. A value that fails to decipher
        // reaches the pool as "", because EncryptDecrypt swallows the error.
        if (password.startsWith(AESGCMLegacyProcessor.AES_PREFIX) || password.startsWith(AESGCMProcessor.AESGCM_PREFIX)) {
            logger.debug("Deciphering database password");
            super.setPassword(EncryptDecrypt.decipherPassword(password));
        } else{
            logger.debug("Set raw password");
            super.setPassword(password);
        }
        logger.info("Exit: set database password");
    }

}
