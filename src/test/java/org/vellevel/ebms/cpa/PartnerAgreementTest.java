/*
 * Reads partner agreement XML through PartnerAgreementsMarshaller and checks the resulting model
 * and its security answers. It also shows the marshaller refusing malformed XML and classes
 * outside the agreement model, and runs CpaValidator on agreements with and without a protocol
 * address. cpa assembles one agreement from fixed parts and three swappable fragments, and read
 * returns the first agreement of the result.
 */
package org.vellevel.ebms.cpa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.security.ForbiddenClassException;

import org.junit.jupiter.api.Test;
import org.vellevel.ebms.EbmsException;
import org.vellevel.ebms.MessageType;
import org.vellevel.ebms.cpa.pmode.RetryParameter;
import org.vellevel.ebms.cpa.pmode.SendReceipt;
import org.vellevel.ebms.cpa.serialization.PartnerAgreementsMarshaller;
import org.vellevel.ebms.cpa.validation.CpaValidator;

class PartnerAgreementTest {

    private static final String PROTOCOL = "<protocol><address>http://partner/as4</address></protocol>";
    /**
     * Initiator authorization with a user, a password and a digest flag.
     */
    private static final String INITIATOR = "<initiator><authorization><username>u</username><password>p</password>"
            + "<digest>true</digest></authorization></initiator>";
    /**
     * The signature names partner as validation certificate and connector as signing key, with
     * encryption switched on.
     */
    private static final String X509 = "<x509><signature><signatureValidationCertificate>partner</signatureValidationCertificate>"
            + "<signingKeyAlias>connector</signingKeyAlias></signature><encryption>true</encryption>"
            + "<privateKeyPassword>changeit</privateKeyPassword></x509>";

    private final PartnerAgreementsMarshaller marshaller = new PartnerAgreementsMarshaller();

    /**
     * Each fragment may be "" to leave that element out; the retry parameters are fixed at
     * maxretries 2 and period 10.
     */
    private static String cpa(String protocol, String initiator, String x509) {
        return "<partnerAgreements><partnerAgreement><id>cpa-1</id><agreement>urn:agreement:cpa-1</agreement>" + protocol
                + initiator + "<businessInfo><service><service>urn:example:orders</service><type>urn:example</type></service>"
                + "<action>deliver</action></businessInfo><receptionAwareness><retry>true</retry><retryParameters>"
                + "<parameter name=\"maxretries\">2</parameter><parameter name=\"period\">10</parameter></retryParameters>"
                + "</receptionAwareness><security><sendReceiptReplyPattern>Response</sendReceiptReplyPattern>" + x509
                + "</security></partnerAgreement></partnerAgreements>";
    }

    private PartnerAgreement read(String xml) {
        return marshaller.unmarshall(xml).getPartnerAgreements().get(0);
    }

    @Test
    void securedCpaIsRead() {
        PartnerAgreement agreement = read(cpa(PROTOCOL, INITIATOR, X509));

        assertEquals("cpa-1", agreement.getId());
        assertEquals("http://partner/as4", agreement.getProtocol().getAddress());
        assertEquals("urn:example:orders", agreement.getBusinessInfo().getService().getService());
        assertEquals("deliver", agreement.getBusinessInfo().getAction());
        // Retry parameters are kept as strings keyed by the RetryParameter enum, so period reads
        // back as "10".
        assertEquals("10", agreement.getReceptionAwareness().getRetryParameters().get(RetryParameter.period));
        assertEquals(SendReceipt.ReplyPatternType.Response, agreement.getSecurity().getSendReceiptReplyPattern());
        assertEquals("partner", agreement.getSecurity().getX509().getSignature().getSignatureValidationCertificate());
        assertTrue(agreement.requiresSignature(MessageType.USER_MESSAGE));
        // Encryption is required for user messages but not for signal messages.
        assertTrue(agreement.requiresEncryption(MessageType.USER_MESSAGE));
        assertFalse(agreement.requiresEncryption(MessageType.SIGNAL_MESSAGE));
        // True with the initiator and X.509 parts present; the next test shows it false with both
        // left out.
        assertTrue(agreement.hasResponderSecurityToken());
    }

    @Test
    void cpaWithoutX509OrInitiatorNeedsNoSecurity() {
        PartnerAgreement agreement = read(cpa(PROTOCOL, "", ""));

        assertFalse(agreement.requiresSignature(MessageType.USER_MESSAGE));
        assertFalse(agreement.requiresEncryption(MessageType.USER_MESSAGE));
        assertFalse(agreement.hasResponderSecurityToken());
    }

    @Test
    void malformedCpaThrows() {
        // An unclosed document fails inside XStream instead of giving a partial agreement.
        assertThrows(XStreamException.class, () -> marshaller.unmarshall("<partnerAgreements><partnerAgreement>"));
    }

    @Test
    void foreignTypesAreRefused() {
        // A foreign top-level element and a class attribute naming java.io.File inside an
        // otherwise valid agreement are both refused by their class.
        assertThrows(ForbiddenClassException.class, () -> marshaller.unmarshall("<java.io.File>/tmp</java.io.File>"));
        assertThrows(ForbiddenClassException.class, () -> marshaller.unmarshall(
                cpa(PROTOCOL, "", "").replace("<id>", "<id class=\"java.io.File\">")));
    }

    @Test
    void validatorRejectsCpaWithoutProtocolAddress() {
        CpaValidator validator = new CpaValidator();
        // Validating a complete agreement returns normally.
        validator.validate(read(cpa(PROTOCOL, "", "")));

        // With the protocol element left out, the validator throws EBMS:0004 with a message naming
        // the agreement id and the missing protocol address.
        EbmsException e = assertThrows(EbmsException.class, () -> validator.validate(read(cpa("", "", ""))));
        assertEquals("EBMS:0004", e.getEbmsError().getErrorCode());
        assertTrue(e.getMessage().contains("cpa-1") && e.getMessage().contains("protocol address"), e.getMessage());
    }
}
