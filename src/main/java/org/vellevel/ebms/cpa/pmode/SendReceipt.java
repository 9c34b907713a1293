package org.vellevel.ebms.cpa.pmode;

/**
 * How the partner returns the receipt: in the HTTP response, or later by a callback.
 */
public class SendReceipt {

    public enum ReplyPatternType { Response, Callback }
}
