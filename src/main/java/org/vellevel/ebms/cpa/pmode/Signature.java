package org.vellevel.ebms.cpa.pmode;

public class Signature {

    /**
     * Truststore alias of the certificate the partner must sign with.
     */
    private String signatureValidationCertificate;
    /**
     * Keystore alias of the connector's own private key.
     */
    private String signingKeyAlias;

    public String getSignatureValidationCertificate() {
        return signatureValidationCertificate;
    }

    public String getSigningKeyAlias() {
        return signingKeyAlias;
    }
}
