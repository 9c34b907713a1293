/*
 * STAND-IN for the host integration server, which is not rebuilt here. It starts the connector
 * through EbmsConnector and plays the host's part in one job: send, check or updateCpa. Headers
 * come from a properties file, where a value @file is that file's text and @base64:file its bytes
 * in Base64 (paths relative to the headers file). It prints the headers, the body, the ebMS
 * errors, any exception and the message store's rows; it exits 1 on an exception (also a handled
 * one) or a CPA update FAILURE.
 *
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=org.vellevel.ebms.stubs.HostStandIn
 *        -Dexec.args="SETTINGS_FILE send|check|updateCpa HEADERS_FILE [BODY_FILE]"
 */
package org.vellevel.ebms.stubs;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.sql.DataSource;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.ProducerTemplate;
import org.vellevel.ebms.EbmsConnector;
import org.vellevel.ebms.MessageType;
import org.vellevel.ebms.as4.internal.routes.security.MultiCryptoProviderImpl;
import org.vellevel.ebms.security.MultiCryptoProvider.UserCryptoDTO;
import org.vellevel.ebms.utils.EbmsUtils;

public class HostStandIn {

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("Usage: HostStandIn SETTINGS_FILE send|check|updateCpa HEADERS_FILE [BODY_FILE]");
            System.exit(2);
        }
        Map<String, Object> headers = headers(Path.of(args[2]));
        String body = args.length > 3 ? Files.readString(Path.of(args[3])) : null;
        CamelContext camel = EbmsConnector.start(load(Path.of(args[0])));
        int status = 1;
        try {
            Exchange result = run(camel, camel.createProducerTemplate(), args[1], headers, body);
            print(args[1], result);
            status = failed(result) ? 1 : 0;
        } catch (Exception e) {
            System.out.println("exception: " + e);
        }
        DataSource dataSource = camel.getRegistry().lookupByNameAndType("dataSource", DataSource.class);
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT message_id, direction, message_type, cpa_id,"
                     + " ref_message_id, status, status_description FROM ebms_message")) {
            System.out.println("== message store: id direction type cpa ref_id status status_description");
            while (rows.next()) {
                StringBuilder row = new StringBuilder(" ");
                for (int i = 1; i <= 7; i++) {
                    row.append(' ').append(cut(rows.getString(i)));
                }
                System.out.println(row);
            }
        } finally {
            camel.stop();
        }
        System.exit(status);
    }

    static Exchange run(CamelContext camel, ProducerTemplate producer, String job, Map<String, Object> headers,
                        String body) throws Exception {
        if (job.equals("updateCpa")) {
            return send(producer, "direct:updateCpa", headers, body);
        } else if (job.equals("check")) {
            String cpaId = (String) headers.get("VellevelCPAId");
            camel.getRegistry().lookupByNameAndType("multiCryptoProvider", MultiCryptoProviderImpl.class)
                    .registerProviderForCpa(cpaId, new UserCryptoDTO(cpaId, bytes(headers.get("VellevelKeystore")),
                            (String) headers.get("VellevelKeystorePassword"), "JKS", bytes(headers.get("VellevelTruststore")),
                            (String) headers.get("VellevelTruststorePassword"), "JKS"));
            headers.put("VellevelIsOutputConnector", "false");
            Exchange update = send(producer, "direct:updateCpa", headers, null);
            print("updateCpa", update);
            headers.remove("VellevelIsOutputConnector");
            return failed(update) ? update : send(producer, "direct:checkInboundMessage", headers, body);
        } else if (!job.equals("send")) {
            throw new IllegalArgumentException("Unknown job " + job);
        }
        String userMessage = (String) headers.remove("userMessage");
        Exchange exchange = send(producer, "direct:prepareOutboundMessage", headers, body);
        if (failed(exchange)) {
            return exchange;
        }
        print("prepare", exchange);
        for (Object payload : exchange.getIn().getBody(List.class)) {
            ((Map<?, ?>) payload).forEach((key, value) -> System.out.println("  payload " + key + " = "
                    + cut(value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : value)));
        }
        Message in = exchange.getIn();
        in.setBody(userMessage);
        in.setHeader("VellevelMessageID", EbmsUtils.ebmsXpathNode(EbmsUtils.toXML(userMessage),
                "//eb3:MessageInfo/eb3:MessageId").getTextContent().trim());
        in.setHeader("VellevelMessageType", MessageType.USER_MESSAGE.name());
        in.setHeader("VellevelMessageSendTimeStamp", System.currentTimeMillis());
        in.setHeader("VellevelConnectorTimeout", Long.valueOf((String) headers.get("VellevelConnectorTimeout")));
        in.setHeader(Exchange.CONTENT_TYPE, "application/soap+xml");
        return producer.send("direct:sendOutboundMessage", exchange);
    }

    /** InOnly, so the results stay on the IN message; CpaUpdateProcessor sets failures on the OUT. */
    static Exchange send(ProducerTemplate producer, String endpoint, Map<String, Object> headers, String body) {
        return producer.send(endpoint, e -> {
            e.getIn().setHeaders(new TreeMap<>(headers));
            e.getIn().setBody(body);
        });
    }

    static boolean failed(Exchange exchange) {
        return exchange.getException() != null || exchange.getProperty(Exchange.EXCEPTION_CAUGHT) != null
                || exchange.hasOut() && "FAILURE".equals(exchange.getOut().getHeader("VellevelCPAUpdateStatus"));
    }

    static Map<String, Object> headers(Path file) throws Exception {
        Map<String, Object> headers = new TreeMap<>();
        Path folder = file.toAbsolutePath().getParent();
        for (Map.Entry<Object, Object> entry : load(file).entrySet()) {
            String value = (String) entry.getValue();
            if (value.startsWith("@base64:")) {
                value = Base64.getEncoder().encodeToString(Files.readAllBytes(folder.resolve(value.substring(8))));
            } else if (value.startsWith("@")) {
                value = Files.readString(folder.resolve(value.substring(1)));
            }
            headers.put((String) entry.getKey(), value);
        }
        return headers;
    }

    static Properties load(Path file) throws Exception {
        Properties properties = new Properties();
        try (Reader in = Files.newBufferedReader(file)) {
            properties.load(in);
        }
        return properties;
    }

    static byte[] bytes(Object base64) {
        return base64 == null ? null : Base64.getDecoder().decode((String) base64);
    }

    static void print(String step, Exchange exchange) {
        System.out.println("== " + step);
        print("IN", exchange.getIn());
        if (exchange.hasOut()) {
            print("OUT", exchange.getOut());
        }
        Throwable exception = exchange.getException() != null ? exchange.getException()
                : exchange.getProperty(Exchange.EXCEPTION_CAUGHT, Throwable.class);
        if (exception != null) {
            System.out.println("exception: " + exception);
        }
    }

    static void print(String name, Message message) {
        new TreeMap<>(message.getHeaders()).forEach((key, value) -> {
            if ((key.contains("Vellevel") || key.startsWith("Jentrata") || key.startsWith("CamelHttpResponse"))
                    && !key.equals("JentrataAS4EbmsErrors")) {
                System.out.println(name + " header " + key + " = " + cut(value));
            }
        });
        System.out.println(name + " JentrataAS4EbmsErrors = " + message.getHeader("JentrataAS4EbmsErrors"));
        System.out.println(name + " body = " + cut(message.getBody() instanceof List
                ? ((List<?>) message.getBody()).size() + " payload(s)" : message.getBody(String.class)));
    }

    static String cut(Object value) {
        String text = String.valueOf(value).replaceAll("\\s*\\n\\s*", " ");
        return text.length() <= 200 ? text : text.substring(0, 200) + "... (" + text.length() + " chars)";
    }
}
