/*
 * Exercises ThreadStack's task runner. Immediate tasks run concurrently, so a blocked task does
 * not stall the next one. Delayed tasks wait at least their delay, periodic tasks return a
 * TimerTask that stops them when cancelled, and waiters receive increasing timestamps. Every wait
 * is bounded by a deadline, so a broken runner makes a test fail instead of hang.
 */
package selrevio.util.thread;

import static org.junit.Assert.*;

import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;

public class ThreadStackTest {

	@Test
	public void blockedTaskDoesNotHoldOthers() throws Exception {
		CountDownLatch release = new CountDownLatch(1), started = new CountDownLatch(1), other = new CountDownLatch(1);
		// Array holder that the lambda writes to. It starts at true, so the later assertFalse
		// proves the task itself recorded a non-daemon thread.
		boolean[] daemon = { true };
		ThreadStack.perform(() -> {
			daemon[0] = Thread.currentThread().isDaemon();
			started.countDown();
			try { release.await(); } catch (InterruptedException e) {}
		});
		assertTrue(started.await(2, TimeUnit.SECONDS));
		// Submitted while the first task is still parked on release; if this one completes, it ran
		// on a different thread.
		ThreadStack.perform(other::countDown);
		assertTrue(other.await(2, TimeUnit.SECONDS));
		assertFalse(daemon[0]);
		// Unblocks the first task so its thread can finish after the assertions.
		release.countDown();
	}

	@Test
	public void delayedTaskRunsAfterDelay() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		AtomicLong at = new AtomicLong();
		long t0 = System.currentTimeMillis();
		ThreadStack.perform(() -> { at.set(System.currentTimeMillis()); done.countDown(); }, 200);
		assertTrue(done.await(2, TimeUnit.SECONDS));
		assertTrue(at.get() - t0 >= 200);
	}

	@Test
	public void periodicTaskRepeatsUntilCancel() throws Exception {
		AtomicInteger n = new AtomicInteger();
		// Zero initial delay and a 30 ms period; the returned TimerTask is the handle used to
		// cancel it.
		TimerTask task = ThreadStack.perform(n::incrementAndGet, 0, 30);
		long end = System.currentTimeMillis() + 2000;
		while (n.get() < 3 && System.currentTimeMillis() < end) Thread.sleep(10);
		assertTrue(n.get() >= 3);
		task.cancel();
		// The 50 ms pause lets a run that is already under way finish. The following 150 ms, about
		// five periods, must then add no increment.
		Thread.sleep(50);
		int c = n.get();
		Thread.sleep(150);
		assertEquals(c, n.get());
	}

	@Test
	public void waiterCalledWithCurrentTime() throws Exception {
		Vector<Long> times = new Vector<Long>();
		long t0 = System.currentTimeMillis();
		// The waiter receives a millisecond timestamp on each call. The test needs two calls
		// within 3 s, the first not before t0 and the second strictly later and not in the future.
		ThreadStack.addWaiter(times::add);
		long end = t0 + 3000;
		while (times.size() < 2 && System.currentTimeMillis() < end) Thread.sleep(20);
		assertTrue(times.size() >= 2);
		assertTrue(times.get(0) >= t0 && times.get(1) > times.get(0) && times.get(1) <= System.currentTimeMillis());
	}

}
