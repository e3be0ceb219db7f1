/*
 * Couples a DButton to a DLight, once directly and once through a TCP client and server, pressing
 * the button through its Swing model and polling the light's background on the event thread. An
 * Events listener turns connection callbacks into strings queued for the test. A connection to a
 * port that was just freed must report an error.
 */
package test.uda;

import static org.junit.Assert.*;

import java.awt.Color;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

import selrevio.uda.gui.device.DButton;
import selrevio.uda.gui.device.DLight;
import selrevio.uda.monitor.MinimalMonitor;
import selrevio.uda.Device;
import selrevio.uda.net.ConnectionListener;
import selrevio.uda.net.TcpClientDevice;
import selrevio.uda.net.TcpServerDevice;
import selrevio.uda.tools.Coupler;

/** Les chaînes de classes des programmes LocalCoupling, TcpCoupling* et TcpControlPaneClient, sans fenêtre. */
public class CouplingJobsTest {

	static boolean lit(DLight l) throws Exception {
		Color[] c = new Color[1];
		// The background is read on the Swing event thread; yellow counts as lit.
		SwingUtilities.invokeAndWait(() -> c[0] = l.getGUI().getBackground());
		return Color.YELLOW.equals(c[0]);
	}

	static void waitLight(DLight l, boolean on) throws Exception {
		// Fails with a message about the light's state once 3 s pass without a match.
		for (long end = System.currentTimeMillis() + 3000; lit(l) != on; Thread.sleep(20))
			assertTrue("lumière " + (on ? "éteinte" : "allumée"), System.currentTimeMillis() < end);
	}

	static void press(DButton b, boolean p) throws Exception {
		// Sets the button model's pressed flag on the event thread, as Swing requires.
		SwingUtilities.invokeAndWait(() -> ((AbstractButton) b.getGUI()).getModel().setPressed(p));
	}

	/** Enregistre les événements de connexion. */
	static class Events implements ConnectionListener {
		/**
		 * Each callback queues "on", "off", "error" or "warning" followed by its label or message.
		 * next waits up to 3 s and returns null on timeout, so an assertEquals against it then
		 * fails.
		 */
		BlockingQueue<String> q = new LinkedBlockingQueue<>();
		public void newConnection(String l, String ip, int port) { q.add("on " + l); }
		public void lostConnection(String l, String ip, int port) { q.add("off " + l); }
		public void errorConnection(String m) { q.add("error " + m); }
		public void warningConnection(String m) { q.add("warning " + m); }
		String next() throws InterruptedException { return q.poll(3, TimeUnit.SECONDS); }
	}

	@Test
	public void localCouplingButtonDrivesLight() throws Exception {
		DButton b = new DButton("b"); DLight l = new DLight("l");
		// Links the button at index 0 to the light at index 0.
		Coupler.plug(b, 0, l, 0);
		waitLight(l, false);
		press(b, true);
		waitLight(l, true);
		int[] v = { -1 };
		// readSensor reports through the monitor callback; a pressed button gives 1.
		b.readSensor(new MinimalMonitor() { public void sensorValue(Device d, int s, int val) { v[0] = val; } }, 0);
		assertEquals(1, v[0]);
		press(b, false);
		waitLight(l, false);
	}

	@Test
	public void tcpCouplingButtonDrivesServerLight() throws Exception {
		DLight l = new DLight("l");
		TcpServerDevice server = new TcpServerDevice(l);
		Events se = new Events(); server.addConnectionListener(se);
		// Starts on port 0; the client later connects to getServerPort(), not to a fixed number.
		server.start(0);
		// The server reports "server" when it starts and "client" when a client is accepted; the
		// client reports "to server".
		assertEquals("on server", se.next());
		TcpClientDevice client = new TcpClientDevice();
		Events ce = new Events(); client.addConnectionListener(ce);
		DButton b = new DButton("b");
		// The button drives the client, and the client relays to the server's light.
		Coupler.plug(b, 0, client, 0);
		client.connect("127.0.0.1", server.getServerPort());
		assertEquals("on to server", ce.next());
		assertEquals("on client", se.next());
		press(b, true);
		waitLight(l, true);
		press(b, false);
		waitLight(l, false);
		server.stop();
		// Stopping the server makes the client report the lost connection.
		assertEquals("off to server", ce.next());
	}

	@Test
	public void connectionToClosedPortReportsError() throws Exception {
		int port;
		// Opens a ServerSocket on an ephemeral port and closes it at once, leaving a port with no
		// listener.
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		TcpClientDevice client = new TcpClientDevice();
		Events ce = new Events(); client.addConnectionListener(ce);
		client.connect("127.0.0.1", port);
		String e = ce.next();
		// The failure comes through the listener as an error event, and the client ends up not
		// connected.
		assertTrue(e, e.startsWith("error "));
		assertFalse(client.isConnected());
	}
}
