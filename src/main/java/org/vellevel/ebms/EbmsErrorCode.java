/*
 * Fixed table of error codes, each giving the code string, short description, category and
 * severity that EbmsErrorBuilder copies into an error. All six entries carry the severity
 * "failure".
 */
package org.vellevel.ebms;

/**
 * The ebMS 3 error codes the connector raises, each with the short description, category and
 * severity of the ebMS 3 Core error table.
 */
public enum EbmsErrorCode {

    EBMS_0001("EBMS:0001", "ValueNotRecognized", "Content", "failure"),
    EBMS_0004("EBMS:0004", "Other", "Content", "failure"),
    EBMS_0005("EBMS:0005", "ConnectionFailure", "Communication", "failure"),
    EBMS_0101("EBMS:0101", "FailedAuthentication", "Processing", "failure"),
    EBMS_0103("EBMS:0103", "PolicyNoncompliance", "Processing", "failure"),
    EBMS_0402("EBMS:0402", "InvalidNonRepudiationInformation", "Processing", "failure");

    private final String errorCode;
    private final String shortDescription;
    private final String category;
    private final String severity;

    /**
     * The arguments follow the order code, short description, category, severity. A new constant
     * must keep this order, because all four are plain strings and a swap would still compile.
     */
    EbmsErrorCode(String errorCode, String shortDescription, String category, String severity) {
        this.errorCode = errorCode;
        this.shortDescription = shortDescription;
        this.category = category;
        this.severity = severity;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public String getCategory() {
        return category;
    }

    public String getSeverity() {
        return severity;
    }
}
