/*
 * Copies the response of a failed HTTP call onto the in message so later steps can read it like a
 * normal reply: the body, the status code under Exchange.HTTP_RESPONSE_CODE, and the response
 * headers. It requires EXCEPTION_CAUGHT to hold an HttpOperationFailedException.
 */
package org.vellevel.ebms.as4.internal.routes;

import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.http.common.HttpOperationFailedException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HttpExceptionProcessor implements Processor {

    private final Logger LOGGER = LogManager.getLogger(HttpExceptionProcessor.class);

    @Override
    public void process(Exchange exchange) throws Exception {
        HttpOperationFailedException httpException = exchange.getProperty(Exchange.EXCEPTION_CAUGHT, HttpOperationFailedException.class);
        LOGGER.debug("HttpException", httpException);
        exchange.getIn().setBody(httpException.getResponseBody());
        exchange.getIn().setHeader(Exchange.HTTP_RESPONSE_CODE, httpException.getStatusCode());
        // Each response header is set under its own name and replaces any header of that name
        // already on the message.
        for (Map.Entry<String, String> httpHeader : httpException.getResponseHeaders().entrySet()) {
            exchange.getIn().setHeader(httpHeader.getKey(),httpHeader.getValue());
        }
    }
}
