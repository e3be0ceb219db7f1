/*
 * Defines the typed value model: static factories build atoms and booleans through the
 * implementation classes, and the base class answers every typed accessor with a neutral default
 * (0, false, null or ERROR_VALUE) that subclasses override for what they hold. Each array and hash
 * getter reads through get(int) or get(String) and then converts, so on a value that is neither, a
 * lookup yields ERROR_VALUE converted by Special, which keeps the base defaults. Special instances
 * stand for null, undefined and error and compare by type code alone.
 */
package selrevio.util.value;

import selrevio.util.value.implementation.CAtome;
import selrevio.util.value.implementation.CBoolValue;
import selrevio.util.value.implementation.CFloatValue;
import selrevio.util.value.implementation.CIntValue;
import selrevio.util.value.implementation.ValueParser;
import selrevio.util.value.implementation.WValue;

// valeur typée : atome (chaine, entier, booléen, flottant, octets), tableau ou hash
// type codes: 1 string, 2 int, 4 boolean, 8 float, 16 array, 32 hash, 64 bytes, -128 null
public abstract class Value implements ValueReader
{
	// constantes partagées (CBoolValue.TRUE/FALSE désignent les mêmes champs)
	public static final Value TRUE = new CBoolValue(true);
	public static final Value FALSE = new CBoolValue(false);
	public static final Value NULL_VALUE = new Special((byte) -128);
	public static final Value UNDEFINED_VALUE = new Special((byte) 0);
	public static final Value ERROR_VALUE = new Special((byte) -1);

	public static ValueWriter writer()
	{
		return new WValue();
	}

	public static Value parse(String desc)
	{
		return ValueParser.parse(desc);
	}

	public static Value i(int v)
	{
		return CIntValue.of(v);
	}

	public static Value f(float v)
	{
		return new CFloatValue(v);
	}

	public static Value s(String v)
	{
		return new CAtome(v);
	}

	public static Value b(boolean v)
	{
		// Reuses the two shared constants instead of building a new CBoolValue on each call.
		return v ? TRUE : FALSE;
	}

	public static Value bs(byte[] v)
	{
		return new CAtome(v);
	}

	public abstract byte getType();

	public abstract boolean equals(Value v);

	public boolean isAtome()
	{
		byte t = getType();
		// Only the five atom codes count, so arrays (16), hashes (32) and the Special values,
		// NULL_VALUE included, are not atoms.
		return t==1 || t==2 || t==4 || t==8 || t==64;
	}

	public boolean isArray()
	{
		return getType()==16;
	}

	public boolean isHash()
	{
		return getType()==32;
	}

	public String description()
	{
		return null;
	}

	// forme chaine, jamais null
	public String s()
	{
		String rep = toString();
		// toString defaults to null, so s() gives "" for Special values and for any subclass that
		// does not override toString.
		return rep==null ? "" : rep;
	}

	public String toString()
	{
		return null;
	}

	public int toInt()
	{
		return 0;
	}

	public boolean toBool()
	{
		return false;
	}

	public float toFloat()
	{
		return 0;
	}

	public byte[] toBytes()
	{
		return null;
	}

	// accès tableau
	public int size()
	{
		return 0;
	}

	public boolean exist(int p)
	{
		return false;
	}

	public Value get(int p)
	{
		// On a non-array this ERROR_VALUE keeps the base conversions, so getString(p) returns null
		// and getInt(p) returns 0.
		return ERROR_VALUE;
	}

	public String getString(int p)
	{
		return get(p).toString();
	}

	public int getInt(int p)
	{
		return get(p).toInt();
	}

	public boolean getBool(int p)
	{
		return get(p).toBool();
	}

	public float getFloat(int p)
	{
		return get(p).toFloat();
	}

	public byte[] getBytes(int p)
	{
		return get(p).toBytes();
	}

	// accès hash
	public Iterable<String> keys()
	{
		return null;
	}

	public boolean exist(String p)
	{
		return false;
	}

	public Value get(String p)
	{
		return ERROR_VALUE;
	}

	public String getString(String p)
	{
		return get(p).toString();
	}

	public int getInt(String p)
	{
		return get(p).toInt();
	}

	public boolean getBool(String p)
	{
		return get(p).toBool();
	}

	public float getFloat(String p)
	{
		return get(p).toFloat();
	}

	public byte[] getBytes(String p)
	{
		return get(p).toBytes();
	}

	// valeurs sans contenu : null, indéfinie, erreur
	static final class Special extends Value
	{
		final byte type;

		Special(byte t)
		{
			type = t;
		}

		public byte getType()
		{
			return type;
		}

		public boolean equals(Value v)
		{
			// A null argument equals only NULL_VALUE; otherwise only type codes are compared, so
			// any value of type -128 equals NULL_VALUE.
			if(v==null)
				return type==-128;

			return v.getType()==type;
		}

		public Value toConstant()
		{
			// Special values carry no content, so each is its own constant form.
			return this;
		}
	}
}
