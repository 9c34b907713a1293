/*
 * Runs the output connector's send job against PartnerMsh, a local HTTP or HTTPS stub on a free
 * port that answers each POST. For each kind of reply it checks the stored message rows, the
 * errors header and the exceptions. Tests either give the stub real crypto so it answers with a
 * signed receipt, or call partner to install an Answering lambda that builds the reply from the
 * posted body. stop shuts the stub down before the connector; one test calls
 * ConfigureEndpointProcessor directly on bare exchanges.
 */
package org.vellevel.ebms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.thoughtworks.xstream.XStream;
import org.apache.camel.Exchange;
import org.apache.camel.impl.DefaultExchange;
import org.apache.camel.util.jsse.SSLContextParameters;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.vellevel.ebms.as4.internal.routes.ConfigureEndpointProcessor;
import org.vellevel.ebms.stubs.PartnerMsh;
import org.vellevel.ebms.stubs.PartnerMsh.Answer;
import org.vellevel.ebms.utils.EbmsUtils;
import org.w3c.dom.Document;

/**
 * The output connector's send job and the rules of the synchronous response handling.
 */
class SendAndResponseTest {

    /**
     * Lets a lambda decide the stub's reply to each posted body.
     */
    interface Answering {
        Answer answer(String posted) throws Exception;
    }

    private ConnectorFixture connector;
    /**
     * Stays null in tests that never start a stub, which is why stop checks it.
     */
    private PartnerMsh partner;

    @BeforeEach
    void start() throws Exception {
        connector = new ConnectorFixture();
    }

    @AfterEach
    void stop() throws Exception {
        if (partner != null) {
            partner.stop();
        }
        connector.close();
    }

    private void partner(Answering answering) throws Exception {
        // Port 0 lets the operating system choose a free port, read back with getPort. The three
        // nulls give the stub no crypto, since the lambda builds every reply itself.
        partner = new PartnerMsh(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), null, null, null) {
            @Override
            protected Answer answer(String posted) throws Exception {
                return answering.answer(posted);
            }
        };
    }

    /** A receipt for the posted message, changed by the test, then signed by the partner. */
    private static Answer receipt(String posted, String xpath, String value) throws Exception {
        // Signing after the change keeps the signature valid, so a failure comes from the changed
        // value and not from the security check.
        Document receipt = PartnerMsh.receiptFor(EbmsUtils.toXML(posted));
        if (xpath != null) {
            // A null xpath leaves the receipt as built.
            EbmsUtils.ebmsXpathNode(receipt, xpath).setTextContent(value);
        }
        PartnerMsh.sign(receipt, ConnectorFixture.crypto("partner.jks"), "partner", ConnectorFixture.PASSWORD);
        return new Answer(200, EbmsUtils.toString(receipt.getDocumentElement()));
    }

    private Exchange send(String signature) throws Exception {
        String address = "http://127.0.0.1:" + partner.getPort() + "/as4";
        // The signature argument becomes the CPA's third argument, partner or null; the last
        // argument to connector.send is 0 here.
        return connector.send(ConnectorFixture.cpa("cpa-1", address, signature, ConnectorFixture.RETRY), "m1@connector", 0);
    }

    private static String errorCode(Exchange exchange) {
        // Works only when the exchange failed with an EbmsException; any other exception makes the
        // cast throw.
        return ((EbmsException) exchange.getException()).getEbmsError().getErrorCode();
    }

    @Test
    void receiptFromPartnerEndsDoneForResponseAndSentMessage() throws Exception {
        partner = new PartnerMsh(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0),
                ConnectorFixture.crypto("partner.jks"), "partner", ConnectorFixture.PASSWORD);

        Exchange exchange = send("partner");

        assertNull(exchange.getException());
        List<String> rows = connector.rows();
        // The sent message is the second row, and the partner's receipt, stored under an id ending
        // in @partner, is the first.
        assertEquals("m1@connector outbox DONE", rows.get(1));
        assertTrue(rows.get(0).endsWith("@partner inbox DONE"), rows.toString());
    }

    @Test
    void httpsAddressRegistersSslParametersNamedByTheEndpoint() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        // partner.jks serves as the server's TLS key; the connector can trust it only through the
        // base64 partner-tls-trust.p12 given as as4.ssl.truststore.
        keyStore.load(new FileInputStream("stubs/example/partner.jks"), ConnectorFixture.PASSWORD.toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, ConnectorFixture.PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        partner = new PartnerMsh(server, ConnectorFixture.crypto("partner.jks"), "partner", ConnectorFixture.PASSWORD);
        Map<String, String> sslProperties = new LinkedHashMap<>(Map.of("as4.ssl.truststore", ConnectorFixture.base64("partner-tls-trust.p12")));
        // Set on the fixture before sending, so the send carries these SSL properties.
        connector.sslProperties = new XStream().toXML(sslProperties);

        Exchange exchange = connector.send(ConnectorFixture.cpa("cpa-1", "https://127.0.0.1:" + partner.getPort() + "/as4",
                "partner", ConnectorFixture.RETRY), "m1@connector", 0);

        assertNull(exchange.getException());
        // The endpoint URI names the registered SSLContextParameters bean. 21 is the length of
        // "sslContextParameters=", and the name runs to the next &.
        String uri = connector.camel.getEndpoints().stream().map(e -> e.getEndpointUri())
                .filter(u -> u.contains("sslContextParameters=")).findFirst().orElseThrow();
        String id = uri.substring(uri.indexOf("sslContextParameters=") + 21).split("&")[0];
        assertInstanceOf(SSLContextParameters.class, connector.camel.getRegistry().lookupByName(id));
        assertEquals("m1@connector outbox DONE", connector.rows().get(1));
    }

    @Test
    void storesWithEqualStringHashCodesGetTheirOwnSslParameters() throws Exception {
        // "Aa" and "BB" have the same String.hashCode, 65*31+97 = 66*31+66 = 2112, so the two
        // addresses must still differ for stores that share a hash.
        ConfigureEndpointProcessor processor = new ConfigureEndpointProcessor(new ModifyableRegistry(), null, null, null, null);
        List<String> addresses = new ArrayList<>();
        for (String trustStore : new String[] {"Aa", "BB"}) {
            Exchange exchange = new DefaultExchange(connector.camel);
            // Each pass uses a fresh exchange holding only the CPA address and an SSL map with one
            // truststore entry.
            exchange.setProperty("CPAAddress", "https://127.0.0.1/as4");
            exchange.getIn().setHeader("VellevelSSLPropertiesMap", new HashMap<>(Map.of("as4.ssl.truststore", trustStore)));
            processor.process(exchange);
            addresses.add(exchange.getProperty("VellevelEndpointAddress", String.class));
        }
        assertNotEquals(addresses.get(0), addresses.get(1));
    }

    @Test
    void connectorTimeUsedUpSendsNothing() throws Exception {
        partner(posted -> receipt(posted, null, null));

        // 59000 as the last argument, instead of 0, leaves no time to send. The stub sees no post,
        // the message is stored FAILED, and EBMS:0004 is reported.
        Exchange exchange = connector.send(ConnectorFixture.cpa("cpa-1", "http://127.0.0.1:" + partner.getPort() + "/as4",
                "partner", ConnectorFixture.RETRY), "m1@connector", 59000);

        assertEquals(0, partner.getPosts());
        assertEquals(List.of("m1@connector outbox FAILED"), connector.rows());
        assertTrue(exchange.getIn().getHeader("JentrataAS4EbmsErrors", String.class).contains("EBMS:0004"));
    }

    @Test
    void unresolvableHostFailsWithConnectionFailureWithoutRetry() throws Exception {
        long start = System.currentTimeMillis();
        // partner.invalid never resolves. With a 5000 ms retry period and socket timeout,
        // finishing in under 5000 ms proves no retry wait happened, and the failure is EBMS:0005.
        Exchange exchange = connector.send(ConnectorFixture.cpa("cpa-1", "http://partner.invalid/as4", "partner",
                "<parameter name=\"period\">5000</parameter><parameter name=\"sockettimeout\">5000</parameter>"), "m1@connector", 0);

        assertEquals(List.of("m1@connector outbox FAILED"), connector.rows());
        assertTrue(exchange.getIn().getHeader("JentrataAS4EbmsErrors", String.class).contains("EBMS:0005"));
        assertTrue(System.currentTimeMillis() - start < 5000, "no retry waits the CPA's retry period");
    }

    @Test
    void httpErrorIsRetriedAsTheCpaSaysThenFails() throws Exception {
        // Every post is answered with 500, so the job retries as ConnectorFixture.RETRY allows
        // (three posts in all) and then fails, naming the status in the message.
        partner(posted -> new Answer(500, "<html>Internal error</html>"));

        Exchange exchange = send("partner");

        assertEquals(3, partner.getPosts());
        assertTrue(exchange.getException().getMessage().startsWith("Got HTTP status 500"), exchange.getException().getMessage());
    }

    @Test
    void refToMessageIdOfAnotherMessageFails() throws Exception {
        // Changing RefToMessageId before signing makes the receipt point at another message, which
        // gives EBMS:0001.
        partner(posted -> receipt(posted, "//eb3:RefToMessageId", "other@connector"));

        assertEquals("EBMS:0001", errorCode(send("partner")));
    }

    @Test
    void nonRepudiationDigestsThatDifferFromTheSentMessageFail() throws Exception {
        // Replacing a digest value makes the receipt's non-repudiation information disagree with
        // what was sent, which gives EBMS:0402.
        partner(posted -> receipt(posted, "//ebbp:MessagePartNRInformation/ds:Reference/ds:DigestValue", "AAAA"));

        assertEquals("EBMS:0402", errorCode(send("partner")));
    }

    @Test
    void failedSecurityCheckStoresFailed() throws Exception {
        // An unsigned receipt, against a CPA that wants partner's signature, raises no exception;
        // the sent message is just stored FAILED.
        partner(posted -> new Answer(200, EbmsUtils.toString(PartnerMsh.receiptFor(EbmsUtils.toXML(posted)).getDocumentElement())));

        Exchange exchange = send("partner");

        assertNull(exchange.getException());
        assertEquals("m1@connector outbox FAILED", connector.rows().get(1));
    }

    @Test
    void errorSignalOfSeverityFailureGivesErrorsAndStatusError() throws Exception {
        partner(posted -> new Answer(200, PartnerMsh.errorSignal("EBMS:0004", "Other", "Cannot deliver")));

        // The CPA gets no signature alias, matching the unsigned error signal. Its description
        // lands in the errors header, and the message row becomes ERROR.
        Exchange exchange = send(null);

        assertTrue(exchange.getIn().getHeader("JentrataAS4EbmsErrors", String.class).contains("Cannot deliver"));
        assertEquals("m1@connector outbox ERROR", connector.rows().get(1));
    }

    @Test
    void soapFaultIsStoredAsErrorAndFails() throws Exception {
        // Inserts an ebMS header with a signal MessageId into the SOAP fault, so the fault itself
        // is stored as an inbox row under fault-1@partner.
        String fault = PartnerMsh.soapFault("Cannot process").replace("<S12:Body>", "<S12:Header><eb3:Messaging xmlns:eb3=\""
                + PartnerMsh.EB3 + "\"><eb3:SignalMessage><eb3:MessageInfo><eb3:MessageId>fault-1@partner</eb3:MessageId>"
                + "</eb3:MessageInfo></eb3:SignalMessage></eb3:Messaging></S12:Header><S12:Body>");
        partner(posted -> new Answer(500, fault));

        Exchange exchange = send(null);

        assertInstanceOf(EbmsException.class, exchange.getException());
        assertEquals("fault-1@partner inbox ERROR", connector.rows().get(0));
    }
}
