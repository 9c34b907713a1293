/*
 * Answers WSS4J password callbacks from up to two sources. A UsernameToken is matched by username
 * for USERNAME_TOKEN requests, and a single key alias with its password is matched for DECRYPT and
 * SIGNATURE requests. The shorter constructors leave one source null, and a null source never
 * matches.
 */
package org.vellevel.ebms.internal.security;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;

import org.apache.wss4j.common.ext.WSPasswordCallback;
import org.vellevel.ebms.cpa.pmode.UsernameToken;

/**
 * Gives WSS4J the UsernameToken's password for its username, and the private key password for
 * the key alias when decrypting or signing.
 */
public class UsernameTokenCallbackHandler implements CallbackHandler {

    private final UsernameToken token;
    private final String keyAlias;
    private final String keyPassword;

    public UsernameTokenCallbackHandler(UsernameToken token) {
        this(token, null, null);
    }

    public UsernameTokenCallbackHandler(String keyAlias, String keyPassword) {
        this(null, keyAlias, keyPassword);
    }

    public UsernameTokenCallbackHandler(UsernameToken token, String keyAlias, String keyPassword) {
        this.token = token;
        this.keyAlias = keyAlias;
        this.keyPassword = keyPassword;
    }

    @Override
    public void handle(Callback[] callbacks) {
        // Callbacks of other classes, and requests whose identifier or usage fits neither source,
        // get no password and raise no error here; a null identifier fails both equality tests.
        for (Callback callback : callbacks) {
            if (!(callback instanceof WSPasswordCallback)) {
                continue;
            }
            WSPasswordCallback passwordCallback = (WSPasswordCallback) callback;
            String identifier = passwordCallback.getIdentifier();
            int usage = passwordCallback.getUsage();
            if (usage == WSPasswordCallback.USERNAME_TOKEN && token != null && token.getUsername().equals(identifier)) {
                passwordCallback.setPassword(token.getPassword());
            } else if ((usage == WSPasswordCallback.DECRYPT || usage == WSPasswordCallback.SIGNATURE)
                    && keyAlias != null && keyAlias.equals(identifier)) {
                passwordCallback.setPassword(keyPassword);
            }
        }
    }
}
