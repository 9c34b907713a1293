/*
 * Root of the CPA XML, holding the agreement list.
 */
package org.vellevel.ebms.cpa;

import java.util.ArrayList;
import java.util.List;

public class PartnerAgreements {

    private List<PartnerAgreement> partnerAgreements;

    public List<PartnerAgreement> getPartnerAgreements() {
        // When the XML has no agreements the field stays null, and a new empty list is returned in
        // its place.
        return partnerAgreements == null ? new ArrayList<>() : partnerAgreements;
    }
}
