/*
 * Checks that a message survives encoding to XML or to a query string and parsing back, with
 * awkward characters in its values.
 */
package com.bridebex.messaging;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MessageParserTest {

    /**
     * The empty "last" parameter is set after "text", so the encoded parameters end with an empty
     * value.
     */
    private static Message message(String text, String last) {
        Message message = Events.chat(text);
        message.setSender("alice");
        message.setParameter("last", last);
        return message;
    }
    
    @Test
    public void xmlRoundTripKeepsTypeSenderAndParameters() throws Exception {
        // The text holds quotes, an ampersand, tags, a line end, a tab and a non-ASCII letter, and
        // the XML form must carry each one through unchanged.
        Message sent = message("Say \"hi\" & <b>'bye'</b>\n\tcafé", "");
        sent.setSender("Tom & \"Jerry\"");
        Message received = MessageParser.fromXML(MessageParser.toXML(sent));
        
        assertEquals("chat", received.getType());
        assertEquals(sent.getSender(), received.getSender());
        // Map equality compares names and values, not their order.
        assertEquals(sent.getParameters(), received.getParameters());
    }
    
    @Test
    public void queryStringRoundTripKeepsParametersAndAnEmptyLastValue() {
        Message sent = message("Hi, Bob; 100% a+b café", "");
        Message received = MessageParser.fromQueryString("chat",
                MessageParser.toQueryString(sent, false));
        
        assertEquals("chat", received.getType());
        assertEquals(sent.getParameters(), received.getParameters());
    }
}
