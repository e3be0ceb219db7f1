/*
 * Declares the writable form of a Value through overloads that set the whole value, append, change
 * or remove by position, and change or remove by the string etq. Every method returns a
 * ValueWriter, so calls can be chained on one object.
 */
package selrevio.util.value;

// valeur modifiable ; toConstant() en donne une copie figée
public abstract class ValueWriter extends Value
{
	public abstract ValueWriter set(String val);
	public abstract ValueWriter set(int val);
	public abstract ValueWriter set(float val);
	public abstract ValueWriter set(byte[] val);
	public abstract ValueWriter set(boolean val);

	/**
	 * The add overloads take the same kinds as set, plus a whole Value.
	 */
	public abstract ValueWriter add(Value val);
	public abstract ValueWriter add(String val);
	public abstract ValueWriter add(int val);
	public abstract ValueWriter add(float val);
	public abstract ValueWriter add(byte[] val);
	public abstract ValueWriter add(boolean val);

	/**
	 * Positional overloads take the index pos before the new content.
	 */
	public abstract ValueWriter set(int pos, Value val);
	public abstract ValueWriter set(int pos, String val);
	public abstract ValueWriter set(int pos, int val);
	public abstract ValueWriter set(int pos, float val);
	public abstract ValueWriter set(int pos, byte[] val);
	public abstract ValueWriter set(int pos, boolean val);
	public abstract ValueWriter remove(int pos);
	public abstract ValueWriter removeAll();

	public abstract ValueWriter set(String etq, Value val);
	public abstract ValueWriter set(String etq, String val);
	public abstract ValueWriter set(String etq, int val);
	public abstract ValueWriter set(String etq, float val);
	public abstract ValueWriter set(String etq, byte[] val);
	public abstract ValueWriter set(String etq, boolean val);
	public abstract ValueWriter remove(String etq);
}
