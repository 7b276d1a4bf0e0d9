package com.evleren.operatorpanel.connectioncoreplugin.model;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Display;

/**
 * The server end of a loopback socket that a real Profile is connected to.
 */
public class PbxEnd implements AutoCloseable {

	public final Profile profile;
	private final ServerSocket server;
	private final Socket socket;
	private final BufferedReader in;
	private final PrintWriter out;

	public PbxEnd(String profileName, String... state) throws Exception
	{
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		profile = new Profile(profileName);
		profile.connect(server.getInetAddress().getHostAddress(), server.getLocalPort());
		socket = server.accept();
		socket.setSoTimeout(5000);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		out = new PrintWriter(socket.getOutputStream(), true);
		for (String line : state)
			send(line);
		sync();
	}

	/**
	 * Waits until the profile has applied every line sent so far.
	 */
	public void sync() throws Exception
	{
		send("pauseReason|sync");
		waitFor(() -> profile.getPauseReasons().contains("sync"));
		profile.getPauseReasons().remove("sync");
	}

	/**
	 * Sends one event line whose fields are written with '|' between them.
	 */
	public void send(String line)
	{
		out.println(line.replace('|', '\t'));
	}

	/**
	 * The next action line the profile sent, with '|' between its fields.
	 */
	public String next() throws Exception
	{
		return in.readLine().replace('\t', '|');
	}

	/**
	 * Waits up to five seconds for the condition, running the UI event loop when there is one.
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Display display = Display.findDisplay(Thread.currentThread());
			if (display == null || !display.readAndDispatch())
				Thread.sleep(10);
		}
	}

	public void close() throws Exception
	{
		socket.close();
		server.close();
	}
}
