/*
 * The names of these values are what the VellevelMessageStatus header holds.
 */
package org.vellevel.ebms;

public enum MessageStatusType {
    FAILED, ERROR, DONE
}
