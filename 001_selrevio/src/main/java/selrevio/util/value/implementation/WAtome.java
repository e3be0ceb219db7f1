/*
 * Provides a mutable atom: each set overload stores its value in the matching CAtome field and
 * sets both type and convert to the code listed above the class. One instance can therefore be
 * retyped at will. Booleans are stored as 1 or 0 in num_val, and byte arrays are cloned, so later
 * changes to the caller's array do not reach the atom.
 */
package selrevio.util.value.implementation;

// type codes: 1 string, 2 int, 4 boolean, 8 float, 64 bytes
public class WAtome extends CAtome
{
	public WAtome set(String val)
	{
		st_val = val;

		type = 1;
		convert = type;

		return this;
	}

	public WAtome set(int val)
	{
		num_val = val;

		type = 2;
		convert = type;

		return this;
	}

	public WAtome set(float val)
	{
		num_val = val;

		type = 8;
		convert = type;

		return this;
	}

	public WAtome set(boolean val)
	{
		num_val = val ? 1 : 0;

		type = 4;
		convert = type;

		return this;
	}

	public WAtome set(byte[] val)
	{
		bytes_val = (val==null ? null : val.clone());

		type = 64;
		convert = type;

		return this;
	}
}
