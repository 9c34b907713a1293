/*
 * Builds and starts the whole connector from properties: the classpath settings are loaded, the
 * caller's are laid over them, and the result sets up both the database source and the outbound
 * delivery routes. Four beans live in a Spring context that is refreshed first, so the store,
 * crypto provider and CPA repository exist as single instances before any route is built. That
 * context is wrapped in a ModifyableRegistry, which both the Camel context and the delivery route
 * builder receive. Every route builder is added before the context starts, and the started context
 * is returned.
 */
package org.vellevel.ebms;

import java.io.InputStream;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.camel.CamelContext;
import org.apache.camel.impl.DefaultCamelContext;
import org.springframework.context.support.GenericApplicationContext;
import org.vellevel.ebms.as4.internal.routes.EbmsConnectorRouteBuilder;
import org.vellevel.ebms.as4.internal.routes.EbmsOutboundDeliveryRouteBuilder;
import org.vellevel.ebms.as4.internal.routes.EbmsSynchronousResponseHandlingRouteBuilder;
import org.vellevel.ebms.as4.internal.routes.security.MultiCryptoProviderImpl;
import org.vellevel.ebms.cpa.internal.CpaRepositoryImpl;
import org.vellevel.ebms.internal.messaging.MessageDetector;
import org.vellevel.ebms.messaging.internal.EncryptedDataSource;
import org.vellevel.ebms.messaging.internal.MessageStore;
import org.vellevel.ebms.messaging.internal.MessageStoreRouteBuilder;

/**
 * What the host integration server calls: starts the connector's routes in its JVM. The host then
 * sends its exchanges to the direct: routes of the returned context.
 */
public final class EbmsConnector {

    public static final String SETTINGS_RESOURCE = "/ebms-connector.properties";

    private EbmsConnector() {
    }

    /**
     * Starts the connector with the shipped settings, each replaced by the given one of the same
     * name, and returns its started CamelContext.
     */
    public static CamelContext start(Properties settings) throws Exception {
        // The shipped defaults are loaded first and the caller's entries are put over them. For a
        // key in both, such as ebms.db.url, the caller's value wins, and keys that only the caller
        // gives are added.
        Properties merged = new Properties();
        try (InputStream in = EbmsConnector.class.getResourceAsStream(SETTINGS_RESOURCE)) {
            merged.load(in);
        }
        merged.putAll(settings);

        GenericApplicationContext beans = new GenericApplicationContext();
        beans.registerBean("dataSource", EncryptedDataSource.class, () -> createDataSource(merged));
        // The supplier looks the data source up by name when Spring creates the store. Once the
        // store is built, createSchema runs as its init method.
        beans.registerBean("messageStore", MessageStore.class,
                () -> new MessageStore(beans.getBean("dataSource", DataSource.class)),
                definition -> definition.setInitMethodName("createSchema"));
        beans.registerBean("multiCryptoProvider", MultiCryptoProviderImpl.class, MultiCryptoProviderImpl::new);
        beans.registerBean("cpaRepository", CpaRepositoryImpl.class, CpaRepositoryImpl::new);
        beans.refresh();

        ModifyableRegistry registry = new ModifyableRegistry();
        registry.setApplicationContext(beans);
        registry.init();
        DefaultCamelContext camelContext = new DefaultCamelContext(registry);

        EbmsOutboundDeliveryRouteBuilder delivery = new EbmsOutboundDeliveryRouteBuilder();
        delivery.setModifyableRegistry(registry);
        delivery.setHttpProxyHost(merged.getProperty("ebms.http.proxy.host"));
        delivery.setHttpProxyPort(merged.getProperty("ebms.http.proxy.port"));
        delivery.setHttpProxyScheme(merged.getProperty("ebms.http.proxy.scheme"));
        delivery.setHttpClientOverride(merged.getProperty("ebms.http.client.override"));
        // The latency setting must be present and numeric, since Long.valueOf throws
        // NumberFormatException on null or on text such as "2s".
        delivery.setConnectorTimeoutLatency(Long.valueOf(merged.getProperty("ebms.connector.timeout.latency")));
        EbmsSynchronousResponseHandlingRouteBuilder response = new EbmsSynchronousResponseHandlingRouteBuilder();
        response.setMessageDetector(new MessageDetector());

        camelContext.addRoutes(delivery);
        camelContext.addRoutes(response);
        // The route builder gets the context's own crypto provider and repository instances. The
        // CPAs stored by the update route are therefore the ones the inbound check reads.
        camelContext.addRoutes(new EbmsConnectorRouteBuilder(beans.getBean(MultiCryptoProviderImpl.class),
                beans.getBean(CpaRepositoryImpl.class)));
        camelContext.addRoutes(new MessageStoreRouteBuilder());
        camelContext.start();
        return camelContext;
    }

    private static EncryptedDataSource createDataSource(Properties settings) {
        EncryptedDataSource dataSource = new EncryptedDataSource();
        dataSource.setDriverClassName(settings.getProperty("ebms.db.driver"));
        dataSource.setUrl(settings.getProperty("ebms.db.url"));
        dataSource.setUsername(settings.getProperty("ebms.db.user"));
        dataSource.setPassword(settings.getProperty("ebms.db.password"));
        return dataSource;
    }
}
