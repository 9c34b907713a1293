/*
 * Collects EbmsError fields through chained setters, each of which stores one value and returns
 * the same builder. build copies the values held at that moment into a new error, so later setter
 * calls change only errors built afterwards.
 */
package org.vellevel.ebms;

/**
 * Fluent builder of {@link EbmsError}. The code constructor fills code, short description,
 * category, severity and the origin "ebMS" from the error code.
 */
public class EbmsErrorBuilder {

    private String errorCode;
    private String shortDescription;
    private String category;
    private String severity;
    private String origin;
    private String description;
    private String refToMessageInError;
    private String errorDetail;

    /**
     * Every field starts as null.
     */
    public EbmsErrorBuilder() {
    }

    /**
     * For example, EBMS_0101 gives code "EBMS:0101", short description "FailedAuthentication",
     * category "Processing", severity "failure" and origin "ebMS". Any setter called afterwards
     * replaces the value it names.
     */
    public EbmsErrorBuilder(EbmsErrorCode code) {
        errorCode(code.getErrorCode()).shortDescription(code.getShortDescription()).category(code.getCategory())
                .severity(code.getSeverity()).origin("ebMS");
    }

    public EbmsErrorBuilder errorCode(String errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public EbmsErrorBuilder shortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
        return this;
    }

    public EbmsErrorBuilder category(String category) {
        this.category = category;
        return this;
    }

    public EbmsErrorBuilder severity(String severity) {
        this.severity = severity;
        return this;
    }

    public EbmsErrorBuilder origin(String origin) {
        this.origin = origin;
        return this;
    }

    public EbmsErrorBuilder description(String description) {
        this.description = description;
        return this;
    }

    public EbmsErrorBuilder refToMessageInError(String refToMessageInError) {
        this.refToMessageInError = refToMessageInError;
        return this;
    }

    public EbmsErrorBuilder errorDetail(String errorDetail) {
        this.errorDetail = errorDetail;
        return this;
    }

    /**
     * Any field that was never set is passed on as null.
     */
    public EbmsError build() {
        return new EbmsError(errorCode, shortDescription, category, severity, origin, description,
                refToMessageInError, errorDetail);
    }
}
