/*
 * Tests the socket server and SocketMessagingClient end to end on a server created with port 0,
 * whose real port is read from getPort. Before each test alice and bob join the server's session
 * and wait to see each other. After each test every client disconnects, and the server is stopped
 * unless the test already stopped it. The tests cover delivery and leaves, connections dropped or
 * refused without disturbing the others, and server shutdown.
 */
package com.bridebex.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import nl.colorize.util.Charsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SocketMessagingTest {

    private Server server;
    private List<MessagingClient> clients = new ArrayList<MessagingClient>();
    private Events aliceEvents = new Events();
    private Events bobEvents = new Events();
    private SocketMessagingClient alice;
    private SocketMessagingClient bob;
    
    @Before
    public void startServerAndJoin() throws Exception {
        server = new Server(0);
        alice = join("alice", aliceEvents);
        bob = join("bob", bobEvents);
        // alice learns of bob when he joins, and bob is told of alice, who was already there.
        assertEquals("joined bob", aliceEvents.next());
        assertEquals("joined alice", bobEvents.next());
    }
    
    @After
    public void stop() {
        for(MessagingClient i : clients) {
            i.disconnect();
        }
        // The shutdown test has already disconnected the server.
        if(server.isConnected()) {
            server.disconnect();
        }
    }
    
    private SocketMessagingClient join(String name, Events events) throws Exception {
        SocketMessagingClient client = new SocketMessagingClient("localhost", server.getPort());
        clients.add(client);
        client.addConnectionListener(events);
        client.joinSession(server.getSession().getID(), name);
        return client;
    }
    
    @Test(timeout = 30000)
    public void clientsExchangeMessagesAndSeeJoinsAndLeaves() throws Exception {
        alice.send(Events.chat("hello"));
        assertEquals("alice: hello", bobEvents.next());
        // The message reached bob's listener and is also still in his receive queue.
        assertEquals("hello", bob.getReceiveQueue().flush()[0].getParameter("text"));
        
        bob.disconnect();
        assertEquals("left bob", aliceEvents.next());
        // alice's view of the session no longer holds anyone named bob.
        assertNull(alice.currentSession().getParticipant("bob"));
    }
    
    @Test(timeout = 30000)
    public void connectionsThatNeverJoinOrTakeANameAreClosedAndLeaveTheOthersConnected() throws Exception {
        // A connection that sends nothing before closing.
        new Socket("localhost", server.getPort()).close();
        // Written directly, so that it reaches the server before carol's join below
        Message init = new Message();
        init.setType(SocketMessagingClient.INIT_MESSAGE_TYPE);
        init.setParameter("name", "alice");
        // A second connection that asks for the name alice, which is already taken.
        Socket secondAlice = new Socket("localhost", server.getPort());
        SocketHelper.write(new OutputStreamWriter(secondAlice.getOutputStream(), Charsets.UTF8),
                MessageParser.toXML(init));
        
        join("carol", new Events());
        assertEquals("joined carol", aliceEvents.next());
        assertEquals("joined carol", bobEvents.next());
        // Neither rejected connection cut off the existing clients or changed their view of each
        // other.
        assertTrue(alice.isConnected() && bob.isConnected());
        assertNotNull(alice.currentSession().getParticipant("bob"));
        assertNotNull(bob.currentSession().getParticipant("alice"));
        // The read returns -1 only once the server has closed this socket. The timeout turns a
        // hang into a failure.
        secondAlice.setSoTimeout(10000);
        assertEquals("the refused connection is closed", -1, secondAlice.getInputStream().read());
        secondAlice.close();
    }
    
    @Test(timeout = 30000)
    public void stoppingTheServerDisconnectsEveryClient() throws Exception {
        server.disconnect();
        // Each client reports its own leave when the server goes away.
        assertEquals("left alice", aliceEvents.next());
        assertEquals("left bob", bobEvents.next());
        // Telling each other of the leaves fails on the closed sockets, yet both are removed
        while(server.getSession().getNumParticipants() > 0) {
            Thread.sleep(10);
        }
    }
}
