/*
 * Decodes the compact format directly from an InputStream, without buffering the whole message.
 * Integers start with a tag byte, strings and byte arrays start with an encoded length, and floats
 * are four big-endian bytes holding the IEEE bits.
 */
package selrevio.util.databytes;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

// lecteur direct sur un flux (sans tampon) ; mêmes encodages que BdbReader
public class StreamReader implements IReader
{
    protected InputStream in;

    public StreamReader(InputStream vin){in = vin;}

    // -1 en fin de flux
    @Override
    public int readByte(){try{return in.read();}catch(Exception e){return -1;}}

    // octet d'une donnée : 0 en fin de flux
    protected int next(){int b = readByte(); return b < 0 ? 0 : b;}

    @Override
    public int readInt(){return readInt(next());}
    @Override
    public int readInt(int type)
    {
        // Tags below 0x10 are the value itself. Tags 0x11 to 0x16 are followed by 1, 2 or 4
        // magnitude bytes, odd tags positive and even tags negative; for example, 0x13 0x01 0x2C
        // reads as 300.
        if(type < 0x10)return type;
        switch(type)
        {
            case 0x11:return next();
            case 0x12:return -next();
            case 0x13:return readShort();
            case 0x14:return -readShort();
            case 0x15:return readWord();
            case 0x16:return -readWord();
        }
        // Any other tag, 0x10 or 0x17 and above, decodes as 0.
        return 0;
    }
    public int readShort(){int rep = next(); return (rep << 8) | next();}
    protected int readWord(){int rep = readShort(); return (rep << 16) | readShort();}
    @Override
    public boolean readBool(){return next() != 0;}
    @Override
    public float readFloat(){return Float.intBitsToFloat(readWord());}
    @Override
    public String readString()
    {
        // A length of 0 or less, or a stream that ends early, makes readFully return null, which
        // is read as an empty string.
        byte[] buff = readFully(readInt());
        return buff == null ? "" : new String(buff, StandardCharsets.US_ASCII);
    }
    @Override
    public byte[] readTbytes(){return readFully(readInt());}

    protected byte[] readFully(int length)
    {
        if(length <= 0){return null;}
        byte[] buff = new byte[length];
        int cur = 0;
        try
        {
            while(cur < length)
            {
                int r = in.read(buff, cur, length - cur);
                // read may return fewer bytes than requested, so the loop repeats until the buffer
                // is full or the stream ends.
                if(r < 0){return null;}
                cur += r;
            }
        }
        catch(Exception e){return null;}
        return buff;
    }
}
