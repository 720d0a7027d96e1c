/*
 * Keeps messaging sessions in memory and serves them over HTTP: each request names an action, a
 * session and a participant, and gets back an XML document that is a session listing, a listing
 * plus that participant's pending messages, or an error with a reason and details. A sent message
 * is added to the MessageQueue of every other participant and stays there until that participant
 * makes a flush or message request. Both maps are static, so every servlet instance shares the
 * same sessions. Expired sessions are swept on each request that passes the parameter check.
 */
package com.bridebex.messaging;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.colorize.util.Charsets;
import nl.colorize.util.SimpleLogger;

/**
 * Stateless HTTP messaging server implementation using Servlets. When a
 * session is created, it will remain active at least {@code SESSION_EXPIRY_TIME}
 * milliseconds.
 * <p>
 * See {@code ServletMessagingClient} for a client implementation.
 */
public final class MessagingServlet extends HttpServlet {
	
	/**
	 * Concurrent maps, because the container may run requests from many participants on separate
	 * threads at the same time.
	 */
	private static Map<String,Session> sessions = new ConcurrentHashMap<String,Session>();
	private static Map<Participant,MessageQueue> messageQueues = new ConcurrentHashMap<Participant,MessageQueue>();
	private static SimpleLogger logger = new SimpleLogger(
			Logger.getLogger(MessagingServlet.class.getName()));
	
	private static final String CONTENT_TYPE = "text/xml";
	private static final String CHARSET = Charsets.UTF8.displayName();
	
	/**
	 * One hour in milliseconds.
	 */
	private static final long SESSION_EXPIRY_TIME = 3600000L;
	/**
	 * joinSession refuses a newcomer once a session holds this many participants.
	 */
	private static final int SESSION_CAPACITY = 8;
	
	public MessagingServlet() {
	}
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// GET and POST are handled alike, so parameters may arrive in the query string or the
		// body.
		doPost(request, response);
	}
	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		response.setContentType(CONTENT_TYPE);
		response.setCharacterEncoding(CHARSET);
		PrintWriter writer = response.getWriter();
		
		String action = getParameter(request, "action");
		String sessionID = getParameter(request, "session");
		String name = getParameter(request, "name");
		// All three parameters are required for every action, list and flush included.
		if(action == null || sessionID == null || name == null) {
			printErrorMessage(writer, "INVALID_REQUEST", "" +
				"The request is missing one of the parameters 'action', 'session' or 'name'.");
			return;
		}
		
		// The session is read before the expiry sweep, so one that existed but is swept during
		// this request is reported as expired rather than as missing.
		Session session = sessions.get(sessionID);
		checkExpiredSessions();
		if(session != null && !sessions.containsKey(sessionID)) {
			printErrorMessage(writer, JoinSessionException.REASON_NO_SUCH_SESSION, "" +
			    "The session '" + sessionID + "' has expired.");
			return;
		}
		
		// Start and join are tested before the null check below because neither needs an existing
		// session.
		if("startSession".equals(action)) {
			if(createSession(sessionID, name, writer) != null) {
				listSession(sessionID, writer);
			}
		} else if("joinSession".equals(action)) {
			if(joinSession(sessionID, name, writer) != null) {
				listSession(sessionID, writer);
			}
		} else if(session == null) {
			printErrorMessage(writer, JoinSessionException.REASON_NO_SUCH_SESSION, "" +
				"The session '" + sessionID + "' does not exist.");
		} else if("list".equals(action)) {
			listSession(sessionID, writer);
		} else if("message".equals(action)) {
			// The type and the comma-separated parameters arrive as separate request parameters
			// and are rebuilt into one Message.
			Message message = MessageParser.fromQueryString(
					getParameter(request, "type"), getParameter(request, "params"));
			queueMessage(session, name, message);
			// The sender's own pending messages come back in the same response, so sending also
			// serves as a poll.
			flushMessageQueue(session, name, writer);
		} else if("flush".equals(action)) {
			flushMessageQueue(session, name, writer);
		} else {
			printErrorMessage(writer, "UNKNOWN_ACTION", "" +
				"Unknown action '" + action + "'.");
			return;
		}
	}
	
	public Session createSession(String sessionID, String name, PrintWriter writer) {
		Session session = sessions.get(sessionID);
		
		if(session == null) {
			session = new Session(sessionID);
			sessions.put(sessionID, session);
			logger.info("Creating session " + sessionID);
		} else {
			// Starting a session that already exists is handled as a join, with the same name and
			// capacity checks.
			return joinSession(sessionID, name, writer);
		}
		
		// A new session is empty, so its creator is added without the checks joinSession makes.
		Participant participant = new Participant(name);
		messageQueues.put(participant, new MessageQueue());
		session.addParticipant(participant);
		
		logger.info(participant.getName() + " joined " + session.getID());
		
		return session;
	}
	
	public Session joinSession(String sessionID, String name, PrintWriter writer) {
		Session session = sessions.get(sessionID);
		
		if(session == null) {
			printErrorMessage(writer, JoinSessionException.REASON_NO_SUCH_SESSION, "" +
				"The session '" + sessionID + "' does not exist.");
			return null;
		} else if(session.isParticipant(name)) {
		    printErrorMessage(writer, JoinSessionException.REASON_PARTICIPANT_ALREADY_EXISTS, "" +
		            "A participants with the name '" + name + "' already exists in the session.");
			return null;
		} else if(session.getNumParticipants() >= SESSION_CAPACITY) {
			printErrorMessage(writer, JoinSessionException.REASON_SESSION_FULL, "" +
				"The maximum number of participants in the session has been reached.");
			return null;
		}
		
		Participant participant = new Participant(name);
		messageQueues.put(participant, new MessageQueue());
		session.addParticipant(participant);
		
		logger.info(participant.getName() + " joined " + session.getID());
		
		return session;
	}
	
	public void listSession(String sessionID, PrintWriter writer) {
		printSession(writer, sessions.get(sessionID));
	}
	
	public void queueMessage(Session session, String from, Message message) {
		// The same Message object, carrying the requester's name as sender, goes into each other
		// participant's queue.
		message.setSender(from);
		
		for(Participant i : session.getParticipantsExcept(session.getParticipant(from))) {
			messageQueues.get(i).add(message);
		}
	}
	
	public void flushMessageQueue(Session session, String name, PrintWriter writer) {
		Participant participant = session.getParticipant(name);
		// Flushing empties the queue, so the next flush returns only messages queued after this
		// one.
		Message[] queue = messageQueues.get(participant).flush();
		
		printMessageQueue(writer, session, participant, queue);
	}
	
	private void printSession(PrintWriter writer, Session session) {
		writer.println("<?xml version=\"1.0\" encoding=\"" + CHARSET + "\" ?>");
		writer.println("<session id=\"" + session.getID() + "\">");
        for(Participant i : session.getParticipants()) {
        	writer.println("    <participant name=\"" + i.getName() + "\" />");
        }
        writer.println("</session>");
	}
	
	private void printMessageQueue(PrintWriter writer, Session session, Participant owner,
			Message[] queue) {
		
		writer.println("<?xml version=\"1.0\" encoding=\"" + CHARSET + "\" ?>");
		// Repeats the printSession listing, then adds a messageQueue element holding one message
		// element per queued message.
		writer.println("<session id=\"" + session.getID() + "\">");
        for(Participant i : session.getParticipants()) {
        	writer.println("    <participant name=\"" + i.getName() + "\" />");
        }
        writer.println("    <messageQueue for=\"" + owner.getName() + "\">");
            
        for(Message i : queue) {
        	writer.println(MessageParser.toXML(i));
        }
        writer.println("    </messageQueue>");
        writer.println("</session>");
    }
	
	private void printErrorMessage(PrintWriter writer, String reason, String details) {
		writer.println("<?xml version=\"1.0\" encoding=\"" + CHARSET + "\" ?>");
        writer.println("<error>");
        writer.println("    <reason>" + reason + "</reason>");
        writer.println("    <details>" + details + "</details>");
        writer.println("</error>");
    }
	
	private String getParameter(HttpServletRequest request, String name) {
		String value = request.getParameter(name);
		
		// Blank values count as missing, so a name made only of spaces is reported as a missing
		// parameter.
		if(value == null || value.trim().length() == 0) {
			return null;
		}
		
		// Values are printed into the XML responses without escaping, so these characters are
		// refused; the IllegalArgumentException is not caught in this class.
		if(value.indexOf('<') != -1 || value.indexOf('>') != -1 ||
		   value.indexOf('&') != -1 || value.indexOf(';') != -1) {
			throw new IllegalArgumentException("Illegal characters in parameter: " + value);
		}
		
		return value;
	}
	
	private void checkExpiredSessions() {
		Session[] copy = sessions.values().toArray(new Session[0]);
		
		for(Session i : copy) {
			// Example: a session with timestamp 1,000,000 is closed by the first request at or
			// after 4,600,000 ms.
			if(System.currentTimeMillis() >= i.getTimestamp() + SESSION_EXPIRY_TIME) {
				closeSession(i);
				logger.info("Session " + i.getID() + " closed because of timeout");
			}
		}
	}
	
	private void closeSession(Session s) {
	    for(Participant i : s.getParticipants()) {
	    	// Queues are keyed by participant, so they are dropped together with the session.
	    	messageQueues.remove(i);
	    }
	    sessions.remove(s.getID());
	}
	
	public void closeAllSessions() {
		// Works on a snapshot array, as checkExpiredSessions does, so removals do not disturb the
		// loop.
		Session[] copy = sessions.values().toArray(new Session[0]);
		
		for(Session i : copy) {
			closeSession(i);
		}
	}
	
	public void disableLogging() {
	    // Raising the level to SEVERE hides the info messages about created, joined and timed-out
	    // sessions.
	    logger.getLogger().setLevel(Level.SEVERE);
	}
}
