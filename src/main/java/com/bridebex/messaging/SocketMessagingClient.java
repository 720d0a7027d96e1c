/*
 * Connects to a server when a session is created, then runs one thread that reads incoming lines
 * and one that writes queued messages. Incoming lines go through receive: the two membership
 * message types add or remove session participants and notify listeners, while all other messages
 * are queued in the receive queue and passed to listeners. Any read, write or parse failure calls
 * disconnect, which clears all state. Both threads loop only while the connection is set, so
 * disconnect also stops them.
 */
package com.bridebex.messaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.colorize.util.Charsets;

/**
 * Messaging client implementation using a direct socket connection.
 * To establish a connection, a {@link Server} instance must
 * be active on some host, and the correct hostname and port number
 * must be passed to the constructor before a connection can be
 * established.
 */
public class SocketMessagingClient implements MessagingClient {
	
	private String host;
	private int port;
	/**
	 * Null means disconnected; isConnected and both thread loops depend on this.
	 */
	private Socket connection;
	private Session session;
	private Participant me;
	private MessageQueue receiveQueue;
	private MessageQueue sendQueue;
	private List<ConnectionListener> listeners;
	
	/**
	 * These types are reserved for the handshake and membership changes; the connected and
	 * disconnected messages carry the participant in their "name" parameter.
	 */
	static final String INIT_MESSAGE_TYPE = "__init";
	static final String CONNECTED_MESSAGE_TYPE = "__connected";
	static final String DISCONNECTED_MESSAGE_TYPE = "__disconnected";
	
	public SocketMessagingClient(String host, int port) throws IOException {
		this.host = host;
		this.port = port;
		this.receiveQueue = new MessageQueue();
		this.sendQueue = new MessageQueue();
		this.listeners = new CopyOnWriteArrayList<ConnectionListener>();
	}
	
	@Override
	public synchronized void disconnect() {
		// Because this is synchronized and sets connection to null, a second call, for example
		// from the other thread after a failure, returns here and listeners are told only once.
		if(connection == null) return;
		for(ConnectionListener i : listeners){
			i.disconnected(me);
		}
		SocketHelper.closeSocket(connection);
		connection = null;
		session = null;
		me = null;
		receiveQueue.flush();
		sendQueue.flush();
		// Listeners are dropped, so a later createSession starts with none registered.
		listeners.clear();
	}
	
	public synchronized boolean isConnected() {
		return connection != null;
	}
	
	/**
	 * Synchronized so the threads read the connection under the same lock that disconnect uses to
	 * clear it.
	 */
	private synchronized Socket getConnection() {
		return connection;
	}
	
	public String getHost() {
		return host;
	}
	
	public int getPort() {
		return port;
	}
	
	@Override
	public Session createSession(String sessionID, String name)
			throws IOException, JoinSessionException {
		
		connection = new Socket(host, port);
		me = new Participant(name);
		me.setLocal(true);
		
		// The local participant is added before any remote one, so a remote participant using the
		// same name is refused. The session is set before the receive thread starts, which may
		// need it for the first line it reads.
		session = new Session(sessionID);
		session.addParticipant(me);
		
		// The threads start before the init message is queued; the send thread writes it on its
		// next pass.
		ReceiveThread receiveThread = new ReceiveThread();
		receiveThread.start();
		SendThread sendThread = new SendThread();
		sendThread.start();
		
		Message init = new Message();
		init.setType(INIT_MESSAGE_TYPE);
		init.setParameter("session", sessionID);
		init.setParameter("name", name);
		send(init);
		return session;
	}
	
	@Override
	public Session joinSession(String sessionID, String name) throws IOException, JoinSessionException {
		// Joining runs exactly the same handshake as creating.
		return createSession(sessionID, name);
	}

	@Override
	public Session currentSession() {
		return session;
	}
	
	protected synchronized void connectParticipant(Participant p) {
		session.addParticipant(p);
		for(ConnectionListener i : listeners){
			i.connected(p);
		}
	}
	
	protected synchronized void disconnectParticipant(Participant p) {
		session.removeParticipant(p);
		for(ConnectionListener i : listeners){
			i.disconnected(p);
		}
	}
	
	@Override
	public void send(Message message) {
		// Only queues the message, so callers never block on the socket.
		sendQueue.add(message);
	}
	
	/**
	 * To be called asynchronously when a message is received.
	 * @param xml The received message in XML format
	 */
	protected void receive(String xml) {
		// A line that fails the quick check ends the whole connection, not just that message.
		if(!MessageParser.quickCheckXML(xml)){
			disconnect();
			return;
		}
		try {
			Message message = MessageParser.fromXML(xml);
			String type = message.getType();
			Participant from = null;
			// The sender stays null when the session does not know it, so listeners can receive a
			// null participant.
			if(session != null && session.isParticipant(message.getSender())){
				from = session.getParticipant(message.getSender());
			}
			
			// Membership messages never reach the receive queue or messageReceived.
			if(type.equals(CONNECTED_MESSAGE_TYPE)){
				connectParticipant(new Participant(message.getParameter("name")));
			}else if(type.equals(DISCONNECTED_MESSAGE_TYPE)){
				disconnectParticipant(session.getParticipant(message.getParameter("name")));
			}else{
				receiveQueue.add(message);
				for(ConnectionListener i : listeners){
					i.messageReceived(message, from);
				}
			}
		}catch(Exception e) {
			disconnect();
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public MessageQueue getReceiveQueue() {
		return receiveQueue;
	}
	
	/** {@inheritDoc} */
	@Override
	public void addConnectionListener(ConnectionListener cl) {
		// Duplicate registrations are ignored; the copy-on-write list lets the loops over
		// listeners run while others add or remove them.
		if(!listeners.contains(cl)){
			listeners.add(cl);
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public void removeConnectionListener(ConnectionListener cl) {
		listeners.remove(cl);
	}
	
	private class ReceiveThread extends Thread {
		public ReceiveThread() {
			super("MessagingServer-Receive");
		}
		
		@Override
		public void run() {
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						getConnection().getInputStream(), Charsets.UTF8));
				while(isConnected()){
					String received = reader.readLine();
					receive(received);
					SocketHelper.sleep();
				}
			}catch(IOException e){
				disconnect();
			}
		}
	}
	
	private class SendThread extends Thread {
		
		public SendThread() {
			super("MessagingServer-Send");
		}
		
		@Override
		public void run() {
			try {
				OutputStreamWriter writer = new OutputStreamWriter(
						getConnection().getOutputStream(), Charsets.UTF8);
				while(isConnected()){
					// flush empties the queue and returns every pending message, so each message
					// is written once, in queue order.
					Message[] messages = sendQueue.flush();
					for(Message i : messages){
						SocketHelper.write(writer, MessageParser.toXML(i));
					}
					SocketHelper.sleep();
				}
			}catch(IOException e){
				disconnect();
			}
		}
	}
}
