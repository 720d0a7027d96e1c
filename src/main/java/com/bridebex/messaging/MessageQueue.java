package com.bridebex.messaging;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A queue of messages. The queue can be retrieved at the receiving side,
 * containing all messages since the last time the queue was retrieved.
 * @see MessageParser
 */
public class MessageQueue {

    private Queue<Message> queue;
    
    public MessageQueue() {
        queue = new ConcurrentLinkedQueue<Message>();
    }
    
    /**
     * Adds a new message to the last position of the queue.
     */
    public void add(Message message) {
        queue.add(message);
    }
    
    /**
     * Drains until poll returns null and returns an empty array when nothing is queued. A message
     * added meanwhile lands in this result or the next, never both.
     */
    public Message[] flush() {
        List<Message> messages = new ArrayList<Message>();
        for(Message i = queue.poll(); i != null; i = queue.poll()) {
            messages.add(i);
        }
        return messages.toArray(new Message[0]);
    }
    
    public int size() {
        return queue.size();
    }
}
