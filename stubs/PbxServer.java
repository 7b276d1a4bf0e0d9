// STAND-IN for the PBX control server, which commands real telephones and is not part of this
// project. It interprets nothing: it sends each new client the lines of the state file, prints
// every line a client sends (the panel's actions), and sends every line typed on standard input
// to all clients (events, to play in calls, hangups and status changes).
// Run: java stubs/PbxServer.java PORT STATE-FILE
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PbxServer {

	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		List<String> state = Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8);
		List<PrintWriter> clients = new CopyOnWriteArrayList<>();
		Thread console = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
				for (String line; (line = in.readLine()) != null;)
					for (PrintWriter client : clients)
						client.println(line);
			} catch (Exception e) {
				System.out.println("stdin closed: " + e);
			}
		});
		console.setDaemon(true);
		console.start();
		System.out.println("PBX stand-in listening on " + server.getLocalSocketAddress());
		while (true) {
			Socket socket = server.accept();
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
			System.out.println("client connected: " + socket.getRemoteSocketAddress());
			for (String line : state)
				if (!line.isBlank() && !line.startsWith("#"))
					out.println(line);
			clients.add(out);
			new Thread(() -> {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
					for (String line; (line = in.readLine()) != null;)
						System.out.println("action: " + line);
				} catch (Exception e) {
					// The client went away.
				}
				clients.remove(out);
				System.out.println("client disconnected");
			}).start();
		}
	}
}
