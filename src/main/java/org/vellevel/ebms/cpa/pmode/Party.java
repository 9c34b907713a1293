package org.vellevel.ebms.cpa.pmode;

public class Party {

    /**
     * The UsernameToken the party authenticates with, if any.
     */
    private UsernameToken authorization;

    public UsernameToken getAuthorization() {
        return authorization;
    }
}
