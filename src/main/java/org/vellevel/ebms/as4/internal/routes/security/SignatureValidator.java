/*
 * Collects the URI of every signature Reference and the href of every user-message PartInfo. It
 * raises EBMS:0101 for the first href that is not among the URIs; when there is no PartInfo,
 * nothing is thrown.
 */
package org.vellevel.ebms.as4.internal.routes.security;

import java.util.HashSet;
import java.util.Set;

import javax.xml.xpath.XPathExpressionException;

import org.apache.camel.Exchange;
import org.vellevel.ebms.EbmsErrorCode;
import org.vellevel.ebms.EbmsException;
import org.vellevel.ebms.cpa.PartnerAgreement;
import org.vellevel.ebms.utils.EbmsUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * AS4 has the sender sign every payload: each PartInfo of a signed user message must be
 * referenced by the signature.
 */
public class SignatureValidator {

    public void validateSignature(PartnerAgreement agreement, Document document, Exchange exchange) {
        NodeList references;
        NodeList parts;
        try {
            references = EbmsUtils.ebmsXpathNodeList(document, "/*/*/wsse:Security/ds:Signature/ds:SignedInfo/ds:Reference/@URI");
            parts = EbmsUtils.ebmsXpathNodeList(document, "//eb3:UserMessage/eb3:PayloadInfo/eb3:PartInfo/@href");
        } catch (XPathExpressionException e) {
            // The expressions are fixed, so a failure here is turned into an unchecked error
            // rather than an ebMS one.
            throw new IllegalStateException(e);
        }
        Set<String> signed = new HashSet<>();
        for (int i = 0; i < references.getLength(); i++) {
            signed.add(references.item(i).getNodeValue());
        }
        for (int i = 0; i < parts.getLength(); i++) {
            String href = parts.item(i).getNodeValue();
            // Matching is exact string equality: the href "cid:part1" passes only if some
            // Reference URI is exactly "cid:part1".
            if (!signed.contains(href)) {
                throw new EbmsException(EbmsErrorCode.EBMS_0101,
                        "Payload part " + href + " is not signed, as CPA " + agreement.getId() + " requires");
            }
        }
    }
}
