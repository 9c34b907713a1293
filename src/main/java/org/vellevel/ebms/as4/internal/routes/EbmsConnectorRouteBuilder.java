package org.vellevel.ebms.as4.internal.routes;

import org.apache.camel.builder.RouteBuilder;
import org.apache.wss4j.dom.engine.WSSecurityEngine;
import org.vellevel.ebms.MessageStatusType;
import org.vellevel.ebms.as4.internal.routes.security.MultiCryptoProviderImpl;
import org.vellevel.ebms.as4.internal.routes.security.SecurityCheckProcessor;
import org.vellevel.ebms.cpa.internal.CpaRepositoryImpl;
import org.vellevel.ebms.cpa.internal.routes.processor.CpaUpdateProcessor;
import org.vellevel.ebms.cpa.serialization.PartnerAgreementsMarshaller;

/**
 * The routes the host calls (prepare and send a user message, check a received message, update
 * the CPAs) and the routes the send and response routes hand their parts to.
 */
public class EbmsConnectorRouteBuilder extends RouteBuilder {

    private final MultiCryptoProviderImpl multiCryptoProvider;
    private final CpaRepositoryImpl cpaRepository;

    public EbmsConnectorRouteBuilder(MultiCryptoProviderImpl multiCryptoProvider, CpaRepositoryImpl cpaRepository) {
        this.multiCryptoProvider = multiCryptoProvider;
        this.cpaRepository = cpaRepository;
    }

    @Override
    public void configure() throws Exception {
        PartnerAgreementsMarshaller marshaller = new PartnerAgreementsMarshaller();

        // Output connector: the CPA, the Merlin and the payload list for the ebMS envelope.
        from("direct:prepareOutboundMessage").routeId("PrepareOutboundMessageRoute")
                .process(new SetCpaProcessor(marshaller))
                .process(new OutboundKeystoreSetupProcessor())
                .process(new OutboundEbmsProcessor());

        // Output connector, on the exchange the prepare route returned, with the ready ebMS user
        // message as body. The send route removes the Vellevel headers, so the CPA is put back
        // from the properties for the response handling.
        from("direct:sendOutboundMessage").routeId("SendOutboundMessageRoute")
                .setProperty("VellevelIsOutputConnector", constant(Boolean.TRUE))
                .setProperty("VellevelMessageID", header("VellevelMessageID"))
                .setHeader("VellevelMessageDirection", constant("outbox"))
                .to("direct:storeMessage", "direct:insertMessage")
                .to(EbmsOutboundDeliveryRouteBuilder.SEND_MESSAGE_ENDPOINT)
                .choice()
                .when(header("VellevelMessageStatus").isEqualTo(MessageStatusType.FAILED.name())).stop()
                .end()
                .setHeader("VellevelCPA", exchangeProperty("VellevelCPA"))
                .setHeader("VellevelCPAId", exchangeProperty("VellevelCPAId"))
                .to(EbmsSynchronousResponseHandlingRouteBuilder.HANDLE_SYNC_SIGNAL);

        from("direct:securityCheck").routeId("SecurityCheckRoute")
                .process(new SecurityCheckProcessor(multiCryptoProvider, new WSSecurityEngine()));

        // Input connector: checks a received message against the CPA named by VellevelCPAId.
        from("direct:checkInboundMessage").routeId("CheckInboundMessageRoute")
                .process(exchange -> exchange.getIn().setHeader("VellevelCPA",
                        cpaRepository.getPartnerAgreement(exchange.getIn().getHeader("VellevelCPAId", String.class))))
                .to("direct:securityCheck");

        from("direct:updateCpa").routeId("UpdateCpaRoute")
                .process(new CpaUpdateProcessor(marshaller, cpaRepository));

        from("direct:processFailure").routeId("ProcessFailureRoute")
                .setHeader("VellevelMessageStatus", constant(MessageStatusType.FAILED.name()))
                .setHeader("VellevelMessageStatusDesc", header("VellevelEbmsErrorDesc"));

        from("direct:removeHeaders").routeId("RemoveHeadersRoute")
                .removeHeaders("Vellevel*");
    }
}
