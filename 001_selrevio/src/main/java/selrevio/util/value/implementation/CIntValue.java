/*
 * Constant integer atom of type 2. The of method returns one shared instance for each value from 0
 * to 255 and a new object otherwise.
 */
package selrevio.util.value.implementation;

// entier constant ; les petites valeurs sont partagées
public class CIntValue extends CAtome
{
	static final CIntValue[] small = new CIntValue[256];

	static
	{
		for(int i=0; i<small.length; i++)
			small[i] = new CIntValue(i);
	}

	protected CIntValue(int val)
	{
		num_val = val;
		type = 2;
		convert = type;
	}

	public static CIntValue of(int val)
	{
		if(val>=0 && val<small.length)
			return small[val];

		return new CIntValue(val);
	}
}
