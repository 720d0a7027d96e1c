/*
 * Runs MessagingServlet in an embedded Jetty server on localhost and drives it through HTTP
 * messaging clients and raw GET requests. The connector is given no port, so the URL is built from
 * the port it reports once started. Each test's clients are kept in a list and disconnected after
 * the test. One test covers joins, message delivery, and disconnection once the servlet drops its
 * sessions. The other covers the reasons the servlet gives for refused joins and bad requests.
 */
package com.bridebex.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import nl.colorize.util.Charsets;

import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ServletMessagingTest {

    private static org.eclipse.jetty.server.Server jetty;
    private static String url;
    private List<MessagingClient> clients = new ArrayList<MessagingClient>();
    
    @BeforeClass
    public static void startJetty() throws Exception {
        jetty = new org.eclipse.jetty.server.Server();
        ServerConnector connector = new ServerConnector(jetty);
        connector.setHost("localhost");
        jetty.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(MessagingServlet.class, "/messaging");
        jetty.setHandler(context);
        jetty.start();
        url = "http://localhost:" + connector.getLocalPort() + "/messaging";
    }
    
    @AfterClass
    public static void stopJetty() throws Exception {
        jetty.stop();
    }
    
    @After
    public void disconnect() {
        for(MessagingClient i : clients) {
            i.disconnect();
        }
    }
    
    private ServletMessagingClient client(Events events) {
        ServletMessagingClient client = new ServletMessagingClient(url, 100L);
        clients.add(client);
        client.addConnectionListener(events);
        return client;
    }
    
    /**
     * Sends a plain GET with the given query and returns the body decoded as UTF-8, so a test can
     * read the servlet's XML without a client.
     */
    private static String request(String query) throws IOException {
        try(InputStream response = new URL(url + "?" + query).openStream()) {
            return new String(response.readAllBytes(), Charsets.UTF8);
        }
    }
    
    /**
     * Passes only if the join throws JoinSessionException with exactly the given reason.
     */
    private void assertJoinRefused(String sessionID, String name, String reason) throws Exception {
        try {
            client(new Events()).joinSession(sessionID, name);
            fail("joined " + sessionID + " as " + name);
        } catch(JoinSessionException e) {
            assertEquals(reason, e.getReason());
        }
    }
    
    @Test(timeout = 30000)
    public void clientsExchangeMessagesWithAnyText() throws Exception {
        Events aliceEvents = new Events();
        Events bobEvents = new Events();
        MessagingClient alice = client(aliceEvents);
        alice.createSession("chat", "alice");
        client(bobEvents).joinSession("chat", "bob");
        assertEquals("joined alice", bobEvents.next());
        assertEquals("joined bob", aliceEvents.next());
        
        String text = "Hi, Bob; 100% <ok> & a+b café";
        alice.send(Events.chat(text));
        // An empty text must arrive as well, and in send order after the first.
        alice.send(Events.chat(""));
        assertEquals("alice: " + text, bobEvents.next());
        assertEquals("alice: ", bobEvents.next());
        
        // A client whose session the servlet no longer knows disconnects
        new MessagingServlet().closeAllSessions();
        // Polls until alice has no session; if that never happens, the test timeout ends the loop.
        while(alice.currentSession() != null) {
            Thread.sleep(10);
        }
    }
    
    @Test(timeout = 30000)
    public void servletRefusesBadJoinsAndRequests() throws Exception {
        assertJoinRefused("nowhere", "bob", JoinSessionException.REASON_NO_SUCH_SESSION);
        
        // Fills session "full" with p0 to p7, eight participants, through raw requests whose
        // answers are not checked.
        request("action=startSession&session=full&name=p0");
        for(int i = 1; i < 8; i++) {
            request("action=joinSession&session=full&name=p" + i);
        }
        // p0 is refused as a duplicate even though the session is full, so the duplicate reason
        // wins. p8 is refused as full, so eight is the limit the test expects.
        assertJoinRefused("full", "p0", JoinSessionException.REASON_PARTICIPANT_ALREADY_EXISTS);
        assertJoinRefused("full", "p8", JoinSessionException.REASON_SESSION_FULL);
        
        // A list request with no name, a flush to an unknown session and an unknown action each
        // get a normal response with a reason element. An HTTP error status would make openStream
        // throw instead.
        assertTrue(request("action=list&session=full").contains("<reason>INVALID_REQUEST</reason>"));
        assertTrue(request("action=flush&session=nowhere&name=bob")
                .contains("<reason>NO_SUCH_SESSION</reason>"));
        assertTrue(request("action=leave&session=full&name=p0")
                .contains("<reason>UNKNOWN_ACTION</reason>"));
    }
}
