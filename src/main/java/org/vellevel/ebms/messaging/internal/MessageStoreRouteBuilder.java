/*
 * Exposes the three MessageStore write methods as direct endpoints so that other routes can reach
 * store, insert and update by name. Each call runs on the registry bean named messageStore with
 * the caller's exchange.
 */
package org.vellevel.ebms.messaging.internal;

import org.apache.camel.builder.RouteBuilder;

/**
 * The message store's routes, over the bean messageStore.
 */
public class MessageStoreRouteBuilder extends RouteBuilder {

    @Override
    public void configure() throws Exception {
        from("direct:storeMessage").routeId("MessageStoreStoreRoute").to("bean:messageStore?method=store");
        from("direct:insertMessage").routeId("MessageStoreInsertRoute").to("bean:messageStore?method=insert");
        from("direct:updateMessage").routeId("MessageStoreUpdateRoute").to("bean:messageStore?method=update");
    }
}
