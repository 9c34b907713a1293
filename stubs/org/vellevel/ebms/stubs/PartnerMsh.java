/*
 * STAND-IN for the partner's message service handler (MSH), a server that can't be had here.
 * An HTTP server on 127.0.0.1 that answers each posted AS4 user message with a receipt computed
 * from it: a new MessageId, RefToMessageId = the posted MessageId, and a
 * NonRepudiationInformation that repeats the ds:Reference elements of the posted message's
 * signature. Given a keystore it signs the receipt with WSS4J. A post with no eb3 MessageId gets
 * an ebMS error signal; one that is not XML gets a SOAP fault with status 500.
 *
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *        -Dexec.mainClass=org.vellevel.ebms.stubs.PartnerMsh -Dexec.args="PORT [KEYSTORE PASSWORD ALIAS]"
 */
package org.vellevel.ebms.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.wss4j.common.crypto.Merlin;
import org.apache.wss4j.dom.WSConstants;
import org.apache.wss4j.dom.message.WSSecHeader;
import org.apache.wss4j.dom.message.WSSecSignature;
import org.apache.wss4j.common.WSEncryptionPart;
import org.apache.xml.security.Init;
import org.vellevel.ebms.utils.EbmsUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PartnerMsh {

    public static final String S12 = "http://www.w3.org/2003/05/soap-envelope";
    public static final String EB3 = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/";
    public static final String EBBP = "http://docs.oasis-open.org/ebxml-bp/ebbp-signals-2.0";

    /** An HTTP answer: status and SOAP text. */
    public record Answer(int status, String body) {
    }

    private final HttpServer server;
    private final Merlin crypto;
    private final String alias;
    private final String password;
    private final AtomicInteger posts = new AtomicInteger();

    /**
     * Serves on the given (HTTP or HTTPS) server; crypto null answers unsigned receipts.
     */
    public PartnerMsh(HttpServer server, Merlin crypto, String alias, String password) {
        this.server = server;
        this.crypto = crypto;
        this.alias = alias;
        this.password = password;
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        Merlin crypto = args.length > 3 ? crypto(args[1], args[2]) : null;
        new PartnerMsh(server, crypto, args.length > 3 ? args[3] : null, args.length > 3 ? args[2] : null);
        System.out.println("Partner MSH listening on http://127.0.0.1:" + server.getAddress().getPort() + "/as4");
    }

    /** A WSS4J crypto over one JKS file used as keystore and truststore. */
    public static Merlin crypto(String keystoreFile, String password) throws Exception {
        if (!Init.isInitialized()) {
            Init.init();
        }
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keystoreFile)) {
            keyStore.load(in, password.toCharArray());
        }
        Merlin merlin = new Merlin();
        merlin.setKeyStore(keyStore);
        merlin.setTrustStore(keyStore);
        return merlin;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public int getPosts() {
        return posts.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange http) throws IOException {
        posts.incrementAndGet();
        String posted = new String(http.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Answer answer;
        try {
            answer = answer(posted);
        } catch (Exception e) {
            answer = new Answer(500, soapFault(e.getMessage()));
        }
        byte[] body = answer.body().getBytes(StandardCharsets.UTF_8);
        http.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=UTF-8");
        http.sendResponseHeaders(answer.status(), body.length);
        try (OutputStream out = http.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The answer to one post; tests may override it for other answers.
     */
    protected Answer answer(String posted) throws Exception {
        Document message;
        try {
            message = EbmsUtils.toXML(posted);
        } catch (Exception e) {
            return new Answer(500, soapFault("The posted message is not XML: " + e.getMessage()));
        }
        Node messageId = EbmsUtils.ebmsXpathNode(message, "//eb3:MessageInfo/eb3:MessageId");
        if (messageId == null) {
            return new Answer(200, errorSignal("EBMS:0001", "ValueNotRecognized", "The posted message has no MessageId."));
        }
        Document receipt = receiptFor(message);
        if (crypto != null) {
            sign(receipt, crypto, alias, password);
        }
        return new Answer(200, EbmsUtils.toString(receipt.getDocumentElement()));
    }

    /**
     * The receipt of a user message, repeating the references of its signature.
     */
    public static Document receiptFor(Document message) throws Exception {
        String refToMessageId = EbmsUtils.ebmsXpathNode(message, "//eb3:MessageInfo/eb3:MessageId").getTextContent().trim();
        Document receipt = EbmsUtils.toXML(signal(refToMessageId, "<eb3:Receipt><ebbp:NonRepudiationInformation/></eb3:Receipt>"));
        Node nri = EbmsUtils.ebmsXpathNode(receipt, "//ebbp:NonRepudiationInformation");
        NodeList references = EbmsUtils.ebmsXpathNodeList(message, "//wsse:Security/ds:Signature/ds:SignedInfo/ds:Reference");
        for (int i = 0; i < references.getLength(); i++) {
            Element part = receipt.createElementNS(EBBP, "ebbp:MessagePartNRInformation");
            part.appendChild(receipt.importNode(references.item(i), true));
            nri.appendChild(part);
        }
        return receipt;
    }

    public static String errorSignal(String errorCode, String shortDescription, String description) {
        return signal(null, "<eb3:Error errorCode=\"" + errorCode + "\" severity=\"failure\" category=\"Content\""
                + " origin=\"ebMS\" shortDescription=\"" + shortDescription + "\"><eb3:Description xml:lang=\"en\">"
                + description + "</eb3:Description></eb3:Error>");
    }

    public static String soapFault(String reason) {
        return "<S12:Envelope xmlns:S12=\"" + S12 + "\"><S12:Body><S12:Fault><S12:Code><S12:Value>S12:Receiver</S12:Value>"
                + "</S12:Code><S12:Reason><S12:Text xml:lang=\"en\">" + reason.replace("&", "&amp;").replace("<", "&lt;")
                + "</S12:Text></S12:Reason></S12:Fault></S12:Body></S12:Envelope>";
    }

    private static String signal(String refToMessageId, String content) {
        return "<S12:Envelope xmlns:S12=\"" + S12 + "\" xmlns:eb3=\"" + EB3 + "\" xmlns:ebbp=\"" + EBBP
                + "\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\">"
                + "<S12:Header><eb3:Messaging S12:mustUnderstand=\"true\"><eb3:SignalMessage><eb3:MessageInfo>"
                + "<eb3:Timestamp>" + Instant.now() + "</eb3:Timestamp><eb3:MessageId>" + UUID.randomUUID() + "@partner"
                + "</eb3:MessageId>" + (refToMessageId == null ? "" : "<eb3:RefToMessageId>" + refToMessageId + "</eb3:RefToMessageId>")
                + "</eb3:MessageInfo>" + content + "</eb3:SignalMessage></eb3:Messaging></S12:Header><S12:Body/></S12:Envelope>";
    }

    /**
     * Signs the eb3:Messaging header and the Body with the key of the alias.
     */
    public static void sign(Document document, Merlin crypto, String alias, String password) throws Exception {
        WSSecHeader header = new WSSecHeader(document);
        header.insertSecurityHeader();
        WSSecSignature signature = new WSSecSignature(header);
        signature.setUserInfo(alias, password);
        signature.setKeyIdentifierType(WSConstants.BST_DIRECT_REFERENCE);
        signature.getParts().add(new WSEncryptionPart("Messaging", EB3, "Element"));
        signature.getParts().add(new WSEncryptionPart(WSConstants.ELEM_BODY, S12, "Element"));
        signature.build(crypto);
    }
}
