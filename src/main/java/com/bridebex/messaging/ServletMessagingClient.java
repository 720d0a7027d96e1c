/*
 * Talks to the messaging servlet by posting requests and reading back its XML. createSession and
 * joinSession set up a local session, send one request and then start a background thread that
 * asks for pending messages every pollTime milliseconds and sends each message queued by send as
 * its own request. The servlet answers these requests with the participant list and the caller's
 * pending messages, so one routine, request, handles every response: new participants and received
 * messages are added locally and passed to the listeners. An error response becomes a
 * JoinSessionException, and any I/O failure in the thread ends the session.
 */
package com.bridebex.messaging;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.colorize.util.Charsets;
import nl.colorize.util.LoadUtils;
import nl.colorize.util.URLParams;
import nl.colorize.util.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Client implementation that connects to an HTTP-servlet. This client does
 * not support fast message sending and receiving, because a client has to
 * poll the server repeatedly in order to retrieve new messages.
 * @see MessagingServlet
 */
public class ServletMessagingClient implements MessagingClient {
    
    private String server;
    private long pollTime;
    
    /**
     * Volatile because the poll thread reads it on every loop while disconnect may set it to null
     * from another thread; that null is what ends the loop.
     */
    private volatile Session session;
    private Participant me;
    
    private MessageQueue receiveQueue;
    private MessageQueue sendQueue;
    private List<ConnectionListener> listeners;
    
    private static final URLParams.Method METHOD = URLParams.Method.POST;
    
    /**
     * @param server The location of the MessagingServlet, for example
     * {@code "http://messaging.example/servlet/messaging"}.
     * @param pollTime Amount of milliseconds between each poll to the
     * server.
     */
    public ServletMessagingClient(String server, long pollTime) {
        // Anything under 100 milliseconds is refused.
        if(pollTime < 100L) {
            throw new IllegalArgumentException("Poll time too short: " + pollTime);
        }
        
        this.server = server;
        this.pollTime = pollTime;
        receiveQueue = new MessageQueue();
        sendQueue = new MessageQueue();
        // Copy-on-write, so listeners may be added or removed while the poll thread is notifying
        // them.
        listeners = new CopyOnWriteArrayList<ConnectionListener>();
    }
    
    public String getServer() {
        return server;
    }

    public long getPollTime() {
        return pollTime;
    }
    
    private void initSession(String sessionID, String name) {
        me = new Participant(name);
        // Marked local and added before any request, so request can name the session and
        // participant in an error, and the server's listing never reports this client as a new
        // participant.
        me.setLocal(true);
        session = new Session(sessionID);
        session.addParticipant(me);
    }
    
    @Override
    public Session createSession(String sessionID, String name)
            throws IOException, JoinSessionException {
        initSession(sessionID, name);
        
        URLParams params = new URLParams(METHOD);
        params.add("action", "startSession");
        params.add("session", sessionID);
        params.add("name", name);
        // If the server answers with an error, request throws here and no poll thread is started.
        request(params);
        
        PollThread pollThread = new PollThread();
        pollThread.start();
        
        return session;
    }
    
    @Override
    public Session joinSession(String sessionID, String name)
            throws IOException, JoinSessionException {
        initSession(sessionID, name);
        
        URLParams params = new URLParams(METHOD);
        params.add("action", "joinSession");
        params.add("session", sessionID);
        params.add("name", name);
        request(params);
        
        PollThread pollThread = new PollThread();
        pollThread.start();
        
        return session;
    }
    
    @Override
    public Session currentSession() {
        return session;
    }
    
    @Override
    public void disconnect() {
        session = null;
        // Pending incoming and outgoing messages are discarded.
        receiveQueue.flush();
        sendQueue.flush();
    }
    
    @Override
    public void send(Message message) {
        sendQueue.add(message);
    }
    
    private void poll() throws IOException {
        URLParams params = new URLParams(METHOD);
        params.add("action", "flush");
        params.add("session", session.getID());
        params.add("name", me.getName());
        
        try {
            request(params);
        } catch(JoinSessionException e) {
            // The session has expired or the servlet no longer knows it
            throw new IOException(e);
        }
    }
    
    private void sendAndPoll(Message message) throws IOException {
        URLParams params = new URLParams(METHOD);
        params.add("action", "message");
        params.add("session", session.getID());
        params.add("name", me.getName());
        params.add("type", message.getType());
        // The type goes in its own parameter, so toQueryString is called without it and params
        // holds only names and values.
        params.add("params", MessageParser.toQueryString(message, false));
        
        try {
            request(params);
        } catch(JoinSessionException e) {
            // The session has expired or the servlet no longer knows it
            throw new IOException(e);
        }
    }
    
    /**
     * Sends a request to the MessagingServlet and processes the XML response.
     * Fires up listeners when new participants have joined, or a new
     * message has arrived for us.
     */
    protected void request(URLParams params) throws IOException, JoinSessionException {
        InputStream input = LoadUtils.openURLStream(server, params, Charsets.UTF8);
        
        Document document = null;
        try {
            document = XMLUtils.parseXML(input);
        } catch(SAXException se) {
            throw new IOException("Invalid XML response", se);
        }
        
        Element rootNode = document.getDocumentElement();
        // The servlet's error root holds reason and details children; the reason, such as
        // SESSION_FULL, becomes the exception's reason.
        if(rootNode.getNodeName().equals("error")) {
            String reason = XMLUtils.getChildValue(rootNode, "reason");
            String details = XMLUtils.getChildValue(rootNode, "details");
            
            throw new JoinSessionException("Server error: " + details,
                    reason, session.getID(), me.getName());
        }
        
        for(Element i : XMLUtils.getChildNodes(rootNode, "participant")) {
            String name = i.getAttribute("name");
            
            // Each response lists every participant, so only names not yet in the local session
            // fire connected; joining a session that already holds p1 and p2 fires connected
            // twice.
            if(!session.isParticipant(name)) {
                Participant participant = new Participant(name);
                session.addParticipant(participant);
                
                for(ConnectionListener listener : listeners) {
                    listener.connected(participant);
                }
            }
        }
        
        Element queueNode = XMLUtils.getFirstChild(rootNode, "messageQueue");
        if(queueNode != null) {
            // Each child of messageQueue is parsed as a message, in the order the servlet wrote
            // them.
            for(Element i : XMLUtils.getChildNodes(queueNode)) {
                Message message =  MessageParser.fromXML(i);
                receiveQueue.add(message);
                
                Participant from = null;
                // A sender unknown to the local session, or a message without sender, reaches
                // listeners with a null participant.
                if(session.isParticipant(message.getSender())) {
                    from = session.getParticipant(message.getSender());
                }
                
                for(ConnectionListener listener : listeners) {
                    listener.messageReceived(message, from);
                }
            }
        }
    }
    
    @Override
    public MessageQueue getReceiveQueue() {
        return receiveQueue;
    }
    
    @Override
    public void addConnectionListener(ConnectionListener cl) {
        if(!listeners.contains(cl)) {
            listeners.add(cl);
        }
    }
    
    @Override
    public void removeConnectionListener(ConnectionListener cl) {
        listeners.remove(cl);
    }
    
    /**
     * Background thread that regularly polls the server for new messages.
     */
    private class PollThread extends Thread {
        
        public PollThread() {
            super("MessagingServer-Poll");
        }

        @Override
        public void run() {
            long lastPoll = System.currentTimeMillis();
            
            try {
                while(session != null) {
                    // Special poll request to retrieve any new messages
                    if(System.currentTimeMillis() - lastPoll >= pollTime) {
                        poll();
                        lastPoll = System.currentTimeMillis();
                    }
                    
                    // Send messages queued since the last loop
                    Message[] toSend = sendQueue.flush();
                    for(Message i : toSend) {
                        sendAndPoll(i);
                        // A message request also returns pending messages, so it counts as a poll
                        // and pushes back the next flush request.
                        lastPoll = System.currentTimeMillis();
                    }
                    
                    SocketHelper.sleep();
                }
            } catch(IOException ioe) {
                // Any failed request ends the session through disconnect, which also stops this
                // loop.
                disconnect();
            }
        }
    }
}
