/*
 * X509 settings of a CPA: a signature section whose presence makes signing required, an encryption
 * flag, and the key password that CpaRepositoryImpl.add sets after loading.
 */
package org.vellevel.ebms.cpa.pmode;

public class Security509 {

    private Signature signature;
    private boolean encryption;
    private String privateKeyPassword;

    public Signature getSignature() {
        return signature;
    }

    public boolean isEncryption() {
        return encryption;
    }

    public String getPrivateKeyPassword() {
        return privateKeyPassword;
    }

    public void setPrivateKeyPassword(String privateKeyPassword) {
        this.privateKeyPassword = privateKeyPassword;
    }
}
