package com.bridebex.messaging;

/**
 * Listener object that receives notifications whenever the {@link MessagingClient}
 * connects to a session, disconnects from a session, or receives a message
 * from another client.
 */
public interface ConnectionListener {
    
    /**
     * Called whenever a participant connects to the messaging session.
     */
    public void connected(Participant participant);
    
    /**
     * Called whenever a participant disconnects from the messaging session.
     */
    public void disconnected(Participant participant);
    
    /**
     * Called whenever a {@code Message} is received from another client.
     * If the message is sent by the server, {@code from} is {@code null}.
     */
    public void messageReceived(Message message, Participant from);
}
