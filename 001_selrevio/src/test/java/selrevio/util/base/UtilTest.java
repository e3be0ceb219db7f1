/*
 * Checks Util helpers: random strings, MD5 hex with an optional key, splitting with trimming, and
 * parsing numbers from text.
 */
package selrevio.util.base;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class UtilTest {

	@Test
	public void randStringHasTheLength() {
		String a = Util.randString(8);
		assertTrue(a.matches("[A-Za-z0-9]{8}"));
		// Two draws of 8 characters are expected to differ.
		assertNotEquals(a, Util.randString(8));
		assertEquals("", Util.randString(0));
	}

	@Test
	public void cryptMD5IsStableHexAndSaltedByKey() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Util.cryptMD5("abc"));
		String k1 = Util.cryptMD5("secret", "k1");
		assertEquals(k1, Util.cryptMD5("secret", "k1"));
		assertTrue(k1.matches("[0-9a-f]{32}"));
		// The key changes the digest, and a keyed digest differs from the unkeyed one.
		assertNotEquals(k1, Util.cryptMD5("secret", "k2"));
		assertNotEquals(k1, Util.cryptMD5("secret"));
	}

	@Test
	public void explodeTrimsPieces() {
		char[] seps = { ',', ':' };
		// Splits on either separator and trims spaces and tabs around each piece.
		assertEquals(Arrays.asList("bouton", "BUTTON"), Util.explode("bouton \t: \tBUTTON\t", seps));
		assertEquals(Arrays.asList("/t1", "1", "false"), Util.explode(" /t1 , 1,false", seps));
		assertTrue(Util.explode("", seps).isEmpty());
	}

	@Test
	public void numbersFromText() {
		assertTrue(Util.isInt("-12"));
		assertFalse(Util.isInt("1.5"));
		// The value is beyond int range, so it is not an int.
		assertFalse(Util.isInt("99999999999"));
		assertFalse(Util.isInt("abc"));
		assertTrue(Util.isFloat("1.5"));
		assertTrue(Util.isFloat("-2e3"));
		// "NaN" is refused, even though Float.parseFloat accepts it.
		assertFalse(Util.isFloat("NaN"));
		assertFalse(Util.isFloat("LIGHT"));
		// Surrounding spaces are ignored; text that is not a number, or null, gives the default.
		assertEquals(42, Util.toInt(" 42 ", 0));
		assertEquals(7, Util.toInt("x", 7));
		assertEquals(2.5f, Util.toFloat("2.5", 0), 0);
		assertEquals(1f, Util.toFloat(null, 1), 0);
	}
}
