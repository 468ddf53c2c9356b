/*
 * A bot client that joins a game server over TCP and answers each request with a randomly chosen
 * command. play() reads one JSON object per line, prints it with a type tag, and queues a Move for
 * it on a single-thread executor. Each Move first updates local state: its own card counts from
 * BoardState infos, and the removal of claimed routes from the model's route list. It then replies
 * to Request messages. Because the pool has one thread, Moves run one at a time in arrival order.
 * As a result, state updates and replies follow the order of the server's messages.
 */
package valrolia.client;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;

import valrolia.server.Model;
import valrolia.server.Protocol;
import valrolia.server.Protocol.ClientType;
import valrolia.server.Protocol.Destination;
import valrolia.server.Protocol.PassengerCarColor;
import valrolia.server.Protocol.PlayerColor;
import valrolia.server.Protocol.Route;
import valrolia.server.Protocol.TurnType;

public class ValroLiaClient {
	/**
	 * Fixed pool of one thread. Every Move runs here, so after construction only this thread
	 * touches m, ownPassengerCars and r.
	 */
	ExecutorService consumer;
	private static int PORT = 8080;
	private Socket socket; // TCP connection
	private BufferedReader in; // Input buffer from TCP connection
	private PrintWriter out; // Output writer to TCP

	Model m = new Model();
	/**
	 * Indexed by PassengerCarColor ordinal and overwritten entry by entry from each BoardState
	 * message's drawnPassengerCars array.
	 */
	int[] ownPassengerCars = new int[PassengerCarColor.values().length]; // our passenger car cards
	PlayerColor color = null; // our color

	// when a client gets a cmd, we randomly choose a command from this
	protected static final Map<TurnType, String[]> myCommands = new HashMap<TurnType, String[]>();
	static {
		myCommands.put(TurnType.Join, new String[]{
				"Join A " + ClientType.Player,
				"Join B " + ClientType.Player,
				"Join C " + ClientType.Player,
				"Join D " + ClientType.Observer,
				"Join E " + ClientType.Observer});
		// A bare ClaimRoute entry is a placeholder that Move replaces with a concrete affordable
		// route. It is sent unchanged if none is found.
		myCommands.put(TurnType.Turn, new String[]{
				TurnType.DrawPassengerCars + " true", 
				TurnType.DrawPassengerCars + " false "+ PassengerCarColor.Purple,
				TurnType.DrawPassengerCars + " false "+ PassengerCarColor.White,
				TurnType.DrawPassengerCars + " false "+ PassengerCarColor.Blue,
				TurnType.DrawPassengerCars + " false "+ PassengerCarColor.Yellow,
				TurnType.DrawPassengerCars + " false "+ PassengerCarColor.Orange,
				TurnType.DrawPassengerCars + " false "+ PassengerCarColor.Black,
				TurnType.DrawPassengerCars + " false "+ PassengerCarColor.Red,
				TurnType.DrawPassengerCars + " false "+ PassengerCarColor.Green,
				TurnType.DrawPassengerCars + " false "+ PassengerCarColor.Rainbow,
				TurnType.Join.toString(), 
				TurnType.DrawDestinationTickets.toString(), TurnType.ClaimRoute.toString(),
				TurnType.ClaimRoute.toString(), TurnType.ClaimRoute.toString(),
				TurnType.ClaimRoute.toString(), TurnType.ClaimRoute.toString()
		});
		
		myCommands.put(TurnType.ClaimDestinationTickets, new String[]{
				TurnType.ClaimDestinationTickets + " true",
				TurnType.ClaimDestinationTickets + " true true false",
				TurnType.ClaimDestinationTickets + " true false true",
				TurnType.ClaimDestinationTickets + " false false false",
				TurnType.ClaimDestinationTickets + " false false true",
				TurnType.ClaimDestinationTickets + " false true true",
				TurnType.ClaimDestinationTickets + " true true true"
		});
		// Four of the 13 entries are "true", so that form is picked with probability 4/13.
		myCommands.put(TurnType.DrawPassengerCars, new String[]{
				TurnType.DrawPassengerCars + " true", 
				TurnType.DrawPassengerCars + " true",
				TurnType.DrawPassengerCars + " true",
				TurnType.DrawPassengerCars + " true", 
				TurnType.DrawPassengerCars + " false "+ PassengerCarColor.Purple,
				TurnType.DrawPassengerCars + " false "+ PassengerCarColor.White,
				TurnType.DrawPassengerCars + " false "+ PassengerCarColor.Blue,
				TurnType.DrawPassengerCars + " false "+ PassengerCarColor.Yellow,
				TurnType.DrawPassengerCars + " false "+ PassengerCarColor.Orange,
				TurnType.DrawPassengerCars + " false "+ PassengerCarColor.Black,
				TurnType.DrawPassengerCars + " false "+ PassengerCarColor.Red,
				TurnType.DrawPassengerCars + " false "+ PassengerCarColor.Green,
				TurnType.DrawPassengerCars + " false "+ PassengerCarColor.Rainbow,
		});
	}
	Scanner scanner;
	/**
	 * Constructor
	 * 
	 * Connects to the given address at the fixed PORT number. Initiliazes in and
	 * out (for TCP communication).
	 * 
	 * @param serverAddress
	 * @throws Exception
	 */
	public ValroLiaClient(String serverAddress) throws Exception {
		// Throws if the server cannot be reached on port 8080, so no client is built without a
		// connection.
		socket = new Socket(serverAddress, PORT);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		// Autoflush is on, so each println is sent at once.
		out = new PrintWriter(socket.getOutputStream(), true);
		this.scanner = new Scanner(System.in);
		consumer = Executors.newFixedThreadPool(1);
		// Must run before any Move, because Move samples from and removes from m.routes.
		m.initRoutes();
	}
	/**
	 * Seeding with the clock makes separate runs pick different moves.
	 */
	Random r = new Random(System.currentTimeMillis());
	
	/**
	 * Holds one parsed server message; run() applies it to local state and, for requests, sends
	 * the reply.
	 */
	class Move implements Runnable{
		JsonObject response;
		public Move(JsonObject response) {
			this.response = response;
		}
		/**
		 * - updates the model
		 * - if it's a request, we send a randomly chosen move
		 * 
		 */
		public void run(){
			try {
				String type;
				boolean request = false;
				{
					// The type prefix selects the path: Request sets up a reply, Info updates
					// state, and anything else is ignored.
					type = response.getString("type");
					if (type.startsWith("Request")) {
						request = true;
					}
					else if (type.startsWith("Info")) {
						if (response.containsKey("turnType") && response.getString("turnType").startsWith(Protocol.TurnType.BoardState.toString())) {
							JsonArray cards = response.getJsonArray("drawnPassengerCars");
							// Copies by position. A shorter array leaves later colors unchanged; a
							// longer one throws, and the exception is caught and printed below.
							if (cards != null) {
								for (int i = 0; i < cards.size(); i++) {
									ownPassengerCars[i] = cards.getInt(i);
								}
							}
						}else if (response.containsKey("turnType") && response.getString("turnType").startsWith(Protocol.TurnType.ClaimRoute.toString())) {
							// valueOf throws on an unknown name. The exception is caught below, so
							// the route list stays as it was.
							Destination d1 = Destination.valueOf(response.getJsonString("d1").getString());
							Destination d2 = Destination.valueOf(response.getJsonString("d2").getString());
							if (d1 != null) {
								// Matches the route in either direction and removes only the first
								// match. Of two parallel tracks between the same cities, one Info
								// removes just one. The break stops iterating over the list right
								// after it changes.
								for (Route r : m.routes) {
									if ((r.d1 == d1 && r.d2 == d2) || (r.d2 == d1 && r.d1 == d2)) {
										m.routes.remove(r);
										break;
									}
								}
								
							}
						}
					}
				}
				if (request) {
					// An unknown turnType, or one with no map entry, throws here. The exception is
					// caught, and no reply is sent.
					String[] options = myCommands.get(Protocol.TurnType.valueOf(response.getString("turnType")));
					String command = options[r.nextInt(options.length)];
					if (command.startsWith(Protocol.TurnType.ClaimRoute.toString())) {
						// Up to 10 random samples, drawn with replacement, and the first
						// affordable route wins. If all fail, the bare ClaimRoute text is sent.
						for (int i = 0; i < 10 && !m.routes.isEmpty(); i++){
							Route route = m.routes.get(r.nextInt(m.routes.size()));
								if (route.color == PassengerCarColor.Rainbow) {
									// gray route: pay with the color we hold the most cards of
									int maxIndex = 0;
									for (int o = 0; o < ownPassengerCars.length; o++) {
										// Ties keep the lower index. For example, counts 2,5,5
										// give index 1. The chosen color may be Rainbow itself.
										maxIndex = ownPassengerCars[o] > ownPassengerCars[maxIndex] ? o : maxIndex;
									}
									if (ownPassengerCars[maxIndex] >= route.cost) {
										command = Protocol.TurnType.ClaimRoute + " " + route.d1 + " " + route.d2 + " " + PassengerCarColor.values()[maxIndex];
										break;
									}
								}else if (ownPassengerCars[route.color.ordinal()] >= route.cost) {
									command = Protocol.TurnType.ClaimRoute + " " + route.d1 + " " + route.d2 + " " + route.color;
									break;
								} else if (ownPassengerCars[PassengerCarColor.Rainbow.ordinal()] >= route.cost) {
									command = Protocol.TurnType.ClaimRoute + " " + route.d1 + " " + route.d2 + " " + PassengerCarColor.Rainbow;
									break;
								}
								
						}
					}
					// Echoes the chosen command on the console before sending it.
					System.out.println(command);
					out.println(command);
					out.flush();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} 

		}
	}
	/**
	 * Runs the play loop, which continues as long as there is input from the
	 * server.
	 * 
	 * @throws Exception
	 */
	public void play() throws Exception {
		String response;
		try {
			// The loop ends when readLine returns null, which happens once the server closes the
			// stream.
			response = in.readLine();
			while (response != null) {
				// Each line must hold exactly one JSON object. A parse error leaves play() through
				// the finally block.
				JsonObject res = Json.createReader(new StringReader(response)).readObject();
				String type = res.getString("type");
				if (type.startsWith("Request")) {
					System.out.println("r:"+res);
				}
				else if (type.startsWith("Info")) {
					System.out.println("i:"+res);

				}else {
					System.out.println("u:"+res);
				}
					
				// Queued rather than run inline, so reading continues while earlier Moves are
				// handled.
				consumer.execute(new Move(res));
				response = in.readLine();
			}
		} finally {
			try {
				socket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				scanner.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// shutdownNow drops queued Moves that have not started and tries to stop the
				// running one. Any exception it throws is ignored.
				consumer.shutdownNow();
			} catch (Exception e) {
			}
			System.out.println("Closing");
		}
	}

	/**
	 * Starts running the client.
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		// With no argument, the client connects to localhost.
		String serverAddress = (args.length == 0) ? "localhost" : args[0];
		ValroLiaClient client = new ValroLiaClient(serverAddress);
		client.play();
	}
}
