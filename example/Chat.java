/*
 * Command-line chat on the messaging clients. With "server PORT" it starts a socket server, prints
 * its port and session ID and returns. Otherwise it builds a socket or HTTP client, adds a
 * listener that prints joins, leaves and chat text, and creates or joins a session. It then sends
 * each line read from standard input as a "chat" message with a "text" parameter, and disconnects
 * at end of input.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;

import com.bridebex.messaging.ConnectionListener;
import com.bridebex.messaging.JoinSessionException;
import com.bridebex.messaging.Message;
import com.bridebex.messaging.MessagingClient;
import com.bridebex.messaging.Participant;
import com.bridebex.messaging.Server;
import com.bridebex.messaging.ServletMessagingClient;
import com.bridebex.messaging.SocketMessagingClient;

/**
 * Short example: starts a socket server, or joins a session and sends each
 * line typed on standard input as a chat message.
 */
public class Chat {

    public static void main(String[] args) throws Exception {
        MessagingClient client;
        int sessionArg;
        if(args.length == 2 && args[0].equals("server")) {
            Server server = new Server(Integer.parseInt(args[1]));
            System.out.println("Listening on port " + server.getPort() +
                    ", session " + server.getSession().getID());
            return;
        } else if(args.length == 5 && args[0].equals("socket")) {
            client = new SocketMessagingClient(args[1], Integer.parseInt(args[2]));
            // sessionArg is the index of the session ID, and the name follows it, so "socket h
            // 9000 s bob" reads session args[3] and name args[4].
            sessionArg = 3;
        } else if((args.length == 4 || args.length == 5) && args[0].equals("http")) {
            client = new ServletMessagingClient(args[1], 500L);
            sessionArg = 2;
        } else {
            System.err.println("Usage: Chat server PORT | Chat socket HOST PORT SESSION NAME" +
                    " | Chat http URL SESSION NAME [new]");
            System.exit(2);
            // The compiler does not know that System.exit never returns normally, so without this
            // return client and sessionArg would not be definitely assigned below.
            return;
        }
        
        client.addConnectionListener(new ConnectionListener() {
            public void connected(Participant participant) {
                System.out.println(participant.getName() + " joined");
            }
            
            public void disconnected(Participant participant) {
                System.out.println(participant.getName() + " left");
            }
            
            public void messageReceived(Message message, Participant from) {
                System.out.println(message.getSender() + ": " + message.getParameter("text"));
            }
        });
        
        String session = args[sessionArg];
        String name = args[sessionArg + 1];
        try {
            // Only a trailing "new" creates the session. For "http URL chat bob new" the length is
            // 5 = 2 + 3 and args[4] is "new". A socket call has 5 args, never 3 + 3, so it always
            // joins.
            if(args.length == sessionArg + 3 && args[sessionArg + 2].equals("new")) {
                client.createSession(session, name);
            } else {
                client.joinSession(session, name);
            }
        } catch(JoinSessionException e) {
            // A refused join exits with status 1, and bad usage exits with 2.
            System.err.println("Cannot join: " + e.getReason());
            System.exit(1);
        }
        
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for(String line = input.readLine(); line != null; line = input.readLine()) {
            Message message = new Message();
            message.setType("chat");
            message.setParameter("text", line);
            client.send(message);
        }
        client.disconnect();
    }
}
