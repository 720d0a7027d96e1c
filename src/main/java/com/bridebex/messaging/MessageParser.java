/*
 * Converts a Message to and from two text forms: an XML element with the type, an optional sender
 * and one param element per parameter, and a comma-separated list of URL-encoded names and values.
 * The XML form is written by both servers and read back with fromXML, while the comma form carries
 * outgoing parameters in an HTTP request. quickCheckXML is a cheap screen meant to run before the
 * full XML parse.
 */
package com.bridebex.messaging;

import java.io.IOException;
import java.util.Map;

import nl.colorize.util.Charsets;
import nl.colorize.util.Escape;
import nl.colorize.util.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Parser class that converts a {@link Message} object to a string and
 * back, including an XML-based and query-string based solution.
 */
public class MessageParser {

    private MessageParser() {
    }
    
    public static String toXML(Message message) {
        StringBuilder sb = new StringBuilder();
        
        sb.append("<message type=\"" + message.getType() + "\"");
        if(message.getSender() != null) {
            // Sender, parameter names and parameter values pass through Escape.stripXML before
            // going into quoted attributes; the type is appended as it is.
            sb.append(" sender=\"" + Escape.stripXML(message.getSender()) + "\"");
        }
        sb.append('>');
        
        for(Map.Entry<String, String> i : message.getParameters().entrySet()) {
            sb.append("<param name=\"").append(Escape.stripXML(i.getKey())).append("\" ")
                .append("value=\"").append(Escape.stripXML(i.getValue())).append("\" />");
        }
        
        sb.append("</message>");
        
        return sb.toString();
    }
    
    public static Message fromXML(String xml) throws IOException {
        try {
            Document document = XMLUtils.parseXML(xml);
            Element rootNode = document.getDocumentElement();
            if(!rootNode.getNodeName().equals("message")) {
                throw new IllegalArgumentException("Invalid XML");
            }
            // A root element not named message fails with IllegalArgumentException, while
            // malformed markup surfaces as an IOException wrapping the SAXException.
            return fromXML(rootNode);
        } catch(SAXException se) {
            throw new IOException("Cannot parse XML", se);
        }
    }
    
    public static Message fromXML(Element node) throws IOException {
        Message message = new Message();
        message.setType(node.getAttribute("type"));
        
        for(Element i : XMLUtils.getChildNodes(node, "param")) {
            message.setParameter(i.getAttribute("name"), i.getAttribute("value"));
        }
        
        // DOM getAttribute returns an empty string for a missing attribute, so the length test
        // keeps a message without a sender attribute with its sender unset.
        String sender = node.getAttribute("sender");
        if(sender != null && sender.length() > 0) {
            message.setSender(sender);
        }
        
        return message;
    }
    
    /**
     * Only the prefix and suffix are checked, so a true result does not prove the text is well
     * formed; null or empty input gives false.
     */
    static boolean quickCheckXML(String xml) {
        if(xml == null || xml.length() == 0) {
            return false;
        }
        return xml.startsWith("<message") && xml.endsWith("</message>");
    }
    
    /**
     * Returns a query string-compatible representation of the message. The
     * message type is only included when {@code includeType} is true. The
     * following key-value pairs are then used in the query string:
     * <ul>
     * <li>{@code type}: the message type
     * <li>{@code params}: all message parameters, separated with
     * comma's and formatted in UTF-8 charset
     * </ul>
     */
    public static String toQueryString(Message message, boolean includeType) {
        StringBuilder sb = new StringBuilder();
        
        if(includeType) {
            sb.append("type=");
            sb.append(message.getType());
            sb.append('&');
            sb.append("params=");
        }
        
        for(Map.Entry<String, String> i : message.getParameters().entrySet()) {
            sb.append(Escape.urlencode(i.getKey(), Charsets.UTF8));
            sb.append(',');
            sb.append(Escape.urlencode(i.getValue(), Charsets.UTF8));
            sb.append(',');
        }
        
        String queryString = sb.toString();
        // Each pair leaves a trailing comma, cut here: parameters a=1 and b=2 give a,1,b,2, or
        // type=chat&params=a,1,b,2 with includeType true and type chat. With no parameters and
        // includeType true, the result ends in params= and is left as it is.
        if(queryString.endsWith(",")) {
            queryString = queryString.substring(0, queryString.length() - 1);
        }
        return queryString;
    }
    
    public static Message fromQueryString(String type, String params) {
        Message message = new Message();
        message.setType(type);
        
        // Text without a comma, such as a lone name, yields a message with its type and no
        // parameters.
        if(params == null || params.length() <= 0 || params.indexOf(',') == -1) {
            return message;
        }
        
        // The limit of -1 keeps trailing empty strings, so a,1,b, splits into four parts and gives
        // b an empty value, while a,1,b gives three parts and is rejected. Splitting on commas
        // only works while encoded names and values contain none.
        String[] paramParts = params.split(",", -1);
        if(paramParts.length % 2 != 0) {
            throw new IllegalArgumentException("Invalid message: " + type + " " + params);
        }
        
        for(int i=0; i<paramParts.length - 1; i+=2) {
            String paramName = Escape.urldecode(paramParts[i], Charsets.UTF8);
            String paramValue = Escape.urldecode(paramParts[i+1], Charsets.UTF8);
            message.setParameter(paramName, paramValue);
        }
        
        return message;
    }
}
