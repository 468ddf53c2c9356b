/*
 * Exercises Game over real sockets on port 8080, with the test acting as both the listener and the
 * clients. start connects one Client per connection and hands each accepted socket to the game,
 * and each Client's reader thread queues every JSON line the server writes. The tests drive the
 * game in its own order: asked finds the client holding an unanswered Request, and move answers it
 * and waits for the reply. Tests that change the board directly do so while holding the game's
 * monitor.
 */
package valrolia.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;

import org.junit.After;
import org.junit.Test;

import valrolia.server.Protocol.PassengerCarColor;
import valrolia.server.Protocol.PlayerColor;

/**
 * The server's jobs on real sockets: a Game on port 8080 that gets its connections the way
 * ValroLiaServer hands them on, and clients that send command lines and read the JSON lines.
 */
public class GameTest {
	/**
	 * Sentinel compared by identity, so a closed connection can never be mistaken for a server
	 * message with the same content.
	 */
	static final JsonObject CLOSED = Json.createObjectBuilder().add("closed", true).build();
	Game game;
	List<Client> clients = new ArrayList<>();

	/**
	 * One connection; a thread puts each line it reads on a queue, and CLOSED when the server
	 * closes the socket.
	 */
	class Client {
		Socket socket = new Socket("localhost", 8080);
		PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
		/**
		 * Filled only by the reader thread and drained by next, so each message is consumed at
		 * most once.
		 */
		BlockingQueue<JsonObject> in = new LinkedBlockingQueue<>();
		/**
		 * Set by join from the Join message, and used by player and the color checks.
		 */
		String color;

		Client() throws IOException {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			Thread thread = new Thread(() -> {
				try {
					// Each line must be one JSON object; a line that fails to parse throws outside
					// the IOException catch and ends the thread without adding CLOSED.
					for (String line = reader.readLine(); line != null; line = reader.readLine()) {
						in.add(Json.createReader(new StringReader(line)).readObject());
					}
				} catch (IOException e) {
				}
				// Added both on end of stream and on IOException, such as when close shuts the
				// socket.
				in.add(CLOSED);
			});
			// Daemon, so reader threads blocked on open sockets do not keep the JVM alive.
			thread.setDaemon(true);
			thread.start();
		}

		JsonObject next(Predicate<JsonObject> wanted) throws InterruptedException {
			while (true) {
				// Waits up to ten seconds for each message, and fails on a timeout. Messages that
				// do not match are dropped, so a test must ask for messages in the order the
				// server sends them.
				JsonObject o = in.poll(10, TimeUnit.SECONDS);
				assertNotNull("no such message", o);
				if (wanted.test(o)) {
					return o;
				}
			}
		}

		JsonObject next(String turnType) throws InterruptedException {
			return next(o -> turnType.equals(o.getString("turnType", null)));
		}

		JsonObject request() throws InterruptedException {
			return next(o -> "Request".equals(o.getString("type", null)));
		}

		void text(String text) throws InterruptedException {
			next(o -> text.equals(o.getString("text", null)));
		}

		/**
		 * Waits for the request, sends the line and returns the response to it.
		 */
		JsonObject move(String line) throws InterruptedException {
			// Consumes the pending Request first, so a later request() sees the next turn's
			// request, not this one.
			request();
			out.println(line);
			// The reply is the first message carrying a success key, whether it reports success or
			// an error.
			return next(o -> o.containsKey("success"));
		}

		String error(String line) throws InterruptedException {
			return move(line).getString("errorCode");
		}

		Model.Player player() {
			return game.board.players.get(PlayerColor.valueOf(color));
		}
	}

	/**
	 * Closing the sockets ends the reader threads; the listener is already closed by start.
	 */
	@After
	public void close() throws IOException {
		for (Client c : clients) {
			c.socket.close();
		}
	}

	/**
	 * The client that holds a request it has not answered yet.
	 */
	Client asked() throws InterruptedException {
		// Checks up to 100 times, 100 ms apart, which gives about ten seconds.
		for (int i = 0; i < 100; i++) {
			for (Client c : clients) {
				// Only looks into the queue and removes nothing, so the Request stays there for
				// move or request to consume.
				if (c.in.stream().anyMatch(o -> "Request".equals(o.getString("type", null)))) {
					return c;
				}
			}
			Thread.sleep(100);
		}
		fail("nobody is asked");
		// Never reached, because fail throws; it is there only because the method must return a
		// value.
		return null;
	}

	void start(int connections) throws Exception {
		// The connect in the Client constructor completes through the listen backlog before accept
		// runs, so one thread can both connect and accept. The listener is closed after startGame,
		// and later tests can then bind the port again.
		try (ServerSocket listener = new ServerSocket(8080)) {
			game = new Game();
			for (int i = 0; i < connections; i++) {
				clients.add(new Client());
				// Sockets are paired with clients in connection order, so clients.get(i) is the
				// client for the i-th socket.
				game.addPlayer(listener.accept(), i);
			}
			game.startGame();
		}
	}

	Client join(String nameAndType) throws InterruptedException {
		Client c = asked();
		c.move("Join " + nameAndType);
		// The Join message read after the reply names the color the server assigned.
		c.color = c.next("Join").getString("player");
		return c;
	}

	/**
	 * Starts a game of one connection a join line, joined in that order, and plays the opening
	 * ticket choice, so that normal turns begin.
	 */
	void play(String... joins) throws Exception {
		start(joins.length);
		int players = 0;
		for (String j : joins) {
			join(j);
			// Only joins ending in Player count, because the loop below sends one opening ticket
			// choice for each of them and none for observers.
			players += j.endsWith("Player") ? 1 : 0;
		}
		for (int i = 0; i < players; i++) {
			asked().move("ClaimDestinationTickets true true true");
		}
	}

	Client other(Client c) {
		// Meant for two-client games only; with more clients it still returns index 0 or 1.
		return clients.get(0) == c ? clients.get(1) : clients.get(0);
	}

	@Test
	public void testServerArguments() throws Exception {
		// With no arguments the server prints its usage line and exits.
		assertTrue(runServer().contains("Please add the number of clients/observers as a parameter"));
		// An argument of 6 is expected to print the running line but never the waiting line.
		String quiet = runServer("6");
		assertTrue(quiet.contains("ValroLia Server is Running"));
		assertFalse(quiet.contains("Waiting"));
	}

	String runServer(String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), ValroLiaServer.class.getName()));
		command.addAll(Arrays.asList(args));
		// Runs the server in a separate JVM on the same classpath, with stderr merged into the
		// output that is read.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		try {
			// waitFor returns false if the process is still alive after 20 seconds, which fails
			// the test.
			assertTrue("the server goes on running", process.waitFor(20, TimeUnit.SECONDS));
			return new String(process.getInputStream().readAllBytes());
		} finally {
			// In finally, so a server that hangs is killed even when an assertion fails.
			process.destroyForcibly();
		}
	}

	/**
	 * Colors go in order; a second observer is refused while only two connections would be left
	 * to play; the observer sees the players join, and the first request goes to a player.
	 */
	@Test
	public void testJoin() throws Exception {
		start(3);
		Client observer = asked();
		assertEquals(180, observer.move("Join Obs Observer").getJsonArray("routes").size());
		assertEquals("Blue", observer.next("Join").getString("player"));

		Client ann = asked();
		// The observer already holds one of the three connections, so a second observer is refused
		// with RuleViolation.
		assertEquals("RuleViolation", ann.error("Join Ann Observer"));
		ann.move("Join Ann Player");
		JsonObject joined = ann.next("Join");
		assertEquals("Red", joined.getString("player"));
		assertEquals("Player", joined.getString("clientType"));
		assertEquals("Red", observer.next(o -> "Ann".equals(o.getString("playerName", null))).getString("player"));

		assertEquals("Green", join("Bob Player").color);
		Client first = asked();
		assertNotSame(observer, first);
		// The first player request carries three tickets for the opening choice.
		assertEquals(3, first.request().getJsonArray("activeDestinationTickets").size());
	}

	@Test
	public void testOpeningTicketChoice() throws Exception {
		start(2);
		join("Ann Player");
		join("Bob Player");
		Client first = asked();
		// Keeping one of three tickets is refused, while keeping two is accepted on the next line.
		assertEquals("RuleViolation", first.error("ClaimDestinationTickets true false false"));
		assertEquals(2, first.move("ClaimDestinationTickets true true false").getJsonArray("drawnCards").size());
		asked().move("ClaimDestinationTickets true true true");
		assertEquals("Turn", asked().request().getString("turnType"));
	}

	@Test
	public void testDrawPassengerCars() throws Exception {
		play("Ann Player", "Bob Player");
		synchronized (game) {
			PassengerCarColor[] row = {PassengerCarColor.Red, PassengerCarColor.Rainbow, PassengerCarColor.Blue, PassengerCarColor.Green, PassengerCarColor.White};
			// Fixes the face-up row as Red, Rainbow, Blue, Green, White in slots 0 to 4.
			System.arraycopy(row, 0, game.board.passengerCarDeck.faceUpPassengerCarDeck, 0, 5);
		}
		Client first = asked();
		assertEquals("Red", first.move("DrawPassengerCars false Red").getString("drawnCard"));
		// After one draw, a face-up Rainbow as the second card is refused with RuleViolation.
		assertEquals("RuleViolation", first.error("DrawPassengerCars false Rainbow"));
		assertTrue(first.move("DrawPassengerCars true").containsKey("drawnCard"));

		Client second = asked();
		assertSame(other(first), second);
		// The other player sees the blind draw without the drawnCard key.
		assertFalse(second.next("DrawPassengerCars").containsKey("drawnCard"));
		// A face-up Rainbow as the first draw ends the turn.
		assertEquals("Rainbow", second.move("DrawPassengerCars false Rainbow").getString("drawnCard"));
		assertSame(first, asked());
	}

	@Test
	public void testDestinationTickets() throws Exception {
		play("Ann Player", "Bob Player");
		Client first = asked();
		JsonArray drawn = first.move("DrawDestinationTickets").getJsonArray("drawnCards");
		assertEquals(3, drawn.size());
		// A flag past the tickets drawn keeps nothing, and the tickets stay to be chosen.
		assertEquals("RuleViolation", first.error("ClaimDestinationTickets false false false true"));
		// After the error, the same request is repeated with the same three tickets.
		assertEquals(drawn, first.request().getJsonArray("activeDestinationTickets"));

		// Sent directly rather than through move, because the request was already consumed at 409.
		first.out.println("ClaimDestinationTickets false true false");
		JsonArray kept = first.next("ClaimDestinationTickets").getJsonArray("drawnCards");
		assertEquals(Arrays.asList(drawn.get(1)), kept);
		synchronized (game) {
			List<Protocol.DestinationTicket> deck = game.board.destinationTicketDeck;
			// Tickets that are not kept go to the end of the deck list in drawn order: ticket 0 at
			// size-2 and ticket 2 at size-1.
			assertEquals(drawn.getJsonObject(0).getString("city1"), deck.get(deck.size() - 2).city1.name());
			assertEquals(drawn.getJsonObject(2).getString("city1"), deck.get(deck.size() - 1).city1.name());
		}
	}

	@Test
	public void testClaimRoute() throws Exception {
		play("Ann Player", "Bob Player");
		Client first = asked();
		synchronized (game) {
			// Three yellow cards are enough for this claim, as the three Yellow entries in the
			// reply show.
			first.player().passengerCarsHand[PassengerCarColor.Yellow.ordinal()] = 3;
		}
		JsonObject claim = first.move("ClaimRoute SaltLakeCity Denver Yellow");
		assertEquals("Yellow", claim.getString("routeColor"));
		assertEquals("[\"Yellow\",\"Yellow\",\"Yellow\"]", claim.getJsonArray("passengerCarColors").toString());

		Client second = other(first);
		assertEquals(claim, second.next("ClaimRoute"));
		// The track is claimed from both ends.
		long owned = second.move("ListAllRoutes").getJsonArray("routes").getValuesAs(JsonObject.class).stream()
				.filter(r -> first.color.equals(r.getString("claimedBy", null)) && "Yellow".equals(r.getString("color"))).count();
		// Both route entries for this track, one per direction, carry the claimer's color.
		assertEquals(2, owned);
	}

	@Test
	public void testBoardState() throws Exception {
		play("Ann Player", "Bob Player");
		Client first = asked();
		synchronized (game) {
			// The hand is cleared first, so the only non-zero count is 7 at Green's position; the
			// asserted array shows that position as index 7.
			Arrays.fill(first.player().passengerCarsHand, 0);
			first.player().passengerCarsHand[PassengerCarColor.Green.ordinal()] = 7;
		}
		JsonObject board = first.move("BoardState");
		assertEquals("[0,0,0,0,0,0,0,7,0]", board.getJsonArray("drawnPassengerCars").toString());
		assertEquals(3, board.getJsonArray("drawnDestinationTickets").size());
		assertEquals(45, board.getInt("leftPassengerCars"));
		assertEquals(24, board.getInt("destinationTicketsCount"));
		assertEquals(5, board.getJsonArray("faceUpPassengerCarDeck").size());

		// Neither ListAllRoutes nor BoardState ends the turn, so the same client is asked for a
		// Turn again.
		first.move("ListAllRoutes");
		assertEquals("Turn", first.request().getString("turnType"));
	}

	void passTurn(Client c) throws InterruptedException {
		// Two blind draws make up one full turn.
		c.move("DrawPassengerCars true");
		c.move("DrawPassengerCars true");
	}

	/**
	 * Down to two cars: each player gets one more turn, then every player gets its own score and
	 * the observer all scores, and the server closes the sockets.
	 */
	@Test
	public void testFinalRound() throws Exception {
		play("Obs Observer", "Ann Player", "Bob Player");
		// The observer joined first, so it got the first color, Blue.
		Client observer = clients.stream().filter(c -> "Blue".equals(c.color)).findFirst().get();
		Client first = asked();
		synchronized (game) {
			// Two cars left is expected to trigger the final round once this turn ends.
			first.player().passengerCars = 2;
		}
		passTurn(first);
		Client second = asked();
		second.text("Final Round");
		passTurn(second);
		first.text("Final Round");
		passTurn(first);

		int winners = 0;
		for (Client c : Arrays.asList(first, second)) {
			c.text("Game over");
			JsonObject score = c.next("FinalScore");
			assertEquals(c.color, score.getString("player"));
			// Exactly one of the two players is expected to be marked the winner.
			winners += score.getBoolean("winner") ? 1 : 0;
			c.next(o -> o == CLOSED);
		}
		assertEquals(1, winners);
		Set<String> scored = new HashSet<>();
		// The observer gets one Game over and one FinalScore per player, checked as a set because
		// their order is not fixed.
		for (int i = 0; i < 2; i++) {
			observer.text("Game over");
			scored.add(observer.next("FinalScore").getString("player"));
		}
		assertEquals(new HashSet<>(Arrays.asList(first.color, second.color)), scored);
		observer.next(o -> o == CLOSED);
	}

	@Test
	public void testGameLog() throws Exception {
		play("Ann Player", "Bob Player");
		asked().request();
		// Picks the log file whose name sorts last among names like log_123.txt in the working
		// directory.
		File log = Arrays.stream(new File(".").listFiles((d, name) -> name.matches("log_\\d+\\.txt")))
				.max((a, b) -> a.getName().compareTo(b.getName())).get();
		List<String> lines = Files.readAllLines(log.toPath());
		// Holds the log's monitor while comparing its in-memory lines with the file.
		synchronized (game.gameLog) {
			assertEquals(game.gameLog.moves, lines);
		}
		// The joins, the ticket choices and the board sent to each player whose turn comes.
		assertEquals(7, lines.size());
		for (String line : lines) {
			// Each line must parse as a JSON object; readObject throws on anything else.
			Json.createReader(new StringReader(line)).readObject();
		}
	}

	@Test
	public void testErrorReplies() throws Exception {
		play("Ann Player", "Bob Player");
		Client first = asked();
		assertEquals("WrongTurnFormat", first.error("Hello"));
		assertEquals("WrongTurnFormat", first.error("ClaimRoute"));
		// Sent without waiting for a request, because it is not this client's turn.
		other(first).out.println("DrawPassengerCars true");
		assertEquals("NotPlayersTurn", other(first).next(o -> o.containsKey("errorCode")).getString("errorCode"));
		synchronized (game) {
			// With both the draw pile and the discard pile empty, a blind draw has no card to
			// give.
			game.board.passengerCarDeck.passengerCarDeck.clear();
			game.board.passengerCarDeck.discardPile.clear();
		}
		assertEquals("NoCardLeft", first.error("DrawPassengerCars true"));
		// An error reply does not pass the turn: the same client is asked again.
		assertEquals("Turn", first.request().getString("turnType"));
	}
}
