/*
 * Turns one outbound application message into the single-payload list that the AS4 send route
 * works with. process reads the agreement and payload headers, decodes up to three XML-encoded
 * property maps into companion *Map headers, and copies service, action and agreement reference
 * into Vellevel headers. It then builds one payload map holding metadata, the body bytes
 * (compressed when a compression type is given) and MIME headers. The body is replaced by a
 * one-element list containing that map, so the original body is no longer on the exchange
 * afterwards.
 */
package org.vellevel.ebms.as4.internal.routes;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.vellevel.ebms.cpa.PartnerAgreement;
import org.vellevel.ebms.cpa.pmode.BusinessInfo;
import org.vellevel.ebms.cpa.pmode.Service;
import org.vellevel.ebms.utils.EbmsUtils;

class OutboundEbmsProcessor implements Processor {

    private final Logger LOGGER = LogManager.getLogger(OutboundEbmsProcessor.class);

    @Override
    public void process(Exchange exchange) throws Exception {
        // Must already be a PartnerAgreement object, as SetCpaProcessor stores it;
        // setServiceAndActionHeaders and setAgreementRef dereference it directly.
        PartnerAgreement agreement = exchange.getIn().getHeader("VellevelCPA", PartnerAgreement.class);

        String contentType = exchange.getIn().getHeader(Exchange.CONTENT_TYPE, String.class);
        // Defaults to UTF-8; on the application/xml path it is also the charset used to encode the
        // string body into bytes.
        String contentCharset = exchange.getIn().getHeader("VellevelCharSet", "UTF-8", String.class);

        // Falls back to the message id when no dedicated payload id header is given.
        String payloadId = exchange.getIn().getHeader("VellevelPayloadId", String.class);
        if (payloadId == null)
            payloadId = exchange.getIn().getHeader("VellevelMessageID", String.class);

        // The text/xml default is not the application/xml value checked below, so a message
        // without a content type goes through the binary body path.
        if(contentType == null) {
            contentType = "text/xml";
        }

        String messagePropertiesXMLString = exchange.getIn().getHeader("VellevelMessageProperties", String.class);
        if(messagePropertiesXMLString != null) {
            // Each map is stored under a separate header, so the original XML string stays
            // available; the part properties string is read again further down.
            XStream st = createPropertiesXStream();
            Map<String, String> messageProperties = (Map<String, String>) st.fromXML(messagePropertiesXMLString);
            exchange.getIn().setHeader("VellevelMessagePropertiesMap", messageProperties);
        }

        String sslPropertiesXMLString = exchange.getIn().getHeader("VellevelSSLProperties", String.class);
        if(sslPropertiesXMLString != null) {
            XStream st = createPropertiesXStream();
            Map<String, String> sslProperties = (Map<String, String>) st.fromXML(sslPropertiesXMLString);
            exchange.getIn().setHeader("VellevelSSLPropertiesMap", sslProperties);
        }

        String partPropertiesXMLString = exchange.getIn().getHeader("VellevelPartProperties", String.class);
        Map<String, String> partAdditionalProperties = null;
        if(partPropertiesXMLString != null) {
            XStream st = createPropertiesXStream();
            partAdditionalProperties = (Map<String, String>) st.fromXML(partPropertiesXMLString);
            exchange.getIn().setHeader("VellevelPartPropertiesMap", partAdditionalProperties);
        }

        setServiceAndActionHeaders(exchange, agreement);
        setAgreementRef(exchange, agreement);

        String schema = exchange.getIn().getHeader("VellevelPayloadSchema", String.class);

        String compressionType = exchange.getIn().getHeader("VellevelPayloadCompression", "", String.class);

        Map<String, String> mimeHeaders = extractMimeHeaders(contentType,exchange.getIn());
        // The same part properties XML is parsed again by EbmsUtils into a list, stored under
        // partProperties, independent of the map decoded above.
        List<Map<String, Object>> partProperties = EbmsUtils.extractPartProperties(exchange.getIn().getHeader("VellevelPartProperties", String.class));

        List<Map<String, Object>> payloads = new ArrayList<>();
        Map<String, Object> payloadMap = new HashMap<>();

        payloadMap.put("payloadId", payloadId);
        payloadMap.put("contentType", contentType);
        payloadMap.put("charset", contentCharset);
        payloadMap.put("partProperties",partProperties);
        payloadMap.put("schema", schema);
        payloadMap.put("compressionType",compressionType);

        // Dynamic entries are put after the fixed keys, so an entry named schema replaces the
        // header value; content and mimeHeaders are put afterwards and therefore override
        // same-named entries.
        if(null != partAdditionalProperties) {
            for(Map.Entry<String,String> dynamicPartProperty : partAdditionalProperties.entrySet()) {
                payloadMap.put(dynamicPartProperty.getKey(), dynamicPartProperty.getValue());
            }
        }

        // Exact, case-sensitive match: only application/xml is read as a String and re-encoded
        // with the charset, while text/xml or application/xml with parameters are taken as raw
        // bytes.
        if("application/xml".equals(contentType)){
            putBodyAsXML(exchange, compressionType, payloadMap, contentCharset);
        }else {
            putBodyAsBinary(exchange, compressionType, payloadMap);
        }

        payloadMap.put("mimeHeaders", mimeHeaders);
        payloads.add(payloadMap);

        exchange.getIn().setBody(payloads);
    }

    /**
     * NONE clears XStream's default permissions, after which only null, primitives, String and the
     * four listed map classes may appear in the XML; any other type makes fromXML throw instead of
     * creating it.
     */
    private XStream createPropertiesXStream() {
        XStream st = new XStream();
        st.addPermission(NoTypePermission.NONE);
        st.addPermission(NullPermission.NULL);
        st.addPermission(PrimitiveTypePermission.PRIMITIVES);
        st.allowTypes(new Class[]{String.class, HashMap.class, LinkedHashMap.class, TreeMap.class, Hashtable.class});
        return st;
    }

    /**
     * Writes the service, service type and action headers; a null or empty value leaves the header
     * unset, so any value already on the exchange stays.
     */
    private void setServiceAndActionHeaders(Exchange exchange,PartnerAgreement agreement){
        // Explicit AS4 service/action headers take precedence over the agreement's business info
        String service = null;
        String action = null;
        String type = null;
        BusinessInfo businessInfo = agreement.getBusinessInfo();

        Service serviceObj = businessInfo.getService();

        if(exchange.getIn().getHeader("JentrataAS4Service") == null){
            if(serviceObj != null && serviceObj.getService() != null){
                service = serviceObj.getService();
            }
        }else{
            service = exchange.getIn().getHeader("JentrataAS4Service").toString();
        }

        // The service type always comes from the agreement, even when the service name came from
        // the header.
        if(serviceObj != null && serviceObj.getType() != null){
            type = serviceObj.getType();
        }

        if(service != null && !service.isEmpty()){
            exchange.getIn().setHeader("VellevelService", service);
        }

        if(type != null && !type.isEmpty()){
            exchange.getIn().setHeader("VellevelFromServiceType", type);
        }

        // Same precedence as for service; the header is converted with toString, so a non-string
        // value is accepted.
        if(exchange.getIn().getHeader("JentrataAS4Action") == null){
            action = businessInfo.getAction();
        }else{
            action = exchange.getIn().getHeader("JentrataAS4Action").toString();
        }

        if(action != null && !action.isEmpty()){
            exchange.getIn().setHeader("VellevelAction", action);
        }

        LOGGER.debug("Service value= " + service);
        LOGGER.debug("Action value= " + action);
    }

    private void setAgreementRef(Exchange exchange,PartnerAgreement agreement){
        if(agreement.getAgreement() != null && !agreement.getAgreement().isEmpty()){
            exchange.getIn().setHeader("VellevelAgreementRef", agreement.getAgreement());
        }
    }
    /**
     * compressionType arrives as "" rather than null from process, so the empty string selects the
     * uncompressed branch.
     */
    private void putBodyAsXML(Exchange exchange, String compressionType, Map<String, Object> payloadMap,String contentCharset) throws IOException {
        String body =  exchange.getIn().getBody(String.class);
        if (compressionType != null && compressionType.length() > 0) {
            payloadMap.put("content", EbmsUtils.compress(compressionType,body.getBytes(contentCharset)));
        } else {
            payloadMap.put("content", body.getBytes(contentCharset));
        }
    }

    /**
     * Camel's type converters supply the byte[]; no charset is applied, so the charset entry is
     * only metadata on this path.
     */
    private void putBodyAsBinary(Exchange exchange, String compressionType, Map<String, Object> payloadMap) throws IOException {
        byte[] body =  exchange.getIn().getBody(byte[].class);
        if (compressionType != null && compressionType.length() > 0) {
            payloadMap.put("content", EbmsUtils.compress(compressionType,body));
        } else {
            payloadMap.put("content", body);
        }
    }

    /**
     * Content-Transfer-Encoding defaults to binary unless the header is set; Content-Disposition
     * always names an attachment file.
     */
    public Map<String, String> extractMimeHeaders(String contentType,Message message) {
        Map<String, String> mimeHeaders = new HashMap<>();
        mimeHeaders.put("Content-Transfer-Encoding", message.getHeader("Content-Transfer-Encoding", "binary", String.class));

        String filename =  message.getHeader("VellevelPayloadFilename", String.class);
        if(StringUtils.isNotEmpty(filename)){
            mimeHeaders.put("Content-Disposition", "attachment; filename=" + filename);
        }else{
            filename = message.getHeader(
                                    "VellevelPayloadFilename",generateFilename(contentType), String.class);
            mimeHeaders.put("Content-Disposition", "attachment; filename=" + filename);
        }

        return mimeHeaders;
    }

    /**
     * Returns a 17-digit timestamp (yyyyMMddHHmmssSSS) plus an extension: application/xml gives
     * .xml, text/plain gives .txt, null or empty gives .txt, and application/pdf gets none; xml is
     * tested first, so text/xml gives .xml.
     */
    private String generateFilename(String contentType){
        StringBuilder filename = new StringBuilder();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        filename.append(sdf.format(new Date()));

        if(contentType != null && !contentType.isEmpty()){
            if(contentType.toLowerCase().contains("xml")){
                filename.append(".xml");
            }else if(contentType.toLowerCase().contains("text")){
                filename.append(".txt");
            }
        }else{
            filename.append(".txt");
        }
        return filename.toString();
    }

}
