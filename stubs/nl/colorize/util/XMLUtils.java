// Stand-in for the unserved nl.colorize.util utility library: only the members this project calls.
package nl.colorize.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class XMLUtils {

    private XMLUtils() {
    }
    
    public static Document parseXML(String xml) throws SAXException, IOException {
        return parseXML(new InputSource(new StringReader(xml)));
    }
    
    public static Document parseXML(InputStream input) throws SAXException, IOException {
        try {
            return parseXML(new InputSource(input));
        } finally {
            input.close();
        }
    }
    
    private static Document parseXML(InputSource source) throws SAXException, IOException {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            return builder.parse(source);
        } catch(ParserConfigurationException e) {
            throw new SAXException(e);
        }
    }
    
    /**
     * Returns the child elements of {@code parent}, skipping text and other nodes.
     */
    public static List<Element> getChildNodes(Element parent) {
        return getChildNodes(parent, null);
    }
    
    /**
     * Returns the child elements of {@code parent} named {@code name}, or all
     * child elements when {@code name} is {@code null}.
     */
    public static List<Element> getChildNodes(Element parent, String name) {
        List<Element> children = new ArrayList<Element>();
        for(Node i = parent.getFirstChild(); i != null; i = i.getNextSibling()) {
            if(i instanceof Element && (name == null || i.getNodeName().equals(name))) {
                children.add((Element) i);
            }
        }
        return children;
    }
    
    /**
     * Returns the first child element named {@code name}, or {@code null}.
     */
    public static Element getFirstChild(Element parent, String name) {
        List<Element> children = getChildNodes(parent, name);
        return children.isEmpty() ? null : children.get(0);
    }
    
    /**
     * Returns the text of the first child element named {@code name}, or {@code null}.
     */
    public static String getChildValue(Element parent, String name) {
        Element child = getFirstChild(parent, name);
        return child == null ? null : child.getTextContent();
    }
}
