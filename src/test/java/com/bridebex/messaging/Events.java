/*
 * Test listener that turns each join, leave and received chat message into a line such as "joined
 * bob" or "alice: hi" on a thread-safe queue. Callbacks may add from any thread while a test waits
 * for the next line.
 */
package com.bridebex.messaging;

import static org.junit.Assert.assertNotNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Records a client's listener events as lines, for tests to wait on with a deadline.
 */
class Events implements ConnectionListener {

    private BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    
    public void connected(Participant participant) {
        events.add("joined " + participant.getName());
    }
    
    public void disconnected(Participant participant) {
        events.add("left " + participant.getName());
    }
    
    public void messageReceived(Message message, Participant from) {
        events.add(message.getSender() + ": " + message.getParameter("text"));
    }
    
    String next() throws InterruptedException {
        // Waits at most 10 seconds and fails the test instead of hanging when nothing arrives.
        String event = events.poll(10, TimeUnit.SECONDS);
        assertNotNull("no event within 10 seconds", event);
        return event;
    }
    
    static Message chat(String text) {
        Message message = new Message();
        message.setType("chat");
        message.setParameter("text", text);
        return message;
    }
}
