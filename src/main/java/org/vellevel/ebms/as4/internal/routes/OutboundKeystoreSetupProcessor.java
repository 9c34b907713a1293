/*
 * Builds the WSS4J Merlin crypto object that later WS-Security steps of one outbound exchange use.
 * process base64-decodes the keystore and truststore headers. createCryptoInstance loads each one
 * into a KeyStore with its password and attaches it to a new Merlin. The result is stored as an
 * exchange property under OUTBOUND_MERLIN_INSTANCE. All four store and password headers must be
 * present.
 */
package org.vellevel.ebms.as4.internal.routes;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Properties;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.commons.codec.binary.Base64;
import org.apache.wss4j.common.crypto.Merlin;
import org.apache.wss4j.common.ext.WSSecurityException;
import org.apache.xml.security.Init;
import org.vellevel.ebms.EbmsOutboundConstants;
import org.vellevel.ebms.as4.internal.routes.security.MultiCryptoProviderImpl;

public class OutboundKeystoreSetupProcessor implements Processor {


    @SuppressWarnings({"RedundantThrows", "ConstantConditions"})
    @Override
    public void process(Exchange exchange) throws Exception {
        String b64TrustStore = (String) exchange.getIn().getHeader("VellevelTruststore");
        // commons-codec skips characters outside the base64 alphabet, such as line breaks, while
        // decoding.
        byte[] truststore = Base64.decodeBase64(b64TrustStore.getBytes());
        InputStream trustStoreInputStream = new ByteArrayInputStream(truststore);
        String truststorePassword = (String) exchange.getIn().getHeader("VellevelTruststorePassword");

        String b64KeyStore = (String) exchange.getIn().getHeader("VellevelKeystore");
        byte[] keystore = Base64.decodeBase64(b64KeyStore.getBytes());
        InputStream keystoreInputStream = new ByteArrayInputStream(keystore);
        String keystorePassword = (String) exchange.getIn().getHeader("VellevelKeystorePassword");

        Merlin cryptoInstance = createCryptoInstance(keystoreInputStream,keystorePassword,trustStoreInputStream,truststorePassword);
        exchange.setProperty(EbmsOutboundConstants.OUTBOUND_MERLIN_INSTANCE, cryptoInstance);
    }

    private Merlin createCryptoInstance(InputStream keystore, String keystorePassword ,InputStream truststore, String trustStorePassword) throws WSSecurityException, IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException {
        // Apache Santuario has to be initialized before XML security operations; the check keeps
        // repeated exchanges from running initialization again.
        if (!Init.isInitialized()) {
            Init.init();
        }

        Merlin merlin = new Merlin();
        //Key Store
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(keystore, keystorePassword.toCharArray());
        merlin.setKeyStore(keyStore);

        Properties props = new Properties();

        // These properties name the provider, store types and passwords; the KeyStore objects are
        // attached through the setters, not through properties.
        props.setProperty("org.apache.ws.security.crypto.provider", MultiCryptoProviderImpl.MERLIN_CRYPTO_PROVIDER_NAME);
        props.setProperty("org.apache.wss4j.crypto.merlin.keystore.type", "jks");
        props.setProperty("org.apache.wss4j.crypto.merlin.keystore.password", keystorePassword);

        //Trust store
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(truststore, trustStorePassword.toCharArray());
        merlin.setTrustStore(trustStore);

        props.setProperty("org.apache.wss4j.crypto.merlin.truststore.password", trustStorePassword);
        props.setProperty("org.apache.wss4j.crypto.merlin.truststore.type", "jks");


        // Called last, after both stores are set; the class loader is passed so that resources
        // named in the properties can be resolved.
        merlin.loadProperties(props, OutboundKeystoreSetupProcessor.class.getClassLoader(), null);

        return merlin;
    }

}
