package com.bridebex.messaging;

/**
 * Failed attempt to create or join a messaging session for a {@code MessagingClient}.
 */
public class JoinSessionException extends Exception {

    private String reason;
    private String sessionName;
    private String participantName;
    
    /**
     * These reason strings are what MessagingServlet writes in its error responses.
     * ServletMessagingClient passes the received reason through unchanged, so renaming one breaks
     * matching on either side.
     */
    public static final String REASON_NO_SUCH_SESSION = "NO_SUCH_SESSION";
    public static final String REASON_PARTICIPANT_ALREADY_EXISTS = "PARTICIPANT_ALREADY_EXISTS";
    public static final String REASON_SESSION_FULL = "SESSION_FULL";
    public static final String REASON_OUTDATED_CLIENT_VERSION = "OUTDATED_CLIENT_VERSION";
    
    public JoinSessionException(String details, String reason,
                                String sessionName, String participantName) {
        super(details);
        this.reason = reason;
        this.sessionName = sessionName;
        this.participantName = participantName;
    }
    
    public JoinSessionException(String details, String sessionName, String participantName) {
        // Leaves the reason null, which getReason reports as no reason given.
        this(details, null, sessionName, participantName);
    }
    
    /**
     * Returns a machine-readable reason why the session could not be created or joined. Note
     * that this value may be {@code null} when no reason was given.
     * <p>
     * The following reason strings are standardized:
     * <ul>
     * <li>{@code NO_SUCH_SESSION}: the session name was not found on the server.
     * <li>{@code PARTICIPANT_ALREADY_EXISTS}: there is already someone in the
     * session with the name we tried to register.
     * <li>{@code SESSION_FULL}: the maximum number of participants has been reached.
     * <li>{@code OUTDATED_CLIENT_VERSION}: the client version does not match with
     * the server's.
     * </ul>
     */
    public String getReason() {
        return reason;
    }
    
    public String getSessionName() {
        return sessionName;
    }
    
    public String getParticipantName() {
        return participantName;
    }
}
