/*
 * Checks UT's time helpers: day and hour turn counts into milliseconds, timeLeft gives the delay
 * to the next occurrence of a clock time written like "8h00", and format renders an instant as
 * dd/MM/yyyy HH:mm:ss.
 */
package selrevio.util.time;

import static org.junit.Assert.*;

import java.util.Calendar;

import org.junit.Test;

public class UTTest {

	static long at(int h, int m, int s) {
		Calendar c = Calendar.getInstance();
		// clear() zeroes every field, including milliseconds, so the instants are exact and the
		// expected delays compare equal.
		c.clear();
		c.set(2024, Calendar.MARCH, 12, h, m, s);
		return c.getTimeInMillis();
	}

	@Test
	public void dayAndHourInMs() {
		assertEquals(86400000L, UT.day(1));
		assertEquals(5 * 86400000L, UT.day(5));
		assertEquals(3 * 3600000L, UT.hour(3));
	}

	@Test
	public void timeLeftToNextEight() {
		assertEquals(30 * 60000L, UT.timeLeft(at(7, 30, 0), "8h00"));
		// At 9:00 the 8h00 of the same day has already passed, so the next one is 23 hours away.
		assertEquals(23 * 3600000L, UT.timeLeft(at(9, 0, 0), "8h00"));
	}

	@Test
	public void formatTime() {
		assertEquals("12/03/2024 09:05:07", UT.format(at(9, 5, 7)));
	}

}
