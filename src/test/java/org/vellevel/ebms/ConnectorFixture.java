/*
 * Test scaffolding that starts a full connector in-process and drives it as a host would. The
 * constructor gives each fixture its own in-memory H2 database. Static builders produce CPA XML, a
 * SOAP 1.2 user message and its signed form, and prepareHeaders supplies the keystore headers.
 * send runs the prepare route and then the send route on one exchange, rows reads the resulting
 * ebms_message table through the registry's dataSource, and close stops the Camel context.
 */
package org.vellevel.ebms;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.sql.DataSource;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.ProducerTemplate;
import org.apache.wss4j.common.crypto.Merlin;
import org.vellevel.ebms.stubs.PartnerMsh;
import org.vellevel.ebms.utils.EbmsUtils;
import org.w3c.dom.Document;

/**
 * Test helper: a connector started through {@link EbmsConnector} on an in-memory database, the
 * example keystores of stubs/example, CPAs and user messages.
 */
final class ConnectorFixture implements AutoCloseable {

    static final String PASSWORD = "changeit";
    /**
     * agreement places this fragment inside retryParameters; it asks for two retries with period
     * 10 and both timeouts set to 5000.
     */
    static final String RETRY = "<parameter name=\"maxretries\">2</parameter><parameter name=\"period\">10</parameter>"
            + "<parameter name=\"sockettimeout\">5000</parameter><parameter name=\"connectiontimeout\">5000</parameter>";

    final CamelContext camel;
    final ProducerTemplate producer;
    /** The VellevelSSLProperties header of the next send, or null. */
    String sslProperties;

    ConnectorFixture() throws Exception {
        this(new Properties());
    }

    ConnectorFixture(Properties settings) throws Exception {
        // A caller-supplied URL is kept. Otherwise a random UUID names a database no other fixture
        // shares, and DB_CLOSE_DELAY=-1 stops H2 from dropping it when its last connection closes.
        settings.putIfAbsent("ebms.db.url", "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
        camel = EbmsConnector.start(settings);
        producer = camel.createProducerTemplate();
    }

    @Override
    public void close() throws Exception {
        camel.stop();
    }

    static byte[] example(String name) throws Exception {
        // The path is relative to the working directory, so tests must run from the directory that
        // contains stubs/example.
        return Files.readAllBytes(Path.of("stubs/example", name));
    }

    static String base64(String name) throws Exception {
        return Base64.getEncoder().encodeToString(example(name));
    }

    static Merlin crypto(String name) throws Exception {
        return PartnerMsh.crypto("stubs/example/" + name, PASSWORD);
    }

    /**
     * One CPA; signature names the partner certificate alias, or null for none.
     */
    static String cpa(String id, String address, String signature, String retryParameters) {
        return "<partnerAgreements>" + agreement(id, address, signature, retryParameters) + "</partnerAgreements>";
    }

    static String agreement(String id, String address, String signature, String retryParameters) {
        // Values are concatenated without escaping, so ids, addresses and aliases must be plain
        // XML-safe text. The service, type and action here match those in userMessage.
        return "<partnerAgreement><id>" + id + "</id><agreement>urn:agreement:" + id + "</agreement>"
                + "<protocol><address>" + address + "</address></protocol>"
                + "<businessInfo><service><service>urn:example:orders</service><type>urn:example</type></service>"
                + "<action>deliver</action></businessInfo>"
                + "<receptionAwareness><retry>true</retry><retryParameters>" + retryParameters + "</retryParameters></receptionAwareness>"
                + "<security><sendReceiptReplyPattern>Response</sendReceiptReplyPattern>"
                + (signature == null ? "" : "<x509><signature><signatureValidationCertificate>" + signature
                + "</signatureValidationCertificate><signingKeyAlias>connector</signingKeyAlias></signature></x509>")
                + "</security></partnerAgreement>";
    }

    /**
     * A SOAP 1.2 ebMS user message whose one PartInfo references the Body.
     */
    static String userMessage(String messageId) {
        // The PartInfo href #body names the Body's wsu:Id of body, so the reference and the id
        // must change together.
        return "<S12:Envelope xmlns:S12=\"" + PartnerMsh.S12 + "\" xmlns:eb3=\"" + PartnerMsh.EB3 + "\""
                + " xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">"
                + "<S12:Header><eb3:Messaging S12:mustUnderstand=\"true\"><eb3:UserMessage><eb3:MessageInfo>"
                + "<eb3:Timestamp>2026-12-16T10:00:00Z</eb3:Timestamp><eb3:MessageId>" + messageId + "</eb3:MessageId>"
                + "</eb3:MessageInfo><eb3:CollaborationInfo><eb3:Service>urn:example:orders</eb3:Service>"
                + "<eb3:Action>deliver</eb3:Action><eb3:ConversationId>1</eb3:ConversationId></eb3:CollaborationInfo>"
                + "<eb3:PayloadInfo><eb3:PartInfo href=\"#body\"/></eb3:PayloadInfo></eb3:UserMessage></eb3:Messaging>"
                + "</S12:Header><S12:Body wsu:Id=\"body\"><order xmlns=\"urn:example\">42</order></S12:Body></S12:Envelope>";
    }

    static String signed(String message, String keystore, String alias) throws Exception {
        Document document = EbmsUtils.toXML(message);
        // The keystore is read from stubs/example with the shared password, and alias selects the
        // signing key inside it.
        PartnerMsh.sign(document, crypto(keystore), alias, PASSWORD);
        return EbmsUtils.toString(document.getDocumentElement());
    }

    /**
     * The headers the host gives the prepare route for a CPA.
     */
    static Map<String, Object> prepareHeaders(String cpa) throws Exception {
        Map<String, Object> headers = new HashMap<>();
        headers.put("VellevelCPA", cpa);
        // The same connector.jks file serves as both keystore and truststore, Base64-encoded for
        // the header values.
        headers.put("VellevelKeystore", base64("connector.jks"));
        headers.put("VellevelKeystorePassword", PASSWORD);
        headers.put("VellevelTruststore", base64("connector.jks"));
        headers.put("VellevelTruststorePassword", PASSWORD);
        return headers;
    }

    /**
     * Prepares a user message for the CPA, then sends the signed message, as the host does, with
     * a connector timeout of one minute that started sentAgo milliseconds ago.
     */
    Exchange send(String cpa, String messageId, long sentAgo) throws Exception {
        // A failure in the prepare route is rethrown so the test stops before sending. The
        // returned exchange, with the headers the prepare route left on it, is reused for the
        // send.
        Exchange exchange = producer.send("direct:prepareOutboundMessage", e -> {
            e.getIn().setHeaders(prepareHeaders(cpa));
            e.getIn().setHeader("VellevelSSLProperties", sslProperties);
            e.getIn().setBody("<order xmlns=\"urn:example\">42</order>");
        });
        if (exchange.getException() != null) {
            throw exchange.getException();
        }
        // The prepared body is replaced by a user message signed with the connector key, and the
        // id header matches the MessageId inside that message.
        exchange.getIn().setBody(signed(userMessage(messageId), "connector.jks", "connector"));
        exchange.getIn().setHeader("VellevelMessageID", messageId);
        exchange.getIn().setHeader("VellevelMessageType", MessageType.USER_MESSAGE.name());
        // Back-dates the send start: with sentAgo 70000 the timestamp lies 70 seconds before now,
        // past the 60000 ms timeout set next, and with 0 it is the present moment.
        exchange.getIn().setHeader("VellevelMessageSendTimeStamp", System.currentTimeMillis() - sentAgo);
        exchange.getIn().setHeader("VellevelConnectorTimeout", 60000L);
        exchange.getIn().setHeader(Exchange.CONTENT_TYPE, "application/soap+xml");
        // The result is returned without checking its exception, so the caller must assert on any
        // failure.
        return producer.send("direct:sendOutboundMessage", exchange);
    }

    /**
     * The store's message rows, each as "id direction status".
     */
    List<String> rows() throws Exception {
        List<String> rows = new ArrayList<>();
        // The database is reached through the registry bean named dataSource, so rows sees what
        // MessageStore wrote.
        DataSource dataSource = camel.getRegistry().lookupByNameAndType("dataSource", DataSource.class);
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery("SELECT message_id, direction, status FROM ebms_message ORDER BY direction")) {
            while (result.next()) {
                rows.add(result.getString(1) + " " + result.getString(2) + " " + result.getString(3));
            }
        }
        return rows;
    }
}
