package org.vellevel.ebms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;

import org.apache.camel.Exchange;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.vellevel.ebms.stubs.PartnerMsh;

class SendAndResponseTest {

    private ConnectorFixture connector;
    private PartnerMsh partner;

    @BeforeEach
    void start() throws Exception {
        connector = new ConnectorFixture();
        partner = new PartnerMsh(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0),
                ConnectorFixture.crypto("partner.jks"), "partner", ConnectorFixture.PASSWORD);
    }

    @AfterEach
    void stop() throws Exception {
        partner.stop();
        connector.close();
    }

    private String address() {
        return "http://127.0.0.1:" + partner.getPort() + "/as4";
    }

    @Test
    void receiptFromPartnerEndsDoneForResponseAndSentMessage() throws Exception {
        Exchange exchange = connector.send(ConnectorFixture.cpa("cpa-1", address(), "partner", ConnectorFixture.RETRY), "m1@connector", 60000);

        assertNull(exchange.getException());
        List<String> rows = connector.rows();
        assertEquals(2, rows.size(), rows.toString());
        assertEquals("m1@connector outbox DONE", rows.get(1));
        assertEquals(true, rows.get(0).endsWith("@partner inbox DONE"), rows.toString());
    }
}
