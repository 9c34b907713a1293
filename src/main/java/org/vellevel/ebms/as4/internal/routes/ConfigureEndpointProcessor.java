/*
 * Turns the partner's endpoint address into a Camel http4 or https4 URI with socket options and
 * stores it in the VellevelEndpointAddress property. process collects the address and timeouts
 * from exchange properties and optional SSL material from the VellevelSSLPropertiesMap header.
 * configureOptions appends a fixed failure flag, then either an HTTP client override string or
 * proxy settings, then the two timeouts and, for https, a reference to SSL context parameters.
 * Those parameters are built once per distinct key material and kept in the shared
 * ModifyableRegistry under a digest-derived id, so later exchanges with the same material reuse
 * the entry.
 */
package org.vellevel.ebms.as4.internal.routes;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.util.jsse.KeyManagersParameters;
import org.apache.camel.util.jsse.KeyStoreParameters;
import org.apache.camel.util.jsse.SSLContextParameters;
import org.apache.camel.util.jsse.TrustManagersParameters;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.vellevel.ebms.EbmsErrorCode;
import org.vellevel.ebms.EbmsException;
import org.vellevel.ebms.ModifyableRegistry;

/**
 * Configure the as4 endpoint adding socket level configuration
 */
public class ConfigureEndpointProcessor implements Processor {
    private final static Logger LOGGER = LogManager.getLogger(ConfigureEndpointProcessor.class);

    private ModifyableRegistry modifyableRegistry;

    /**
     * Raw query text appended as is. When non-empty it replaces the proxy options entirely.
     */
    private String httpClientOverride;
    private String httpProxyHost;
    private String httpProxyPort;
    private String httpProxyScheme;

    public ConfigureEndpointProcessor(ModifyableRegistry modifyableRegistry, String httpClientOverride, String httpProxyHost, String httpProxyPort, String httpProxyScheme) {
        this.modifyableRegistry = modifyableRegistry;
        this.httpClientOverride = httpClientOverride;
        this.httpProxyHost = httpProxyHost;
        this.httpProxyPort = httpProxyPort;
        this.httpProxyScheme = httpProxyScheme;
    }

    @Override
    public void process(Exchange exchange) throws Exception {
        String endPointAddress = exchange.getProperty(EbmsOutboundRedeliveryConfigurationProcessor.PROP_ENDPOINT_ADDRESS, String.class);
        Integer socketTimeoutInMillis = exchange.getProperty(EbmsOutboundRedeliveryConfigurationProcessor.PROP_SOCKET_TIMEOUT, Integer.class);
        Integer connectionTimeoutInMillis = exchange.getProperty(EbmsOutboundRedeliveryConfigurationProcessor.PROP_CONNECTION_TIMEOUT, Integer.class);
        LOGGER.debug("End point address {} SocketTimeoutInMillis {} ConnectionTimeOutInMilliSec {} ",
                endPointAddress, socketTimeoutInMillis, connectionTimeoutInMillis);
        String trustStoreValue = null;
        String keyStoreValue = null;
        String keyStorePasswordValue = null;

        // Without this header all three values stay null and no SSL parameters are registered.
        // Keys other than the three below are ignored, and store values are decoded from Base64 by
        // Base64KeyStoreParameters.
        if(exchange.getIn().getHeaders().containsKey("VellevelSSLPropertiesMap")) {
            Map<String, String> sslProperties = (HashMap) exchange.getIn().getHeaders().get("VellevelSSLPropertiesMap");
            for (Map.Entry<String, String> pair : sslProperties.entrySet()) {
                if (pair.getKey().equals("as4.ssl.truststore")) {
                    trustStoreValue = pair.getValue();
                } else if (pair.getKey().equals("as4.ssl.keystore")) {
                    keyStoreValue = pair.getValue();
                } else if (pair.getKey().equals("as4.ssl.keystorepassword")) {
                    keyStorePasswordValue = pair.getValue();
                }
            }
        }
        String endpointUri = configureEndpointAddress(socketTimeoutInMillis, connectionTimeoutInMillis,
                endPointAddress, trustStoreValue, keyStoreValue, keyStorePasswordValue);
        LOGGER.debug("Endpoint URI {}", endpointUri);
        exchange.setProperty("VellevelEndpointAddress", endpointUri);
    }

    private String configureEndpointAddress(Integer socketTimeout, Integer connectionTimeout, String endPointAddress, String trustStoreValue, String keyStoreValue, String keyStorePasswordValue) {
        if (endPointAddress.startsWith("http://") || endPointAddress.startsWith("https://")) {
            return endPointAddress.replace("://", "4://") + configureOptions(socketTimeout, connectionTimeout, endPointAddress, trustStoreValue, keyStoreValue, keyStorePasswordValue);
        } else {
            return endPointAddress;
        }

    }

    protected String configureOptions(Integer socketTimeout, Integer connectionTimeout, String endPointAddress, String trustStoreValue, String keyStoreValue, String keyStorePasswordValue) {
        StringBuilder options = new StringBuilder();
        // An address that already has a query string gets its options joined with & instead of
        // starting a new query.
        if (endPointAddress.contains("?")) {
            options.append("&");
        } else {
            options.append("?");
        }
        options.append("throwExceptionOnFailure=true"); //ensure non 200 responses are thrown as exceptions

        if (StringUtils.isNotEmpty(httpClientOverride)) {
            options.append("&").append(httpClientOverride);
        } else {
            buildProxyParams(options);
        }
        // Null timeouts are appended as the text null.
        options.append("&httpClient.socketTimeout=").append(socketTimeout);
        options.append("&httpClient.connectTimeout=").append(connectionTimeout);

        if (endPointAddress.startsWith("https")) {
            try {
                // Returns an empty string when neither store is supplied, and in that case nothing
                // is appended.
                String sslParams = createAndRegisterSSLParams(trustStoreValue, keyStoreValue, keyStorePasswordValue);
                if(StringUtils.isNotEmpty(sslParams)) {
                   options.append("&").append(sslParams);
                }
            } catch (GeneralSecurityException ex) {
                LOGGER.error("Error while registering the keystore and truststore.", ex);
                String exMessage = ex.getCause() == null ? "Error while registering the keystore and truststore "+ex.getMessage() :
                    "Error while registering the keystore and truststore : " + ex.getMessage() + ".\nCause: " + ex.getCause().getMessage();
                // Security failures become an EBMS_0004 error carrying the full stack trace as
                // details.
                throw new EbmsException(EbmsErrorCode.EBMS_0004, exMessage, ExceptionUtils.getStackTrace(ex));
            } catch (IOException e) {
                LOGGER.error("IOException", e.getMessage());
                e.printStackTrace();
            }
        }
        return options.toString();
    }

    private void buildProxyParams(StringBuilder options) {
        // Proxy options are added only when both host and port are set. The scheme is optional on
        // top of them.
        if (StringUtils.isNotEmpty(httpProxyHost) && StringUtils.isNotEmpty(httpProxyPort)) {
            options.append("&proxyAuthHost=").append(httpProxyHost);
            options.append("&proxyAuthPort=").append(httpProxyPort);
            if (StringUtils.isNotEmpty(httpProxyScheme)) {
                options.append("&proxyAuthScheme=").append(httpProxyScheme);
            }
        }
    }

    private String createAndRegisterSSLParams(String trustStoreValue, String keyStoreValue, String keyStorePasswordValue) throws GeneralSecurityException, IOException {
        // Both stores absent means no SSL parameters at all. A password alone is not enough.
        if (null == trustStoreValue && null == keyStoreValue) {
            return "";
        }

        // The id is derived from the SHA-256 digests of all three values, with null as "_empty_".
        // Requests with the same material reuse one registered entry instead of creating a new one
        // each time.
        String uniqueId = "sslContextParams" + getKeysHashcode(trustStoreValue) + getKeysHashcode(keyStoreValue) + getKeysHashcode(keyStorePasswordValue);
        if (modifyableRegistry.get(uniqueId) == null) {
            LOGGER.debug("No sslcontext param stored for id {}. Creating new one", uniqueId);
            KeyStoreParameters keyStoreParameters = new Base64KeyStoreParameters();
            KeyStoreParameters trustStoreParameters = new Base64KeyStoreParameters();

            KeyManagersParameters keyManagersParameter = new KeyManagersParameters();
            TrustManagersParameters trustManagersParameters = new TrustManagersParameters();

            SSLContextParameters sslContextParameters = new SSLContextParameters();

            // The trust store is opened with a fixed password, not with one from the header.
            if (null != trustStoreValue) {
                trustStoreParameters.setResource(trustStoreValue);
                trustStoreParameters.setPassword("inubit");
                trustManagersParameters.setKeyStore(trustStoreParameters);
                sslContextParameters.setTrustManagers(trustManagersParameters);
            }
            // Key managers need both the store and its password. A keystore without a password is
            // left out, and only trust managers are configured.
            if (null != keyStoreValue && null != keyStorePasswordValue) {
                keyStoreParameters.setResource(keyStoreValue);
                keyStoreParameters.setPassword(keyStorePasswordValue);
                keyManagersParameter.setKeyStore(keyStoreParameters);
                keyManagersParameter.setKeyPassword(keyStorePasswordValue);
                sslContextParameters.setKeyManagers(keyManagersParameter);
            }

            LOGGER.debug("Register sslcontext param {} with id {}", sslContextParameters, uniqueId);
            // Entries are never deregistered here, so each distinct combination of values stays in
            // the registry for as long as the registry lives.
            modifyableRegistry.register(uniqueId, sslContextParameters);
        } else {
            LOGGER.debug("Existing sslcontext param found for id {}.", uniqueId);
        }

        // The returned option names the registry entry by id, whether the entry was just created
        // or already present.
        return "sslContextParameters=" + uniqueId;
    }

    private String getKeysHashcode(String keyContent) throws NoSuchAlgorithmException {
        // Each digest is 64 lowercase hex characters, so the id has a fixed length when all three
        // values are present.
        return keyContent == null ? "_empty_" : HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(keyContent.getBytes(StandardCharsets.UTF_8)));
    }
}
