package com.bridebex.messaging;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Helper methods shared by the worker threads of the messaging clients and
 * the socket server.
 */
final class SocketHelper {

    /**
     * Milliseconds, as Thread.sleep takes them.
     */
    private static final long SLEEP_TIME = 10L;
    
    private SocketHelper() {
    }
    
    /**
     * Writes {@code text} as one line and flushes it, so that the other side
     * can read it with {@code readLine}.
     */
    public static void write(OutputStreamWriter writer, String text) throws IOException {
        writer.write(text);
        // The newline ends the message for the reader's readLine, so text must hold no line breaks
        // of its own, or the reader splits it.
        writer.write('\n');
        writer.flush();
    }
    
    /**
     * Pauses a worker loop briefly between two passes.
     */
    public static void sleep() {
        try {
            Thread.sleep(SLEEP_TIME);
        } catch(InterruptedException e) {
            // Sets the interrupt flag again so the calling loop can still see the interrupt;
            // catching it clears the flag.
            Thread.currentThread().interrupt();
        }
    }
    
    public static void closeSocket(Socket socket) {
        try {
            socket.close();
        } catch(IOException e) {
            // Closing quietly, the socket is given up anyway
        }
    }
    
    public static void closeServerSocket(ServerSocket serverSocket) {
        try {
            serverSocket.close();
        } catch(IOException e) {
            // Closing quietly, the socket is given up anyway
        }
    }
}
