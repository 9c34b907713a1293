package org.vellevel.ebms.as4.internal.routes;

import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.apache.camel.Exchange;
import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.http.common.HttpOperationFailedException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.vellevel.ebms.EbmsErrorCode;
import org.vellevel.ebms.ISConversationConstants;
import org.vellevel.ebms.MessageStatusType;
import org.vellevel.ebms.ModifyableRegistry;

/**
 * Builds the outbound AS4 send route and the route that marks a delivery as FAILED.
 */
public class EbmsOutboundDeliveryRouteBuilder extends RouteBuilder {

    private static final Logger LOGGER = LogManager.getLogger(EbmsOutboundDeliveryRouteBuilder.class);

    static String SEND_MESSAGE_ENDPOINT = "direct:sendAS4Message";
    private String messageUpdateEndpoint = "direct:updateMessage";
    private String httpClientOverride =  null;
    private String httpProxyHost = null;
    private String httpProxyPort = null;
    private String httpProxyScheme = null;
    private ModifyableRegistry modifyableRegistry;
    /**
     * These fields are read when configure() builds the routes, so the setters must be called
     * before that to take effect.
     */
    private Long connectorTimeoutLatency = ISConversationConstants.CONNECTOR_TIMEOUT_LATENCY_DEFAULT;

    @Override
    public void configure() throws Exception {

        // The redelivery configuration processor runs first because the HTTP retry condition reads
        // CPARetryEnabled and CPAMaxRetry, and every redelivery waits for CPARetryPeriod. Unknown
        // host and SSL errors are never redelivered; they are marked failed with EBMS_0005. HTTP
        // errors retry while the CPA allows it and then continue routing without the failure
        // route. All other errors retry under the latency condition, then are marked failed and
        // handled. Vellevel headers are removed before the POST so they are not sent to the
        // partner. The target comes from the VellevelEndpointAddress property.
        from(SEND_MESSAGE_ENDPOINT).
                process(new EbmsOutboundRedeliveryConfigurationProcessor()). //Set properties needed for retry behaviour
                onException(UnknownHostException.class, SSLException.class).maximumRedeliveries(0).
                    log(LoggingLevel.WARN, "Failed to send message using cpaId: ${property.VellevelCPAId} - type: ${property.VellevelMessageType} - msgId: ${property.VellevelMessageID}: ${exception.message}").
                    to("direct:processDeliveryFailure").
                    setHeader("VellevelEbmsErrorCode", constant(EbmsErrorCode.EBMS_0005)).
                    process(new ExceptionProcessor()).
                    handled(true).
                end().
                onException(HttpOperationFailedException.class).     //Retry Http Errors per CPA
                    retryWhile(simple("${property.CPARetryEnabled} && ${header.CamelRedeliveryCounter} <= ${property.CPAMaxRetry}")). //Only retry when CPA retry is enabled and counter is leq max retry
                    redeliveryDelay(0). //no regular delay, just wait
                    onRedelivery(new EbmsOutbountRedeliveryProcessor()). //wait for cpa specified period before sending
                    log(LoggingLevel.WARN, "Failed to send message using cpaId:${property.VellevelCPAId} - type:${property.VellevelMessageType} - msgId:${property.VellevelMessageID}: ${exception.message}").
                    process(new HttpExceptionProcessor()).
                    continued(true).  //continue routing after the exception has been processed
                end().
                onException(Exception.class).
                    retryWhile(new RetryCondition(connectorTimeoutLatency)). // Retry all other errors while the retry condition holds
                    redeliveryDelay(0). //no regular delay, just wait
                    onRedelivery(new EbmsOutbountRedeliveryProcessor()). //wait for cpa specified period before sending
                    log(LoggingLevel.WARN, "Failed to send message using cpaId:${property.VellevelCPAId} - type:${property.VellevelMessageType} - msgId:${property.VellevelMessageID}: ${exception.message}").
                    to("direct:processDeliveryFailure").
                    process(new ExceptionProcessor()).
                    handled(true).
                end().
                process(new CalculateTimeoutProcessor(connectorTimeoutLatency)).
                process(new ConfigureEndpointProcessor(modifyableRegistry, httpClientOverride, httpProxyHost, httpProxyPort, httpProxyScheme)).
                removeHeaders("Vellevel*").
                removeHeaders("vellevel*").
                removeHeader("breadcrumbId").
                setHeader(Exchange.HTTP_METHOD, constant("POST")).
                recipientList(exchangeProperty("VellevelEndpointAddress")).
        routeId("_RouteDirectSendAS4Message");

        // The send route may already have removed the Vellevel headers, so the message id is taken
        // from the exchange property for the outbox row. It sets status FAILED with the exception
        // text and forwards to the message update endpoint.
        from("direct:processDeliveryFailure").
                log(LoggingLevel.DEBUG, "Failed to deliver cpaId: ${headers.VellevelCPAId} - type: ${headers.VellevelMessageType} - msgId: ${headers.VellevelMessageID}").
                setHeader("VellevelMessageID", exchangeProperty("VellevelMessageID")).
                setHeader("VellevelMessageDirection", constant("outbox")).
                setHeader("VellevelMessageStatus", constant(MessageStatusType.FAILED.name())).
                setHeader("VellevelMessageStatusDesc", simple("Delivery Failure: ${exception}: ${exception.message}")). //set status to failure
                to(messageUpdateEndpoint).
        routeId("_RouteDirectProcessDeliveryFailure");
    }

    public void setHttpProxyHost(String httpProxyHost) {
        this.httpProxyHost = httpProxyHost;
    }

    public void setHttpProxyPort(String httpProxyPort) {
        this.httpProxyPort = httpProxyPort;
    }

    public void setHttpClientOverride(String httpClientOverride) {
        this.httpClientOverride = httpClientOverride;
    }

    public void setModifyableRegistry(ModifyableRegistry modifyableRegistry) {
        this.modifyableRegistry = modifyableRegistry;
    }

    public void setHttpProxyScheme(String httpProxyScheme) {
        this.httpProxyScheme = httpProxyScheme;
    }

    public void setConnectorTimeoutLatency(Long connectorTimeoutLatency) {
        this.connectorTimeoutLatency = connectorTimeoutLatency;
    }
}
