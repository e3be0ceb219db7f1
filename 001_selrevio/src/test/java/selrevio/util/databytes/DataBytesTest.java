/*
 * Round-trips data through DataBytes writers and readers: compact int sizes, fixed-size numbers,
 * strings, byte arrays and Value trees. It then checks reader positioning, and how dispose
 * recycles buffers through a static stack in BDB.
 */
package selrevio.util.databytes;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;

import selrevio.util.databytes.implementation.BDB;
import selrevio.util.value.Value;

public class DataBytesTest {

	@Test
	public void intsInEveryTagRange() {
		// {valeur, octets attendus}
		int[][] cases = { { 0, 1 }, { 15, 1 }, { 16, 2 }, { 254, 2 }, { 255, 3 }, { -1, 2 }, { -254, 2 },
				{ 65499, 3 }, { -300, 3 }, { 65500, 5 }, { -70000, 5 }, { Integer.MAX_VALUE, 5 } };
		DataWriter w = DataBytes.writer();
		for (int[] c : cases) {
			int before = w.size();
			// Bytes used per int: 0 to 15 fit in one; 16 and 254 take two; 255 and 65499 take
			// three; 65500 and Integer.MAX_VALUE take five. Among negatives, -1 and -254 take two,
			// -300 three and -70000 five.
			w.i(c[0]);
			assertEquals("taille de " + c[0], c[1], w.size() - before);
		}
		DataReader r = w.flushReader();
		for (int[] c : cases)
			assertEquals(c[0], r.readInt());
		// Every byte written has been read back.
		assertFalse(r.canRead());
	}

	@Test
	public void stringsBoolsFloatsShortsRoundTrip() {
		DataReader r = DataBytes.writer().s("salut").s("").b(true).b(200).sh(65535).w(-7).d(1L << 40)
				.d(0x180000000L).flushReader();
		assertEquals("salut", r.readString());
		assertEquals("", r.readString());
		assertTrue(r.readBool());
		// b(200) reads back as 200, as an unsigned byte.
		assertEquals(200, r.readByte());
		assertEquals(65535, r.readShort());
		assertEquals(-7, r.readWord());
		assertEquals(1L << 40, r.readDoubleWord());
		assertEquals(0x180000000L, r.readDoubleWord()); // mot bas au bit de poids fort
		DataWriter w = DataBytes.writer();
		w.writeFloat(-2.75f);
		w.writeBool(false);
		w.writeTbytes(new byte[] { 1, -2, 3 });
		r = w.flushReader();
		assertEquals(-2.75f, r.readFloat(), 0);
		assertFalse(r.readBool());
		assertArrayEquals(new byte[] { 1, -2, 3 }, r.readTbytes());
		// Reading past the end gives 0.
		assertEquals(0, r.readByte()); // fin du tampon
	}

	@Test
	public void valuesRoundTrip() {
		Value hash = Value.parse("{ target : id , n : [ 1 , 2.5 , true , [ x ] , { k : 300 } ] }");
		Value[] vals = { Value.s("ping"), Value.i(-1000), Value.f(0.5f), Value.b(false), Value.NULL_VALUE,
				Value.parse("[ a , 3 ]"), hash, Value.writer().set("state", 2).set("slot", "s1").toConstant() };
		DataWriter w = DataBytes.writer();
		for (Value v : vals)
			w.v(v);
		DataReader r = w.flushReader();
		for (Value v : vals) {
			Value got = r.readValue();
			assertEquals(v.getType(), got.getType());
			// Type and equality must survive for strings, numbers, booleans, NULL_VALUE, lists,
			// nested hashes and the constant built by Value.writer().
			assertTrue(v.toString(), v.equals(got));
		}
		assertEquals(300, hash.get("n").get(4).getInt("k"));
	}

	@Test
	public void cloneSkipResetOnReader() {
		DataReader r = DataBytes.writer().i(1).s("ab").i(500).flushReader();
		assertEquals(1, r.readInt());
		// cloneRest starts at the current position, after the first int.
		DataReader rest = r.cloneRest();
		assertEquals("ab", rest.readString());
		assertEquals(1, r.clone().readInt()); // clone : depuis le début
		r.skip(3); // saute "ab"
		assertEquals(500, r.readInt());
		r.reset();
		assertEquals(1, r.readInt());
		// splitClone(4) starts at byte 4, where 500 was written (1 byte for the int 1, 3 for
		// "ab"). Its reset returns to its own position 0.
		DataReader split = r.splitClone(4);
		assertEquals(500, split.readInt());
		split.reset();
		assertEquals(0, split.curPos());
		assertEquals(500, split.readInt());
	}

	@Test
	public void disposeRecyclesTheBuffer() throws Exception {
		// The field name is used as it stands in BDB.
		Field f = BDB.class.getDeclaredField("reclycledStack");
		f.setAccessible(true);
		List<?> stack = (List<?>) f.get(null);
		DataReader r = DataBytes.writer().s("x").flushReader();
		DataReader c = r.clone();
		int n = stack.size();
		assertTrue(r.dispose());
		assertFalse(r.dispose());
		assertFalse(r.canRead());
		// Disposing r does not recycle the buffer while the clone still holds it; the second
		// dispose returns false.
		assertEquals(n, stack.size()); // le clone tient encore le tampon
		assertEquals("x", c.readString());
		c.dispose();
		// Disposing the last holder pushes the buffer onto the stack.
		assertEquals(n + 1, stack.size());
		DataBytes.writer();
		// A new writer takes the recycled buffer back off the stack.
		assertEquals(n, stack.size());
	}
}
