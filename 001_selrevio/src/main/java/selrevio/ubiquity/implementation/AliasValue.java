/*
 * Mutable holder pairing a name with an integer priority.
 */
package selrevio.ubiquity.implementation;

class AliasValue {

	public String name;
	public int priority;

	public AliasValue(String n, int p) {
		name = n;
		priority = p;
	}
}
