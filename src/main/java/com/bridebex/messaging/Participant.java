package com.bridebex.messaging;

/**
 * A named member of a {@link Session}. Participants are compared by identity,
 * not by name: a participant may be renamed after it has been stored.
 */
public class Participant {

    private String name;
    /**
     * Stays false until setLocal is called; no method shown here reads it.
     */
    private boolean local;
    
    public Participant(String name) {
        this.name = name;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * Marks this participant as the one that represents the local client.
     */
    public void setLocal(boolean local) {
        this.local = local;
    }
}
