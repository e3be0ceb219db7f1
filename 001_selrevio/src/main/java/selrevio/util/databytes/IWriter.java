package selrevio.util.databytes;

// écriture des encodages compacts ; false si l'écriture est impossible
public interface IWriter
{
    public boolean writeByte(int value);
    public boolean writeBool(boolean value);
    public boolean writeInt(int value);
    public boolean writeFloat(float value);
    public boolean writeString(String value);
    public boolean writeTbytes(byte[] value);
}
