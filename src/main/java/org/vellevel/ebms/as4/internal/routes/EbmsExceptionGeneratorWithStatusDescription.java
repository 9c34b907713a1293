/*
 * Ends an error-handling path by always throwing an EbmsException built from the caught exception
 * and the message headers. The description comes from the VellevelMessageStatusDesc header and
 * falls back to the exception message; the details are the stack trace. The error code is
 * EBMS_0402 when the VellevelEbmsErrorCode header holds that code. Otherwise it is the header's
 * code, with EBMS_0004 as the default.
 */
package org.vellevel.ebms.as4.internal.routes;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.vellevel.ebms.EbmsErrorCode;
import org.vellevel.ebms.EbmsException;

/**
 * Throws an EbmsException whose error code and description depend on the caught exception and the message headers
 */
public class EbmsExceptionGeneratorWithStatusDescription implements Processor {

    private static final Logger LOGGER = LogManager.getLogger(EbmsExceptionGeneratorWithStatusDescription.class);
    public final static String SIGNAL_VAL_ERROR="Exception while validating Signal message ";

    @Override
    public void process(Exchange exchange) throws Exception {
        Exception exception = exchange.getProperty(Exchange.EXCEPTION_CAUGHT, Exception.class);
        String errorDetails;
        EbmsErrorCode errorCode;
        String messageStatusDescription = exchange.getIn().getHeader("VellevelMessageStatusDesc",String.class);

        // Without a caught exception the details are empty, and a missing description header stays
        // null.
        if (exception == null) {
            errorDetails = "";
         } else {
            if(StringUtils.isEmpty(messageStatusDescription)){
            	messageStatusDescription = exception.getMessage();
            }
            errorDetails = ExceptionUtils.getStackTrace(exception);
        }

        // Checked first, so when both headers match, EBMS_0402 wins and no exception text is
        // appended.
        if(isSignalValidationError(exchange)){
        	errorCode = EbmsErrorCode.EBMS_0402;
        }

        else if(isOtherException(exchange)){
        	errorCode = exchange.getIn().getHeader("VellevelEbmsErrorCode", EbmsErrorCode.EBMS_0004, EbmsErrorCode.class);
        	// Only reached when the description header is exactly SIGNAL_VAL_ERROR.
        	// ExceptionUtils.getMessage adds the exception's short class name and message, for
        	// example the prefix followed by "SignatureException: bad digest".
        	messageStatusDescription+=ExceptionUtils.getMessage(exception);
        }
        else{

        errorCode = exchange.getIn().getHeader("VellevelEbmsErrorCode", EbmsErrorCode.EBMS_0004, EbmsErrorCode.class);
        }

        LOGGER.error("Message Description {}, Error details {} and Error code {}", messageStatusDescription, errorDetails, errorCode);
        throw new EbmsException(errorCode, messageStatusDescription, errorDetails);
    }

	private boolean isOtherException(Exchange exchange) {
		return null != exchange.getIn().getHeader("VellevelMessageStatusDesc") && SIGNAL_VAL_ERROR.equals(exchange.getIn().getHeader("VellevelMessageStatusDesc"));
	}

	private boolean isSignalValidationError(Exchange exchange) {
		// Compares the raw header with the code's string form, so the header must hold that string
		// for this to match.
		return null != exchange.getIn().getHeader("VellevelEbmsErrorCode") &&  EbmsErrorCode.EBMS_0402.getErrorCode().equals(exchange.getIn().getHeader("VellevelEbmsErrorCode"));
	}

}
