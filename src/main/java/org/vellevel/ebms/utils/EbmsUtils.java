/*
 * Static helpers shared by the messaging code: DOM parsing and serialising, XPath lookups bound to
 * a fixed prefix table, gzip compression, and reading of part property maps. Each lookup builds
 * its XPath with that table, so any expression passed in may use the prefixes S11, S12, eb3, wsse,
 * ds and ebbp.
 */
package org.vellevel.ebms.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XML, XPath and compression helpers for ebMS messages.
 */
public final class EbmsUtils {

    public static final String GZIP_COMPRESSION_TYPE = "application/gzip";

    /**
     * These are the prefixes that callers' XPath expressions rely on; a namespace added here
     * becomes usable by prefix in every lookup.
     */
    private static final Map<String, String> NAMESPACES = Map.of(
            "S11", "http://schemas.xmlsoap.org/soap/envelope/",
            "S12", "http://www.w3.org/2003/05/soap-envelope",
            "eb3", "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/",
            "wsse", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
            "ds", "http://www.w3.org/2000/09/xmldsig#",
            "ebbp", "http://docs.oasis-open.org/ebxml-bp/ebbp-signals-2.0");

    private static final NamespaceContext NAMESPACE_CONTEXT = new NamespaceContext() {
        @Override
        public String getNamespaceURI(String prefix) {
            // A prefix missing from the table resolves to no namespace URI.
            return NAMESPACES.getOrDefault(prefix, XMLConstants.NULL_NS_URI);
        }

        @Override
        public String getPrefix(String namespaceURI) {
            // Only prefix-to-URI lookup is supported; both reverse lookups return null.
            return null;
        }

        @Override
        public Iterator<String> getPrefixes(String namespaceURI) {
            return null;
        }
    };

    private EbmsUtils() {
    }

    /**
     * The first node the path matches, or null.
     */
    public static Node ebmsXpathNode(Node node, String xpath) throws XPathExpressionException {
        return (Node) newXPath().evaluate(xpath, node, XPathConstants.NODE);
    }

    public static NodeList ebmsXpathNodeList(Node node, String xpath) throws XPathExpressionException {
        return (NodeList) newXPath().evaluate(xpath, node, XPathConstants.NODESET);
    }

    public static boolean hasElementName(Document document, String localName) throws XPathExpressionException {
        // Matches the name in any namespace and at any depth. localName is placed inside a quoted
        // literal, so it must not contain an apostrophe.
        return ebmsXpathNode(document, "//*[local-name()='" + localName + "']") != null;
    }

    public static Document toXML(String xml) throws ParserConfigurationException, SAXException, IOException {
        return toXML(new InputSource(new StringReader(xml)));
    }

    public static Document toXML(InputSource source) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness gives elements their namespace URI and local name, which
        // MessageDetector's envelope check and the prefixed XPath lookups depend on.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(source);
    }

    public static String toString(Element element) throws TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // The result holds only the element's markup, with no leading XML declaration, so it can
        // be embedded or written as a body.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(element), new StreamResult(writer));
        return writer.toString();
    }

    /**
     * Compresses with the AS4 compression type, application/gzip; any other type is refused.
     */
    public static byte[] compress(String compressionType, byte[] content) throws IOException {
        if (!GZIP_COMPRESSION_TYPE.equals(compressionType)) {
            throw new IOException("Unsupported compression type: " + compressionType);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The gzip stream is closed before the buffer is read because closing writes the trailer;
        // reading first would give an incomplete archive.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(content);
        }
        return out.toByteArray();
    }

    /**
     * Reads the part properties header, an XStream-serialized map of names to values, into one
     * map with the keys name and value for each entry.
     */
    public static List<Map<String, Object>> extractPartProperties(String partProperties)
            throws ParserConfigurationException, SAXException, IOException, XPathExpressionException {
        List<Map<String, Object>> properties = new ArrayList<>();
        if (StringUtils.isBlank(partProperties)) {
            return properties;
        }
        // Example: "<map><entry><string>a</string><string>b</string></entry></map>" gives one map
        // with name a and value b. Each entry needs at least two child elements, the first two are
        // read as name and value, and blank input gives an empty list.
        NodeList entries = ebmsXpathNodeList(toXML(partProperties), "/*/entry");
        for (int i = 0; i < entries.getLength(); i++) {
            NodeList nameAndValue = ebmsXpathNodeList(entries.item(i), "*");
            properties.add(Map.of("name", nameAndValue.item(0).getTextContent(), "value", nameAndValue.item(1).getTextContent()));
        }
        return properties;
    }

    private static XPath newXPath() {
        // A new XPath on every call means no XPath object is shared between concurrent lookups.
        XPath xPath = XPathFactory.newInstance().newXPath();
        xPath.setNamespaceContext(NAMESPACE_CONTEXT);
        return xPath;
    }
}
