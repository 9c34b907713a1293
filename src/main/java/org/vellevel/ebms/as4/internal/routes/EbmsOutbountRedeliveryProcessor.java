/*
 * Runs before each redelivery and blocks the routing thread for CPARetryPeriod milliseconds, which
 * replaces Camel's own delay because the send route sets redeliveryDelay to zero, then logs the
 * redelivery counter header.
 */
package org.vellevel.ebms.as4.internal.routes;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EbmsOutbountRedeliveryProcessor implements Processor {

    private static final Logger LOGGER = LogManager.getLogger(EbmsOutbountRedeliveryProcessor.class);

    public void process(Exchange exchange) throws Exception {
        int retryDelay = exchange.getProperty(EbmsOutboundRedeliveryConfigurationProcessor.PROP_RETRY_PERIOD, Integer.class);
        Thread.sleep(retryDelay);
        LOGGER.info("Delivery retry number " + exchange.getIn().getHeader(Exchange.REDELIVERY_COUNTER) + " after waiting " + retryDelay + " ms.");
    }
}
