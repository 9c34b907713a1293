/*
 * Serves a message's attachments to WSS4J through its callbacks and records what WSS4J worked
 * with. The constructor buffers every attachment's bytes by id. A request callback answers with
 * new copies over those bytes and records the original content, and a result callback replaces
 * that record with the content WSS4J returns. hasCallback tells whether either kind of callback
 * ever came, and getVerifiedAttachments gives the records in the order they were first made.
 */
package org.vellevel.ebms.internal.messaging;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.mail.util.ByteArrayDataSource;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.wss4j.common.ext.Attachment;
import org.apache.wss4j.common.ext.AttachmentRequestCallback;
import org.apache.wss4j.common.ext.AttachmentResultCallback;

/**
 * Hands a message's attachments to WSS4J and keeps those it asked for, with the content it handed
 * back (decrypted) in place of the original.
 */
public class AttachmentCallbackHandler implements CallbackHandler {

    /**
     * Keyed by attachment id in input order; a repeated id replaces the earlier attachment and its
     * bytes.
     */
    private final Map<String, Attachment> attachments = new LinkedHashMap<>();
    private final Map<String, byte[]> contents = new LinkedHashMap<>();
    /**
     * Holds only the attachments WSS4J asked for or returned, so an attachment that was never
     * requested is absent.
     */
    private final Map<String, DataHandler> verifiedAttachments = new LinkedHashMap<>();
    private boolean callback;

    /**
     * Each attachment's content is read once here, so WSS4J can read it as often as it asks.
     */
    public AttachmentCallbackHandler(List<Attachment> attachments) throws IOException {
        for (Attachment attachment : attachments) {
            this.attachments.put(attachment.getId(), attachment);
            contents.put(attachment.getId(), IOUtils.toByteArray(attachment.getSourceStream()));
        }
    }

    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        for (Callback cb : callbacks) {
            if (cb instanceof AttachmentRequestCallback) {
                callback = true;
                AttachmentRequestCallback request = (AttachmentRequestCallback) cb;
                // "cid:part1" becomes "part1"; a null id stays null.
                String id = StringUtils.removeStart(request.getAttachmentId(), "cid:");
                List<Attachment> answer = new ArrayList<>();
                for (String attachmentId : attachments.keySet()) {
                    // A null id or "Attachments" selects every attachment; any other id selects at
                    // most the one with that key.
                    if (id == null || "Attachments".equals(id) || id.equals(attachmentId)) {
                        // Each answer gets its own stream starting at the beginning of the buffer,
                        // so repeated requests read the full content again.
                        answer.add(fresh(attachmentId));
                        // putIfAbsent stops the original content from overwriting a result that
                        // was recorded earlier.
                        verifiedAttachments.putIfAbsent(attachmentId, dataHandler(attachmentId, contents.get(attachmentId)));
                    }
                }
                request.setAttachments(answer);
            } else if (cb instanceof AttachmentResultCallback) {
                callback = true;
                AttachmentResultCallback result = (AttachmentResultCallback) cb;
                Attachment attachment = result.getAttachment();
                try (InputStream stream = attachment.getSourceStream()) {
                    // put replaces whatever the request recorded for this id.
                    verifiedAttachments.put(result.getAttachmentId(),
                            new DataHandler(new ByteArrayDataSource(stream, attachment.getMimeType())));
                }
            } else {
                // Any other callback type aborts the whole call, although the callbacks earlier in
                // the array have already been handled.
                throw new UnsupportedCallbackException(cb, "Unsupported callback");
            }
        }
    }

    public boolean hasCallback() {
        return callback;
    }

    /**
     * Returns the handler's own map, not a copy.
     */
    public Map<String, DataHandler> getVerifiedAttachments() {
        return verifiedAttachments;
    }

    private Attachment fresh(String attachmentId) {
        Attachment original = attachments.get(attachmentId);
        Attachment copy = new Attachment();
        copy.setId(attachmentId);
        copy.setMimeType(original.getMimeType());
        copy.addHeaders(original.getHeaders());
        copy.setSourceStream(new ByteArrayInputStream(contents.get(attachmentId)));
        return copy;
    }

    private DataHandler dataHandler(String attachmentId, byte[] content) {
        ByteArrayDataSource dataSource = new ByteArrayDataSource(content, attachments.get(attachmentId).getMimeType());
        return new DataHandler(dataSource);
    }
}
