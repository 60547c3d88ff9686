/*
 * Reads a parsed VAST XML document held from construction and reports on its media file entries
 * through the logger. getMediaFiles selects every MediaFile element at any depth, logs each of
 * nine attributes only when it is present, then logs the element's content through two XmlUtil
 * lookups. It returns nothing and keeps no results, so its output appears only in the log. The
 * Document passed to the constructor is stored by reference and handed back by getVastsDocument.
 */
package com.dorrovio.sps.util.vast;

import com.dorrovio.sps.util.xml.XmlUtil;
import com.dorrovio.utils.Logger;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VastParser {

    /**
     * The parsed document that every XPath query runs against; getVastsDocument returns this same
     * reference.
     */
    private Document document;
    /**
     * Supplies the element-content lookups used for each MediaFile.
     */
    private XmlUtil xmlUtil;

    public VastParser(XmlUtil xmlUtil, Document document) {
        this.document = document;
        this.xmlUtil = xmlUtil;
    }

    public void getMediaFiles() {
        Logger.i("VastParser", "getMediaFiles");
        // A new factory and XPath evaluator are built on every call, so no evaluator state carries
        // over between calls.
        XPathFactory xPathFactory = XPathFactory.newInstance();
        XPath xpath = xPathFactory.newXPath();
        Node mediaFileNode;
        NamedNodeMap namedNodeMap;

        try {
            // The "//" prefix matches MediaFile elements at any depth, e.g. under each of two
            // Linear creatives in one ad, and returns them in document order.
            NodeList results = (NodeList) xpath.evaluate("//MediaFile", document, XPathConstants.NODESET);
            if (results != null) {
                for (int i = 0; i < results.getLength(); i++) {
                    mediaFileNode = results.item(i);
                    // A matched MediaFile is an element, so its attribute map is present; each
                    // getNamedItem below returns null for an absent attribute, which is why every
                    // log line is guarded.
                    namedNodeMap = mediaFileNode.getAttributes();
                    Node apiFramework = namedNodeMap.getNamedItem("apiFramework");
                    if (apiFramework != null) {
                        Logger.i("VastParser", "apiFramework: " + apiFramework.getNodeValue());
                    }
                    Node bitrate = namedNodeMap.getNamedItem("bitrate");
                    if (bitrate != null) {
                        Logger.i("VastParser", "bitrate: " + bitrate.getNodeValue());
                    }
                    Node delivery = namedNodeMap.getNamedItem("delivery");
                    if (delivery != null) {
                        Logger.i("VastParser", "delivery: " + delivery.getNodeValue());
                    }
                    Node height = namedNodeMap.getNamedItem("height");
                    if (height != null) {
                        Logger.i("VastParser", "height: " + height.getNodeValue());
                    }
                    Node id = namedNodeMap.getNamedItem("id");
                    if (id != null) {
                        Logger.i("VastParser", "id: " + id.getNodeValue());
                    }
                    Node maintainAspectRatio = namedNodeMap.getNamedItem("maintainAspectRatio");
                    if (maintainAspectRatio != null) {
                        Logger.i("VastParser", "maintainAspectRatio: " + maintainAspectRatio.getNodeValue());
                    }
                    Node scalable = namedNodeMap.getNamedItem("scalable");
                    if (scalable != null) {
                        Logger.i("VastParser", "scalable: " + scalable.getNodeValue());
                    }
                    Node type = namedNodeMap.getNamedItem("type");
                    if (type != null) {
                        Logger.i("VastParser", "type: " + type.getNodeValue());
                    }
                    Node width = namedNodeMap.getNamedItem("width");
                    if (width != null) {
                        Logger.i("VastParser", "width: " + width.getNodeValue());
                    }
                    // The MediaFile's content is logged once through each XmlUtil lookup, one line
                    // per lookup.
                    Logger.i("VastParser", "URLLLL: " + xmlUtil.getElementValue(mediaFileNode));
                    Logger.i("VastParser", "URLLLL22: " + xmlUtil.getXmlElementValue(mediaFileNode));
                }
            }
        } catch (Exception e) {
            // Any failure, from the XPath evaluation or from the XmlUtil calls, ends the loop
            // early; entries already logged stay in the log and nothing is rethrown to the caller.
            Logger.e("VastParser", e.getMessage(), e);
        }
    }

    public Document getVastsDocument() {
        return document;
    }

}
