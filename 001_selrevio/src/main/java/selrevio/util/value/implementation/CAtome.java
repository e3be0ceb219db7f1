/*
 * Holds one immutable scalar, which is a string, number, boolean or byte array. Its other forms
 * are derived on demand, each cached in a field and marked by a bit in convert. Subclasses fix the
 * type and the initial mask.
 */
package selrevio.util.value.implementation;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import selrevio.util.base.Util;
import selrevio.util.value.Value;

// atome constant ; convert : masque des formes déjà calculées (1 chaine, 2|4|8 nombre, 64 octets)
public class CAtome extends Value
{
	protected String st_val;
	protected double num_val;
	protected byte[] bytes_val;
	protected byte type;
	protected int convert;

	public CAtome()
	{
		type = 1;
		convert = 1;
	}

	public CAtome(String val)
	{
		st_val = val;
		type = 1;
		convert = 1;
	}

	public CAtome(byte[] val)
	{
		bytes_val = val;
		type = 64;
		convert = 64;
	}

	public byte getType()
	{
		return type;
	}

	protected void num()
	{
		// Bits 2, 4 and 8 add up to 14, so any numeric form already present skips parsing.
		if((convert & 14)==0)
		{
			if(type==1 && st_val!=null)
				num_val = Util.isInt(st_val.trim()) ? (double) Util.toInt(st_val, 0) : Util.toFloat(st_val, 0);
			else
				num_val = 0;

			convert |= 8;
		}
	}

	public String toString()
	{
		if((convert & 1)==0)
		{
			switch(type)
			{
				// A CIntValue of 7 starts with convert 2, so the first call builds "7" and sets
				// convert to 3.
				case 2 : st_val = Integer.toString((int) num_val); break;
				case 4 : st_val = num_val!=0 ? "true" : "false"; break;
				case 8 : st_val = Float.toString((float) num_val); break;
				case 64 : st_val = bytes_val==null ? null : new String(bytes_val, StandardCharsets.US_ASCII); break;
			}

			convert |= 1;
		}

		return st_val;
	}

	public int toInt()
	{
		num();
		return (int) num_val;
	}

	public float toFloat()
	{
		num();
		return (float) num_val;
	}

	public boolean toBool()
	{
		if(type==1)
			return st_val!=null && (st_val.trim().equalsIgnoreCase("true") || toFloat()!=0);

		num();
		return num_val!=0;
	}

	public byte[] toBytes()
	{
		if((convert & 64)==0)
		{
			String st = toString();
			// Bytes are derived from the text form in US-ASCII.
			bytes_val = st==null ? null : st.getBytes(StandardCharsets.US_ASCII);
			convert |= 64;
		}

		return bytes_val;
	}

	public boolean equals(Value v)
	{
		// Values of different types are never equal, even an int 1 and a float 1.0.
		if(v==null || v.getType()!=type)
			return false;

		switch(type)
		{
			case 1 : return Util.same(st_val, v.toString());
			case 8 : return toFloat()==v.toFloat();
			case 64 : return Arrays.equals(toBytes(), v.toBytes());
			default : return toInt()==v.toInt();
		}
	}

	// un WAtome est réutilisé par son WValue : on en fige une copie
	public Value toConstant()
	{
		if(!(this instanceof WAtome))
			return this;

		CAtome rep = new CAtome();
		rep.st_val = st_val;
		rep.num_val = num_val;
		rep.bytes_val = bytes_val;
		rep.type = type;
		rep.convert = convert;

		return rep;
	}
}
