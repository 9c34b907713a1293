package org.vellevel.ebms;

public final class EbmsOutboundConstants {

    private EbmsOutboundConstants() {
    }

    /**
     * Exchange property holding the Merlin crypto built for an outbound message.
     */
    public static final String OUTBOUND_MERLIN_INSTANCE = "VellevelOutboundMerlinInstance";
}
