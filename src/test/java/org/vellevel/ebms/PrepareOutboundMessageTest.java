/*
 * Sends exchanges through direct:prepareOutboundMessage and checks what the route builds from a
 * CPA and a body. It expects a one-element payload list, service, action and agreement headers,
 * the SSL property map, and a Merlin crypto instance on an exchange property. The second test
 * shows that a CPA of only whitespace is refused with an exception.
 */
package org.vellevel.ebms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.List;
import java.util.Map;

import com.thoughtworks.xstream.XStream;
import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.wss4j.common.crypto.Merlin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PrepareOutboundMessageTest {

    private ConnectorFixture connector;

    @BeforeEach
    void start() throws Exception {
        connector = new ConnectorFixture();
    }

    @AfterEach
    void stop() throws Exception {
        connector.close();
    }

    @Test
    void cpaKeystoresAndBodyGivePayloadListAndHeaders() throws Exception {
        // SSL and part properties travel as XStream XML of a map; the route turns them back into a
        // map header and into a list of name/value maps.
        String sslProperties = new XStream().toXML(new java.util.LinkedHashMap<>(Map.of("as4.ssl.keystorepassword", "x")));
        Exchange exchange = connector.producer.send("direct:prepareOutboundMessage", e -> {
            e.getIn().setHeaders(ConnectorFixture.prepareHeaders(
                    ConnectorFixture.cpa("cpa-1", "http://127.0.0.1:1/as4", "partner", ConnectorFixture.RETRY)));
            e.getIn().setHeader("VellevelPayloadId", "payload-1");
            e.getIn().setHeader("VellevelSSLProperties", sslProperties);
            e.getIn().setHeader("VellevelPartProperties", new XStream().toXML(new java.util.LinkedHashMap<>(Map.of("origin", "erp"))));
            e.getIn().setBody("<order>42</order>");
        });

        Message in = exchange.getIn();
        // The body becomes a List whose first element is a map describing the payload: the content
        // as bytes, payloadId from the header, the part properties, and MIME headers with binary
        // transfer encoding.
        Map<?, ?> payload = (Map<?, ?>) in.getBody(List.class).get(0);
        assertArrayEquals("<order>42</order>".getBytes(), (byte[]) payload.get("content"));
        assertEquals("payload-1", payload.get("payloadId"));
        assertEquals(List.of(Map.of("name", "origin", "value", "erp")), payload.get("partProperties"));
        assertEquals("binary", ((Map<?, ?>) payload.get("mimeHeaders")).get("Content-Transfer-Encoding"));
        // Service, action and agreement reference come from the CPA that ConnectorFixture.cpa
        // builds for id cpa-1.
        assertEquals("urn:example:orders", in.getHeader("VellevelService"));
        assertEquals("deliver", in.getHeader("VellevelAction"));
        assertEquals("urn:agreement:cpa-1", in.getHeader("VellevelAgreementRef"));
        assertEquals(Map.of("as4.ssl.keystorepassword", "x"), in.getHeader("VellevelSSLPropertiesMap"));
        // A Merlin instance here shows the keystores named in the prepared headers were loaded.
        assertInstanceOf(Merlin.class, exchange.getProperty(EbmsOutboundConstants.OUTBOUND_MERLIN_INSTANCE));
    }

    @Test
    void blankCpaIsRefused() {
        // A single space counts as no CPA at all.
        Exchange exchange = connector.producer.send("direct:prepareOutboundMessage", e -> e.getIn().setHeader("VellevelCPA", " "));

        assertEquals("No cpa given!", exchange.getException().getMessage());
    }
}
