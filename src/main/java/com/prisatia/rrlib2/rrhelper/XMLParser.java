package com.prisatia.rrlib2.rrhelper;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLParser {

    /**
     * Parses a reply. Text that is not XML, such as the callers' "Unable to retrieve" fallback,
     * gives an empty document, so it holds no result element.
     */
    public Document getDomElement(String xml) {
        DocumentBuilder db;
        try {
            db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
        try {
            return db.parse(new InputSource(new StringReader(xml)));
        } catch (SAXException | IOException e) {
            return db.newDocument();
        }
    }

    /**
     * The text of the first element named str under item, or null when there is none.
     */
    public String getValue(Element item, String str) {
        NodeList n = item.getElementsByTagName(str);
        if (n.getLength() == 0) {
            return null;
        }
        return n.item(0).getTextContent();
    }
}
