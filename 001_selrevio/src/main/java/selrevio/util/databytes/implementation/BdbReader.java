package selrevio.util.databytes.implementation;

import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import selrevio.util.base.Network;
import selrevio.util.databytes.DataReader;
import selrevio.util.value.Value;
import selrevio.util.value.ValueWriter;

/**
 * Reads a shared BDB through a window that begins at start_rpos. Positions given to and returned
 * from the public methods are relative to that start. After dispose every read yields 0 or empty.
 */
public class BdbReader implements DataReader
{
    BDB seed;
    boolean locked;
    int rpos;
    int start_rpos;
    protected BdbReader(BDB vseed){seed = vseed; locked=false; rpos=0; start_rpos = 0;}

    @Override
    public int getByte(int pos)
    {
        int real_pos = start_rpos + pos;
        // Reads past the end or after dispose return 0, the same as a stored zero byte.
        if(locked || real_pos>=seed.size){return 0;}
        else return (0xFF & (seed.data[real_pos]));
    }
    @Override
    public int curPos(){return rpos - start_rpos;}
    @Override
    public boolean toPos(int pos)
    {
        if(start_rpos + pos >= seed.size){return false;}
        else rpos = start_rpos + pos;return true;
    }
    @Override
    public int size(){return (seed.size - start_rpos);}
    /**
     * Counts from the read position, while size counts from the window start.
     */
    @Override
    public int avaible(){return seed.size-rpos;}
    /**
     * Splits add up, and the read position moves to the new start.
     */
    @Override
    public void split(int start){start_rpos += start; rpos = start_rpos;}
    @Override
    public void reset(){rpos = start_rpos;}
    /**
     * Releases this reader's reference exactly once; a second call returns false.
     */
    @Override
    public boolean dispose(){if(!locked){locked=true;seed.dispose();return true;}else return false;}
    @Override
    public DataReader clone(){return splitClone(0);}
    @Override
    public DataReader cloneRest(){return splitClone(rpos-start_rpos);}

    @Override
    public DataReader splitClone(int pos_start)
    {
        if(!locked)
        {
            // The clone shares the same bytes and takes its own reference, so it must be disposed
            // separately. A locked reader returns itself.
            BdbReader clone = seed.newReader(true);
            clone.start_rpos = start_rpos + pos_start;
            clone.rpos = clone.start_rpos;
            return clone;
        }
        else return this;
    }
    @Override
    public int readByte(){if(canRead()){return ((0xFF) & (seed.data[rpos++]));}else return 0;}
    @Override
    public int readInt(){return readInt(readByte());}
    @Override
    public int readInt(int type)
    {
        // Values 0..15 are the tag byte itself. Tags 0x11..0x16 give the width and sign of the
        // magnitude that follows, for example 0x14 0x01 0x2C is -300. Any other tag of 0x10 or
        // more reads as 0.
        if(type < 0x10)return type;
        int val = 0;
        switch(type)
        {
            case 0x11:return readByte();
            case 0x12:return -readByte();
            case 0x13:return readShort();
            case 0x14:return -readShort();
            case 0x15:return readWord();
            case 0x16:return -readWord();
        }
        return val;
    }
    @Override
    public boolean readBool(){if(readByte() != 0){return true;} else{return false;}}
    @Override
    public float readFloat()
    {
        if(canRead(4))
        {
            // Big-endian, matching BdbWriter.writeFloat.
            int rep = readByte(); rep = (rep << 8) | readByte();rep = (rep << 8) | readByte();rep = (rep << 8) | readByte();
            return Float.intBitsToFloat(rep);
        }
        else return 0;  
    }

    @Override
    public String readString()
    {
        // The length is clipped to the remaining bytes, so a truncated string yields the rest
        // rather than failing. A length of zero or less gives "".
        int length = Math.min(readInt(),seed.size-rpos);String rep;
        if(length > 0 && canRead(length))
        {rep = new String(seed.data,rpos, length, StandardCharsets.US_ASCII); rpos += length;}else rep = "";
        return rep;
    }
    @Override
    public String readString(int length)
    {
        String rep;
        if(length > 0 && canRead(length))
        {rep = new String(seed.data,rpos, length, StandardCharsets.US_ASCII); rpos += length;}else rep = "";
        return rep;
    }

    @Override
    public byte[] readTbytes()
    {  
        int length = readInt(); 
        // Returns null for a zero length or too few bytes, so an empty array does not survive a
        // round trip.
        if(length > 0  && canRead(length))
        {
            byte[] buff = new byte[length];
            for(int i=0;i<length;i++){buff[i] = seed.data[rpos++];} 
            return buff;
        }
        else return null;
    }

    @Override
    public Value readValue()
    {
        // Tags match BdbWriter.writeValue. Arrays and maps recurse, one call per element.
        int type = readByte();
        switch(type)
        {
            // the writer stores null as the byte -128, read back unsigned
            case 128: return Value.NULL_VALUE;
            case 0: return Value.UNDEFINED_VALUE;

            case 2: return Value.i(readInt());
            case 1: return Value.s(readString());
            case 4: return Value.b(readBool());
            case 8: return Value.f(readFloat());

            case 16:
            {
                int nb_element =readInt();
                ValueWriter va = Value.writer();
                for(int i=0; i< nb_element; i++)
                {
                    va.add(readValue());
                }
                return va.toConstant();
            }

            case 32:
            {
                int nb_element =readInt();
                ValueWriter vh = Value.writer();
                for(int i=0; i< nb_element; i++)
                {
                    vh.set(readString(),readValue());
                }
                return vh.toConstant();
            }
        }
        // An unknown tag yields ERROR_VALUE without consuming anything further.
        return Value.ERROR_VALUE;
    }

    @Override
    public boolean canRead(){if(!locked && rpos < seed.size){return true;}else return false;}
    @Override
    public boolean canRead(int l){if(!locked && rpos+l <= seed.size){return true;}else return false;}
    @Override
    public void skip(int l){rpos += l;}
    @Override
    public String toString(){if(locked) {return "";} else{ return seed.toString();}}

    @Override
    public byte[] readBytes(byte[] buff, int length)
    {
        // When too few bytes remain, buff is returned untouched, which may be null.
        if(length > 0 && canRead(length))
        {
            if(buff==null){buff = new byte[length];}
            for(int i=0; i< length; i++){buff[i] = seed.data[rpos++];}
        }
        return buff;
    }

    @Override
    public int writeToStream(OutputStream out, int length)
    {
        if(length > 0 && canRead(length))
        {
            // On a failed write the read position stays where it was.
            try{out.write(seed.data,rpos,length);}
            catch (Exception e){return -1;}
            rpos += length;
            return length;
        }
        else return 0;
    }

    @Override
    public byte[] readBytes(byte[] buff, int length, int to_start_offset)
    {
        if(length > 0 && canRead(length))
        {
            // Allocates room for the offset, so the bytes land at to_start_offset.
            if(buff==null){buff = new byte[length + to_start_offset];}
            int d=to_start_offset;
            for(int i=0; i<length; i++){buff[d++] = seed.data[rpos++];}
        }
        return buff;
    }

    @Override
    public int readShort()
    {
        if(canRead(2))
        {
            int rep = readByte();rep = (rep << 8) | readByte();
            return rep;
        }
        else return 0;  
    }
    @Override
    public int readWord()
    {
        if(canRead(4))
        {
            int rep = readByte();rep = (rep << 8) | readByte();rep = (rep << 8) | readByte();rep = (rep << 8) | readByte();
            return rep;
        }
        else return 0;  
    }
    @Override
    public long readDoubleWord()
    {    
        // The low word is masked so that its sign bit does not fill the high half.
        long rep = readWord();rep = (rep << 32) | (readWord() & 0xFFFFFFFFL);
        return rep;
    }

    @Override
    public String readStringIp(){return readByte()+"."+readByte()+"."+readByte()+"."+readByte();}

    @Override
    public InetAddress readIp(InetAddress sender)
    {
        byte[] byte_ip = readBytes(null,4);
        if(byte_ip!= null && byte_ip.length == 4 && byte_ip[0]==127 && byte_ip[1] == 0 && byte_ip[2] == 0 && byte_ip[3]== 1){return sender;}
        try {return InetAddress.getByAddress(byte_ip);} catch(Exception e){return null;}
    }

    @Override
    public String readStringIp(InetAddress sender){return Network.addressToIp(readIp(sender));}

    
    
}
