package org.vellevel.ebms.as4.internal.routes;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.vellevel.ebms.EbmsError;
import org.vellevel.ebms.EbmsErrorBuilder;
import org.vellevel.ebms.EbmsErrorCode;
import org.vellevel.ebms.EbmsException;
import org.jetbrains.annotations.NotNull;

/**
 * {@code ExceptionProcessor} is a possible exception handler for processing exceptions
 * caught by Apache Camel's error handling mechanism.
 */
class ExceptionProcessor implements Processor {
    /**
     * Writes exactly one error into JentrataAS4EbmsErrors. An EbmsException keeps its own error;
     * any other exception becomes a generic error.
     */
    @Override
    public void process(Exchange exchange) throws Exception {

        // This is null unless the caught exception is an EbmsException.
        EbmsException ebmsException = exchange.getProperty(Exchange.EXCEPTION_CAUGHT, EbmsException.class);

        if (ebmsException == null) {
            InubitExchangeUtils.setEbmsErrorsHeader(generateGenericEbmsError(exchange), exchange);
        } else {
            InubitExchangeUtils.setEbmsErrorsHeader(ebmsException, exchange);
        }

    }

    /**
     * Requires EXCEPTION_CAUGHT to hold an exception. The error code comes from the
     * VellevelEbmsErrorCode header when present and falls back to EBMS_0004. The exception message
     * becomes the description, and the full stack trace becomes the detail.
     */
    @NotNull
    private EbmsError generateGenericEbmsError(Exchange exchange) {
        Exception exception = exchange.getProperty(Exchange.EXCEPTION_CAUGHT, Exception.class);
        String message = exception.getMessage();
        String stackTrace = ExceptionUtils.getStackTrace(exception);
        EbmsErrorCode errorCode = exchange.getIn().getHeader("VellevelEbmsErrorCode",
                EbmsErrorCode.EBMS_0004,
                EbmsErrorCode.class);

        return new EbmsErrorBuilder(errorCode)
                .description(message)
                .errorDetail(stackTrace)
                .build();
    }
}
