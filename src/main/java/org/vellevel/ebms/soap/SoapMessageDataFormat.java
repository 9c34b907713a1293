/*
 * Converts between Camel message bodies and DOM documents for SOAP routes. unmarshal parses the
 * stream namespace-aware through EbmsUtils. marshal writes a Document's root element without an
 * XML declaration, or any other body as converted text, in UTF-8 bytes.
 */
package org.vellevel.ebms.soap;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.camel.Exchange;
import org.apache.camel.spi.DataFormat;
import org.vellevel.ebms.utils.EbmsUtils;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Reads a SOAP message into a namespace-aware DOM document, and writes one back out.
 */
public class SoapMessageDataFormat implements DataFormat {

    @Override
    public void marshal(Exchange exchange, Object graph, OutputStream stream) throws Exception {
        String text = graph instanceof Document ? EbmsUtils.toString(((Document) graph).getDocumentElement())
                : exchange.getContext().getTypeConverter().mandatoryConvertTo(String.class, exchange, graph);
        stream.write(text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public Object unmarshal(Exchange exchange, InputStream stream) throws Exception {
        return EbmsUtils.toXML(new InputSource(stream));
    }
}
