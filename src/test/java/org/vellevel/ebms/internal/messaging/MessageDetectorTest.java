/*
 * Feeds MessageDetector.parse a body and an HTTP response code on a bare Camel exchange, then
 * checks the headers it sets on the in message. These are the message type, the message ids, the
 * SOAP version and, for a fault with status 500, a FAILED status. Receipts, error signals, SOAP
 * faults and bodies that are not SOAP each get their own type.
 */
package org.vellevel.ebms.internal.messaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.impl.DefaultExchange;
import org.junit.jupiter.api.Test;
import org.vellevel.ebms.stubs.PartnerMsh;
import org.vellevel.ebms.utils.EbmsUtils;

class MessageDetectorTest {

    /**
     * A new DefaultCamelContext on each call; parse works on the in message and needs no route
     * around it.
     */
    private static Message detect(String body, int responseCode) {
        Exchange exchange = new DefaultExchange(new DefaultCamelContext());
        exchange.getIn().setBody(body);
        exchange.getIn().setHeader(Exchange.HTTP_RESPONSE_CODE, responseCode);
        new MessageDetector().parse(exchange);
        return exchange.getIn();
    }

    @Test
    void receiptIsSignalMessage() throws Exception {
        // A minimal user message whose id m1 the receipt built from it refers back to.
        String userMessage = "<S12:Envelope xmlns:S12=\"" + PartnerMsh.S12 + "\" xmlns:eb3=\"" + PartnerMsh.EB3 + "\">"
                + "<S12:Header><eb3:Messaging><eb3:UserMessage><eb3:MessageInfo><eb3:MessageId>m1</eb3:MessageId>"
                + "</eb3:MessageInfo></eb3:UserMessage></eb3:Messaging></S12:Header><S12:Body/></S12:Envelope>";
        String receipt = EbmsUtils.toString(PartnerMsh.receiptFor(EbmsUtils.toXML(userMessage)).getDocumentElement());
        Message in = detect(receipt, 200);

        assertEquals("SIGNAL_MESSAGE", in.getHeader("VellevelMessageType"));
        assertNotNull(in.getHeader("VellevelMessageID"));
        // The receipt's reference to m1 fills VellevelRefMessageID, while its own id fills
        // VellevelMessageID.
        assertEquals("m1", in.getHeader("VellevelRefMessageID"));
        assertEquals("SOAP 1.2 Protocol", in.getHeader("VellevelSOAPVersion"));
        // A 200 reply with a receipt sets no status.
        assertNull(in.getHeader("VellevelMessageStatus"));
    }

    @Test
    void errorSignalIsDetected() {
        Message in = detect(PartnerMsh.errorSignal("EBMS:0001", "ValueNotRecognized", "No MessageId."), 200);

        assertEquals("SIGNAL_MESSAGE_ERROR", in.getHeader("VellevelMessageType"));
    }

    @Test
    void soapFaultWithStatus500Fails() {
        Message in = detect(PartnerMsh.soapFault("broken"), 500);

        assertEquals("SOAP_FAULT", in.getHeader("VellevelMessageType"));
        // The fault body with status 500 yields FAILED.
        assertEquals("FAILED", in.getHeader("VellevelMessageStatus"));
    }

    @Test
    void nonSoapBodyIsUnknown() {
        Message in = detect("<order xmlns=\"urn:example\">42</order>", 200);

        assertEquals("UNKNOWN", in.getHeader("VellevelMessageType"));
        // Without a SOAP envelope no SOAP version header is set.
        assertNull(in.getHeader("VellevelSOAPVersion"));
    }
}
