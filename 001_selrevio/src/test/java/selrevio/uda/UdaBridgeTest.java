/*
 * Checks the UDA bridges. A DeviceWrapper reports itself as the state source, and UdaUdp exposes
 * devices on a hub and links remote ones. TcpServerDevice must cope with clients connecting and
 * leaving while its device keeps sending state events from another thread.
 */
package selrevio.uda;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.Socket;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

import selrevio.hubudp.Hub;
import selrevio.hubudp.HubUdp;
import selrevio.hubudp.LocalSpot;
import selrevio.hubudp.SpotObserver;
import selrevio.uda.device.DeviceWrapper;
import selrevio.uda.device.LogDevice;
import selrevio.uda.device.MinimalDevice;
import selrevio.uda.monitor.MinimalMonitor;
import selrevio.uda.net.TcpServerDevice;
import selrevio.uda.net.UdaUdp;
import selrevio.util.base.Util;

/** Enveloppe de device, pont UdaUdp et pont TCP serveur. */
public class UdaBridgeTest {

	@Test
	public void wrapperIsTheSourceOfTheState() {
		DeviceWrapper w = new DeviceWrapper(new LogDevice("d", UDA.LIGHT, false));
		Device[] src = { null };
		// The monitor records which device it was called with; the wrapper must pass itself, not
		// the LogDevice it wraps.
		assertTrue(w.getState(new MinimalMonitor() { public void state(Device d, boolean r, boolean c) { src[0] = d; } }));
		assertSame(w, src[0]);
	}

	@Test
	public void deviceExposedOnTheDefaultHubIsUnexposedWithANullHub() {
		LogDevice d = new LogDevice("d", UDA.LIGHT, false);
		// A null hub selects the default hub; unexposing with null again returns the same id.
		int id = UdaUdp.expose(null, d);
		assertTrue(id > 0);
		assertEquals(id, UdaUdp.unexposeDevice(null, d));
	}

	@Test
	public void deviceLinkedAgainAfterItsSpotWentDownIsANewOne() throws Exception {
		Hub hub = HubUdp.joinLocalHub("t_uda_" + Util.randString(6));
		CompletableFuture<LocalSpot> ready = new CompletableFuture<>();
		hub.whenReady(ready::complete);
		// whenReady hands over the local spot; the test waits up to 8 s for it.
		LocalSpot ls = ready.get(8, TimeUnit.SECONDS);
		int id = UdaUdp.expose(hub, new LogDevice("d", UDA.LIGHT, false));
		Device v = UdaUdp.linkDevice(ls, id);
		((SpotObserver) v).down(ls); // le spot distant tombe
		// After the spot's down notice, linking the same id must build a new proxy, and that proxy
		// must answer getState.
		Device v2 = UdaUdp.linkDevice(ls, id);
		assertNotSame(v, v2);
		assertTrue(v2.getState(new MinimalMonitor()));
	}

	/** device qui garde le Monitor du pont pour l'appeler depuis un autre thread. */
	static class Src extends MinimalDevice {
		volatile Monitor mon;
		public boolean addListener(Monitor m) { mon = m; return true; }
	}

	@Test
	public void deviceEventsWhileClientsComeAndGoDoNotFail() throws Exception {
		Src src = new Src();
		TcpServerDevice server = new TcpServerDevice(src);
		// Port 0 is passed, and the test then waits up to 3 s for getServerPort to become
		// non-zero.
		server.start(0);
		for (long end = System.currentTimeMillis() + 3000; server.getServerPort() == 0; Thread.sleep(10))
			assertTrue(System.currentTimeMillis() < end);
		List<Throwable> errors = new Vector<>();
		AtomicBoolean run = new AtomicBoolean(true);
		Thread pump = new Thread(() -> {
			while (run.get()) {
				// Any throwable is collected and fails the test, including a NullPointerException
				// if mon has not been set yet.
				try { src.mon.state(src, true, false); } catch (Throwable e) { errors.add(e); }
			}
		});
		pump.start();
		for (int i = 0; i < 200 && errors.isEmpty(); i++) {
			// Each of up to 200 clients connects, reads at most 64 bytes and closes while the pump
			// keeps firing; the loop stops at the first recorded error.
			try (Socket s = new Socket("127.0.0.1", server.getServerPort())) {
				InputStream in = s.getInputStream();
				in.read(new byte[64]);
			}
		}
		server.stop();
		// The pump keeps firing for 100 ms after stop, so events sent to a stopped server are
		// covered.
		Thread.sleep(100);
		run.set(false);
		pump.join();
		assertTrue(errors.isEmpty() ? "" : errors.get(0).toString(), errors.isEmpty());
	}
}
