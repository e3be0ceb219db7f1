/*
 * Parses one fixed argument array into LaunchOption, then reads fields, values by index, and
 * defaults.
 */
package selrevio.util.base;

import static org.junit.Assert.*;

import org.junit.Test;

public class LaunchOptionTest {

	/**
	 * "-portal" and "-smd" take two values each, "-h" takes none, and "-t" holds a word where a
	 * number is read.
	 */
	LaunchOption lo = new LaunchOption(new String[] { "-h", "-port", "1234", "-portal", "10.0.0.1", "5000",
			"-smd", "7", "mon spot", "-t", "quatre", "-d", "-5" });

	@Test
	public void fieldsAndIndexedValues() {
		assertTrue(lo.existField("h"));
		assertNull(lo.val("h"));
		assertEquals(1234, lo.intVal("port", 0));
		assertEquals("10.0.0.1", lo.val("portal"));
		assertEquals(5000, lo.intVal("portal", 1, 0));
		assertEquals(7, lo.intVal("smd", 0, -1));
		assertEquals("mon spot", lo.val("smd", 1, null));
		assertEquals(-5, lo.intVal("d", 0)); // un nombre négatif est une valeur
	}

	@Test
	public void defaultsWhenAbsentOrNotANumber() {
		assertFalse(lo.existField("trace"));
		assertEquals("world", lo.val("space", "world"));
		assertNull(lo.val("portal", 2, null));
		assertEquals(4, lo.intVal("t", 4));
		assertEquals(-1, lo.intVal("find_code", -1));
		// A field with no value gives the default, just like an absent field.
		assertEquals(0, lo.intVal("h", 0, 0));
	}
}
