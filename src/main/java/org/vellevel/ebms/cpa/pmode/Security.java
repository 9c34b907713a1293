/*
 * CPA security settings: the receipt reply pattern, which CpaValidator requires, and the X509
 * section.
 */
package org.vellevel.ebms.cpa.pmode;

public class Security {

    private SendReceipt.ReplyPatternType sendReceiptReplyPattern;
    private Security509 x509;

    public SendReceipt.ReplyPatternType getSendReceiptReplyPattern() {
        return sendReceiptReplyPattern;
    }

    public Security509 getX509() {
        return x509;
    }
}
