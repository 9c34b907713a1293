/*
 * Turns the CPA XML in the VellevelCPA header into a validated PartnerAgreement. process
 * unmarshals the XML, requires exactly one agreement, applies the optional private key password,
 * and validates the result. It then overwrites the VellevelCPA header with the object and stores
 * the agreement and its id as both headers and exchange properties. Later steps read it from
 * either place, OutboundEbmsProcessor from the header and RetryCondition from the property.
 */
package org.vellevel.ebms.as4.internal.routes;

import java.util.List;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.vellevel.ebms.EbmsException;
import org.vellevel.ebms.cpa.PartnerAgreement;
import org.vellevel.ebms.cpa.PartnerAgreements;
import org.vellevel.ebms.cpa.serialization.PartnerAgreementsMarshaller;
import org.vellevel.ebms.cpa.validation.CpaValidator;

public class SetCpaProcessor implements Processor{

    private static final Logger LOGGER = LogManager.getLogger(SetCpaProcessor.class);
    private final PartnerAgreementsMarshaller marshaller;

    public SetCpaProcessor(PartnerAgreementsMarshaller cpaMarshaller){
        this.marshaller = cpaMarshaller;
    }

    @Override
    public void process(Exchange exchange) throws Exception {
        String agreementAsXml = exchange.getIn().getHeader("VellevelCPA", String.class);
        String privateKeyPassword = exchange.getIn().getHeader("VellevelPrivateKeyPassword", String.class);
        PartnerAgreement agreement = getPartnerAgreement(agreementAsXml);
        // The password is applied before validation, so the validator checks the agreement as it
        // will be used.
        addPrivateKeyPassword(privateKeyPassword, agreement);
        validate(agreement);

        exchange.getIn().setHeader("VellevelCPA", agreement);
        exchange.getIn().setHeader("VellevelCPAId", agreement.getId());
        exchange.setProperty("VellevelCPA", agreement);
        exchange.setProperty("VellevelCPAId", agreement.getId());
    }

    private void addPrivateKeyPassword(final String privateKeyPassword, final PartnerAgreement agreement) {
        if(privateKeyPassword != null){
            // Expects the agreement to have security and X509 sections whenever a password header
            // is given.
            agreement.getSecurity().getX509().setPrivateKeyPassword(privateKeyPassword);
        }
    }

    private PartnerAgreement getPartnerAgreement(final String agreementAsString)
            throws Exception {
        // Null, empty or whitespace-only XML is rejected before unmarshalling.
        if(StringUtils.isBlank(agreementAsString)) {
            LOGGER.debug("No cpa given!");
            throw new IllegalArgumentException("No cpa given!");
        }


        PartnerAgreements partnerAgreements = marshaller.unmarshall(agreementAsString);
        List<PartnerAgreement> agreements = partnerAgreements.getPartnerAgreements();

        // Zero agreements and two or more are both rejected with the same
        // IllegalArgumentException.
        if(agreements.size() != 1){
            LOGGER.debug("Multiple or no cpas are given. Expected is one!");
            throw new IllegalArgumentException("Multiple or no cpas are given. Expected is one!");
        }

        return agreements.get(0);
    }

    private void validate(PartnerAgreement agreement) throws EbmsException {
        CpaValidator validator = new CpaValidator();
        validator.validate(agreement);
    }

}
