/*
 * Covers Value.parse on its brace and bracket text syntax. Bare words become strings; numbers,
 * booleans in either case, null and quoted strings keep their own types. The toString form parses
 * back to an equal value, and unbalanced or malformed text yields the shared ERROR_VALUE.
 */
package selrevio.util.value;

import static org.junit.Assert.*;

import org.junit.Test;

public class ValueTest {

	@Test
	public void parseHashOfBareWords() {
		Value v = Value.parse("{ target : id , message : ping }");
		assertTrue(v.isHash());
		assertEquals("id", v.getString("target"));
		assertEquals("ping", v.get("message").toString());
		assertEquals(2, v.size());
		// A missing key gives a non-null value that is not an array.
		Value absent = v.get("absent");
		assertNotNull(absent);
		assertFalse(absent.isArray());
	}

	@Test
	public void parseArraysAndAtomsKeepsTheirTypes() {
		Value v = Value.parse("{ device : [ TYPE , LIGHT ] , n : [ 12 , -2.5 , true , FALSE , null , \"a, b\" ] }");
		Value d = v.get("device");
		assertTrue(d.isArray());
		assertEquals("TYPE", d.getString(0));
		assertEquals("LIGHT", d.getString(1));
		Value n = v.get("n");
		assertEquals(6, n.size());
		assertEquals(12, n.getInt(0));
		// Pins the type code that the parser assigns to the integer 12.
		assertEquals(2, n.get(0).getType());
		assertEquals(-2.5f, n.getFloat(1), 0);
		assertTrue(n.getBool(2));
		assertFalse(n.getBool(3));
		// The null literal maps to the single NULL_VALUE instance, checked by identity.
		assertSame(Value.NULL_VALUE, n.get(4));
		// The comma inside the quotes stays part of the string and does not split the array.
		assertEquals("a, b", n.getString(5));
		assertEquals(7, Value.parse(" 7 ").toInt());
		// la forme texte se relit à l'identique
		assertTrue(Value.parse(v.toString()).equals(v));
		assertFalse(Value.parse("{ device : [ TYPE , DARK ] }").equals(Value.parse("{ device : [ TYPE , LIGHT ] }")));
	}

	@Test
	public void emptyArrayParsesEmpty() {
		// Both the spaced and the tight form of an empty array give size 0 and survive a round
		// trip.
		Value v = Value.parse("{ a : [ ] , b : [] }");
		assertEquals(0, v.get("a").size());
		assertEquals(0, v.get("b").size());
		assertTrue(Value.parse(v.toString()).equals(v));
	}

	@Test
	public void malformedTextGivesError() {
		// Unclosed array, unclosed hash, mismatched closer, unterminated string and a missing
		// colon. assertSame requires the very ERROR_VALUE instance, and the bad text serves as the
		// failure message.
		for (String bad : new String[] { "[ 1 , 2", "{ a : 1", "{ a : [ 1 }", "\"abc", "{ \"a\" 1 }" })
			assertSame(bad, Value.ERROR_VALUE, Value.parse(bad));
	}
}
