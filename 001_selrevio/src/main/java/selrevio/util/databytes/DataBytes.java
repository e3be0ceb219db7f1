package selrevio.util.databytes;

import java.io.InputStream;
import java.io.OutputStream;

import selrevio.util.databytes.implementation.BDB;
import selrevio.util.databytes.implementation.BdbWriter;

// fabrique des lecteurs et écrivains
public class DataBytes
{
    public static DataWriter writer()
    {
        return new BdbWriter();
    }

    public static DataReader reader(byte[] buff, int start, int size)
    {
        return BDB.seed(buff, start, size).newReader(false);
    }

    // lit size octets du flux dans un tampon
    public static DataReader reader(InputStream in, int size)
    {
        return BDB.seed(in, size).newReader(false);
    }

    // lecture directe sur le flux
    public static StreamReader reader(InputStream in)
    {
        return new StreamReader(in);
    }

    public static StreamWriter writer(OutputStream out)
    {
        return new StreamWriter(out);
    }
}
