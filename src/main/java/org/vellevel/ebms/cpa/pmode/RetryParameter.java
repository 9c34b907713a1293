/*
 * The constant names must match the name attributes in CPA XML exactly, in lowercase.
 */
package org.vellevel.ebms.cpa.pmode;

public enum RetryParameter {
    maxretries, period, sockettimeout, connectiontimeout
}
