/*
 * Runs one session over plain sockets: a listening thread accepts connections and gives each a
 * reader thread, and every line a client sends is parsed as one XML message. A connection starts
 * under a placeholder participant and joins the session only when it sends an __init message with
 * its name; any other message is relayed to every session participant except its sender. Joins and
 * leaves are announced through __connected and __disconnected messages sent with no sending
 * participant. receive and disconnectClient are synchronized on the server, so reader threads
 * handle one message or disconnect at a time.
 */
package com.bridebex.messaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nl.colorize.util.Charsets;

/**
 * Stateful socket-based messaging server implementation.
 */
public final class Server {

    private ServerSocket serverSocket;
    private Map<Participant,ConnectionThread> connections;
    /**
     * The single session, named after the local host address and capped at SESSION_CAPACITY
     * participants.
     */
    private Session session;
    
    private static final String UNINITIALIZED_CLIENT_NAME = "__uninitialized";
    private static final int SESSION_CAPACITY = 8;
    
    public Server(int port) throws IOException {
        // Binding happens here, so a port already in use makes the constructor throw before any
        // thread starts.
        serverSocket = new ServerSocket(port);
        connections = new ConcurrentHashMap<Participant,ConnectionThread>();
        session = new Session(getLocalHost(), SESSION_CAPACITY);
        
        ListeningThread listeningThread = new ListeningThread();
        listeningThread.start();
    }
    
    public synchronized void disconnect() {
        // Closing the server socket makes the blocked accept in ListeningThread throw and end;
        // closing each client socket makes its reader fail, which leads to disconnectClient.
        SocketHelper.closeServerSocket(serverSocket);
        for(ConnectionThread i : connections.values()) {
            SocketHelper.closeSocket(i.connection);
        }
        // The null is what makes isConnected return false and stops the listening loop.
        serverSocket = null;
    }
    
    public synchronized boolean isConnected() {
        return serverSocket != null;
    }
    
    public synchronized int getPort() {
        return serverSocket.getLocalPort();
    }
    
    public Session getSession() {
        return session;
    }
    
    protected void connectClient(Participant connected) {
        Message connectMessage = new Message();
        connectMessage.setType("__connected");
        connectMessage.setParameter("name", connected.getName());
        
        // Add the new client first, so a taken name or a full session is refused
        // before anyone is told.
        session.addParticipant(connected);
        
        // Send the new client name to all existing clients
        for(Participant i : session.getParticipantsExcept(connected)) {
            send(null, i, connectMessage);
        }
        
        // Send all existing client names to the newly connected client.
        for(Participant i : session.getParticipantsExcept(connected)) {
            // One message object is reused: send turns it into XML before returning, so changing
            // the name afterwards does not alter anything already written.
            connectMessage.setParameter("name", i.getName());
            send(null, connected, connectMessage);
        }
    }
    
    protected synchronized void disconnectClient(Participant disconnected) {
        ConnectionThread connection = connections.remove(disconnected);
        if(connection != null) {
            SocketHelper.closeSocket(connection.connection);
        }
        // Only a participant of the session is announced and removed, not a
        // connection that never joined or was refused.
        if(session.getParticipant(disconnected.getName()) != disconnected) {
            return;
        }
        
        Message disconnectMessage = new Message();
        disconnectMessage.setType("__disconnected");
        disconnectMessage.setParameter("name", disconnected.getName());
        
        // Send the client name that was removed to all remaining clients.
        for(Participant i : session.getParticipantsExcept(disconnected)) {
            send(null, i, disconnectMessage);
        }
        
        session.removeParticipant(disconnected);
    }
    
    protected synchronized void receive(Participant from, String xml) {
        // A line that does not even look like a message element drops the sender's connection.
        if(!MessageParser.quickCheckXML(xml)) {
            disconnectClient(from);
            return;
        }
        
        try {
            Message message = MessageParser.fromXML(xml);
            if(message.getType().equals("__init")) {
                // __init renames the placeholder participant and only then adds it to the session;
                // any parsing or join failure inside this try disconnects the client.
                from.setName(message.getParameter("name"));
                connectClient(from);
            } else {
                for(Participant i : session.getParticipantsExcept(from)) {
                    send(from, i, message);
                }
            }
        } catch(Exception e) {
            disconnectClient(from);
        }
    }
    
    protected void send(Participant from, Participant to, Message message) {
        try {
            if(from != null) {
                // With a null from, the message keeps whatever sender it already carries.
                message.setSender(from.getName());
            }
            
            ConnectionThread connection = connections.get(to);
            // A participant dropped while the others were being told has no connection left
            if(connection == null) {
                return;
            }
            OutputStreamWriter writer = connection.getWriter();
            SocketHelper.write(writer, MessageParser.toXML(message));
        } catch(IOException ioe) {
            // A failed write drops the recipient, not the participant that sent the message.
            disconnectClient(to);
        }
    }
    
    public static String getLocalHost() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch(UnknownHostException uhe) {
            throw new AssertionError(uhe);
        }
    }
    
    private class ListeningThread extends Thread {
        
        public ListeningThread() {
            super("MessagingServer-Listen");
        }

        @Override
        public void run() {
            try {
                while(Server.this.isConnected()) {
                    // accept blocks until a client connects; once the server socket is closed it
                    // throws, which ends this thread.
                    Socket socket = serverSocket.accept();
                    
                    Participant joined = new Participant(UNINITIALIZED_CLIENT_NAME);
                    ConnectionThread connectionThread = new ConnectionThread(joined, socket);
                    // Registered before the thread starts, so send and disconnectClient can find
                    // the connection as soon as the client writes anything.
                    connections.put(joined, connectionThread);
                    connectionThread.start();
                    
                    Thread.yield();
                }
            } catch(IOException ioe) {
                return;
            }
        }
    }
    
    private class ConnectionThread extends Thread {
        
        private Participant owner;
        private Socket connection;
        private BufferedReader reader;
        private OutputStreamWriter writer;
        
        public ConnectionThread(Participant owner, Socket connection) throws IOException {
            super("MessagingServer-Connection");
            this.owner = owner;
            this.connection = connection;
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream(),
                                        Charsets.UTF8));
            writer = new OutputStreamWriter(connection.getOutputStream(), Charsets.UTF8);
        }
        
        @Override
        public void run() {
            try {
                while(true) {
                    // Each line read is handled as one complete message.
                    String message = reader.readLine();
                    // End of stream: the client closed the connection
                    if(message == null) {
                        disconnectClient(owner);
                        return;
                    }
                    receive(owner, message);
                    SocketHelper.sleep();
                }
            } catch(IOException ioe) {
                disconnectClient(owner);
            }
        }
        
        public OutputStreamWriter getWriter() {
            return writer;
        }
    }
}
