package com.bridebex.messaging;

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
    
    public Message[] flush() {
        Message[] messages = queue.toArray(new Message[0]);
        queue.clear();
        return messages;
    }
    
    public int size() {
        return queue.size();
    }
}
