package com.dorrovio.sps.util.xml;

import org.w3c.dom.Node;

/**
 * Reads text out of XML (VAST) nodes.
 */
public class XmlUtil {

    /**
     * Text of an element, trimmed; "" for a null node.
     */
    public String getElementValue(Node node) {
        if (node == null) return "";
        String text = node.getTextContent();
        return text == null ? "" : text.trim();
    }

    /**
     * Text of an element built from its text and CDATA children, trimmed.
     */
    public String getXmlElementValue(Node node) {
        if (node == null) return "";
        StringBuilder value = new StringBuilder();
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                value.append(child.getNodeValue());
            }
        }
        return value.toString().trim();
    }
}
