/*
 * Declares a buffered writer that adds several things to IWriter's compact encodings: size and
 * byte-level control of its buffer, and hand-off of the content as a byte array, a reader or a
 * DatagramPacket. It also declares chainable writes that return the writer itself.
 */
package selrevio.util.databytes;

import java.net.DatagramPacket;
import java.net.InetAddress;

import selrevio.util.value.Value;

// écrivain sur un tampon ; flushReader() passe le tampon à un lecteur
public interface DataWriter extends IWriter
{
    public int size();
    public boolean setSize(int size);
    public boolean dispose();
    public byte[] flushBuff();
    public DataReader flushReader();
    public DataReader copyToReader();
    public byte[] copyToBuff();
    public DatagramPacket toDatagramPacket(InetAddress iaddr, int port);
    public boolean setByte(int pos, int value);
    public int getByte(int pos);
    public void reset();
    public int writeData(DataReader content);
    public int writeData(DataReader content, int size);
    public boolean writeValue(Value val);
    public boolean writeShort(int value);
    public boolean writeWord(int value);
    public boolean writeBruteString(String msg);
    public int setDataString(String msg);
    public boolean copyBytes(byte[] data);
    public boolean copyBytes(byte[] data, int start, int length);

    // écritures chaînées
    public DataWriter b(int value);
    public DataWriter b(boolean value);
    public DataWriter b(byte[] value);
    public DataWriter sh(int value);
    public DataWriter i(int value);
    public DataWriter s(String value);
    public DataWriter d(long value);
    public DataWriter v(Value value);
    public DataWriter w(int value);
}
