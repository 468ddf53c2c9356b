package valrolia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import valrolia.server.Protocol.PassengerCarColor;
import valrolia.server.ValroLiaServer;

/**
 * Both clients against ValroLiaServer on port 8080, reading what they print.
 */
public class ClientTest {
	PrintStream out = System.out;
	InputStream in = System.in;
	ByteArrayOutputStream printed = new ByteArrayOutputStream();

	/**
	 * The clients close System.in when they end, so they get one of their own.
	 */
	@Before
	public void capture() {
		System.setOut(new PrintStream(printed, true));
		System.setIn(new ByteArrayInputStream(new byte[0]));
	}

	@After
	public void restore() {
		System.setOut(out);
		System.setIn(in);
	}

	interface Job {
		void run() throws Exception;
	}

	/**
	 * Runs the job in a thread of its own.
	 */
	Thread start(Job job) {
		Thread thread = new Thread(() -> {
			try {
				job.run();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		thread.start();
		return thread;
	}

	/**
	 * Starts the server for the given number of connections and waits until it listens.
	 */
	void serve(String connections) throws Exception {
		start(() -> ValroLiaServer.main(new String[] {connections}));
		for (int i = 0; i < 200 && !printed.toString().contains("Waiting for"); i++) {
			Thread.sleep(50);
		}
	}

	long lines(String start, String part) {
		return printed.toString().lines().filter(l -> l.startsWith(start) && l.contains(part)).count();
	}

	@Test
	public void testCommandLineClient() throws Exception {
		serve("1");
		System.setIn(new ByteArrayInputStream("Join Ann Player\n".getBytes()));
		Thread client = start(() -> ValroLiaCommandLineClient.main(new String[0]));
		// Typed input ends after the join, so the client stops at the next request.
		client.join(20000);
		assertFalse(client.isAlive());
		assertEquals(1, lines("r:", "\"turnType\":\"Join\""));
		assertEquals(1, lines("i:", "\"player\":\"Blue\",\"success\":true,\"turnType\":\"Join\""));
		assertEquals(1, lines("r:", "\"turnType\":\"ClaimDestinationTickets\""));
	}

	@Test
	public void testAutomatedClients() throws Exception {
		serve("2");
		Thread[] clients = new Thread[2];
		for (int i = 0; i < 2; i++) {
			clients[i] = start(() -> new ValroLiaClient("localhost").play());
		}
		for (Thread client : clients) {
			client.join(150000);
			assertFalse("the game did not end", client.isAlive());
		}
		assertEquals(2, lines("i:", "\"text\":\"Game over\""));
		assertEquals(2, lines("i:", "\"turnType\":\"FinalScore\""));
	}

	/**
	 * With a single free route left, a claim picks that route; the server's side is a plain
	 * socket here. A random command is picked each time, so requests go on until a claim comes.
	 */
	@Test
	public void testAutomatedClientClaimsLastRoute() throws Exception {
		try (ServerSocket listener = new ServerSocket(8080)) {
			ValroLiaClient client = new ValroLiaClient("localhost");
			client.m.routes.subList(1, client.m.routes.size()).clear();
			client.ownPassengerCars[PassengerCarColor.Red.ordinal()] = 3;
			try (Socket socket = listener.accept()) {
				start(() -> client.play());
				socket.setSoTimeout(5000);
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
				String line = "";
				for (int i = 0; i < 50 && !line.startsWith("ClaimRoute"); i++) {
					out.println("{\"type\":\"Request\",\"turnType\":\"Turn\"}");
					line = in.readLine();
				}
				assertEquals("ClaimRoute Vancouver Calgary Red", line);
			}
		}
	}
}
