/*
 * Username, password and digest flag of a CPA party's UsernameToken, read only through getters.
 */
package org.vellevel.ebms.cpa.pmode;

public class UsernameToken {

    private String username;
    private String password;
    private boolean digest;

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public boolean isDigest() {
        return digest;
    }
}
