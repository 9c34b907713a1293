/*
 * Checks how MultiCryptoProviderImpl shares one keystore entry among CPAs. Registering the same
 * UserCryptoDTO for two CPA ids yields one Merlin instance, and the entry lives until the last CPA
 * using it is unregistered. Lookups for an unregistered or unknown CPA throw
 * IllegalArgumentException.
 */
package org.vellevel.ebms.as4.internal.routes.security;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.wss4j.common.crypto.Merlin;
import org.junit.jupiter.api.Test;
import org.vellevel.ebms.security.MultiCryptoProvider.UserCryptoDTO;

class MultiCryptoProviderImplTest {

    private final MultiCryptoProviderImpl provider = new MultiCryptoProviderImpl();

    @Test
    void sharedKeystoreServesCpasUntilLastIsUnregistered() throws Exception {
        byte[] jks = Files.readAllBytes(Path.of("stubs/example/connector.jks"));
        // The same bytes and password serve as key store and trust store under id ks-1.
        UserCryptoDTO dto = new UserCryptoDTO("ks-1", jks, "changeit", "JKS", jks, "changeit", "JKS");
        provider.registerProviderForCpa("cpa-a", dto);
        Merlin merlin = provider.getCryptoProvider("cpa-a");
        provider.registerProviderForCpa("cpa-b", dto);

        assertNotNull(merlin);
        // The second registration reuses the first one's Merlin rather than loading another.
        assertSame(merlin, provider.getCryptoProvider("cpa-b"));
        assertTrue(provider.isPrivateKeyAvailableUsingCpaId("cpa-a", "connector", "changeit"));

        // Unregistering cpa-a leaves ks-1 serving cpa-b with the same instance.
        provider.unregisterCpaForProvider("cpa-a");
        assertThrows(IllegalArgumentException.class, () -> provider.getCryptoProvider("cpa-a"));
        assertSame(merlin, provider.getCryptoProvider("cpa-b"));
        assertTrue(provider.isPrivateKeyAvailableUsingCpaId("cpa-b", "connector", "changeit"));

        provider.unregisterCpaForProvider("cpa-b");
        assertThrows(IllegalArgumentException.class, () -> provider.getCryptoProvider("cpa-b"));
        // Once the last CPA is gone, ks-1 itself no longer finds the private key.
        assertFalse(provider.isPrivateKeyAvailableUsingKeyStoreId("ks-1", "connector", "changeit"));
    }

    @Test
    void unknownCpaIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> provider.getCryptoProvider("unknown"));
    }
}
