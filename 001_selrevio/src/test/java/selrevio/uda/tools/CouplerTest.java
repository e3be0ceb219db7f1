/*
 * Checks Coupler.plug and unplug. A source device fires sensor values as int, float or byte array,
 * and a plugged sensor must reach the chosen actuator with the same type, which the destination
 * records as "actuator:typeValue".
 */
package selrevio.uda.tools;

import static org.junit.Assert.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import selrevio.uda.device.MinimalDevice;

public class CouplerTest {

	/** source : publie des valeurs de capteur. */
	static class Src extends MinimalDevice {
		void send(int s, Object v) {
			// Dispatches on the runtime type to the matching fireSensorValue overload; any other
			// type is cast to byte[].
			if (v instanceof Integer) fireSensorValue(s, (int) (Integer) v);
			else if (v instanceof Float) fireSensorValue(s, (float) (Float) v);
			else fireSensorValue(s, (byte[]) v);
		}
	}

	/** destination : note les actions reçues "actionneur:valeur". */
	static class Dst extends MinimalDevice {
		BlockingQueue<String> got = new LinkedBlockingQueue<>();
		public boolean action(int a, int v) { return got.add(a + ":i" + v); }
		public boolean action(int a, float v) { return got.add(a + ":f" + v); }
		public boolean action(int a, byte[] v) { return got.add(a + ":b" + new String(v)); }
		/**
		 * Waits up to 2 s and returns null if nothing arrived.
		 */
		String next() throws InterruptedException { return got.poll(2, TimeUnit.SECONDS); }
	}

	@Test
	public void valuesOfTheSensorGoToTheActuator() throws Exception {
		Src src = new Src(); Dst dst = new Dst();
		assertTrue(Coupler.plug(src, 1, dst, 3));
		src.send(0, 9); // autre capteur : ignoré
		src.send(1, 7);
		assertEquals("3:i7", dst.next());
		src.send(1, 2.5f);
		assertEquals("3:f2.5", dst.next());
		src.send(1, "ab".getBytes());
		assertEquals("3:bab", dst.next());
		// Nothing from sensor 0 came through.
		assertTrue(dst.got.isEmpty());
		Coupler.unplug(src, 1, dst, 3);
	}

	@Test
	public void unplugStopsTheFlow() throws Exception {
		Src src = new Src(); Dst dst = new Dst();
		Coupler.plug(src, 0, dst, 0);
		assertTrue(Coupler.unplug(src, 0, dst, 0));
		src.send(0, 1);
		// No action may arrive within 300 ms of unplug.
		assertNull(dst.got.poll(300, TimeUnit.MILLISECONDS));
	}
}
