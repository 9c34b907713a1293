/*
 * Checks one agreement for an id, a protocol address, a reply pattern, business info and retry
 * parameters. It gathers every gap before failing, then raises a single EBMS:0004 that names them
 * all.
 */
package org.vellevel.ebms.cpa.validation;

import java.util.ArrayList;
import java.util.List;

import org.vellevel.ebms.EbmsErrorCode;
import org.vellevel.ebms.EbmsException;
import org.vellevel.ebms.cpa.PartnerAgreement;

/**
 * Rejects a CPA that lacks what the connector reads from it without a check.
 */
public class CpaValidator {

    public void validate(PartnerAgreement agreement) throws EbmsException {
        List<String> missing = new ArrayList<>();
        // A blank id such as "  " counts as missing, the same as null.
        if (agreement.getId() == null || agreement.getId().isBlank()) {
            missing.add("id");
        }
        if (agreement.getProtocol() == null || agreement.getProtocol().getAddress() == null) {
            missing.add("protocol address");
        }
        if (agreement.getSecurity() == null || agreement.getSecurity().getSendReceiptReplyPattern() == null) {
            missing.add("security with send receipt reply pattern");
        }
        if (agreement.getBusinessInfo() == null) {
            missing.add("business info");
        }
        if (agreement.getReceptionAwareness() == null || agreement.getReceptionAwareness().getRetryParameters() == null) {
            missing.add("reception awareness with retry parameters");
        }
        if (!missing.isEmpty()) {
            // For id "cpa1" with no protocol and no business info, the message reads "Invalid CPA
            // cpa1: missing protocol address, business info". A null id prints as "null".
            throw new EbmsException(EbmsErrorCode.EBMS_0004,
                    "Invalid CPA " + agreement.getId() + ": missing " + String.join(", ", missing));
        }
    }
}
