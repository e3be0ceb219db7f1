/*
 * Pools 200-byte buffers and wraps each in a reference-counted byte holder that writers fill and
 * readers consume. The seed factories take a pooled buffer when the request fits in 200 bytes,
 * otherwise allocate exactly the size asked, then reset its state; two of them also fill it from
 * an array or a stream. A holder starts with one reference, readers can add one, and dispose drops
 * one, returning the buffer to a bounded shared pool at zero.
 */
package selrevio.util.databytes.implementation;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

public class BDB
{

//STACK MANAGEMENT
    public final static int MAX_RECYCLED = 20;
    public final static int BUFFER_DATA_SIZE = 200;
    /**
     * Shared across threads; every poll and push locks on the list itself.
     */
    protected static LinkedList<BDB> reclycledStack = new LinkedList<>();
    protected static BDB seed()
    {
      return seed(BUFFER_DATA_SIZE);
    }
    protected static BDB seed(int maxSize)
    {
        BDB seed = null;
        // A pooled buffer is always 200 bytes long, since dispose pools no other length, so it
        // fits any request up to that size.
        if(maxSize <= BUFFER_DATA_SIZE){synchronized (reclycledStack){seed = reclycledStack.poll();}}
        if(seed == null){seed = new BDB(maxSize);}
        else seed.init();
        return seed;
    }
    public static BDB seed(byte[] buff, int start, int size)
    {
        BDB seed = null;
        if(size <= BUFFER_DATA_SIZE){synchronized (reclycledStack){seed = reclycledStack.poll();}}
        if(seed == null){seed = new BDB(size);}
        else seed.init();
        seed.size = size;
        int s =start; for(int d=0; d<size ; d++){seed.data[d] = buff[s];s++;}
        return seed;
    }
    public static BDB seed(InputStream in, int size)
    {
        BDB seed = null;
        if(size <= BUFFER_DATA_SIZE){synchronized (reclycledStack){seed = reclycledStack.poll();}}
        if(seed == null){seed = new BDB(size);}
        else seed.init();
        seed.size = size;
        int cur = 0;
        try
        {
            // Loops because one read may return fewer bytes than asked; size 10 read as 6 then 4
            // ends with cur at 10. End of stream or an exception leaves size 0 rather than partial
            // data.
            while(size > 0)
            {
                int r = in.read(seed.data,cur ,size);
                if(r < 0){seed.size = 0; break;}
                cur += r;
                size -= r;
            }
        }
        catch(Exception e){seed.size = 0;}
        return seed;
    }
//params
    int size;
    /**
     * Reference count: 1 after init, -1 while the buffer sits in the pool; clone refuses any
     * holder whose count is not positive.
     */
    int count;
    byte[] data;
    String fullStringValue;

    private BDB(int maxSize)
    {
        data = new byte[maxSize];
        init();
    }
    private void init()
    {
        size = 0;
        count = 1;
        fullStringValue = null;
    }
    public void dispose()
    {
        if(count > 0)
        { 
            count--; 
            // Only a default-length buffer is pooled, and the count becomes -1 so a further
            // dispose on this holder does nothing.
            if(count==0 && reclycledStack.size() <= MAX_RECYCLED && data.length==BUFFER_DATA_SIZE) {synchronized (reclycledStack){count = -1;reclycledStack.push(this);}} 
        }
    }
    @Override
    public String toString()
    {
        // Decodes the first size bytes as ASCII once and caches it; init clears the cache when the
        // buffer is reused.
        if(fullStringValue == null){fullStringValue = new String(data,0,size,StandardCharsets.US_ASCII);}
        return fullStringValue;
    }
    public int getSize(){return size;}

    public DatagramPacket toDatagramPacket(InetAddress iaddr,int port,int vsize){return new DatagramPacket(data,vsize,iaddr,port);}
    public byte[] copyBuff(int start, int end)
    {
        int buff_size = end-start;
        byte[] rep = new byte[buff_size];
        int s =start; int d=0;
        while(s < end){rep[d] = data[s];s++;d++;}
        return rep;
    }

    /**
     * Sets size to the writer's length before passing this buffer to the new reader.
     */
    protected BdbReader toReader(int vsize,boolean inc_count){this.size= vsize;if(inc_count){count++;}return new BdbReader(this);}

    protected BDB clone(int vsize){if(count > 0)
        {
            BDB clone = seed(vsize);
            clone.size = vsize;
            for(int s=0;s<vsize;s++)
            {
                clone.data[s] = this.data[s];
            }
            return clone;
        }
        else return null;
    }
    public BdbReader newReader(boolean inc_count){if(inc_count){count++;}return new BdbReader(this);}
}
