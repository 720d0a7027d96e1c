/*
 * Stress test: one thread adds 200000 messages while the test thread flushes again and again, and
 * every message must come out exactly once.
 */
package com.bridebex.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class MessageQueueTest {

    @Test(timeout = 30000)
    public void flushReturnsEachMessageOnceWhileAnotherThreadAdds() throws Exception {
        final MessageQueue queue = new MessageQueue();
        final int count = 200000;
        Thread adder = new Thread() {
            public void run() {
                for(int i = 0; i < count; i++) {
                    queue.add(new Message());
                }
            }
        };
        adder.start();
        
        Set<Message> flushed = new HashSet<Message>();
        // isAlive is checked before size. Once it is false all adds are done, so an empty queue
        // then means nothing is left. In the other order, a last add could land after the size
        // check and be lost.
        while(adder.isAlive() || queue.size() > 0) {
            for(Message i : queue.flush()) {
                // Message keeps identity equality, so a false add means the same message was
                // flushed twice.
                assertTrue(flushed.add(i));
            }
        }
        assertEquals(count, flushed.size());
    }
}
