/*
 * Builds a byte message in a BDB buffer, appending at wpos and growing the array in 200-byte steps
 * when it runs short. Numbers go out big-endian, ints in a compact tagged form, and strings, byte
 * arrays and Value trees carry length prefixes or type tags. Once locked by dispose, flushBuff or
 * flushReader, writes are refused and exports return null; flushReader hands the buffer itself to
 * the reader, while the copy methods leave the writer usable.
 */
package selrevio.util.databytes.implementation;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import selrevio.util.databytes.DataReader;
import selrevio.util.databytes.DataWriter;
import selrevio.util.value.Value;

public class BdbWriter implements DataWriter
{
    /**
     * The buffer being written; expends may swap its array for a larger one.
     */
    BDB seed;
    /**
     * True once the buffer has been released or handed to a reader; most writes and exports check
     * it first.
     */
    boolean locked;
    /**
     * Next write position, which is also the count of valid bytes.
     */
    int wpos;

    public BdbWriter()
    {
        seed = BDB.seed();
        locked = false;
        wpos = 0;
    }
    @Override
    public int size() {return wpos;}
    @Override
    public boolean setSize(int size) {
        // Growing leaves the bytes between the old and new size as they already are in the array;
        // shrinking just moves the end back.
        if(size>=0){if(size > wpos){expends(size-wpos);} wpos= size; return true; } else { return false;}
    }
    public BdbWriter(int initiale_size)
    {
        seed = BDB.seed(initiale_size);
        locked = false;
        wpos = 0;
    }
    /**
     * Locks before releasing, so a second call returns false instead of dropping the buffer's
     * count again.
     */
    @Override
    public boolean dispose()
    {if(!locked){locked=true;seed.dispose();return true;}else return false;}
    @Override
    public byte[] flushBuff(){byte[] buff = null;if(!locked){buff = seed.copyBuff(0,wpos);dispose();}return buff;}
    /**
     * The reader takes over this writer's reference without adding one, so the writer locks but
     * does not dispose.
     */
    @Override
    public DataReader flushReader(){BdbReader reader = null;if(!locked){reader = seed.toReader(wpos,false);locked = true;}return reader;}
    /**
     * Clones the first wpos bytes into a separate buffer, so this writer can keep appending.
     */
    @Override
    public DataReader copyToReader(){BdbReader reader = null;if(!locked){reader = seed.clone(wpos).toReader(wpos,false);}return reader;}
    @Override
    public byte[] copyToBuff(){if(!locked){return seed.copyBuff(0, wpos);} else return null;}
    @Override
    public DatagramPacket toDatagramPacket(InetAddress iaddr,int port){if(!locked){return seed.toDatagramPacket(iaddr,port,wpos);}else return null;}

    protected void expends(int size) {
        // Grows when the write would reach or pass the array end, adding enough 200-byte blocks:
        // with length 200, wpos 190 and size 20, need is (10/200+1)*200 = 200, giving a 400-byte
        // array. Only the first wpos bytes are copied over.
        if(wpos+size >= seed.data.length)
        {
            int need = (((wpos+size-seed.data.length) / BDB.BUFFER_DATA_SIZE) + 1) * BDB.BUFFER_DATA_SIZE;
            byte[] new_buff = new byte[need + seed.data.length];
            for(int i=0; i< wpos;i++){new_buff[i] = seed.data[i];}
            // A grown array no longer has the default length, so BDB.dispose will not pool it.
            seed.data = new_buff;
        }
    }
    @Override
    public boolean setByte(int pos, int value){if(!locked && pos<wpos){seed.data[pos] = (byte)(value & 0xff);return true;}else return false;}
    @Override
    public int getByte(int pos){if(!locked && pos<wpos){return 0xFF & seed.data[pos];}else return -1;}
    /**
     * Only rewinds; the lock state and the old bytes stay as they are.
     */
    @Override
    public void reset(){wpos=0;}
    @Override
    public int writeData(DataReader content)
    {
        if(locked){return 0;}
        int i;
        int size = content.avaible();
        // Reads through the reader, then restores its position, so the source is not consumed.
        if(!(content instanceof BdbReader)){expends(size);int cur_pos_content = content.curPos(); for(i=0; i<size; i++) {seed.data[wpos++] = (byte)(content.readByte() & 0xff);}content.toPos(cur_pos_content); return size;}
        else
        {
            BdbReader reader = (BdbReader) content;
            // A BdbReader is copied straight from its backing array at its read position, without
            // moving that position.
            if(!copyBytes(reader.seed.data,reader.rpos,size)){return 0;}
        }
        return size;
    }
    @Override
    public int writeData(DataReader content,int size)
    {
        if(locked){return 0;}
        int i;
        // Never copies more than the reader still has.
        size = Math.min(size,content.avaible());
        if(!(content instanceof BdbReader)){expends(size);int cur_pos_content = content.curPos(); for(i=0; i<size; i++) {seed.data[wpos++] = (byte)(content.readByte() & 0xff);}content.toPos(cur_pos_content); return size;}
        else
        {
            BdbReader reader = (BdbReader) content;
            if(!copyBytes(reader.seed.data,reader.rpos,size)){return 0;}
        }
        return size;
    }
    @Override
    public boolean writeByte(int value){if(locked){return false;} else {expends(1); seed.data[wpos++] = (byte) (value & 0xFF);return true; }}
    @Override
    public boolean writeBool(boolean v){if(locked){return false;} else {expends(1); seed.data[wpos++] = v ? (byte)1 : (byte)0 ;return true; }}
    // values 0..15 take a single byte; others a tag byte (sign and width) followed by the magnitude
    @Override
    public boolean writeInt(int data){if(locked){return false;}
        // Reserves the longest encoding, a tag plus four bytes, up front.
        expends(5);
        if(data >= 0x0 && data <0x10){writeByte(data);}
        else
        {
            boolean neg = data < 0;
            // Negating Integer.MIN_VALUE leaves it negative, so the data >= 0 checks below send it
            // to the four-byte branch with tag 0x16.
            if(neg){data = -data;}
            // Tags 0x11 to 0x16 are all above 15, so they never clash with a single-byte value.
            // Example: -300 has magnitude 300, too big for one byte, so it is written as 0x14,
            // 0x01, 0x2C.
            if(data >= 0 && data < 0xFF){seed.data[wpos++] = (byte)(neg ? 0x12 : 0x11);seed.data[wpos++] = (byte) data;}
            else if(data >= 0 && data < 65500){seed.data[wpos++] = (byte)(neg ? 0x14 : 0x13);writeShort(data);}
            else {seed.data[wpos++] = (byte)(neg ? 0x16 : 0x15); writeWord(data);}
        }
        return true;
    }
    @Override
    public boolean writeFloat(float value){if(locked){return false;} else {expends(4);
        // Stores the IEEE 754 bit pattern, high byte first.
        int bits = Float.floatToIntBits(value);
        seed.data[wpos++] =(byte)((bits >> 24) & 0xff);
        seed.data[wpos++] =(byte)((bits >> 16) & 0xff);
        seed.data[wpos++] =(byte)((bits >> 8) & 0xff);
        seed.data[wpos++] =(byte)(bits & 0xff);
        return true;}}
    @Override
    public boolean writeString(String msg){if(locked){return false;}
        // A null string is written as empty. The character count goes first through writeInt, then
        // one ASCII byte per character; the five extra bytes cover the longest count prefix.
        if(msg == null){msg = "";} int length = msg.length(); expends(length+5);
        byte[] tab = msg.getBytes(StandardCharsets.US_ASCII); 
        writeInt(length);
        for(int i=0; i<length; i++) {seed.data[wpos++] = tab[i];} return true;
    }
    @Override
    public boolean writeTbytes(byte[] data)
    {if(locked){return false;}
        // Length-prefixed like writeString, unlike copyBytes and b(byte[]).
        expends(data.length+5); writeInt(data.length);
        for(int i=0; i<data.length; i++) {seed.data[wpos++] = data[i];} return true;
    }

    @Override
    public boolean writeValue(Value val) {
        if(locked){return false;}
        expends(1);
        // A null Value is a lone 0x80 byte.
        if(val == null){seed.data[wpos++] = -128;} 
        else
        {
            // The type byte always comes first; a type not matched below gets no payload.
            int type = val.getType();seed.data[wpos++] = (byte) type;
            switch(type)
            {
                case 1: writeString(val.s()); break;               
                case 2: writeInt(val.toInt()); break;
                case 4: writeBool(val.toBool()); break;
                case 8: writeFloat(val.toFloat());  break;

                case 16:
                {
                    // Lists write their element count, then each element recursively.
                    int nb_element = val.size();
                    writeInt(nb_element);
                    for(int i=0; i< nb_element ; i++)
                    {
                        writeValue(val.get(i));
                    }
                } break;
                case 32:
                {
                    // Maps write the entry count, then each key as a string followed by its value.
                    int nb_element = val.size();
                    writeInt(nb_element);
                    for(String name : val.keys())
                    {
                        writeString(name);
                        writeValue(val.get(name));
                    }
                } break;
                
            }
        } 
        return true; }

    @Override
    public BdbWriter b(int value){writeByte(value);return this;}

    @Override
    public BdbWriter b(boolean value){writeByte(value? 1 : 0);return this;}

    @Override
    public DataWriter sh(int value){writeShort(value);return this;}

    /**
     * Raw bytes with no length prefix, unlike writeTbytes.
     */
    @Override
    public DataWriter b(byte[] value){copyBytes(value, 0, value.length);return this;}

    @Override
    public BdbWriter i(int value){writeInt(value);return this;}

    @Override
    public DataWriter s(String value){writeString(value);return this;}

    @Override
    public DataWriter d(long value)
    {
        // Eight bytes in all, high 32 bits first, each half big-endian.
        writeWord((((int)(value >> 32)) & 0xFFFFFFFF));
        writeWord((int) (value & 0xFFFFFFFFL));
        return this;
    }

    @Override
    public DataWriter v(Value value){writeValue(value);return this;}

    @Override
    public DataWriter w(int value){writeWord(value);return this;}

    @Override
    public int setDataString(String msg){
        if(locked){return 0;} 
        if(msg == null){msg = "";}byte[] tab = msg.getBytes(StandardCharsets.US_ASCII);
        // Replaces the whole content with the ASCII bytes of msg, moving wpos up or down to their
        // count.
        if(tab.length > wpos){expends(tab.length-wpos);} wpos = tab.length;
        for(int i=0; i<wpos;i++){ seed.data[i] = tab[i];} return wpos;
    }

    @Override
    public boolean writeShort(int value){if(locked){return false;}  expends(2); 
        seed.data[wpos++] = (byte)((value >> 8) & 0xff);
        seed.data[wpos++] = (byte)(value & 0xff);
        return true;
    }
    @Override
    public boolean writeWord(int value){if(locked){return false;}  expends(4); 
        seed.data[wpos++] = (byte)((value >> 24) & 0xff);
        seed.data[wpos++] = (byte)((value >> 16) & 0xff);
        seed.data[wpos++] = (byte)((value >> 8) & 0xff);
        seed.data[wpos++] = (byte)(value & 0xff);
        return true;
    }
    @Override
    public boolean writeBruteString(String msg){   if(locked){return false;}
        // No length prefix, so a reader must learn the length some other way.
        if(msg == null){msg = "";} int length = msg.length(); expends(length);
        byte[] tab = msg.getBytes(StandardCharsets.US_ASCII); 
        for(int i=0; i<length; i++) { seed.data[wpos++] = tab[i];} return true;
    }
    @Override
    public boolean copyBytes(byte[] data) {return copyBytes(data, 0, data.length);}
    @Override
    public boolean copyBytes(byte[] data, int start, int length) {
        if(locked){return false;}
        // Copies data from start up to start+length, excluding the end, after the current end.
        expends(length);int end = start+length; for(int s=start;s<end;s++){seed.data[wpos++] = data[s];}
        return true;
    }

    
}
