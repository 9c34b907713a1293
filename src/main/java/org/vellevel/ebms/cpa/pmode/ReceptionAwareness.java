/*
 * Retry switch of a CPA and its retry settings, kept as strings keyed by RetryParameter and filled
 * when the marshaller reads CPA XML.
 */
package org.vellevel.ebms.cpa.pmode;

import java.util.Map;

public class ReceptionAwareness {

    private boolean retry;
    private Map<RetryParameter, String> retryParameters;

    public boolean isRetry() {
        return retry;
    }

    public Map<RetryParameter, String> getRetryParameters() {
        return retryParameters;
    }
}
