/*
 * Encodes values onto an OutputStream in the format StreamReader decodes: tagged integers,
 * big-endian shorts and float bits, and length-prefixed ASCII strings.
 */
package selrevio.util.databytes;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

// écrivain direct sur un flux ; mêmes encodages que BdbWriter ; false sur erreur d'écriture
public class StreamWriter implements IWriter
{
    protected OutputStream out;

    public StreamWriter(OutputStream vout){out = vout;}

    protected boolean write(byte[] data, int length)
    {
        try{out.write(data, 0, length); return true;}
        catch(Exception e){return false;}
    }
    @Override
    public boolean writeByte(int value){return write(new byte[]{(byte) value}, 1);}
    @Override
    public boolean writeBool(boolean v){return writeByte(v ? 1 : 0);}
    public boolean writeShort(int value){return write(new byte[]{(byte)(value >> 8), (byte) value}, 2);}
    // 0..15 sur un octet ; sinon étiquette (signe et largeur) puis la valeur absolue
    @Override
    public boolean writeInt(int data)
    {
        // For example, 7 is the single byte 0x07, -5 is 0x12 0x05, 300 is 0x13 0x01 0x2C, and
        // 70000 is 0x15 followed by four bytes. Values of 0xFF and above take at least three
        // bytes.
        if(data >= 0x0 && data < 0x10){return writeByte(data);}
        boolean neg = data < 0;
        if(neg){data = -data;}
        if(data < 0xFF){return write(new byte[]{(byte)(neg ? 0x12 : 0x11), (byte) data}, 2);}
        if(data < 65500){return write(new byte[]{(byte)(neg ? 0x14 : 0x13), (byte)(data >> 8), (byte) data}, 3);}
        return write(new byte[]{(byte)(neg ? 0x16 : 0x15), (byte)(data >> 24), (byte)(data >> 16), (byte)(data >> 8), (byte) data}, 5);
    }
    @Override
    public boolean writeFloat(float value)
    {
        int bits = Float.floatToIntBits(value);
        return write(new byte[]{(byte)(bits >> 24), (byte)(bits >> 16), (byte)(bits >> 8), (byte) bits}, 4);
    }
    @Override
    public boolean writeString(String msg)
    {
        if(msg == null){msg = "";}
        // Characters outside ASCII become the charset's replacement byte, '?', before the length
        // is counted.
        return writeTbytes(msg.getBytes(StandardCharsets.US_ASCII));
    }
    @Override
    public boolean writeTbytes(byte[] data)
    {
        // The length is written first; if that write fails, && skips writing the data.
        return writeInt(data.length) && write(data, data.length);
    }
}
