/*
 * Decides whether a failed outbound AS4 send is redelivered. A retry happens only while retries
 * are enabled and the redelivery counter is within the configured maximum. In that case callback
 * receipts always retry, and other reply patterns retry only while CalculateTimeoutProcessor
 * reports enough remaining time for the configured response delay.
 */
package org.vellevel.ebms.as4.internal.routes;

import org.apache.camel.Exchange;
import org.apache.camel.Predicate;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.vellevel.ebms.cpa.PartnerAgreement;
import org.vellevel.ebms.cpa.pmode.SendReceipt;

public class RetryCondition implements Predicate {

	private static final Logger LOGGER = LogManager.getLogger(RetryCondition.class);

	private final Long responseDelay;

	public RetryCondition(Long responseDelay) {
		this.responseDelay = responseDelay;
	}

	@Override
	public boolean matches(Exchange exchange) {
		LOGGER.debug("validating as4 connector timeout.");
		final Boolean retryEnabled =  exchange.getProperty(EbmsOutboundRedeliveryConfigurationProcessor.PROP_RETRY_ENABLED, Boolean.class);
		final Integer maxRetries = exchange.getProperty(EbmsOutboundRedeliveryConfigurationProcessor.PROP_MAX_RETRY, Integer.class);
		final Integer counter = exchange.getIn().getHeader(Exchange.REDELIVERY_COUNTER, Integer.class);

		// With maxRetries 3, counter 3 may still retry and counter 4 stops; both limits come from
		// properties set by EbmsOutboundRedeliveryConfigurationProcessor, the counter from Camel's
		// redelivery header.
		if (retryEnabled
				&& counter <= maxRetries) {
			PartnerAgreement cpa = exchange.getProperty("VellevelCPA", PartnerAgreement.class);
			boolean isAsyncReceipt = cpa.getSecurity().getSendReceiptReplyPattern().equals(
					SendReceipt.ReplyPatternType.Callback);
			if (isAsyncReceipt) {
				return true;
			}
			return new CalculateTimeoutProcessor(responseDelay).checkRemainingTimeForRetry(exchange);

		} else {
			return false;
		}
	}

}
