/*
 * Serialises a DOM element to a string by delegating to EbmsUtils.toString, and lets any
 * TransformerException reach the caller.
 */
package org.vellevel.ebms.as4.internal.routes;

import javax.xml.transform.TransformerException;

import org.vellevel.ebms.utils.EbmsUtils;
import org.w3c.dom.Element;

public final class XmlUtils {

    private XmlUtils() {
    }

    public static String writeElementToString(Element element) throws TransformerException {
        return EbmsUtils.toString(element);
    }
}
