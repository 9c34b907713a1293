package org.vellevel.ebms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.activation.DataHandler;
import javax.mail.util.ByteArrayDataSource;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.vellevel.ebms.as4.internal.routes.security.MultiCryptoProviderImpl;
import org.vellevel.ebms.security.MultiCryptoProvider.UserCryptoDTO;

/**
 * The input connector's security check and CPA update jobs.
 */
class InboundSecurityCheckTest {

    private ConnectorFixture connector;

    @BeforeEach
    void start() throws Exception {
        connector = new ConnectorFixture();
        byte[] keystore = ConnectorFixture.example("connector.jks");
        UserCryptoDTO crypto = new UserCryptoDTO("keystore-1", keystore, ConnectorFixture.PASSWORD, "JKS",
                keystore, ConnectorFixture.PASSWORD, "JKS");
        MultiCryptoProviderImpl provider = connector.camel.getRegistry().lookupByNameAndType("multiCryptoProvider", MultiCryptoProviderImpl.class);
        provider.registerProviderForCpa("signed", crypto);
        provider.registerProviderForCpa("plain", crypto);
        updateCpa(false, "<partnerAgreements>" + ConnectorFixture.agreement("signed", "http://127.0.0.1:1/as4", "partner", "")
                + ConnectorFixture.agreement("plain", "http://127.0.0.1:1/as4", null, "") + "</partnerAgreements>", null);
    }

    @AfterEach
    void stop() throws Exception {
        connector.close();
    }

    private Message updateCpa(boolean outputConnector, String cpasToAdd, String idsToRemove) {
        Exchange exchange = connector.producer.send("direct:updateCpa", e -> {
            e.getIn().setHeader("VellevelIsOutputConnector", outputConnector);
            e.getIn().setHeader("JentratacpasToAdd", cpasToAdd);
            e.getIn().setHeader("JentratacpaIdsToRemove", idsToRemove);
            e.getIn().setHeader("VellevelPrivateKeyPassword", ConnectorFixture.PASSWORD);
        });
        return exchange.hasOut() ? exchange.getOut() : exchange.getIn();
    }

    private Exchange check(String cpaId, String message, String... attachments) {
        return connector.producer.send("direct:checkInboundMessage", e -> {
            e.getIn().setHeader("VellevelCPAId", cpaId);
            e.getIn().setBody(message);
            for (String attachment : attachments) {
                e.getIn().addAttachment(attachment, new DataHandler(new ByteArrayDataSource(attachment.getBytes(), "text/plain")));
            }
        });
    }

    @Test
    void messageSignedByThePartnersTrustedKeyPasses() throws Exception {
        Exchange exchange = check("signed", ConnectorFixture.signed(ConnectorFixture.userMessage("in-1"), "partner.jks", "partner"));

        assertEquals(Boolean.TRUE, exchange.getIn().getHeader("VellevelSecurityCheck"));
    }

    @Test
    void unsignedMessageForCpaWantingSignatureFails() {
        Exchange exchange = check("signed", ConnectorFixture.userMessage("in-1"));

        assertEquals(Boolean.FALSE, exchange.getIn().getHeader("VellevelSecurityCheck"));
        assertEquals("EBMS:0103", exchange.getIn().getHeader("VellevelEbmsErrorCode"));
    }

    @Test
    void signatureByAnotherCertificateThanTheCpaAliasFails() throws Exception {
        Exchange exchange = check("signed", ConnectorFixture.signed(ConnectorFixture.userMessage("in-1"), "connector.jks", "connector"));

        assertEquals(Boolean.FALSE, exchange.getIn().getHeader("VellevelSecurityCheck"));
        assertEquals("EBMS:0101", exchange.getIn().getHeader("VellevelEbmsErrorCode"));
    }

    @Test
    void attachmentNoPartInfoReferencesIsRemoved() {
        Exchange exchange = check("plain", ConnectorFixture.userMessage("in-1"), "unreferenced");

        assertEquals(Boolean.TRUE, exchange.getIn().getHeader("VellevelSecurityCheck"));
        assertTrue(exchange.getIn().getAttachments().isEmpty());
    }

    @Test
    void removedCpaIsNoLongerFoundWhileTheOtherIs() {
        updateCpa(false, null, "<list><string>signed</string></list>");

        assertNotNull(check("signed", ConnectorFixture.userMessage("in-1")).getException());
        assertEquals(Boolean.TRUE, check("plain", ConnectorFixture.userMessage("in-1")).getIn().getHeader("VellevelSecurityCheck"));
    }

    @Test
    void invalidCpaFailsTheUpdateAndAddsNothing() {
        String invalid = ConnectorFixture.cpa("invalid", "x", null, "").replace("<protocol><address>x</address></protocol>", "");

        Message result = updateCpa(false, invalid, null);

        assertEquals("FAILURE", result.getHeader("VellevelCPAUpdateStatus"));
        assertNotNull(check("invalid", ConnectorFixture.userMessage("in-1")).getException());
    }

    @Test
    void outputConnectorExchangesPassThrough() {
        Message result = updateCpa(true, ConnectorFixture.cpa("output", "http://127.0.0.1:1/as4", null, ""), null);

        assertEquals(null, result.getHeader("VellevelCPAUpdateStatus"));
        assertNotNull(check("output", ConnectorFixture.userMessage("in-1")).getException());
    }
}
