/*
 * Applies CPA repository updates carried in Camel message headers, but only when the exchange is
 * not flagged as an output connector. Removals come first: an XML list of CPA ids is deserialized
 * and those ids are removed from the repository. Then any CPA XML is unmarshalled, each agreement
 * is validated, and the batch is added along with a private key password header. Any exception is
 * logged and reported through FAILURE status headers on the out message.
 */
package org.vellevel.ebms.cpa.internal.routes.processor;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.util.List;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.vellevel.ebms.EbmsException;
import org.vellevel.ebms.cpa.PartnerAgreement;
import org.vellevel.ebms.cpa.PartnerAgreements;
import org.vellevel.ebms.cpa.internal.CpaRepositoryImpl;
import org.vellevel.ebms.cpa.serialization.PartnerAgreementsMarshaller;
import org.vellevel.ebms.cpa.validation.CpaValidator;

/**
 * Removes and adds partner agreements in the CPA repository based on the exchange headers.
 */
public class CpaUpdateProcessor implements Processor {

    private static final Logger LOGGER = LogManager.getLogger(CpaUpdateProcessor.class);

    private final PartnerAgreementsMarshaller marshaller;

    private final CpaRepositoryImpl repository;

    public CpaUpdateProcessor(PartnerAgreementsMarshaller marshaller ,CpaRepositoryImpl repository) {
        this.marshaller = marshaller;
        this.repository = repository;
    }

    @Override
    public void process(Exchange exchange) throws Exception {
        try {
            // The header is unboxed in the condition, so if it is absent the resulting
            // NullPointerException is caught below and reported as FAILURE; only a false value
            // leads to the update.
            Boolean isOutputConnector = exchange.getIn().getHeader("VellevelIsOutputConnector", Boolean.class);
            if(!isOutputConnector) {
                handleForInputConnector(exchange);
            }
        } catch (Exception e) {
            LOGGER.error("Error while updating the CPA repository.", e);
            exchange.getOut().setHeader("VellevelCPAUpdateStatus", "FAILURE");
            exchange.getOut().setHeader("VellevelCPAUpdateStatusDescription", e.getMessage());
        }
    }

    private void handleForInputConnector(Exchange exchange) throws Exception {
        String cpaIdsToRemoveXml = exchange.getIn().getHeader("JentratacpaIdsToRemove",String.class);
        if(cpaIdsToRemoveXml!=null && !cpaIdsToRemoveXml.isEmpty()){
            XStream st = new XStream();
            // Every type is denied first, then only null, primitives, List implementations and
            // String are allowed, so the header can only become a list of strings and any other
            // class in the XML makes fromXML throw.
            st.addPermission(NoTypePermission.NONE);
            st.addPermission(NullPermission.NULL);
            st.addPermission(PrimitiveTypePermission.PRIMITIVES);
            st.allowTypeHierarchy(List.class);
            st.allowTypes(new Class[]{String.class});
            List<String> cpaIdsToRemove = (List<String>)st.fromXML(cpaIdsToRemoveXml);
            repository.remove(cpaIdsToRemove);
        }

        String cpasAsXml = exchange.getIn().getHeader("JentratacpasToAdd",String.class);
        // Unlike the removal check above, whitespace-only text is also skipped here.
        if(StringUtils.isNotBlank(cpasAsXml)) {
            PartnerAgreements partnerAgreements = marshaller.unmarshall(cpasAsXml);
            List<PartnerAgreement> agreements = partnerAgreements.getPartnerAgreements();
            // All agreements are validated before any is added, so one invalid agreement stops the
            // whole batch from being added, while removals already done above stay applied.
            validate(agreements);
            String privateKeyPassword = (String) exchange.getIn().getHeader("VellevelPrivateKeyPassword");
            repository.add(agreements,privateKeyPassword);
        }
    }

    private void validate(List<PartnerAgreement> agreements) throws EbmsException {
         for(PartnerAgreement agreement : agreements) {
             CpaValidator validator = new CpaValidator();
             validator.validate(agreement);
         }
    }

}
