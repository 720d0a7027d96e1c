package com.bridebex.messaging;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A message sent between the participants of a session. It has a type, the
 * name of its sender, and string parameters kept in the order they were set.
 * @see MessageParser
 */
public class Message {

    private String type;
    private String sender;
    private Map<String, String> parameters;
    
    public Message() {
        // A LinkedHashMap keeps the order of first insertion; setting an existing name again
        // replaces its value but keeps its place.
        parameters = new LinkedHashMap<String, String>();
    }
    
    public String getType() {
        return type;
    }
    
    public void setType(String type) {
        this.type = type;
    }
    
    public String getSender() {
        return sender;
    }
    
    public void setSender(String sender) {
        this.sender = sender;
    }
    
    /**
     * Returns the value of the parameter with the given name, or {@code null}
     * if the message has no such parameter.
     */
    public String getParameter(String name) {
        return parameters.get(name);
    }
    
    public void setParameter(String name, String value) {
        parameters.put(name, value);
    }
    
    public Map<String, String> getParameters() {
        // Returns the backing map itself, so changes made through it change this message.
        return parameters;
    }
}
