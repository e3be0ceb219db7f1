package selrevio.util.databytes;

// lecture des encodages compacts (entiers à étiquette, chaines, octets)
public interface IReader
{
    public int readByte();
    public int readInt();
    public int readInt(int tag);
    public boolean readBool();
    public float readFloat();
    public String readString();
    public byte[] readTbytes();
}
