/*
 * Drives two Camel routes of a running connector through ConnectorFixture. direct:updateCpa adds
 * and removes partner agreements, and direct:checkInboundMessage judges an inbound AS4 message
 * against the agreement named by the VellevelCPAId header. Each test gets a fresh connector: setup
 * registers one keystore for four agreement ids, then loads those agreements. Results come back as
 * headers the check route sets (VellevelSecurityCheck, error code and description), as the
 * attachments and body it leaves, or as an exception when no agreement is found. Secured messages
 * are built with WSS4J, so their signatures and tokens are real.
 */
package org.vellevel.ebms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.List;

import javax.activation.DataHandler;
import javax.mail.util.ByteArrayDataSource;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.wss4j.common.WSEncryptionPart;
import org.apache.wss4j.common.ext.Attachment;
import org.apache.wss4j.dom.WSConstants;
import org.apache.wss4j.dom.message.WSSecHeader;
import org.apache.wss4j.dom.message.WSSecSignature;
import org.apache.wss4j.dom.message.WSSecUsernameToken;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.vellevel.ebms.as4.internal.routes.security.MultiCryptoProviderImpl;
import org.vellevel.ebms.internal.messaging.AttachmentCallbackHandler;
import org.vellevel.ebms.security.MultiCryptoProvider.UserCryptoDTO;
import org.vellevel.ebms.stubs.PartnerMsh;
import org.vellevel.ebms.utils.EbmsUtils;
import org.w3c.dom.Document;

/**
 * The input connector's security check and CPA update jobs.
 */
class InboundSecurityCheckTest {

    /**
     * Fresh for each test and closed in stop, so no connector outlives its test.
     */
    private ConnectorFixture connector;

    @BeforeEach
    void start() throws Exception {
        connector = new ConnectorFixture();
        byte[] keystore = ConnectorFixture.example("connector.jks");
        // The same connector.jks bytes and password serve as both the key store and the trust
        // store of one entry with id "keystore-1".
        UserCryptoDTO crypto = new UserCryptoDTO("keystore-1", keystore, ConnectorFixture.PASSWORD, "JKS",
                keystore, ConnectorFixture.PASSWORD, "JKS");
        MultiCryptoProviderImpl provider = connector.camel.getRegistry().lookupByNameAndType("multiCryptoProvider", MultiCryptoProviderImpl.class);
        // Each of the four agreement ids loaded below is mapped to that one entry.
        provider.registerProviderForCpa("signed", crypto);
        provider.registerProviderForCpa("plain", crypto);
        provider.registerProviderForCpa("token", crypto);
        provider.registerProviderForCpa("encrypted", crypto);
        // The token agreement gets an initiator authorization (user partner, password secret)
        // spliced in before businessInfo; withUsernameToken sends that user with a right or a
        // wrong password.
        String token = ConnectorFixture.agreement("token", "http://127.0.0.1:1/as4", null, "").replace("<businessInfo>",
                "<initiator><authorization><username>partner</username><password>secret</password></authorization></initiator><businessInfo>");
        // Loads the four agreements in one update. signed and encrypted pass partner as the third
        // argument, while plain and token pass null. encrypted also gets an encryption element
        // after its signature, so it demands both a signature and encryption.
        updateCpa(false, "<partnerAgreements>" + ConnectorFixture.agreement("signed", "http://127.0.0.1:1/as4", "partner", "")
                + ConnectorFixture.agreement("plain", "http://127.0.0.1:1/as4", null, "") + token
                + ConnectorFixture.agreement("encrypted", "http://127.0.0.1:1/as4", "partner", "").replace("</signature>", "</signature><encryption>true</encryption>")
                + "</partnerAgreements>", null);
    }

    @AfterEach
    void stop() throws Exception {
        connector.close();
    }

    /**
     * Sends one update through direct:updateCpa. cpasToAdd is agreements XML and idsToRemove is an
     * XStream-style list of ids; either may be null. The private key password header goes with
     * every update.
     */
    private Message updateCpa(boolean outputConnector, String cpasToAdd, String idsToRemove) {
        Exchange exchange = connector.producer.send("direct:updateCpa", e -> {
            e.getIn().setHeader("VellevelIsOutputConnector", outputConnector);
            e.getIn().setHeader("JentratacpasToAdd", cpasToAdd);
            e.getIn().setHeader("JentratacpaIdsToRemove", idsToRemove);
            e.getIn().setHeader("VellevelPrivateKeyPassword", ConnectorFixture.PASSWORD);
        });
        // The route's result is on the out message when it set one; otherwise the in message holds
        // the status headers, such as VellevelCPAUpdateStatus.
        return exchange.hasOut() ? exchange.getOut() : exchange.getIn();
    }

    /**
     * Each attachment string is both the attachment name and its text/plain content, so "doc"
     * carries the three bytes of "doc". The test that signs an attachment relies on this to make
     * the digests match.
     */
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
        // Signed with partner.jks under alias partner, the key the signed agreement expects, so
        // the check passes.
        Exchange exchange = check("signed", ConnectorFixture.signed(ConnectorFixture.userMessage("in-1"), "partner.jks", "partner"));

        assertEquals(Boolean.TRUE, exchange.getIn().getHeader("VellevelSecurityCheck"));
    }

    @Test
    void unsignedMessageForCpaWantingSignatureFails() {
        // A message with no security header at all, against an agreement that wants a signature,
        // gives EBMS:0103.
        Exchange exchange = check("signed", ConnectorFixture.userMessage("in-1"));

        assertEquals(Boolean.FALSE, exchange.getIn().getHeader("VellevelSecurityCheck"));
        assertEquals("EBMS:0103", exchange.getIn().getHeader("VellevelEbmsErrorCode"));
    }

    @Test
    void signatureByAnotherCertificateThanTheCpaAliasFails() throws Exception {
        // A valid signature from the connector's own key is still refused with EBMS:0101, because
        // the agreement names partner.
        Exchange exchange = check("signed", ConnectorFixture.signed(ConnectorFixture.userMessage("in-1"), "connector.jks", "connector"));

        assertEquals(Boolean.FALSE, exchange.getIn().getHeader("VellevelSecurityCheck"));
        assertEquals("EBMS:0101", exchange.getIn().getHeader("VellevelEbmsErrorCode"));
    }

    /**
     * Builds a user message with a WS-Security header holding one plain-text UsernameToken for
     * user partner; only the password varies.
     */
    private static String withUsernameToken(String password) throws Exception {
        Document document = EbmsUtils.toXML(ConnectorFixture.userMessage("in-1"));
        WSSecHeader header = new WSSecHeader(document);
        header.insertSecurityHeader();
        WSSecUsernameToken usernameToken = new WSSecUsernameToken(header);
        usernameToken.setPasswordType(WSConstants.PASSWORD_TEXT);
        usernameToken.setUserInfo("partner", password);
        usernameToken.build();
        return EbmsUtils.toString(document.getDocumentElement());
    }

    @Test
    void usernameTokenOfTheCpaInitiatorIsAuthenticated() throws Exception {
        // Only the password matching the token agreement's initiator authorization passes; the
        // same user with "wrong" fails.
        assertEquals(Boolean.TRUE, check("token", withUsernameToken("secret")).getIn().getHeader("VellevelSecurityCheck"));
        assertEquals(Boolean.FALSE, check("token", withUsernameToken("wrong")).getIn().getHeader("VellevelSecurityCheck"));
    }

    @Test
    void signedAttachmentIsKeptAndUnsignedOneRemoved() throws Exception {
        // Adds a second PartInfo pointing at cid:doc, so the attachment is referenced by the
        // message and is not dropped for lack of a reference.
        Document document = EbmsUtils.toXML(ConnectorFixture.userMessage("in-1")
                .replace("<eb3:PartInfo href=\"#body\"/>", "<eb3:PartInfo href=\"#body\"/><eb3:PartInfo href=\"cid:doc\"/>"));
        Attachment attachment = new Attachment();
        attachment.setId("doc");
        attachment.setMimeType("text/plain");
        // The signed content is the bytes of "doc", equal to what check attaches under the name
        // "doc", so the digest the route computes matches the signed one.
        attachment.setSourceStream(new ByteArrayInputStream("doc".getBytes()));
        WSSecHeader header = new WSSecHeader(document);
        header.insertSecurityHeader();
        WSSecSignature signature = new WSSecSignature(header);
        signature.setUserInfo("partner", ConnectorFixture.PASSWORD);
        signature.setKeyIdentifierType(WSConstants.BST_DIRECT_REFERENCE);
        signature.getParts().add(new WSEncryptionPart(WSConstants.ELEM_BODY, PartnerMsh.S12, "Element"));
        // cid:Attachments with Content has WSS4J sign every attachment the callback handler
        // offers, which here is only "doc".
        signature.getParts().add(new WSEncryptionPart("cid:Attachments", "Content"));
        signature.setAttachmentCallbackHandler(new AttachmentCallbackHandler(List.of(attachment)));
        signature.build(ConnectorFixture.crypto("partner.jks"));

        // "unsigned" has neither a PartInfo nor a signature, so it is removed while the check
        // still passes.
        Exchange exchange = check("signed", EbmsUtils.toString(document.getDocumentElement()), "doc", "unsigned");

        assertEquals(Boolean.TRUE, exchange.getIn().getHeader("VellevelSecurityCheck"));
        assertEquals(List.of("doc"), List.copyOf(exchange.getIn().getAttachmentNames()));
    }

    @Test
    void attachmentNoPartInfoReferencesIsRemoved() {
        // The body PartInfo now points to cid:doc, so of the three attachments only doc is
        // referenced and kept. The message carries no security, and the plain agreement asks for
        // none.
        Exchange exchange = check("plain", ConnectorFixture.userMessage("in-1").replace("#body", "cid:doc"), "unreferenced", "doc", "other");

        assertEquals(Boolean.TRUE, exchange.getIn().getHeader("VellevelSecurityCheck"));
        assertEquals(List.of("doc"), List.copyOf(exchange.getIn().getAttachmentNames()));
    }

    @Test
    void signatureOrEncryptedDataInsideThePayloadDoesNotSecureTheMessage() throws Exception {
        // A ds:Signature placed inside the order payload does not count as a message signature:
        // the signed agreement reports the signature missing, and the plain one still passes.
        String signedPayload = ConnectorFixture.userMessage("in-1").replace("42</order>", "42<ds:Signature xmlns:ds="
                + "\"http://www.w3.org/2000/09/xmldsig#\"><ds:SignedInfo><ds:Reference URI=\"\"/></ds:SignedInfo></ds:Signature></order>");
        Exchange unsigned = check("signed", signedPayload);
        assertEquals(Boolean.FALSE, unsigned.getIn().getHeader("VellevelSecurityCheck"));
        assertEquals("X.509 signature is missing", unsigned.getIn().getHeader("VellevelEbmsErrorDesc"));
        assertEquals(Boolean.TRUE, check("plain", signedPayload).getIn().getHeader("VellevelSecurityCheck"));

        // The same holds for encryption: an xenc:EncryptedData inside the payload of a properly
        // signed message leaves the encrypted agreement reporting encryption missing.
        String encryptedPayload = ConnectorFixture.userMessage("in-1").replace("42</order>",
                "<xenc:EncryptedData xmlns:xenc=\"http://www.w3.org/2001/04/xmlenc#\"/></order>");
        Exchange unencrypted = check("encrypted", ConnectorFixture.signed(encryptedPayload, "partner.jks", "partner"));
        assertEquals(Boolean.FALSE, unencrypted.getIn().getHeader("VellevelSecurityCheck"));
        assertEquals("X.509 encryption is missing", unencrypted.getIn().getHeader("VellevelEbmsErrorDesc"));
    }

    @Test
    void unreferencedBodyContentIsRemovedFromTheBodyAlone() {
        // Pointing the PartInfo to #other leaves the body element unreferenced, so the route
        // empties it.
        String message = ConnectorFixture.userMessage("in-1").replace("#body", "#other");
        // Even content that is only a newline is removed, while the envelope start and the body
        // element with its wsu:Id stay.
        String newline = check("plain", message.replace("<order xmlns=\"urn:example\">42</order>", "\n")).getIn().getBody(String.class);
        assertTrue(newline.startsWith("<S12:Envelope") && newline.endsWith("<S12:Body wsu:Id=\"body\"></S12:Body></S12:Envelope>"), newline);

        // Extra attributes and namespace declarations on the body element survive the removal;
        // only its content goes.
        String attributed = check("plain", message.replace("wsu:Id=\"body\">", "wsu:Id=\"body\" xmlns:x=\"urn:x\" x:ref=\"a/b\">")).getIn().getBody(String.class);
        assertTrue(attributed.endsWith("x:ref=\"a/b\"></S12:Body></S12:Envelope>"), attributed);
    }

    @Test
    void removedCpaIsNoLongerFoundWhileTheOtherIs() {
        // Removes only signed through the list of ids, leaving the other three agreements loaded.
        updateCpa(false, null, "<list><string>signed</string></list>");

        // An unknown agreement id makes the check end with an exception rather than a false
        // header.
        assertNotNull(check("signed", ConnectorFixture.userMessage("in-1")).getException());
        assertEquals(Boolean.TRUE, check("plain", ConnectorFixture.userMessage("in-1")).getIn().getHeader("VellevelSecurityCheck"));
    }

    @Test
    void invalidCpaFailsTheUpdateAndAddsNothing() {
        // Dropping the protocol element leaves the agreement without an address, which the update
        // refuses.
        String invalid = ConnectorFixture.cpa("invalid", "x", null, "").replace("<protocol><address>x</address></protocol>", "");

        Message result = updateCpa(false, invalid, null);

        // The route reports FAILURE in the status header instead of throwing. The invalid
        // agreement is not added, so checking against it fails like an unknown id.
        assertEquals("FAILURE", result.getHeader("VellevelCPAUpdateStatus"));
        assertNotNull(check("invalid", ConnectorFixture.userMessage("in-1")).getException());
    }

    @Test
    void outputConnectorExchangesPassThrough() {
        // With VellevelIsOutputConnector true, the update route sets no status and does not load
        // the agreement for this inbound check.
        Message result = updateCpa(true, ConnectorFixture.cpa("output", "http://127.0.0.1:1/as4", null, ""), null);

        assertEquals(null, result.getHeader("VellevelCPAUpdateStatus"));
        assertNotNull(check("output", ConnectorFixture.userMessage("in-1")).getException());
    }
}
