/*
 * Decides whether an incoming ebMS SOAP document satisfies its partner agreement. XPath probes of
 * the security header are compared with the agreement's signature and encryption demands. The
 * WSS4J engine then processes the header, and each engine result is checked for username token and
 * signature validity and for the expected signing certificate. Outcomes are reported through
 * message headers, and WSSecurityException and EbmsException from header processing are caught for
 * that purpose. Afterwards the document is serialized and scanned as text for PartInfo references,
 * and unreferenced Body content and attachments are dropped. A replay cache lives per instance
 * until close(), and a flag field carries state between the body-scanning helpers.
 */
package org.vellevel.ebms.as4.internal.routes.security;

import java.io.Closeable;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.activation.DataHandler;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.wss4j.common.cache.MemoryReplayCache;
import org.apache.wss4j.common.cache.ReplayCache;
import org.apache.wss4j.common.crypto.Crypto;
import org.apache.wss4j.common.crypto.Merlin;
import org.apache.wss4j.common.ext.WSSecurityException;
import org.apache.wss4j.common.util.AttachmentUtils;
import org.apache.wss4j.dom.WSConstants;
import org.apache.wss4j.dom.engine.WSSecurityEngine;
import org.apache.wss4j.dom.engine.WSSecurityEngineResult;
import org.apache.wss4j.dom.handler.RequestData;
import org.apache.wss4j.dom.handler.WSHandlerResult;
import org.vellevel.ebms.EbmsError;
import org.vellevel.ebms.EbmsErrorBuilder;
import org.vellevel.ebms.EbmsErrorCode;
import org.vellevel.ebms.EbmsException;
import org.vellevel.ebms.EbmsOutboundConstants;
import org.vellevel.ebms.MessageType;
import org.vellevel.ebms.as4.internal.routes.InubitExchangeUtils;
import org.vellevel.ebms.as4.internal.routes.XmlUtils;
import org.vellevel.ebms.cpa.PartnerAgreement;
import org.vellevel.ebms.cpa.pmode.Security;
import org.vellevel.ebms.cpa.pmode.Security509;
import org.vellevel.ebms.cpa.pmode.Signature;
import org.vellevel.ebms.cpa.pmode.UsernameToken;
import org.vellevel.ebms.internal.messaging.AttachmentCallbackHandler;
import org.vellevel.ebms.internal.security.UsernameTokenCallbackHandler;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;

/**
 * Checks a received ebMS message against its CPA. It sets the VellevelSecurityCheck header and
 * error headers, then removes Body content and attachments that no PartInfo references.
 */
public class SecurityCheckProcessor implements Processor, Closeable {

  private final static Logger LOGGER = LogManager.getLogger(SecurityCheckProcessor.class);

  /**
   * Supplies the per-agreement Merlin, looked up by CPA id, whenever the exchange is not flagged
   * as an output connector.
   */
  private final MultiCryptoProviderImpl multiCryptoProvider;
  /**
   * Shared engine that processes every security header; its WssConfig is copied into each
   * RequestData.
   */
  private final WSSecurityEngine securityEngine;
  /**
   * Created once per processor and handed to every RequestData as the timestamp replay cache, so
   * replay detection spans all exchanges this instance handles.
   */
  private final ReplayCache replayCache;
  /**
   * Matched with String.contains on the serialized envelope. A closing tag such as
   * </eb:UserMessage> also matches, so a start tag that carries attributes is still detected.
   */
  public final static String USER_MESSAGE_TAG_EXIST ="UserMessage>";
  /**
   * The text markers below cut values out of the serialized XML and depend on this exact spelling,
   * e.g. href being written as the first attribute after the PartInfo name with one space.
   */
  public final static String PART_INFO_HREF = "PartInfo href=";
  public final static String PARTY_INFO_CLOSING_TAG = ">";
  public final static String CID = "cid:";
  public static final String ENV_BODY = ":Body";
  public static final String CLOSING_ENV_BODY = ":Body>";
  public static final String BODY_PREFIX = "#";
  public static final String WSU_ID = "wsu:Id=";
  /**
   * Reset at the start of each getMatchingPayloadIdFromBody call and set by
   * getInputMessageWithoutNonMatchingInputPayload when it cuts content. It tells the caller
   * whether to return the edited text or null.
   */
  private boolean removedBody  = false;

  public SecurityCheckProcessor(MultiCryptoProviderImpl multiCryptoProvider, WSSecurityEngine securityEngine) {
    this.multiCryptoProvider = multiCryptoProvider;
    this.securityEngine = securityEngine;
    LOGGER.debug("initializing wss4j cache...");
    replayCache = new MemoryReplayCache();
    LOGGER.debug("initializing wss4j cache... done");
  }

  @Override
  public void close() throws IOException {
    // Releases the replay cache created in the constructor.
    replayCache.close();
  }

  @Override
  public void process(Exchange exchange) throws IOException, KeyStoreException, WSSecurityException, TransformerException {
    // The agreement is dereferenced without a check, so the CPA header must already be on the
    // exchange when this processor runs.
    PartnerAgreement agreement = exchange.getIn().getHeader("VellevelCPA", PartnerAgreement.class);
    Document document = exchange.getIn().getBody(Document.class);
    // Without a message type header the message counts as a user message, which also decides
    // whether SignatureValidator runs below.
    MessageType messageType = exchange.getIn().getHeader("VellevelMessageType", MessageType.USER_MESSAGE, MessageType.class);

    // Both flags are taken from the document before the engine processes it, so they reflect what
    // the sender put into the security header.
    boolean isSigned = isSigned(document);
    boolean isEncrypted = isEncrypted(document);

    // A missing required signature or encryption ends processing at once with EBMS_0103, so
    // neither the engine nor the Body and attachment pruning runs.
    if (agreement.requiresSignature(messageType) && !isSigned) {
      exchange.getIn().setHeader("VellevelSecurityCheck", Boolean.FALSE);
      exchange.getIn().setHeader("VellevelEbmsErrorCode", EbmsError.EBMS_0103.getErrorCode());
      exchange.getIn().setHeader("VellevelEbmsErrorDesc", "X.509 signature is missing");
      return;
    }

    if (agreement.requiresEncryption(messageType) && !isEncrypted) {
      exchange.getIn().setHeader("VellevelSecurityCheck", Boolean.FALSE);
      exchange.getIn().setHeader("VellevelEbmsErrorCode", EbmsError.EBMS_0103.getErrorCode());
      exchange.getIn().setHeader("VellevelEbmsErrorDesc", "X.509 encryption is missing");
      return;
    }

    // Only a message with no signature, no encryption and no username token expected by the CPA
    // skips the engine. An unsigned, unencrypted message still goes through the engine when a
    // token is configured.
    if (!agreement.hasResponderSecurityToken() && !isSigned && !isEncrypted) {
      LOGGER.debug("Found no security information in message and no UsernameToken is configured in CPA. No check is done.");
      exchange.getIn().setHeader("VellevelSecurityCheck", Boolean.TRUE);
    } else {
      LOGGER.debug("Found security information in message.");
      // SignatureValidator runs only for signed user messages, and it runs before the engine
      // processes the header of the same document.
      if (MessageType.USER_MESSAGE.equals(messageType) && isSigned) {
        SignatureValidator signatureValidator = new SignatureValidator();
        signatureValidator.validateSignature(agreement, document, exchange);
      }
      handleSignedOrEncryptedMessage(exchange, agreement, document, messageType);
    }
    // Reached on both branches, including after a failed security check, so pruning happens
    // whatever VellevelSecurityCheck ends up as.
    validateBodyAndAttachment(exchange, document);
  }

  private void validateBodyAndAttachment(Exchange exchange, Document document) throws TransformerException, WSSecurityException {
    // Serializes the whole envelope as the engine left it. All checks below work on this string,
    // not on the DOM.
    String userMessage = XmlUtils.writeElementToString(document.getDocumentElement());
    if(userMessage.contains(USER_MESSAGE_TAG_EXIST)) {
      List<String> payloadIdList = getPayloadIds(userMessage);
      // The Body check runs before the attachment check. Both share one list, in which Body
      // references keep their '#' prefix and attachment references are bare ids.
      validateBody(exchange, userMessage, payloadIdList);
      validateAttachment(exchange, payloadIdList);
    }
  }

  private void validateAttachment(Exchange exchange, List<String> payloadIdList) {
    LOGGER.debug("Validating attachments.");
    // An empty payloadIdList, as for a UserMessage without PartInfo, leaves every attachment
    // unreferenced, so all of them are removed.
    if (exchange.getIn().hasAttachments() && exchange.getIn().getAttachments().size() > 0) {
      Map<String, DataHandler> attachments = exchange.getIn().getAttachments();
      // Iterates over a copy, as removeAttachment changes the map being read.
      for (Map.Entry<String, DataHandler> entry : new ArrayList<>(attachments.entrySet())) {
        // Keys are compared verbatim with the ids taken from cid: hrefs, so a key that differs
        // from every referenced id in any character is removed.
        if (!payloadIdList.contains(entry.getKey())) {
          LOGGER.debug("Removing unreferenced attachmemnt with id, " + entry.getKey());
          exchange.getIn().removeAttachment(entry.getKey());
        }
      }
    }
  }

  private void validateBody(Exchange exchange, String inputMessage, List<String> payloadIdList) {
    LOGGER.debug("Validating body content");
    String modifiedMessage = getMatchingPayloadIdFromBody(payloadIdList, inputMessage);
    // Null means nothing was cut, and the body stays the Document. An edit replaces the body with
    // the serialized String instead.
    if(null != modifiedMessage) {
      exchange.getIn().setBody(modifiedMessage);
    }
  }

  @SuppressWarnings("squid:S134")
  private String getMatchingPayloadIdFromBody(List<String> payloadIdList, String inputMessage) {
    LOGGER.debug("Getting Matching Payload id from body");
    List<String> bodyList = new ArrayList<>();
    if(!payloadIdList.isEmpty()) {
      // Only '#' references point into the SOAP Body. For example, #body1 becomes body1 so it can
      // be compared with a Body's wsu:Id value.
      List<String> bodyIdList = payloadIdList.stream().filter(s -> s.startsWith(BODY_PREFIX)).collect(Collectors.toList());
      for(String bodyId : bodyIdList) {
        bodyId = bodyId.replaceFirst(BODY_PREFIX, "");
        bodyList.add(bodyId);
      }
    }
    String bodyMessage = inputMessage;
    removedBody = false;
    // Each pass consumes one Body tag and continues on the text after it, so several Body
    // occurrences are examined in turn. The loop ends when either marker disappears from the
    // remaining text.
    while (bodyMessage.contains(WSU_ID) && bodyMessage.contains(ENV_BODY)) {
      // The first ':Body' may also belong to a closing tag; the search for the next wsu:Id
      // attribute starts there either way.
      String inputBodyWsuId = bodyMessage.substring(bodyMessage.indexOf(ENV_BODY));
      if (!inputBodyWsuId.contains(WSU_ID)) {
        LOGGER.debug("The user message does not have wsu id reference for the validation of body content.");
        break;
      }
      // Skip "wsu:Id=" and the opening quote. getClosingTag then returns what
      // follows the value's closing quote up to and including the first '>', e.g. "/>" for an
      // empty Body or ">" for one with content.
      inputBodyWsuId = inputBodyWsuId.substring(inputBodyWsuId.indexOf(WSU_ID) + WSU_ID.length() + 1);
      String closingTag = getClosingTag(inputBodyWsuId);
      // For body1"><a/></S:Body> the closing text is >, part 0 is body1 followed by its closing
      // quote, and the substring drops that quote to give body1. The remainder <a/></S:Body>
      // becomes the text scanned next.
      String[] splitStr = inputBodyWsuId.split(closingTag, 2);
      inputBodyWsuId = splitStr[0].substring(0, inputBodyWsuId.indexOf(closingTag) - 1);
      bodyMessage = splitStr[1];
      LOGGER.debug("wsuid in Body element is {}", inputBodyWsuId);
      // A self-closing Body has no content to remove. Content is cut only when the Body's wsu:Id
      // is missing from the '#' references.
      if (!bodyList.contains(inputBodyWsuId) && !closingTag.endsWith("/>")) {
        LOGGER.info("wsuId of body element is not matching with the payload id in the PartInfo");
        // inputMessage accumulates every removal, while bodyMessage keeps scanning the text as it
        // was before the cut.
        inputMessage = getInputMessageWithoutNonMatchingInputPayload(inputMessage, bodyMessage, inputBodyWsuId);
      }
    }
    if(removedBody) {
      LOGGER.debug("The usermessage is updated after validation of body content.");
       //return the updated user message
      return inputMessage;
    }

    return null;
  }

  @NotNull
  @SuppressWarnings("squid:S134")
  private String getInputMessageWithoutNonMatchingInputPayload(String inputMessage,
                                                               String removeBodyPayload,
                                                               String wsuId) {
    int inputMessageLen = inputMessage.length();
    // removeBodyPayload is the rest of the message after this Body start tag, where the content starts.
    int contentStart = inputMessageLen - removeBodyPayload.length();
    // Without a ':Body>' end marker after this start tag, nothing is removed and the message comes
    // back unchanged.
    if (removeBodyPayload.contains(CLOSING_ENV_BODY)) {
      removeBodyPayload = removeBodyPayload.substring(0, removeBodyPayload.indexOf(CLOSING_ENV_BODY));
      // After the cut the text ends with the Body end tag's '</' plus its prefix, so lastIndexOf
      // finds that tag. Position 0 means there is no content, as for <S:Body wsu:Id="b"></S:Body>
      // whose remainder is just </S, and nothing is removed.
      if (null != removeBodyPayload && removeBodyPayload.contains("</") && removeBodyPayload.lastIndexOf("</") != 0) {
        LOGGER.debug("Removing unreferenced body content for id, " + wsuId);
        // With content "<a/>" the text "<a/></S" is cut to "<a/>", which is removed where it
        // stands in this Body.
        removeBodyPayload = removeBodyPayload.substring(0, removeBodyPayload.lastIndexOf("</"));
        int removeBodyLen = removeBodyPayload.length();
        // Keeps everything up to the content start and resumes right after the removed content.
        // The Body start and end tags stay, leaving an empty Body.
        String firstPartInputMessage = inputMessage.substring(0, contentStart);
        String secondPartInputMessage = inputMessage.substring(contentStart + removeBodyLen, inputMessageLen);
        inputMessage = firstPartInputMessage.concat(secondPartInputMessage);
        removedBody = true;
      }
    }
    return inputMessage;
  }

  @SuppressWarnings("squid:S134")
  private List<String> getPayloadIds(String userMessage) throws WSSecurityException {
    LOGGER.debug("Getting list of PayloadIDs.");
    String payloadId = null;
    List<String> payloadList = new ArrayList<>();
    // Both an Envelope tag and the UserMessage marker must appear in the string; otherwise the
    // list stays empty.
    if(null != userMessage && userMessage.contains(":Envelope") && userMessage.contains(USER_MESSAGE_TAG_EXIST)) {
      // Each pass consumes one PartInfo href and continues on the text after that tag's first '>'.
      while(userMessage.contains(PART_INFO_HREF)) {
        // Skip "PartInfo href=" and the opening quote, leaving e.g.
        // cid:p1"/>...
        payloadId = userMessage.substring(userMessage.indexOf(PART_INFO_HREF) + PART_INFO_HREF.length() + 1);
        String closingTag = getClosingTag(payloadId);
        String[] splitStr = payloadId.split(closingTag, 2);
        // For cid:p1"/>... the closing text is />, and part 0 is cid:p1 followed by its closing
        // quote. Dropping the last character leaves cid:p1.
        payloadId = splitStr[0].substring(0, payloadId.indexOf(closingTag)-1);
        userMessage = splitStr[1];
        // cid references are turned into attachment ids with AttachmentUtils, and '#' references
        // keep their prefix for the Body check. Any other href is only logged, so nothing it names
        // is protected from removal.
        if(payloadId.startsWith(CID)) {
          payloadId = AttachmentUtils.getAttachmentId(payloadId);
          payloadList.add(payloadId);
        } else if(payloadId.startsWith(BODY_PREFIX)) {
          payloadList.add(payloadId);
        } else {
          LOGGER.warn("Payload reference does not start with cid or #. " + payloadId);
        }
      }
    }
    return payloadList;
  }

  private String getClosingTag(String input) {
    // Returns the text after the first double quote up to and including the first '>'. Applied
    // just after an attribute's opening quote, that is the rest of the start tag, e.g. mime="x">
    // for p1" mime="x">. Callers pass the result to String.split, which reads it as a regular
    // expression.
    return input.substring(input.indexOf('"') + 1, input.indexOf(">") + 1);
  }

  private void handleSignedOrEncryptedMessage(Exchange exchange, PartnerAgreement agreement, Document document, MessageType messageType) throws IOException,
      KeyStoreException {
    // Null when the exchange has no attachments, in which case RequestData gets a null attachment
    // callback.
    AttachmentCallbackHandler attachmentCallback = createAttachmentCallbackHandler(exchange);

    Merlin crypto = getCryptoDependentOnConnectorType(exchange, agreement);

    RequestData requestData = createRequestData(agreement, attachmentCallback, crypto);

    try {
      LOGGER.debug("Processing security header...");
      // The engine verifies and decrypts on this Document using the crypto and callbacks in
      // requestData. It returns one result per processed security action or throws
      // WSSecurityException.
      WSHandlerResult handlerResult = securityEngine.processSecurityHeader(document, requestData);
      LOGGER.debug("Got security results.");
      boolean securityCheck = checkValidationTokens(agreement, exchange, handlerResult, messageType);
      LOGGER.debug("Security check result is {}", securityCheck);
      // A false value here comes from the token checks, which have already put their error headers
      // on the message.
      exchange.getIn().setHeader("VellevelSecurityCheck", securityCheck);

      // Attachments are replaced by the callback's verified versions only when a callback exists
      // and its hasCallback reports true. Otherwise the received attachments stay.
      if (exchange.getIn().hasAttachments() && attachmentCallback != null && attachmentCallback.hasCallback()) {
        exchange.getIn().setAttachments(attachmentCallback.getVerifiedAttachments());
      }
    } catch (WSSecurityException | EbmsException ex) {
      LOGGER.debug("Security check failed. Caught Exception.", ex);
      exchange.getIn().setHeader("VellevelSecurityCheck", Boolean.FALSE);
      exchange.getIn().setHeader("VellevelSecurityResults", ex);
    }
  }

  private Merlin getCryptoDependentOnConnectorType(Exchange exchange, PartnerAgreement agreement) {
    Merlin crypto = null;
    // An absent property counts as false, so the agreement-specific crypto is used unless the
    // exchange is explicitly flagged as an output connector.
    Boolean isOutputConnector = exchange.getProperty("VellevelIsOutputConnector", Boolean.class);

    if(Boolean.TRUE.equals(isOutputConnector)) {
      crypto = exchange.getProperty(EbmsOutboundConstants.OUTBOUND_MERLIN_INSTANCE, Merlin.class);
    } else {
      crypto = multiCryptoProvider.getCryptoProvider(agreement.getId());
    }

    return crypto;
  }

  private boolean checkValidationTokens(PartnerAgreement partnerAgreement, Exchange exchange, WSHandlerResult handlerResult, MessageType messageType) throws KeyStoreException {
    boolean securityCheck = true;
    for (WSSecurityEngineResult result : handlerResult.getResults()) {
      // TAG_ACTION holds a bitmask. One result can report several actions, which is why both
      // checks below test bits rather than equality.
      int action = (Integer) result.get(WSSecurityEngineResult.TAG_ACTION);

      // Once a check fails, later results are no longer checked, so only the first failure writes
      // its error headers. An empty result list yields true.
      if(securityCheck) {
        securityCheck = checkUsernameToken(exchange, result, action);
      }
      if(securityCheck) {
        securityCheck = checkSignature(partnerAgreement, messageType, exchange, result, action);
      }
    }
    return securityCheck;
  }

  private boolean checkUsernameToken(Exchange exchange, WSSecurityEngineResult result, int action) {
    boolean securityCheck = true;
    if(isBitSet(action, WSConstants.UT)) {
      securityCheck = (Boolean) result.get(WSSecurityEngineResult.TAG_VALIDATED_TOKEN);
      if(!securityCheck) {
        exchange.getIn().setHeader("VellevelEbmsErrorCode", EbmsErrorCode.EBMS_0101.getErrorCode());
        exchange.getIn().setHeader("VellevelEbmsErrorDesc", "Failed authentication on username token!");
      }
    }
    return securityCheck;
  }

  private boolean checkSignature(PartnerAgreement partnerAgreement, MessageType messageType, Exchange exchange, WSSecurityEngineResult result, int action) throws KeyStoreException {
    String messageOnError = "Failed signature authentication";
    boolean securityCheck = true;
    if(isBitSet(action, WSConstants.SIGN)){
      // The cryptographic outcome comes first; the certificate match runs only for a signature
      // that already validated.
      securityCheck = (Boolean) result.get(WSSecurityEngineResult.TAG_VALIDATED_TOKEN);
      if(securityCheck) {
        securityCheck = checkCertificateUsedForSignatureValidation(partnerAgreement, exchange, result);
      }
      if(!securityCheck) {
        // The description names the message type, e.g. Failed signature authentication of signal
        // message! for SIGNAL_MESSAGE. Any other type gets a bare '!'.
        if(messageType.equals(MessageType.USER_MESSAGE)){
          messageOnError = messageOnError + " of user message!";
        } else if(messageType.equals(MessageType.SIGNAL_MESSAGE)){
          messageOnError = messageOnError + " of signal message!";
        } else if(messageType.equals(MessageType.SIGNAL_MESSAGE_WITH_USER_MESSAGE)){
          messageOnError = messageOnError + " of signal with user message!";
        } else {
          messageOnError = messageOnError + "!";
        }
        exchange.getIn().setHeader("VellevelEbmsErrorCode", EbmsErrorCode.EBMS_0101.getErrorCode());
        exchange.getIn().setHeader("VellevelEbmsErrorDesc", messageOnError);
        // Unlike a username token failure, a signature failure also adds a structured EBMS_0101
        // entry to the errors header.
        InubitExchangeUtils.setEbmsErrorsHeader(new EbmsErrorBuilder(EbmsErrorCode.EBMS_0101).description(messageOnError).build(),exchange);
      }
    }
    return securityCheck;
  }

  private boolean checkCertificateUsedForSignatureValidation(PartnerAgreement partnerAgreement, Exchange exchange, WSSecurityEngineResult result) throws KeyStoreException {
    boolean certificateCheck = true;
    String signatureValidationCertificateAlias = getSignatureValidationCertificate(partnerAgreement);
    // Without an alias in the CPA, any certificate the engine accepted passes. The comparison
    // applies only when an alias is configured.
    if(StringUtils.isNotEmpty(signatureValidationCertificateAlias)) {

      // Uses the same crypto selection as header processing, so the alias must exist in that trust
      // store.
      Merlin crypto = getCryptoDependentOnConnectorType(exchange, partnerAgreement);

      X509Certificate cpaSignatureValidationCert = (X509Certificate) crypto.getTrustStore().getCertificate(signatureValidationCertificateAlias);
      if(cpaSignatureValidationCert == null) {
        String messageId = exchange.getIn().getHeader("VellevelMessageId", String.class);
        LOGGER.error("Could not find certificate with alias '" + signatureValidationCertificateAlias +
            "' specified in the CPA '" + partnerAgreement.getId() +
            "' for signature validation of the message with the id " + messageId +
            "'!");
        certificateCheck = false;

      } else {
        X509Certificate signatureValidationCert = (X509Certificate) result.get(WSSecurityEngineResult.TAG_X509_CERTIFICATE);
        // Certificate.equals compares encoded forms, so the signer must be exactly the configured
        // certificate, not merely one with the same issuer or subject.
        if (!signatureValidationCert.equals(cpaSignatureValidationCert)) {
          certificateCheck = false;

          String messageId = exchange.getIn().getHeader("VellevelMessageId", String.class);
          LOGGER.error("The certificate with the alias '" + signatureValidationCertificateAlias +
              "' specified in the CPA '" + partnerAgreement.getId() +
              "' did not matched the certificate used to sign the message with the id " + messageId +
              "'!");
        }
      }
    }
    return certificateCheck;
  }

  private String getSignatureValidationCertificate(PartnerAgreement partnerAgreement) {
    // Walks Security, X509 and Signature and returns null at the first missing level. The caller
    // treats null like an empty alias.
    Security security = partnerAgreement.getSecurity();
    if (security == null){
      return null;
    }
    Security509 x509 = security.getX509();
    if (x509 == null){
      return null;
    }

    Signature signature = x509.getSignature();
    if (signature == null){
      return null;
    }

    return signature.getSignatureValidationCertificate();
  }

  /**
   * Check if a bit is set or not.
   *
   * @param bitMask int form of bitMask to be checked
   * @param bit     to check
   * @return returns true if the bit is set
   */
  private boolean isBitSet(int bitMask, int bit) {
    // Every bit of the second argument must be present: action 3 with bit 1 gives true, while
    // action 2 with bit 1 gives false.
    return (bitMask & bit) == bit;
  }

  private RequestData createRequestData(PartnerAgreement agreement, AttachmentCallbackHandler attachmentCallback, Crypto crypto) {
    RequestData requestData = new RequestData();
    requestData.setWssConfig(securityEngine.getWssConfig());
    requestData.setTimestampReplayCache(replayCache);

    // One crypto serves both signature verification and decryption, so its stores must cover both
    // uses.
    requestData.setSigVerCrypto(crypto);
    requestData.setDecCrypto(crypto);

    Security509 x509 = agreement.getSecurity() == null ? null : agreement.getSecurity().getX509();
    String privateKeyAlias = null;
    String privateKeyPassword = null;
    if (x509 !=null) {
      Signature signature = x509.getSignature();
      if (signature != null && signature.getSigningKeyAlias() != null ) {
        privateKeyAlias = signature.getSigningKeyAlias();
      }
      // The password is read whenever an X509 section exists, even without a signing alias. Key
      // data reaches a callback only when both the alias and the password are present.
      privateKeyPassword = x509.getPrivateKeyPassword();
    }

    // Three outcomes are possible: a token handler with or without key data when the CPA expects a
    // username token, a key-only handler otherwise, or no callback handler at all.
    if (agreement.hasResponderSecurityToken()) {
      // The responder token check reads the initiator's authorization, its UsernameToken.
      UsernameToken token = agreement.getInitiator().getAuthorization();
      // Password digests are expected exactly when the configured token is marked as digest.
      requestData.setEncodePasswords(token.isDigest());

      if (privateKeyAlias != null && privateKeyPassword != null) {
        LOGGER.debug("Add callbackHandler with private key alias and password");
        requestData.setCallbackHandler(new UsernameTokenCallbackHandler(token, privateKeyAlias, privateKeyPassword));
      } else {
        LOGGER.debug("Add callbackHandler without private key alias");
        requestData.setCallbackHandler(new UsernameTokenCallbackHandler(token));
      }
    } else if (privateKeyAlias != null && privateKeyPassword != null) {
      requestData.setCallbackHandler(new UsernameTokenCallbackHandler(privateKeyAlias, privateKeyPassword));
    }
    requestData.setAttachmentCallbackHandler(attachmentCallback);
    return requestData;
  }

  private AttachmentCallbackHandler createAttachmentCallbackHandler(Exchange exchange) throws IOException {
    AttachmentCallbackHandler attachmentCallback = null;
    if (exchange.getIn().hasAttachments()) {
      AttachmentUtil attachmentUtil = new AttachmentUtil();
      attachmentCallback = attachmentUtil.createAttachmentCallbackHandler(exchange);
    }
    return attachmentCallback;
  }

  private boolean isEncrypted(Document document) {
    // A new XPath is built on each call. Matching by local-name() accepts any namespace prefix for
    // the SOAP and WS-Security elements.
    XPath xPath = XPathFactory.newInstance().newXPath();
    try {
      // The security header lists what is encrypted (a ReferenceList, also inside an EncryptedKey)
      // or holds the EncryptedData of attachments; an EncryptedData in the payload does not count.
      XPathExpression expr = xPath.compile("/*/*[local-name()='Header']/*[local-name()='Security']"
          + "//*[local-name()='ReferenceList' or local-name()='EncryptedData']");
      Object result = expr.evaluate(document, XPathConstants.NODE);
      return (result != null);
    } catch (XPathExpressionException e) {
      throw new RuntimeException("Couldn't parse ore evaluate EncryptedData xpath", e);
    }
  }

  private boolean isSigned(Document document) {
    XPath xPath = XPathFactory.newInstance().newXPath();
    try {
      // Only a Signature in the SOAP header's security header makes the message count as signed,
      // not one inside the payload.
      XPathExpression expr = xPath.compile("/*/*[local-name()='Header']/*[local-name()='Security']/*[local-name()='Signature']");
      Object result = expr.evaluate(document, XPathConstants.NODE);
      return (result != null);
    } catch (XPathExpressionException e) {
      throw new RuntimeException("Couldn't parse ore evaluate EncryptedData xpath", e);
    }
  }
}
