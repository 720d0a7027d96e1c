package com.bridebex.messaging;

import java.io.IOException;

/**
 * Protocol for sending messages and connecting to a session. The protocol is
 * asynchronous and requires a valid sessionID before messages can be sent and
 * received. Implementations of this interface should ensure reliable delivery
 * of messages to remote clients.
 * <p>
 * Implementations of {@code MessagingClient} don't need to be thread-safe, but
 * calling these operations from multiple threads is supported. Consumers should
 * be aware that callback methods and listener notifications may be called in a
 * different thread.
 */
public interface MessagingClient {
    
    /**
     * Creates a new messaging session on the server. Only one session can be
     * active per object.
     */
    public Session createSession(String sessionID, String name)
            throws IOException, JoinSessionException;
    
    /**
     * Joins an existing messaging session on the server. Only works if no
     * session is currently active for this object.
     */
    public Session joinSession(String sessionID, String name)
            throws IOException, JoinSessionException;
    
    /**
     * Returns the {@code Session} object if there is a current session. If
     * the connection has been closed, returns {@code null}.
     */
    public Session currentSession();
    
    /**
     * Stops the connection to the server and kills all threads related to
     * this client.
     */
    public void disconnect();
    
    /**
     * Asynchronously sends a message to the server that will be delivered to
     * all other participants in the session.
     */
    public void send(Message message);
    
    /**
     * Returns a queue with all messages received from other participants in
     * the session.
     */
    public MessageQueue getReceiveQueue();
    
    /**
     * Registers a listener for the ConnectionListener notifications, which may arrive on a
     * different thread than the caller's.
     */
    public void addConnectionListener(ConnectionListener cl);
    
    /**
     * Stops notifications to the given listener.
     */
    public void removeConnectionListener(ConnectionListener cl);
}
