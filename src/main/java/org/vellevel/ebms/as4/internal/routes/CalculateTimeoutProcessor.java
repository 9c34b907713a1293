/*
 * Guards synchronous AS4 sends against the connector's deadline, which is the message send
 * timestamp plus the connector timeout, less a fixed latency given at construction. process copies
 * the timestamp and timeout headers into exchange properties, then throws when the remaining time
 * cannot cover the socket timeout. checkRemainingTimeForRetry reads those same properties later,
 * so it relies on process having run first, and it answers with a boolean instead of throwing.
 * Exchanges whose agreement uses a callback receipt pattern are not checked.
 */
package org.vellevel.ebms.as4.internal.routes;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.vellevel.ebms.cpa.PartnerAgreement;
import org.vellevel.ebms.cpa.pmode.SendReceipt;

/**
 * Calculate & check for timeout. Checks whether the AS4 connector has enough time left to send the message,
 * so that the status of the message does not become inconsistent.
 */
public class CalculateTimeoutProcessor implements Processor {
    private static final Logger LOGGER = LogManager.getLogger(CalculateTimeoutProcessor.class);

    /**
     * Subtracted from every remaining-time calculation in milliseconds, so a larger value refuses
     * sends earlier.
     */
    private final long connectorTimeoutLatency;

    public CalculateTimeoutProcessor(long connectorTimeoutLatency) {
        this.connectorTimeoutLatency = connectorTimeoutLatency;
    }

    @Override
    public void process(Exchange exchange) throws Exception {
        PartnerAgreement cpa = exchange.getProperty("VellevelCPA", PartnerAgreement.class);
        // A null agreement, security section or reply pattern ends in a NullPointerException here.
        boolean isAsyncReceipt = cpa.getSecurity().getSendReceiptReplyPattern().equals(SendReceipt.ReplyPatternType.Callback);
        if (isAsyncReceipt) {
            return;
        }
        LOGGER.debug("validating as4 connector timeout.");

        // Copied to properties so checkRemainingTimeForRetry can read them. A missing header
        // stores null, which getPropertyInMillis then rejects.
        saveHeaderAsExchangeProperty("VellevelMessageSendTimeStamp", exchange);
        saveHeaderAsExchangeProperty("VellevelConnectorTimeout", exchange);

        long messageSendTimestamp = getPropertyInMillis("VellevelMessageSendTimeStamp", exchange);
        long connectorTimeout = getPropertyInMillis("VellevelConnectorTimeout", exchange);
        long socketTimeout = getPropertyInMillis(EbmsOutboundRedeliveryConfigurationProcessor.PROP_SOCKET_TIMEOUT, exchange);
        long now = System.currentTimeMillis();

        validateRemainingTime(messageSendTimestamp, now, connectorTimeout, socketTimeout);
    }

    private void saveHeaderAsExchangeProperty(String headerName, Exchange exchange) {
        Long value = exchange.getIn().getHeader(headerName, Long.class);
        exchange.setProperty(headerName, value);
    }

    /**
     * Example: a timestamp of 10000, a connector timeout of 60000, now at 50000 and a latency of
     * 2000 leave 18000 ms. With a socket timeout of 20000 the second check throws, while 15000
     * would pass.
     */
    void validateRemainingTime(long messageSendTimestamp, long now, long connectorTimeout, long socketTimeout) {
        long connectorTimeLeft = getConnectorTimeLeft(connectorTimeout, messageSendTimestamp, now, connectorTimeoutLatency);
        if (connectorTimeLeft <= 0) {
            LOGGER.error("AS4 connector has already timed out, message will not be sent!");
            throw new RuntimeException("AS4 connector has already timed out, message will not be sent!");
        }
        if (connectorTimeLeft <= socketTimeout) {
            String reason = "AS4 connector will time out in " + connectorTimeLeft + " ms, " +
                    "but sending the message can take up to " + socketTimeout + " ms. " +
                    "To prevent an inconsistent message status, the message will not be sent!";
            LOGGER.error(reason);
            throw new RuntimeException(reason);
        }
    }

    boolean checkRemainingTimeForRetry(Exchange exchange) {
        long messageSendTimestamp = getPropertyInMillis("VellevelMessageSendTimeStamp", exchange);
        long connectorTimeout = getPropertyInMillis("VellevelConnectorTimeout", exchange);
        long socketTimeout = getPropertyInMillis(EbmsOutboundRedeliveryConfigurationProcessor.PROP_SOCKET_TIMEOUT, exchange);
        long retryDelay = getPropertyInMillis(EbmsOutboundRedeliveryConfigurationProcessor.PROP_RETRY_PERIOD, exchange);
        long now = System.currentTimeMillis();

        long connectorTimeLeft = getConnectorTimeLeft(connectorTimeout, messageSendTimestamp, now, connectorTimeoutLatency);
        if (connectorTimeLeft <= 0) {
            LOGGER.info("AS4 connector has already timed out, no more attempt to send the message!");
            return false;
        }
        // A retry waits the retry period and may then use the full socket timeout, so both must
        // fit in the remaining time. Equality also refuses.
        long maxSendDuration = socketTimeout + retryDelay;
        if (connectorTimeLeft <= maxSendDuration) {
            String reason = "AS4 connector will time out in " + connectorTimeLeft + " ms, " +
                    "but sending the message can take up to " + maxSendDuration + " ms. " +
                    "To prevent inconsistent message status there will be no more attempt to send the message!";
            LOGGER.info(reason);
            return false;
        }
        return true;
    }

    /**
     * Missing properties are fatal here, even in checkRemainingTimeForRetry, which otherwise
     * reports by returning false.
     */
    private long getPropertyInMillis(String propertyName, Exchange exchange) {
        Long value = exchange.getProperty(propertyName, Long.class);
        if (value == null) {
            LOGGER.error("Missing property \"" + propertyName + "\"!");
            throw new RuntimeException("Missing property \"" + propertyName + "\"!");
        }
        return value;
    }

    private long getConnectorTimeLeft(long connectorTimeout, long messageSendTimestamp, long now, long responseDelay) {
        return messageSendTimestamp + connectorTimeout - now - responseDelay;
    }
}
