/*
 * Holds WSS4J Merlin crypto instances keyed by the keystore UUID of the DTO they were built from,
 * and maps CPA ids onto those keys so several CPAs can share one instance. The first registration
 * of a UUID builds a Merlin from the DTO's keystore and optional truststore. A later registration
 * with the same UUID reloads the stores into the existing instance, but only when the DTO differs
 * from the stored one. Lookups go from CPA id to CryptoId to Merlin, and unregistering a CPA
 * removes the provider once no other CPA refers to it.
 */
package org.vellevel.ebms.as4.internal.routes.security;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.wss4j.common.crypto.Merlin;
import org.apache.wss4j.common.ext.WSSecurityException;
import org.apache.xml.security.Init;
import org.vellevel.ebms.security.MultiCryptoProvider;

public class MultiCryptoProviderImpl implements MultiCryptoProvider {

    private static final Logger LOGGER = LogManager.getLogger(MultiCryptoProviderImpl.class);

    public static final String MERLIN_CRYPTO_PROVIDER_NAME = "org.apache.ws.security.components.crypto.Merlin";

    /**
     * The DTO and provider maps hold the same keys, because addNewProvider and deleteProvider add
     * and remove both together. The stored DTO is what updateProviderIfChanged compares an
     * incoming DTO against.
     */
    protected Map<CryptoId, UserCryptoDTO> registeredDTOs = new HashMap<CryptoId, UserCryptoDTO>();
    protected Map<CryptoId, Merlin> registeredProviders = new HashMap<CryptoId, Merlin>();

    /**
     * Many CPA ids may point to one CryptoId. unregisterCpaForProvider scans these values to
     * decide whether a provider is still in use.
     */
    private final Map<String, CryptoId> cryptoForCpa = new HashMap<String, CryptoId>();

    @Override
    public Merlin getCryptoProvider(String cpaId) {
        CryptoId cryptoId = cryptoForCpa.get(cpaId);
        if (cryptoId == null ) {
            throw new IllegalArgumentException("No crypto (keystores/truststores) registered for CPA ID " + cpaId);
        }
        // A CPA whose provider was dropped through unregisterProvider still has its mapping, so
        // the get below returns null for it instead of throwing.
        LOGGER.debug("CryptoProvider requested for Cpa " + cpaId + ". Will return CryptoProvider " + cryptoId + ".");
        return registeredProviders.get(cryptoId);
    }

    @Override
    public void registerProviderForCpa(String cpaId, UserCryptoDTO receivedCryptoDTO) throws WSSecurityException, IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException {

        // The id depends only on the keystore UUID, so two CPAs sending DTOs with the same UUID
        // share one Merlin, and a differing later DTO overwrites the stores for both.
        final CryptoId cryptoId = extractId(receivedCryptoDTO);
        LOGGER.debug("Register CryptoProvider " + cryptoId + " for Cpa " + cpaId + ".");

        if (!registeredDTOs.containsKey(cryptoId)) {
            addNewProvider(receivedCryptoDTO, cryptoId);
        } else {
            updateProviderIfChanged(receivedCryptoDTO, cryptoId);
        }

        // Register reference from CPA -> registered provider.
        cryptoForCpa.put(cpaId, cryptoId);
    }

    /**
     * Unlike getCryptoProvider, an unknown CPA gives false rather than an exception.
     */
    public boolean isPrivateKeyAvailableUsingCpaId(String cpaId, String identifier, String password) {
        CryptoId cryptoId = cryptoForCpa.get(cpaId);
        if (cryptoId == null) {
            return false;
        }
        LOGGER.debug("Looking up private key found for cpaId=" + cpaId + ", identifier=" + identifier);
        return isPrivateKeyAvailable(cryptoId, identifier, password);
    }

    public boolean isPrivateKeyAvailableUsingKeyStoreId(String keyStoreId, String identifier, String password) {
        // Bypasses the CPA mapping, so it also finds providers added through registerProvider with
        // no CPA attached.
        CryptoId cryptoId = new CryptoId(keyStoreId);
        LOGGER.debug("Looking up private key found for keyStoreId=" + keyStoreId + ", identifier=" + identifier);
        return isPrivateKeyAvailable(cryptoId, identifier, password);
    }

    private boolean isPrivateKeyAvailable(CryptoId cryptoId, String identifier, String password) {
        Merlin merlin = registeredProviders.get(cryptoId);
        if (merlin == null) {
            return false;
        }
        try {
            // A null key and a WSSecurityException, for example from a wrong password, both end up
            // as false.
            PrivateKey privateKey = merlin.getPrivateKey(identifier, password);
            return privateKey != null;
        } catch (WSSecurityException e) {
            LOGGER.debug("No private key found!",e);
            return false;
        }
    }

    @Override
    public void unregisterCpaForProvider(String cpaId) {
        if (cryptoForCpa.containsKey(cpaId)) {
            LOGGER.debug("Unregister cpa " + cpaId + " from CryptoProvider.");
            CryptoId cryptoId = cryptoForCpa.get(cpaId);
            // The CPA is removed before the values check so that it is not counted as a remaining
            // user. Example: CPAs A and B share id X; removing A keeps X, and removing B then
            // deletes X.
            cryptoForCpa.remove(cpaId);
            if (!cryptoForCpa.values().contains(cryptoId)) {
                LOGGER.debug("Cpa " + cpaId + " was last one associated to CryptoProvider with Id " + cryptoId + ". CryptoProvider will be removed.");
                deleteProvider(cryptoId);
            }
        } else {
            LOGGER.warn("No crypto (keystores/truststores) registered for CPA ID" + cpaId);
        }
    }

    private void addNewProvider(UserCryptoDTO receivedCryptoDTO, CryptoId cryptoId) throws WSSecurityException, IOException {
        LOGGER.debug("Add new CryptoProvider " + cryptoId + ".");
        Merlin provider = createCryptoInstance(receivedCryptoDTO);
        registeredDTOs.put(cryptoId, receivedCryptoDTO);
        registeredProviders.put(cryptoId, provider);
    }

    public static Merlin createCryptoInstance(UserCryptoDTO userCryptoDTO) throws WSSecurityException, IOException {
        Properties props = new Properties();

        // Merlin is configured here through properties that take a file path, so the DTO's
        // keystore stream is copied to a temp file first.
        File keyStoreTempFile = File.createTempFile("as4-gateway","keystore");
        IOUtils.copy(userCryptoDTO.getKeyStore(), new FileOutputStream(keyStoreTempFile));

        props.setProperty("org.apache.ws.security.crypto.provider", MERLIN_CRYPTO_PROVIDER_NAME);
        // The keystore type is fixed to jks on this path, whereas setKeyStore uses the type the
        // DTO reports.
        props.setProperty("org.apache.wss4j.crypto.merlin.keystore.type", "jks");
        props.setProperty("org.apache.wss4j.crypto.merlin.keystore.password", userCryptoDTO.getKeyStorePassword());
        props.setProperty("org.apache.wss4j.crypto.merlin.keystore.file", keyStoreTempFile.getAbsolutePath());

        // Without a truststore no truststore properties are set, and Merlin runs with only the
        // keystore.
        if (userCryptoDTO.hasTrustStore()) {
            File trustStoreTempFile = File.createTempFile("as4-gateway", "truststore");
            IOUtils.copy(userCryptoDTO.getTrustStore(), new FileOutputStream(trustStoreTempFile));
            props.setProperty("org.apache.wss4j.crypto.merlin.truststore.password", userCryptoDTO.getTrustStorePassword());
            props.setProperty("org.apache.wss4j.crypto.merlin.truststore.file", trustStoreTempFile.getAbsolutePath());
            props.setProperty("org.apache.wss4j.crypto.merlin.truststore.type", "jks");
        }

        // Apache XML Security initialisation is JVM-wide, and the check avoids running it again on
        // every new provider.
        if (!Init.isInitialized()) {
            Init.init();
        }

        // The null argument passes no password encryptor, so the plain passwords set above are
        // used.
        return new Merlin(props, MultiCryptoProviderImpl.class.getClassLoader(), null);
    }


    private void deleteProvider(CryptoId cryptoId) {
        LOGGER.debug("Remove CryptoProvider registered with cryptoId " + cryptoId + ".");
        // Precondition: cryptoId must be registered, otherwise merlin is null and the next call
        // throws NullPointerException.
        Merlin merlin = registeredProviders.get(cryptoId);
        // Clearing the stores also empties the instance for any caller still holding a reference
        // obtained earlier.
        merlin.setTrustStore(null);
        merlin.setKeyStore(null);
        registeredProviders.remove(cryptoId);
        registeredDTOs.remove(cryptoId);
    }

    private CryptoId extractId(UserCryptoDTO cryptoSetup) {
        return new CryptoId(cryptoSetup.getKeystoreUUID());
    }

    private void setKeyStore(Merlin merlin, UserCryptoDTO dto) throws WSSecurityException, KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        // The store is rebuilt from the DTO's stream and password; a wrong password or type makes
        // load throw, and the existing store is left in place.
        KeyStore keyStore = KeyStore.getInstance(dto.getKeyStoreType());
        keyStore.load(dto.getKeyStore(), dto.getKeyStorePassword().toCharArray());
        merlin.setKeyStore(keyStore);
    }

    private void setTrustStore(Merlin merlin, UserCryptoDTO dto) throws WSSecurityException, KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        KeyStore trustStore = KeyStore.getInstance(dto.getTrustStoreType());
        trustStore.load(dto.getTrustStore(), dto.getTrustStorePassword().toCharArray());

        merlin.setTrustStore(trustStore);
    }

    private void updateProvider(Merlin merlin, UserCryptoDTO receivedCryptoDTO) throws WSSecurityException, CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        LOGGER.debug("Update CryptoProvider " + extractId(receivedCryptoDTO) + ".");
        setKeyStore(merlin, receivedCryptoDTO);
        // If the new DTO has no truststore, the truststore loaded earlier stays on the instance.
        if (receivedCryptoDTO.hasTrustStore()) {
            setTrustStore(merlin, receivedCryptoDTO);
        }
    }

    private void updateProviderIfChanged(UserCryptoDTO receivedCryptoDTO, CryptoId cryptoId) throws WSSecurityException, CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        UserCryptoDTO existingDTO = registeredDTOs.get(cryptoId);

        LOGGER.debug("Check if CryptoProvider " + extractId(existingDTO) + " needs to be updated.");

        // Update only if received DTO is different than DTO registered with given cryptoId.
        if (!existingDTO.equals(receivedCryptoDTO)) {
            // The same Merlin object is updated in place, so references handed out earlier see the
            // new stores.
            Merlin merlin = registeredProviders.get(cryptoId);
            updateProvider(merlin, receivedCryptoDTO);
            // The DTO is replaced only after the update succeeds. If the truststore load throws,
            // the keystore may already be new while the old DTO remains, so the next equal-DTO
            // call will try the update again.
            registeredDTOs.put(cryptoId, receivedCryptoDTO);
        }
    }

    /**
     * Only the provider and its DTO are removed; CPA mappings to this id remain.
     */
    @Override
    public void unregisterProvider(CryptoId cryptoId) {
        deleteProvider(cryptoId);
    }

    /**
     * Works like registerProviderForCpa but records no CPA, so unregisterCpaForProvider never
     * removes this provider unless a CPA is later mapped to it.
     */
    @Override
    public void registerProvider(UserCryptoDTO cryptoDTO) throws Exception {
        final CryptoId cryptoId = extractId(cryptoDTO);
        LOGGER.debug("Register CryptoProvider " + cryptoId);
        if (!registeredDTOs.containsKey(cryptoId)) {
            addNewProvider(cryptoDTO, cryptoId);
        } else {
            updateProviderIfChanged(cryptoDTO, cryptoId);
        }
    }

    @Override
    public Merlin getCryptoProvider(CryptoId cryptoId) {
        // Unlike the CPA lookup, an unknown id is reported here by an exception, never by a null
        // return.
        Merlin provider = registeredProviders.get(cryptoId);
        if (provider == null ) {
            throw new IllegalArgumentException("No crypto (keystores/truststores) registered for crypto id " + cryptoId);
        }
        return provider;
    }

}
