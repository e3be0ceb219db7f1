/*
 * Constant float atom of type 8, with its numeric form already cached.
 */
package selrevio.util.value.implementation;

public class CFloatValue extends CAtome
{
	public CFloatValue(float val)
	{
		num_val = val;
		type = 8;
		convert = type;
	}
}
