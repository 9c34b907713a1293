/*
 * Declares how WSS4J Merlin cryptos are looked up and registered. Lookups go by CPA id or by
 * CryptoId. A CPA is attached to a provider through a UserCryptoDTO and detached by its id, and
 * whole providers are added or removed. The two nested value types carry the key that names a
 * provider and the keystore material that builds one.
 */
package org.vellevel.ebms.security;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Objects;

import org.apache.wss4j.common.crypto.Merlin;
import org.apache.wss4j.common.ext.WSSecurityException;

/**
 * Holds one WSS4J crypto per keystore, shared by the CPAs registered for it.
 */
public interface MultiCryptoProvider {

    Merlin getCryptoProvider(String cpaId);

    Merlin getCryptoProvider(CryptoId cryptoId);

    void registerProviderForCpa(String cpaId, UserCryptoDTO cryptoDTO) throws WSSecurityException, IOException,
            CertificateException, NoSuchAlgorithmException, KeyStoreException;

    void unregisterCpaForProvider(String cpaId);

    void registerProvider(UserCryptoDTO cryptoDTO) throws Exception;

    void unregisterProvider(CryptoId cryptoId);

    /**
     * Identifies a registered crypto by its keystore UUID.
     */
    final class CryptoId {

        /**
         * This is the only identity field: two ids with the same UUID text, or both null, are
         * equal and hash alike, so CryptoId can serve as a map key.
         */
        private final String keystoreUUID;

        public CryptoId(String keystoreUUID) {
            this.keystoreUUID = keystoreUUID;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof CryptoId && Objects.equals(keystoreUUID, ((CryptoId) o).keystoreUUID);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(keystoreUUID);
        }

        @Override
        public String toString() {
            // Returns the bare UUID, or null when the id was built with null.
            return keystoreUUID;
        }
    }

    /**
     * A keystore and an optional truststore, with their passwords and types, as the host hands
     * them in.
     */
    final class UserCryptoDTO {

        private final String keystoreUUID;
        /**
         * The arrays are kept as passed in without copying, so changing the caller's array later
         * changes this object's content, equality and hash code.
         */
        private final byte[] keyStore;
        private final String keyStorePassword;
        private final String keyStoreType;
        private final byte[] trustStore;
        private final String trustStorePassword;
        private final String trustStoreType;

        public UserCryptoDTO(String keystoreUUID, byte[] keyStore, String keyStorePassword, String keyStoreType,
                             byte[] trustStore, String trustStorePassword, String trustStoreType) {
            this.keystoreUUID = keystoreUUID;
            this.keyStore = keyStore;
            this.keyStorePassword = keyStorePassword;
            this.keyStoreType = keyStoreType;
            this.trustStore = trustStore;
            this.trustStorePassword = trustStorePassword;
            this.trustStoreType = trustStoreType;
        }

        public String getKeystoreUUID() {
            return keystoreUUID;
        }

        /**
         * Each call wraps the bytes in a new stream, so the keystore can be read more than once; a
         * null keyStore makes this call fail.
         */
        public InputStream getKeyStore() {
            return new ByteArrayInputStream(keyStore);
        }

        public String getKeyStorePassword() {
            return keyStorePassword;
        }

        public String getKeyStoreType() {
            return keyStoreType;
        }

        /**
         * Callers should check this before getTrustStore, which wraps the array directly and fails
         * when no truststore was given.
         */
        public boolean hasTrustStore() {
            return trustStore != null;
        }

        public InputStream getTrustStore() {
            return new ByteArrayInputStream(trustStore);
        }

        public String getTrustStorePassword() {
            return trustStorePassword;
        }

        public String getTrustStoreType() {
            return trustStoreType;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof UserCryptoDTO)) {
                return false;
            }
            UserCryptoDTO other = (UserCryptoDTO) o;
            // Byte arrays are compared by content, so two DTOs built from separate copies of the
            // same files, with equal passwords and types, are equal.
            return Objects.equals(keystoreUUID, other.keystoreUUID) && Arrays.equals(keyStore, other.keyStore)
                    && Objects.equals(keyStorePassword, other.keyStorePassword)
                    && Objects.equals(keyStoreType, other.keyStoreType) && Arrays.equals(trustStore, other.trustStore)
                    && Objects.equals(trustStorePassword, other.trustStorePassword)
                    && Objects.equals(trustStoreType, other.trustStoreType);
        }

        @Override
        public int hashCode() {
            // Array hashes are taken by content to match equals, so equal DTOs give equal hash
            // codes.
            return Objects.hash(keystoreUUID, Arrays.hashCode(keyStore), keyStorePassword, keyStoreType,
                    Arrays.hashCode(trustStore), trustStorePassword, trustStoreType);
        }
    }
}
