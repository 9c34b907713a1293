package org.vellevel.ebms;

public final class ISConversationConstants {

    private ISConversationConstants() {
    }

    /**
     * Milliseconds kept back from the connector's remaining time before a send or a retry.
     */
    public static final Long CONNECTOR_TIMEOUT_LATENCY_DEFAULT = 2000L;
}
