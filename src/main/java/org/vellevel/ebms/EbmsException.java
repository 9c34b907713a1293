/*
 * Unchecked exception that builds its EbmsError when constructed, from a code, a description and
 * an optional detail. The same description is also used as the exception message.
 */
package org.vellevel.ebms;

/**
 * Carries an ebMS error; the message is the error's description.
 */
public class EbmsException extends RuntimeException {

    private final EbmsError ebmsError;

    public EbmsException(EbmsErrorCode errorCode, String description) {
        this(errorCode, description, null);
    }

    public EbmsException(EbmsErrorCode errorCode, String description, String errorDetail) {
        super(description);
        this.ebmsError = new EbmsErrorBuilder(errorCode).description(description).errorDetail(errorDetail).build();
    }

    public EbmsError getEbmsError() {
        return ebmsError;
    }
}
