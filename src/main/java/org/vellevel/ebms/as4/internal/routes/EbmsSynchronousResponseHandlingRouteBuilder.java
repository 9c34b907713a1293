package org.vellevel.ebms.as4.internal.routes;

import org.apache.camel.Exchange;
import org.apache.camel.LoggingLevel;
import org.apache.camel.Processor;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.builder.xml.Namespaces;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.vellevel.ebms.EbmsErrorCode;
import org.vellevel.ebms.EbmsException;
import org.vellevel.ebms.MessageStatusType;
import org.vellevel.ebms.MessageType;
import org.vellevel.ebms.internal.messaging.MessageDetector;
import org.vellevel.ebms.soap.SoapMessageDataFormat;

/**
 * Handles the synchronous response to an outgoing user message. It detects the message type and
 * stores the raw response, then unmarshals the SOAP envelope and runs the security, RefToMessageId
 * and non-repudiation checks. Finally it updates the status of both the response and the original
 * message.
 */
public class EbmsSynchronousResponseHandlingRouteBuilder extends RouteBuilder {

    /**
     * <p>Endpoint for the synchronous response handling route.</p>
     */
    static final String HANDLE_SYNC_SIGNAL = "direct:synchronousResponseHandling";

    /**
     * Prefixes used by the XPath expressions in configure(). The eb3 prefix must match the ebMS 3
     * core namespace, or the Timestamp and refToMessageInError lookups find nothing.
     */
    private final Namespaces ns = new Namespaces("S12", "http://www.w3.org/2003/05/soap-envelope")
            .add("eb3", "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/");

    /**
     * These defaults can be replaced through the package-private setters. They are read only when
     * configure() builds the routes.
     */
    private String messageStoreStoreEndpoint = "direct:storeMessage";
    private String messageStoreInsertEndpoint = "direct:insertMessage";
    private String messageStoreUpdateEndpoint = "direct:updateMessage";

    private static final Logger LOGGER = LogManager.getLogger(EbmsSynchronousResponseHandlingRouteBuilder.class);
    /**
     * Must be set before configure() runs, because the route binds this instance when it is built.
     */
    private MessageDetector messageDetector;

    /**
     * In the main route, the store and insert steps run before unmarshalling, so the raw response
     * is already persisted if unmarshalling fails. A SOAP fault is recorded with status ERROR
     * through the update endpoint before the exception generator runs. The non-repudiation route
     * points VellevelMessageID at VellevelRefMessageID for the payload lookup, then restores the
     * response's own id.
     */
    public void configure() throws Exception {

        // noErrorHandler() lets exceptions propagate back to the direct: caller. Stream caching
        // lets the body be read again by the detector, the store, unmarshalling and logging. The
        // message store is updated twice. The first update uses the response's own id. After that,
        // VellevelOriginalMessageID takes the response id, and VellevelMessageID takes the
        // original message id from the exchange property, with direction "outbox".
        from(HANDLE_SYNC_SIGNAL)
                .routeId("EbmsSynchronousSignalMessageHandlerRoute")
                .errorHandler(noErrorHandler())
                .streamCaching()
                .log(LoggingLevel.INFO, "Detecting message type.")
                .bean(messageDetector, "parse")
                .log(LoggingLevel.INFO, "Received ebms Message msgId:${headers.VellevelMessageID} - type:${headers.VellevelMessageType}")
                .choice()
                .when(header("VellevelMessageType").isEqualTo(MessageType.UNKNOWN.name()))
                .to("direct:handleUnknownMessageAndThrowEbmsException")
                .end()
                .to(messageStoreStoreEndpoint).to(messageStoreInsertEndpoint)
                .doTry()
                .unmarshal(new SoapMessageDataFormat())
                .doCatch(Exception.class)
                .log(LoggingLevel.ERROR, "Exception while unmarshaling response!\nStacktrace: ${exception.stacktrace}")
                .setHeader("VellevelMessageStatus", constant(MessageStatusType.FAILED.name()))
                .setHeader("VellevelMessageStatusDesc", simple("Unexpected error while unmarshalling response: ${exception.message}"))
                .process(new EbmsExceptionGeneratorWithStatusDescription())
                .end()
                .choice()
                .when(header("VellevelMessageType").isEqualTo(MessageType.SOAP_FAULT.name()))
                .log(LoggingLevel.INFO, "Received SOAP fault for - cpaId:${headers.VellevelCPAId} - msgId:${headers.VellevelMessageID} - refMsgId:${headers.VellevelRefMessageID}")
                .setHeader("VellevelMessageStatus", constant(MessageStatusType.ERROR.name()))
                .process(new SoapFaultProcessor())
                .setHeader("VellevelMessageStatusDesc", simple("Soap fault response. Response does not contain valid ebms message!\nMessage content is: ${in.body}"))
                .to(messageStoreUpdateEndpoint)
                .process(new EbmsExceptionGeneratorWithStatusDescription())
                .end()

                .to("direct:securityCheck")
                .setHeader("VellevelMessageDate", ns.xpath("//eb3:MessageInfo/eb3:Timestamp/text()", String.class))
                .to("direct:refToMsgIdCheck")
                .to("direct:nonRepudiationInformationCheck")
                .choice()
                .when(header("VellevelSecurityCheck").isEqualTo(Boolean.FALSE)).to("direct:processFailure")
                .when(header("VellevelMessageType").isEqualTo(MessageType.SIGNAL_MESSAGE_ERROR.name())).log(LoggingLevel.INFO, "Received Error Signal Message for - cpaId:${headers.VellevelCPAId} - msgId:${headers.VellevelMessageID} - refMsgId:${headers.VellevelRefMessageID}")
                .setHeader("VellevelRefMessageID", ns.xpath("//eb3:Error/@refToMessageInError",String.class))
                .setHeader("VellevelMessageStatus", constant(MessageStatusType.DONE.name()))
                .setHeader("VellevelMessageStatusDesc", xpath("//*[local-name()='Description'][1]/text()").stringResult())
                .process(new SignalErrorMessageProcessor())
                .when(header("VellevelMessageType").isEqualTo(MessageType.SIGNAL_MESSAGE.name())).log(LoggingLevel.INFO, "Received Signal Message for - cpaId:${headers.VellevelCPAId} - msgId:${headers.VellevelMessageID} - refMsgId:${headers.VellevelRefMessageID}")
                .setHeader("VellevelMessageStatus", constant(MessageStatusType.DONE.name()))
                .setHeader("VellevelMessageStatusDesc", constant(null))
                .when(header("VellevelMessageType").isEqualTo(MessageType.SIGNAL_MESSAGE_WITH_USER_MESSAGE.name())).log(LoggingLevel.INFO, "Received Signal Message for - cpaId:${headers.VellevelCPAId} - msgId:${headers.VellevelMessageID} - refMsgId:${headers.VellevelRefMessageID}")
                .setHeader("VellevelMessageStatus", constant(MessageStatusType.DONE.name()))
                .setHeader("VellevelMessageStatusDesc", constant(null))
                .end()
                .to(messageStoreUpdateEndpoint)
                .setHeader("VellevelOriginalMessageID", header("VellevelMessageID"))
                .setHeader("VellevelMessageID", exchangeProperty("VellevelMessageID"))
                .setHeader("VellevelMessageDirection",constant("outbox"))
                .log(LoggingLevel.INFO, "Updating message store for message with id ${headers.VellevelMessageID}, type ${headers.VellevelMessageType} and status: ${headers.VellevelMessageStatus}")
                .to(messageStoreUpdateEndpoint)
                .to("direct:removeHeaders")
                .setHeader("X-Vellevel-Version", simple("${sys.vellevelVersion}"))
                .setHeader("Content-Type", constant("application/soap+xml"));


        // Builds VellevelMessageStatusDesc either from the HTTP status code or from the invalid
        // body, then hands it to the exception generator.
        from("direct:handleUnknownMessageAndThrowEbmsException")
                .routeId("unknownMessageHandlingRoute")
                .errorHandler(noErrorHandler())
                .choice()
                .when(header("VellevelMessageStatus").isEqualTo(MessageStatusType.FAILED))
                .log(LoggingLevel.INFO,"Got HTTP status ${header.CamelHttpResponseCode}!\nMessage content is: ${in.body}")
                .setHeader("VellevelMessageStatusDesc",simple("Got HTTP status ${header.CamelHttpResponseCode}!\nMessage content is: ${in.body}"))
                .otherwise()
                .log(LoggingLevel.INFO, "Invalid response. Response does not contain valid ebms message!\nMessage content is: ${in.body}")
                .setHeader("VellevelMessageStatusDesc",simple("Invalid response. Response does not contain valid ebms message!\nMessage content is: ${in.body}"))
                .end()
                .process(new EbmsExceptionGeneratorWithStatusDescription());

        /**
         * <p>Checks whether the RefMessageID is equal to the MessageID of the original user message. Throws
         * an EbmsException with error code EBMS_0001 if the RefMessageID does not match
         * the MessageID of the original user message.</p>
         */
        from("direct:refToMsgIdCheck")
                .routeId("ReferenceToMessageIdCheck")
                .process(new Processor() {
                    @Override
                    public void process(Exchange exchange) throws Exception {
                        // The route has no status header to fall back on; a signal without a
                        // RefMessageID skips the check entirely.
                        String refToMessageId = exchange.getIn().getHeader("VellevelRefMessageID", String.class);


                        // The exchange property VellevelMessageID holds the id of the original
                        // user message. It must be set whenever a RefMessageID is present.
                        if (null != refToMessageId &&
                                !exchange.getProperty("VellevelMessageID").toString().equals(refToMessageId)) {


                            LOGGER.error("The RefToMessageId " + refToMessageId + " in the receipt does not match the MessageId of the original message.");
                            throw new EbmsException(EbmsErrorCode.EBMS_0001, "The RefToMessageId " + refToMessageId + " in the receipt does not match the MessageId of the original message.");

                        }
                    }
                });


        /**
         * <p>Loads the payload of the original user message into a header and validates
         * the signal message with it.</p>
         */
        from("direct:nonRepudiationInformationCheck")
                .routeId("NonRepudiationInformationCheckRoute")
                .setHeader("VellevelOriginalMessageID", header("VellevelMessageID"))
                .setHeader("VellevelMessageID", header("VellevelRefMessageID"))
                .setHeader("OriginalUserMessage", simple("${bean:messageStore?method=findPayloadContentById}"))
                .setHeader("VellevelMessageID", header("VellevelOriginalMessageID"))
                .doTry()
                .process(new SignalMessageProcessor())
                .doCatch(EbmsException.class)
                .setHeader("VellevelEbmsErrorCode", simple("${exception.ebmsError.errorCode}" ))
                .process(new EbmsExceptionGeneratorWithStatusDescription())
                .doCatch(Exception.class)
                .log(LoggingLevel.ERROR, "Exception while validating Signal message !\nStacktrace: ${exception.stacktrace}")
                .setHeader("VellevelMessageStatus", constant(MessageStatusType.FAILED.name()))
                .setHeader("VellevelMessageStatusDesc", simple("Exception while validating Signal message ${exception.message}"))
                .process(new EbmsExceptionGeneratorWithStatusDescription())
                .end();

    }

    public void setMessageDetector(MessageDetector messageDetector) {
        this.messageDetector = messageDetector;
    }

    /**
     * Package-private setters, so these endpoints can be changed only from this package. They must
     * be called before configure().
     */
    void setMessageStoreUpdateEndpoint(String messageStoreUpdateEndpoint) {
        this.messageStoreUpdateEndpoint = messageStoreUpdateEndpoint;
    }

    void setMessageStoreStoreEndpoint(String messageStoreStoreEndpoint) {
        this.messageStoreStoreEndpoint = messageStoreStoreEndpoint;
    }

    void setMessageStoreInsertEndpoint(String messageStoreInsertEndpoint) {
        this.messageStoreInsertEndpoint = messageStoreInsertEndpoint;
    }
}
