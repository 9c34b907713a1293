/*
 * Copies each Camel attachment's id, content type, headers and content stream into a WSS4J
 * Attachment. It then hands the list to a new AttachmentCallbackHandler, which reads every stream
 * at once.
 */
package org.vellevel.ebms.as4.internal.routes.security;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;

import org.apache.camel.Exchange;
import org.apache.wss4j.common.ext.Attachment;
import org.vellevel.ebms.internal.messaging.AttachmentCallbackHandler;

/**
 * Turns the exchange's attachments into WSS4J attachments for an {@link AttachmentCallbackHandler}.
 */
public class AttachmentUtil {

    public AttachmentCallbackHandler createAttachmentCallbackHandler(Exchange exchange) throws IOException {
        List<Attachment> attachments = new ArrayList<>();
        // The map key, which is the attachment's content id, becomes the WSS4J id. When there are
        // no attachments, the handler gets an empty list.
        for (Map.Entry<String, org.apache.camel.Attachment> entry : exchange.getIn().getAttachmentObjects().entrySet()) {
            DataHandler dataHandler = entry.getValue().getDataHandler();
            Map<String, String> headers = new HashMap<>();
            for (String name : entry.getValue().getHeaderNames()) {
                headers.put(name, entry.getValue().getHeader(name));
            }
            Attachment attachment = new Attachment();
            attachment.setId(entry.getKey());
            attachment.setMimeType(dataHandler.getContentType());
            attachment.addHeaders(headers);
            // The handler's constructor consumes this stream, so each data handler's content is
            // read just once here.
            attachment.setSourceStream(dataHandler.getInputStream());
            attachments.add(attachment);
        }
        return new AttachmentCallbackHandler(attachments);
    }
}
