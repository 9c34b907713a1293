package org.vellevel.ebms.as4.internal.routes;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.camel.util.jsse.KeyStoreParameters;
import org.apache.commons.codec.binary.Base64;

/**
 * Extension of KeyStoreParameters, which is able to read Base64 encoded keystores.
 * The resource string is decoded from Base64 instead of being loaded from a location.
 */
public class Base64KeyStoreParameters extends KeyStoreParameters {

    /**
     * The resource string is the keystore content itself, Base64 encoded, not a location; no file
     * or classpath is read.
     */
    @Override
    protected InputStream resolveResource(String resource) throws IOException {
        return new ByteArrayInputStream(Base64.decodeBase64(resource));
    }

}
