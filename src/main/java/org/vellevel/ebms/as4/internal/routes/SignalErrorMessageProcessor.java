/*
 * Collects ebMS errors from a received signal message. process picks the Error XPath by SOAP
 * version and converts each matching element into an EbmsError through getEbmsError. It sets the
 * message status to ERROR when any error has failure severity and stores the full list through
 * InubitExchangeUtils.setEbmsErrorsHeader. The list is stored even when it is empty, and the
 * status header is only ever set to ERROR here, never cleared.
 */
package org.vellevel.ebms.as4.internal.routes;

import java.util.ArrayList;
import java.util.List;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.vellevel.ebms.EbmsError;
import org.vellevel.ebms.EbmsErrorBuilder;
import org.vellevel.ebms.MessageStatusType;
import org.vellevel.ebms.utils.EbmsUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SignalErrorMessageProcessor implements Processor {

    private final Logger LOGGER = LogManager.getLogger(SignalErrorMessageProcessor.class);

    @Override
    public void process(Exchange exchange) throws Exception {
        List<EbmsError> ebmsErrors = new ArrayList<>();
        Document document = exchange.getIn().getBody(Document.class);
        // Any value other than the exact SOAP 1.1 string, including a missing header, selects the
        // SOAP 1.2 envelope path.
        String soapVersion = exchange.getIn().getHeader("VellevelSOAPVersion", "SOAP 1.2 Protocol", String.class);
        String xpath;
        switch (soapVersion) {
            case "SOAP 1.1 Protocol": {xpath = "/S11:Envelope/S11:Header/eb3:Messaging/eb3:SignalMessage/eb3:Error";}
                break;
            default: {xpath = "/S12:Envelope/S12:Header/eb3:Messaging/eb3:SignalMessage/eb3:Error";}
                break;
        }

        NodeList errorNodeList = EbmsUtils.ebmsXpathNodeList(document, xpath);
        if(errorNodeList != null && errorNodeList.getLength() > 0){
            for(int i = 0; i < errorNodeList.getLength(); i++){
                Node errorElem = errorNodeList.item(i);
                EbmsError ebmsError = getEbmsError(errorElem);
                ebmsErrors.add(ebmsError);
                // Severity is trimmed and compared case-insensitively, so " Failure " counts;
                // errors with other severities are still collected but leave the status unchanged.
                if(EbmsError.ErrorSeverity.failure.name().equalsIgnoreCase(ebmsError.getSeverity().trim())){
                    exchange.getIn().setHeader("VellevelMessageStatus", MessageStatusType.ERROR.name());
                }
            }
        }

        InubitExchangeUtils.setEbmsErrorsHeader(ebmsErrors, exchange);
    }

    private EbmsError getEbmsError(Node errorNode) throws Exception {
        Element errorElement = (Element)errorNode;

        // DOM getAttribute returns an empty string for an absent attribute, so missing attributes
        // reach the builder as "" rather than null.
        String origin = errorElement.getAttribute("origin");
        String category = errorElement.getAttribute("category");
        String errorCode = errorElement.getAttribute("errorCode");
        String severity = errorElement.getAttribute("severity");
        String refToMessageInError = errorElement.getAttribute("refToMessageInError");
        String shortDescription = errorElement.getAttribute("shortDescription");

        // Description and ErrorDetail are looked up relative to this Error element; a missing
        // child gives an empty string.
        Node descriptionNode = EbmsUtils.ebmsXpathNode(errorElement, "eb3:Description");
        String description = descriptionNode == null ? "" : descriptionNode.getTextContent();

        Node errorDetailNode = EbmsUtils.ebmsXpathNode(errorElement, "eb3:ErrorDetail");
        String errorDetail = errorDetailNode == null ? "" : errorDetailNode.getTextContent();

        EbmsError ebmsError = new EbmsErrorBuilder().errorCode(errorCode).
                shortDescription(shortDescription).category(category).
                severity(severity).origin(origin).description(description).refToMessageInError(refToMessageInError).
                errorDetail(errorDetail).build();

        LOGGER.info("Ebms error details"+ebmsError);
        return ebmsError;
    }


}
