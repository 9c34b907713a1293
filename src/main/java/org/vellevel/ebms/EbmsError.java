/*
 * Immutable holder of the eight eb3:Error fields, all kept as strings. The constructor is
 * package-private, so code outside the package makes one through EbmsErrorBuilder.
 */
package org.vellevel.ebms;

/**
 * One ebMS error, as carried by an eb3:Error element. Built with {@link EbmsErrorBuilder}.
 */
public class EbmsError {

    /**
     * The constant names match the lowercase severity strings that EbmsErrorCode stores.
     */
    public enum ErrorSeverity { failure, warning }

    /**
     * Shared instance holding only what the code supplies; its description, refToMessageInError
     * and errorDetail stay null.
     */
    public static final EbmsError EBMS_0103 = new EbmsErrorBuilder(EbmsErrorCode.EBMS_0103).build();

    private final String errorCode;
    private final String shortDescription;
    private final String category;
    private final String severity;
    private final String origin;
    private final String description;
    private final String refToMessageInError;
    private final String errorDetail;

    /**
     * The arguments are positional and all strings, so callers must keep this exact order.
     */
    EbmsError(String errorCode, String shortDescription, String category, String severity, String origin,
              String description, String refToMessageInError, String errorDetail) {
        this.errorCode = errorCode;
        this.shortDescription = shortDescription;
        this.category = category;
        this.severity = severity;
        this.origin = origin;
        this.description = description;
        this.refToMessageInError = refToMessageInError;
        this.errorDetail = errorDetail;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getSeverity() {
        return severity;
    }

    @Override
    public String toString() {
        return "EbmsError[errorCode=" + errorCode + ", shortDescription=" + shortDescription + ", category=" + category
                + ", severity=" + severity + ", origin=" + origin + ", description=" + description
                + ", refToMessageInError=" + refToMessageInError + ", errorDetail=" + errorDetail + "]";
    }
}
