/*
 * Checks that a signed AS4 receipt signal message carries non-repudiation information matching the
 * signature of the user message it acknowledges. process reads the signal message from the
 * exchange body and the user message from the OriginalUserMessage header, then cuts the SOAP
 * envelope out of that header text with extractSOAPEnvelope. getReferences, getNodeList and
 * getReferencedUris collect the ds:Reference entries of both documents into maps keyed by
 * reference URI. Each user-message reference must have a receipt reference with the same URI,
 * digest algorithm, digest value and transform algorithms in the same order, and any mismatch
 * throws an EBMS_0402 EbmsException. Unsigned signal messages and missing inputs are only logged.
 */
package org.vellevel.ebms.as4.internal.routes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPathExpressionException;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.vellevel.ebms.EbmsErrorCode;
import org.vellevel.ebms.EbmsException;
import org.vellevel.ebms.utils.EbmsUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SignalMessageProcessor implements Processor {
    private final Logger LOGGER = LogManager.getLogger(SignalMessageProcessor.class);

    @Override
    public void process(Exchange exchange) {
        String signalMessageId = exchange.getIn().getHeader("VellevelMessageID", String.class);
        LOGGER.info("Processing NonRepudiationInformation to validate signal message... {} ", signalMessageId);

        Document document = exchange.getIn().getBody(Document.class);
        // An unsigned signal message has no signed parts to compare, so it passes through without
        // any checks.
        if (!isMessageSigned(document)) {
            LOGGER.info("Signal message with message id: " + signalMessageId + " is not signed. No NonRepudiationInformation validaton required");
            return;
        }

        String originalUserMessage = exchange.getIn().getHeader("OriginalUserMessage", String.class);
        if (originalUserMessage != null) {
            Document originalDocument = null;
            try {
                originalDocument = extractSOAPEnvelope(originalUserMessage);
            } catch (Exception exception) {
                LOGGER.error("Exception while extracting User Message required for Signal Message Validation", exception);
                return;

            }
            // The user message's SOAP version is taken from the namespace of its own root element,
            // separately from the signal message's header. Any namespace other than the SOAP 1.2
            // envelope namespace, including null, is treated as SOAP 1.1.
            String namespaceURI = originalDocument.getDocumentElement().getNamespaceURI();

            String soapVersionUserMessage = "http://www.w3.org/2003/05/soap-envelope".equals(namespaceURI) ?
                    "SOAP 1.2 Protocol" : "SOAP 1.1 Protocol";

            String xpathForUserMessageRefs;
            switch (soapVersionUserMessage) {
                case "SOAP 1.1 Protocol":
                    xpathForUserMessageRefs = "/S11:Envelope/S11:Header/wsse:Security/ds:Signature/ds:SignedInfo/ds:Reference";
                    break;
                default:
                    xpathForUserMessageRefs = "/S12:Envelope/S12:Header/wsse:Security/ds:Signature/ds:SignedInfo/ds:Reference";
            }

            // These are the ds:Reference entries of the user message's WS-Security signature, i.e.
            // the parts that were signed. If the XPath lookup fails, the result is an empty map.
            Map<String, Reference> userMessageReferences = getReferences(originalDocument, xpathForUserMessageRefs);

            // The signal message's SOAP version comes from the VellevelSOAPVersion header and
            // defaults to SOAP 1.2 when the header is absent. Any value other than the SOAP 1.1
            // string selects the SOAP 1.2 paths.
            String soapVersion = exchange.getIn().getHeader("VellevelSOAPVersion", "SOAP 1.2 Protocol", String.class);
            String xpathSignalMessageRefs;

            switch (soapVersion) {
                case "SOAP 1.1 Protocol":
                    xpathSignalMessageRefs = "/S11:Envelope/S11:Header/eb3:Messaging/eb3:SignalMessage/eb3:Receipt";
                    break;
                default:
                    xpathSignalMessageRefs = "/S12:Envelope/S12:Header/eb3:Messaging/eb3:SignalMessage/eb3:Receipt";
            }

            Node receiptElement = null;
            try {
                // A lookup failure is logged and leaves receiptElement null, so control falls
                // through to the warning branch below.
                receiptElement = EbmsUtils.ebmsXpathNode(document, xpathSignalMessageRefs);
            } catch (Exception exception) {
                LOGGER.error("Exception in getting Receipt element", exception);
            }

            if (receiptElement != null) {
                // The receipt's NonRepudiationInformation holds one MessagePartNRInformation per
                // signed part. Each of these wraps a ds:Reference that is expected to repeat the
                // user message's reference.
                String referencePath = xpathSignalMessageRefs + "/ebbp:NonRepudiationInformation/ebbp:MessagePartNRInformation/ds:Reference";

                Map<String, Reference> signalMessageReferences = getReferences(document, referencePath);

                // Only the user message's references drive this loop, so extra receipt references
                // are ignored, and the first mismatch throws and ends the check. For example, a
                // user message that signs #body and cid:attachment1 needs receipt references for
                // both URIs.
                for (Map.Entry<String, Reference> referenceEntry : userMessageReferences.entrySet()) {
                    boolean foundReference = false;
                    Reference userMessageReference = referenceEntry.getValue();
                    Reference signalMessageReference = signalMessageReferences.get(userMessageReference.getUri());

                    if (signalMessageReference != null) {
                        foundReference = true;
                        LOGGER.debug("Reference found for URI " + userMessageReference.getUri());
                        // Algorithms are compared as exact URI strings.
                        if (!(userMessageReference.getDigestMethod().getAlgorithm()).equals(signalMessageReference.getDigestMethod().getAlgorithm())) {
                            LOGGER.error("Digestmethod algorithm do not match");
                            throw new EbmsException(EbmsErrorCode.EBMS_0402, "Invalid NonRepudiationInformation: Digestmethod algorithm do not match");
                        }

                        // Digest values are compared as raw text content, so different whitespace
                        // around the same base64 value counts as a mismatch.
                        if (!userMessageReference.getDigestValue().equals(signalMessageReference.getDigestValue())) {
                            LOGGER.error("Digest Values do not match");
                            throw new EbmsException(EbmsErrorCode.EBMS_0402, "Invalid NonRepudiationInformation: Digest Values do not match");
                        }

                        // Transforms are checked only when the user-message reference has a
                        // Transforms element. A receipt reference that has transforms is accepted
                        // against a user reference that has none.
                        if (userMessageReference.getTransforms() != null) {
                            if (signalMessageReference.getTransforms() == null) {
                                LOGGER.error("Signal Message is missing transform");
                                throw new EbmsException(EbmsErrorCode.EBMS_0402, "Invalid NonRepudiationInformation: Signal Message is missing transform");
                            }
                            if (userMessageReference.getTransforms().size() != signalMessageReference.getTransforms().size()) {
                                LOGGER.error("Number of transforms do not match");
                                throw new EbmsException(EbmsErrorCode.EBMS_0402, "Invalid NonRepudiationInformation: Number of transforms do not match");
                            }

                            // Transforms are matched by position, so the same algorithms in a
                            // different order fail.
                            for (int i = 0; i < userMessageReference.getTransforms().size(); i++) {
                                Transform expectedTransform = userMessageReference.getTransforms().get(i);
                                Transform actualTransform = signalMessageReference.getTransforms().get(i);

                                if (!expectedTransform.getAlgorithm().equals(actualTransform.getAlgorithm())) {
                                    LOGGER.error("Tranform algorithm do not match");
                                    throw new EbmsException(EbmsErrorCode.EBMS_0402, "Invalid NonRepudiationInformation: Tranform algorithm do not match");
                                }
                            }

                        }

                    }

                    // A user-message URI with no receipt reference of the same URI is rejected
                    // with EBMS_0402 as well.
                    if (!foundReference) {
                        LOGGER.error("No Reference found for " + userMessageReference.getUri());
                        throw new EbmsException(EbmsErrorCode.EBMS_0402, "Invalid NonRepudiationInformation: No Reference found for " + userMessageReference.getUri());
                    }
                }
                LOGGER.info("Signal message is valid for signal message id: " + signalMessageId);
            } else {
                LOGGER.warn("Receipt element not found");
            }
        } else {
            LOGGER.error("User message not found. Signal message cannot be validated");
        }
    }

    /**
     * Returns false both when no Signature element is found and when the XPath lookup fails;
     * either way process skips validation.
     */
    private boolean isMessageSigned(Document document) {
        boolean isSigned = false;
        try {
            isSigned = EbmsUtils.hasElementName(document, "Signature");
        } catch (XPathExpressionException exception) {
            LOGGER.error("Exception while checked message signature ", exception);
        }
        return isSigned;
    }

    /**
     * The header text may hold more than the envelope, so the envelope is cut from the first
     * prefixed Envelope start tag to the end of the first prefixed closing tag and then parsed. An
     * unprefixed Envelope is not matched. If either tag is missing, an index stays -1 and
     * substring throws, and process catches this, logs it and returns.
     */
    private Document extractSOAPEnvelope(String inputMessage) throws Exception {
        int startIndex = -1;
        int endIndex = -1;
        LOGGER.debug("extractSOAPEnvelope()..Logging UserMessage\n {}", inputMessage);
        Pattern startPattern = Pattern.compile("<[a-zA-Z0-9]*:Envelope", Pattern.DOTALL | Pattern.MULTILINE );
        Pattern endPattern = Pattern.compile("</[a-zA-Z0-9]*:Envelope>", Pattern.DOTALL | Pattern.MULTILINE );
        Matcher matcherStartPattern = startPattern.matcher(inputMessage);
        Matcher matcherEndPattern = endPattern.matcher(inputMessage);
        if (matcherStartPattern.find()) {
            startIndex = matcherStartPattern.start();
            LOGGER.debug("Found startIndex for Envelope start: {}", startIndex);
        }

        if (matcherEndPattern.find()) {
            endIndex = matcherEndPattern.end();
            LOGGER.debug("Found endIndex for Envelope end: {}", endIndex);
        }

        return EbmsUtils.toXML(inputMessage.substring(startIndex, endIndex));
    }


    /**
     * Evaluates the path, keeps only element nodes and converts them to Reference objects. Any
     * exception during evaluation is logged and yields an empty map, which process treats as
     * having no references.
     */
    private Map<String, Reference> getReferences(Document originalDocument, String xpath) {
        LOGGER.info("Processing User/Signal message for references...");
        List<Node> nodeList;
        try {
            NodeList references = EbmsUtils.ebmsXpathNodeList(originalDocument, xpath);
            nodeList = getNodeList(references);

        } catch (Exception exception) {
            LOGGER.error("Error in getting reference element", exception);
            return new HashMap<>();
        }
        return getReferencedUris(nodeList);
    }

    /**
     * Builds one Reference per ds:Reference element from its URI attribute and its Transforms,
     * DigestMethod and DigestValue children, matched by local name so any namespace prefix works.
     * When references share a URI, only the last one read is kept. A null list yields an empty
     * map.
     */
    public Map<String, Reference> getReferencedUris(List<Node> references) {
        Map<String, Reference> listOfReferences = new HashMap<>();
        if (references != null) {
            for (int i = 0; i < references.size(); i++) {
                Node referenceNode = references.get(i);
                Reference reference = new Reference();
                reference.setUri(referenceNode.getAttributes().getNamedItem("URI").getNodeValue());
                NodeList nodeList = referenceNode.getChildNodes();
                for (int j = 0; j < nodeList.getLength(); j++) {
                    Node childNode = nodeList.item(j);

                    if ("Transforms".equals(childNode.getLocalName())) {
                        NodeList transformsList = childNode.getChildNodes();
                        List<Transform> list = new ArrayList<>();
                        for (int k = 0; k < transformsList.getLength(); k++) {
                            // Only Transform children are collected; whitespace text nodes inside
                            // Transforms fail the local-name test and are skipped.
                            if ("Transform".equals(transformsList.item(k).getLocalName())) {
                                Transform transform = new Transform(transformsList.item(k).getAttributes().getNamedItem("Algorithm").getNodeValue());
                                list.add(transform);
                            }
                        }
                        reference.setTransforms(list);
                    } else if ("DigestMethod".equals(childNode.getLocalName())) {
                        reference.setDigestMethod(new DigestMethod(childNode.getAttributes().getNamedItem("Algorithm").getNodeValue()));
                    } else if ("DigestValue".equals(childNode.getLocalName())) {
                        reference.setDigestValue(childNode.getTextContent());
                    }
                }
                listOfReferences.put(reference.getUri(), reference);
            }
        }
        return listOfReferences;
    }

    /**
     * Holds the parts of one ds:Reference that are compared. Any part absent from the XML stays
     * null, and a null transforms list makes process skip the transform checks.
     */
    public class Reference {
        private String uri;
        private String digestValue;
        private DigestMethod digestMethod;
        private List<Transform> transforms;

        public String getUri() {
            return uri;
        }

        public void setUri(String uri) {
            this.uri = uri;
        }

        public String getDigestValue() {
            return digestValue;
        }

        public void setDigestValue(String digestValue) {
            this.digestValue = digestValue;
        }

        public DigestMethod getDigestMethod() {
            return digestMethod;
        }

        public void setDigestMethod(DigestMethod digestMethod) {
            this.digestMethod = digestMethod;
        }

        public List<Transform> getTransforms() {
            return transforms;
        }


        public void setTransforms(List<Transform> transforms) {
            this.transforms = transforms;
        }
    }

    private class Transform {
        private final String algorithm;

        Transform(String algorithm) {
            this.algorithm = algorithm;
        }

        public String getAlgorithm() {
            return algorithm;
        }
    }

    private class DigestMethod {
        private final String algorithm;

        DigestMethod(String algorithm) {
            this.algorithm = algorithm;
        }

        public String getAlgorithm() {
            return algorithm;
        }
    }

    /**
     * Keeps only element nodes, in document order, so getReferencedUris reads attributes from
     * elements alone.
     */
    private List<Node> getNodeList(NodeList references) {
        List<Node> nodeList = new ArrayList<>();
        for (int i = 0; i < references.getLength(); i++) {
            if (references.item(i).getNodeType() == Node.ELEMENT_NODE) {
                nodeList.add(references.item(i));
            }
        }
        return nodeList;
    }
}
