/*
 * Turns EbMS errors into XML with XStream and stores it in the JentrataAS4EbmsErrors header of the
 * in message. The exception and single-error overloads both lead to the list version, with one
 * error wrapped in a one-element list.
 */
package org.vellevel.ebms.as4.internal.routes;

import com.thoughtworks.xstream.XStream;

import java.util.Arrays;
import java.util.List;

import org.apache.camel.Exchange;
import org.vellevel.ebms.EbmsError;
import org.vellevel.ebms.EbmsException;

/**
 * {@code InubitExchangeUtils} provides utility functions for setting the EBMS errors
 * header on an exchange.
 */
public class InubitExchangeUtils {

    private InubitExchangeUtils() {
        // empty constructor
    }

    private static final XStream xStream = new XStream();


    public static void setEbmsErrorsHeader(EbmsException ebmsException, Exchange exchange) {
        setEbmsErrorsHeader(ebmsException.getEbmsError(), exchange);
    }

    public static void setEbmsErrorsHeader(EbmsError ebmsError, Exchange exchange) {
        setEbmsErrorsHeader(Arrays.asList(ebmsError), exchange);
    }

    /**
     * Each call replaces the header, so errors from earlier calls are not kept.
     */
    public static void setEbmsErrorsHeader(List<EbmsError> ebmsErrors, Exchange exchange) {
        exchange.getIn().setHeader("JentrataAS4EbmsErrors", xStream.toXML(ebmsErrors));
    }
}
