/*
 * Converts a SOAP Fault in the exchange body into an ebMS error and hands the resulting list to
 * InubitExchangeUtils.setEbmsErrorsHeader. process chooses the fault path from the
 * VellevelSOAPVersion header, defaulting to SOAP 1.2. getEbmsError4SoapFault builds the error from
 * fixed placeholder fields, with the serialized fault as its description. When no fault is found,
 * the list is empty but is still passed on.
 */
package org.vellevel.ebms.as4.internal.routes;

import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.vellevel.ebms.EbmsError;
import org.vellevel.ebms.EbmsErrorBuilder;
import org.vellevel.ebms.utils.EbmsUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Used to process SOAP fault.
 */
public class SoapFaultProcessor implements Processor {
    private static final Logger LOGGER = LogManager.getLogger(SoapFaultProcessor.class);

    @Override
    public void process(Exchange exchange) throws Exception {
        List<EbmsError> ebmsErrors = new ArrayList<>();

        String soapVersion = exchange.getIn().getHeader("VellevelSOAPVersion", "SOAP 1.2 Protocol", String.class);
        String xpath;
        switch (soapVersion) {
            case "SOAP 1.1 Protocol":
                xpath = "/S11:Envelope/S11:Body/S11:Fault";
                break;
            default:
                xpath = "/S12:Envelope/S12:Body/S12:Fault";
        }

        Document document = exchange.getIn().getBody(Document.class);
        // A single node is looked up, so the list holds at most one error.
        Node faultElem = EbmsUtils.ebmsXpathNode(document, xpath);
        if (faultElem != null) {
            ebmsErrors.add(getEbmsError4SoapFault(faultElem));
        }
        InubitExchangeUtils.setEbmsErrorsHeader(ebmsErrors, exchange);
    }

    private EbmsError getEbmsError4SoapFault(Node faultElement) throws XPathExpressionException{
        // These fixed values fill every error built here, since none of them is read from the
        // fault.
        String origin = "unknown";
        String category = "unknown";
        String errorCode = "undefined";
        String severity = "failure";
        String shortDescription = "SOAP Fault";
        String description = null;

        // The whole Fault element is serialized as the description. If serialization fails, the
        // description stays null and the error is still built.
        try {
            description = EbmsUtils.toString((Element)faultElement);
        } catch (TransformerException e) {
            LOGGER.warn("Exception while reading SOAP fault:", e);
        }

        return new EbmsErrorBuilder()
                .errorCode(errorCode)
                .shortDescription(shortDescription)
                .category(category)
                .severity(severity)
                .origin(origin)
                .description(description)
                .build();
    }
}
