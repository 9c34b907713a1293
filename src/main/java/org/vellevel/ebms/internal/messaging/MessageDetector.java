/*
 * Classifies an incoming message for the routes that follow by writing headers on the in message.
 * parse first marks a non-2xx HTTP response code as FAILED. It then parses the body as XML and,
 * only for a SOAP 1.1 or 1.2 Envelope root, reads the ebMS Messaging header through EbmsUtils
 * XPath lookups using the S11, S12 and eb3 prefixes. The type and both ids are written last on
 * every path, so a body that is not XML still ends with UNKNOWN and null ids.
 */
package org.vellevel.ebms.internal.messaging;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.vellevel.ebms.MessageStatusType;
import org.vellevel.ebms.MessageType;
import org.vellevel.ebms.utils.EbmsUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Tells what a received message is: sets VellevelSOAPVersion, VellevelMessageType,
 * VellevelMessageID and VellevelRefMessageID, and VellevelMessageStatus FAILED for a non-2xx HTTP
 * response.
 */
public class MessageDetector {

    private static final Logger LOGGER = LogManager.getLogger(MessageDetector.class);

    private static final String SOAP_11 = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String SOAP_12 = "http://www.w3.org/2003/05/soap-envelope";

    /**
     * The status header is set only on failure; a null code or one in 200..299 leaves any existing
     * status as it was. Example: 500 gives FAILED, while 204 sets nothing.
     */
    public void parse(Exchange exchange) {
        Message in = exchange.getIn();
        Integer responseCode = in.getHeader(Exchange.HTTP_RESPONSE_CODE, Integer.class);
        if (responseCode != null && (responseCode < 200 || responseCode > 299)) {
            in.setHeader("VellevelMessageStatus", MessageStatusType.FAILED.name());
        }

        MessageType messageType = MessageType.UNKNOWN;
        String messageId = null;
        String refMessageId = null;
        try {
            Document document = EbmsUtils.toXML(in.getBody(String.class));
            Element envelope = document.getDocumentElement();
            String namespace = envelope.getNamespaceURI();
            // A root of any other name or namespace skips detection, which keeps the type UNKNOWN
            // and sets no SOAP version header.
            if ("Envelope".equals(envelope.getLocalName()) && (SOAP_11.equals(namespace) || SOAP_12.equals(namespace))) {
                String prefix = SOAP_11.equals(namespace) ? "S11" : "S12";
                in.setHeader("VellevelSOAPVersion", SOAP_11.equals(namespace) ? "SOAP 1.1 Protocol" : "SOAP 1.2 Protocol");
                String messaging = "/" + prefix + ":Envelope/" + prefix + ":Header/eb3:Messaging";
                // The wildcard step matches whichever Messaging child carries MessageInfo, and
                // text takes the first match in document order.
                messageId = text(document, messaging + "/*/eb3:MessageInfo/eb3:MessageId");
                refMessageId = text(document, messaging + "/*/eb3:MessageInfo/eb3:RefToMessageId");
                boolean signal = EbmsUtils.ebmsXpathNode(document, messaging + "/eb3:SignalMessage") != null;
                boolean user = EbmsUtils.ebmsXpathNode(document, messaging + "/eb3:UserMessage") != null;
                // Checks run in priority order: a Body Fault wins even when Messaging blocks are
                // present, then a signal carrying an Error, then a signal (paired when a user
                // message is also present), then a lone user message; if none holds, the type
                // stays UNKNOWN.
                if (EbmsUtils.ebmsXpathNode(document, "/" + prefix + ":Envelope/" + prefix + ":Body/" + prefix + ":Fault") != null) {
                    messageType = MessageType.SOAP_FAULT;
                } else if (signal && EbmsUtils.ebmsXpathNode(document, messaging + "/eb3:SignalMessage/eb3:Error") != null) {
                    messageType = MessageType.SIGNAL_MESSAGE_ERROR;
                } else if (signal) {
                    messageType = user ? MessageType.SIGNAL_MESSAGE_WITH_USER_MESSAGE : MessageType.SIGNAL_MESSAGE;
                } else if (user) {
                    messageType = MessageType.USER_MESSAGE;
                }
            }
        } catch (Exception e) {
            LOGGER.debug("Received message is not XML.", e);
        }
        in.setHeader("VellevelMessageType", messageType.name());
        in.setHeader("VellevelMessageID", messageId);
        in.setHeader("VellevelRefMessageID", refMessageId);
    }

    /**
     * Returns the trimmed text of the first node the path matches, or null when it finds nothing.
     */
    private String text(Document document, String xpath) throws Exception {
        Node node = EbmsUtils.ebmsXpathNode(document, xpath);
        return node == null ? null : node.getTextContent().trim();
    }
}
