package valrolia.client;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.Socket;
import java.util.Scanner;

import javax.json.Json;
import javax.json.JsonObject;

/**
 * Extremely basic client with a debugging commandline.
 *
 */



public class ValroLiaCommandLineClient {
	private static int PORT = 8080;
	private Socket socket; // TCP connection
	private BufferedReader in; // Input buffer from TCP connection
	private PrintWriter out; // Output writer to TCP
	Scanner scanner;
	
	/**
	 * Constructor
	 * 
	 * Connects to the given address at the fixed PORT number. Initiliazes in and out (for TCP communication).
	 * 
	 * @param serverAddress
	 * @throws Exception
	 */
	public ValroLiaCommandLineClient(String serverAddress) throws Exception {
		socket = new Socket(serverAddress, PORT);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		out = new PrintWriter(socket.getOutputStream(), true);
		this.scanner = new Scanner(System.in);
	}

	/**
	 * Runs the play loop: prints server messages and, after each request, sends a line typed by the user.
	 * 
	 * @throws Exception
	 */
	public void play() throws Exception {
		try {
			while (true) {
				// read from server
				String response;
				boolean control = false;
				// Prints server messages until a Request arrives, then waits for one typed line.
				do {
					// ready() keeps readLine from blocking while no complete input is buffered.
					if (in.ready()) {	
						response = in.readLine();
						JsonObject res = Json.createReader(new StringReader(response)).readObject();
						String type = res.getString("type");
						if (type.startsWith("Request")) {
							System.out.println("r:"+res);
							control = true;
						}
						else if (type.startsWith("Info")) {
							System.out.println("i:"+res);

						}else {
							System.out.println("u:"+res);
						}
					}
				} while(!control);
				// The typed line is sent verbatim, including an empty one, as the reply to the
				// request.
				String line = scanner.nextLine();
				if (line.length() >= 0) {
					out.println(line);
					out.flush();
				}
			}
			
		} finally {
			socket.close();
			out.close();
			in.close();
			scanner.close();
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
		while (true) {
			String serverAddress = (args.length == 0) ? "localhost" : args[0];
			ValroLiaCommandLineClient client = new ValroLiaCommandLineClient(serverAddress);
			client.play();
		}
	}
}
