package selrevio.ubiquity.space.alias;

import selrevio.ubiquity.space.Participant;

/**
 * Aliases of a participant. A participant can have many aliases concurrently. The one with the
 * highest priority is the focused one.
 * 
 */
public interface RAlias {

	/** Get the target participant. The participant is immutable. */
	public Participant participant();

	/** Get the number of aliases. */
	public int nbAlias();

	/**
	 * Get the name of the nth alias.
	 * 
	 * @param n
	 *            The alias index starting at 0.
	 */
	public String aliasName(int n);

	/**
	 * Get the priority of the nth alias.
	 * 
	 * @param n
	 *            The alias index starting at 0.
	 */
	public int aliasPriority(int n);

	/**
	 * If a alias name exist.
	 * 
	 * @param alias
	 *            The alias name (not null).
	 */
	public boolean haveAlias(String alias);

	/**
	 * Get the priority of a alias.
	 * 
	 * @param alias
	 *            The alias name (not null).
	 * @return The priority or -1 if the alias don't exist.
	 */
	public int priority(String alias);

	/**
	 * If a alias has the focus.
	 * 
	 * @param alias
	 *            The alias name (not null).
	 * @return False if it haven't or if the alias don't exist.
	 */
	public boolean haveFocus(String alias);

	/** Add a listener for the alias of the participant. */
	public void addListener(AliasListener l);

	/** Remove a listener for the alias of the participant. */
	public void removeListener(AliasListener l);

}
