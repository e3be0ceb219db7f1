/*
 * Declares a buffered reader that adds several things to IReader's compact decodings: a cursor
 * over a byte window, clone and split operations, and raw reads of strings, numbers, byte runs and
 * IP addresses.
 */
package selrevio.util.databytes;

import java.io.OutputStream;
import java.net.InetAddress;

import selrevio.util.value.Value;

// lecteur sur un tampon ; les clones partagent le tampon, dispose() le libère
public interface DataReader extends IReader
{
    public int getByte(int pos);
    public int curPos();
    public boolean toPos(int pos);
    public int size();
    public int avaible();
    public void split(int start);
    public void reset();
    public boolean dispose();
    public DataReader clone();
    public DataReader cloneRest();
    public DataReader splitClone(int pos_start);

    public String readString(int length);
    public Value readValue();
    public boolean canRead();
    public boolean canRead(int length);
    public void skip(int length);
    public byte[] readBytes(byte[] buff, int length);
    public byte[] readBytes(byte[] buff, int length, int to_start_offset);
    public int writeToStream(OutputStream out, int length);
    public int readShort();
    public int readWord();
    public long readDoubleWord();
    public String readStringIp();
    public InetAddress readIp(InetAddress sender);
    public String readStringIp(InetAddress sender);
}
