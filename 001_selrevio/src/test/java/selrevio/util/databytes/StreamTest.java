/*
 * Checks that a StreamWriter over an OutputStream emits exactly the bytes that a buffered
 * DataWriter produces for the same writes, and that a StreamReader reads that sequence back over a
 * pipe. The fill helper drives both writers through one fixed order of typed values, so any
 * difference between the two encodings shows up as an array mismatch.
 */
package selrevio.util.databytes;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.junit.Test;

public class StreamTest {

	/**
	 * Small values, neighbours such as 254/255 and 65499/65500, and negatives down to -70000, so
	 * the writers are compared over several magnitudes and both signs.
	 */
	static final int[] INTS = { 0, 15, 16, 254, 255, -1, -254, 65499, -300, 65500, -70000 };

	static void fill(IWriter w) {
		for (int v : INTS)
			w.writeInt(v);
		w.writeString("salut");
		w.writeBool(true);
		w.writeByte(0xC8);
		w.writeFloat(-2.75f);
		w.writeTbytes(new byte[] { 1, -2, 3 });
	}

	@Test
	public void sameBytesAsBdbWriter() {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		StreamWriter sw = DataBytes.writer(bout);
		fill(sw);
		// On a StreamWriter, writeShort returns true on success; the DataWriter's return value is
		// not checked.
		assertTrue(sw.writeShort(777));
		DataWriter dw = DataBytes.writer();
		fill(dw);
		dw.writeShort(777);
		assertArrayEquals(dw.flushBuff(), bout.toByteArray());
	}

	@Test
	public void readBackOverPipeThenEndOfStream() throws Exception {
		// Reading and writing happen on the same thread, so the whole payload has to fit in the
		// 4096-byte pipe buffer; a full pipe would block the writer forever.
		PipedInputStream in = new PipedInputStream(4096);
		PipedOutputStream out = new PipedOutputStream(in);
		StreamWriter sw = DataBytes.writer(out);
		fill(sw);
		sw.writeShort(777);
		out.close();
		// Once the output end is closed, a write reports failure by returning false rather than by
		// throwing.
		assertFalse(sw.writeByte(1)); // flux fermé
		StreamReader r = DataBytes.reader(in);
		for (int v : INTS)
			assertEquals(v, r.readInt());
		assertEquals("salut", r.readString());
		assertTrue(r.readBool());
		assertEquals(0xC8, r.readByte());
		assertEquals(-2.75f, r.readFloat(), 0);
		assertArrayEquals(new byte[] { 1, -2, 3 }, r.readTbytes());
		assertEquals(777, r.readShort());
		// Every value has been consumed and the output end is closed, so the next readByte is
		// expected to give zero or a negative value.
		assertTrue(r.readByte() <= 0);
	}
}
