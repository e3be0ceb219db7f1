/*
 * Mutable parse cursor holding the current position, a sticky error flag and the terminating
 * character.
 */
package selrevio.util.value.implementation;

// curseur de ValueParser
public class PosPointer
{
	public int pos = 0;
	public boolean error = false;
	public char end_char = 0;

	public PosPointer inc()
	{
		pos++;
		return this;
	}

	public void error()
	{
		error = true;
	}
}
