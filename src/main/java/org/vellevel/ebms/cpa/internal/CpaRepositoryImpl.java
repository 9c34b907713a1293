package org.vellevel.ebms.cpa.internal;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.vellevel.ebms.cpa.PartnerAgreement;

/**
 * In-memory store of the CPAs the input connector checks received messages against.
 */
public class CpaRepositoryImpl {

    private final Map<String, PartnerAgreement> agreements = new ConcurrentHashMap<>();

    /**
     * An agreement whose id is already held replaces the old one. A non-null password is set on
     * every agreement that has an X509 section.
     */
    public void add(List<PartnerAgreement> partnerAgreements, String privateKeyPassword) {
        for (PartnerAgreement agreement : partnerAgreements) {
            if (privateKeyPassword != null && agreement.getSecurity() != null && agreement.getSecurity().getX509() != null) {
                agreement.getSecurity().getX509().setPrivateKeyPassword(privateKeyPassword);
            }
            agreements.put(agreement.getId(), agreement);
        }
    }

    public void remove(List<String> cpaIds) {
        cpaIds.forEach(agreements::remove);
    }

    public PartnerAgreement getPartnerAgreement(String cpaId) {
        return cpaId == null ? null : agreements.get(cpaId);
    }
}
