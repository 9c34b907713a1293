/*
 * Reads the partner agreement held in the VellevelCPA exchange property and copies its endpoint
 * address, retry switch and four integer retry and timeout settings into CPA* exchange properties.
 * The send route runs it before any delivery attempt, so the HTTP retry condition can read
 * CPARetryEnabled and CPAMaxRetry, and the redelivery processor can read CPARetryPeriod on each
 * redelivery.
 */
package org.vellevel.ebms.as4.internal.routes;

import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.vellevel.ebms.cpa.PartnerAgreement;
import org.vellevel.ebms.cpa.pmode.ReceptionAwareness;
import org.vellevel.ebms.cpa.pmode.RetryParameter;

public class EbmsOutboundRedeliveryConfigurationProcessor implements Processor {

    private static final Logger LOGGER = LogManager.getLogger(EbmsOutboundRedeliveryConfigurationProcessor.class);

    /**
     * These keys are package-visible so other processors in this package, such as the redelivery
     * processor, read exactly the same property names.
     */
    static final String PROP_ENDPOINT_ADDRESS = "CPAAddress";
    static final String PROP_RETRY_ENABLED = "CPARetryEnabled";
    static final String PROP_MAX_RETRY = "CPAMaxRetry";
    static final String PROP_RETRY_PERIOD = "CPARetryPeriod";
    static final String PROP_SOCKET_TIMEOUT = "CPASocketTimeout";
    static final String PROP_CONNECTION_TIMEOUT = "CPAConnectionTimeout";

    public void process(Exchange exchange) throws Exception {
        // The VellevelCPA property, its protocol and its reception awareness must all be present,
        // because none of them is null-checked.
        final PartnerAgreement cpa = exchange.getProperty("VellevelCPA", PartnerAgreement.class);

        final String endpointAddress = cpa.getProtocol().getAddress();

        final ReceptionAwareness receptionAwareness = cpa.getReceptionAwareness();
        // Stored unchanged in CPARetryEnabled; the retry count and period are still computed and
        // stored when retry is disabled.
        final boolean retryIsEnabled = receptionAwareness.isRetry();

        final Map<RetryParameter, String> retryParameters = receptionAwareness.getRetryParameters();

        // Get retry parameters, falling back to defaults when missing or not parseable

        Integer maxRetries       = getIntegerRetryParameter(retryParameters, RetryParameter.maxretries,         "3");
        // Example: a period entry of "abc" fails to parse, logs a warning and yields 20000, so
        // each redelivery waits 20 seconds.
        Integer retryPeriod      = getIntegerRetryParameter(retryParameters, RetryParameter.period,             "20000");
        Integer socketTimeout    = getIntegerRetryParameter(retryParameters, RetryParameter.sockettimeout,      "60000");
        Integer connectionTimeout= getIntegerRetryParameter(retryParameters, RetryParameter.connectiontimeout,  "60000");

        exchange.setProperty(PROP_RETRY_ENABLED, retryIsEnabled);
        exchange.setProperty(PROP_MAX_RETRY, maxRetries);
        exchange.setProperty(PROP_RETRY_PERIOD, retryPeriod);
        exchange.setProperty(PROP_SOCKET_TIMEOUT, socketTimeout);
        exchange.setProperty(PROP_CONNECTION_TIMEOUT, connectionTimeout);

        exchange.setProperty(PROP_ENDPOINT_ADDRESS, endpointAddress);
    }

    private Integer getIntegerRetryParameter(Map<RetryParameter, String> retryParameterMap,
                                             RetryParameter parameter,
                                             String defaultValue ) {
        // An absent key yields the default; a key mapped to null passes null to Integer.valueOf,
        // which throws NumberFormatException and so also ends on the default.
        String retryParameterValue = retryParameterMap.getOrDefault(parameter, defaultValue);
        try {
            return Integer.valueOf(retryParameterValue);
        } catch (NumberFormatException e) {
            LOGGER.warn("Could not parse retry parameter " + parameter.name() + " with value " + retryParameterValue + ". Setting to default: " + defaultValue);
            return Integer.valueOf(defaultValue);
        }
    }
}
