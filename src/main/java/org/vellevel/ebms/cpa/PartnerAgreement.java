package org.vellevel.ebms.cpa;

import org.vellevel.ebms.MessageType;
import org.vellevel.ebms.cpa.pmode.BusinessInfo;
import org.vellevel.ebms.cpa.pmode.Party;
import org.vellevel.ebms.cpa.pmode.Protocol;
import org.vellevel.ebms.cpa.pmode.ReceptionAwareness;
import org.vellevel.ebms.cpa.pmode.Security;

/**
 * One collaboration protocol agreement (CPA) with a partner: where to send, what service and
 * action, how to retry and how messages are secured.
 */
public class PartnerAgreement {

    private String id;
    private String agreement;
    private Protocol protocol;
    private Party initiator;
    private BusinessInfo businessInfo;
    private ReceptionAwareness receptionAwareness;
    private Security security;

    public String getId() {
        return id;
    }

    public String getAgreement() {
        return agreement;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    public Party getInitiator() {
        return initiator;
    }

    public BusinessInfo getBusinessInfo() {
        return businessInfo;
    }

    public ReceptionAwareness getReceptionAwareness() {
        return receptionAwareness;
    }

    public Security getSecurity() {
        return security;
    }

    /**
     * Every message type is signed when the CPA's X509 section has a signature section.
     */
    public boolean requiresSignature(MessageType messageType) {
        return security != null && security.getX509() != null && security.getX509().getSignature() != null;
    }

    /**
     * Only user messages are encrypted; signals never are.
     */
    public boolean requiresEncryption(MessageType messageType) {
        return MessageType.USER_MESSAGE.equals(messageType) && security != null && security.getX509() != null
                && security.getX509().isEncryption();
    }

    public boolean hasResponderSecurityToken() {
        return initiator != null && initiator.getAuthorization() != null;
    }
}
