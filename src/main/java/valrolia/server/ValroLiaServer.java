/*
 * Starts the game server: reads the expected client count from the single argument, listens on TCP
 * port 8080, accepts that many connections one after another, hands each socket to the game with
 * its index, then starts the game.
 */
package valrolia.server;

import java.net.ServerSocket;

/**
 * A completely uncomplicated network server for Ticket to ride.
 *
 */
public class ValroLiaServer {
    public static void main(String[] args) throws Exception {

        if (args.length != 1) {
            System.out.println("Please add the number of clients/observers as a parameter");
            System.exit(0);
        }
        try (ServerSocket listener = new ServerSocket(8080)) {
            System.out.println("d:\tValroLia Server is Running");
            if (args.length > 0) {
                int clientCount = Integer.valueOf(args[0]);

                // Counts below 1 or above the number of player colors return without starting a
                // game.
                if (clientCount < 1 || clientCount > Protocol.PlayerColor.values().length) {
                    return;
                }
                Game game = new Game();
                System.out.println("d:\tWaiting for " + clientCount + " clients(s)");
                for (int i = 0; i < clientCount; i++) {
                    game.addPlayer(listener.accept(), i);
                }
                game.startGame();
            }
        }
    }
}
