package selrevio.ubiquity.space.alias;

import selrevio.ubiquity.space.Participant;

/**
 * This listener permits to run code when the alias of a participant change. The priority and
 * possession of the alias can be read too.
 */
public interface AliasListener {

	/**
	 * The participant have now this alias.
	 * 
	 * @param p
	 *            The target participant.
	 * @param alias
	 *            The alias name (not null).
	 * @param priority
	 *            The alias priority.
	 */
	public void aliasAdded(Participant p, String alias, int priority);

	/**
	 * The participant don't have now this alias.
	 * 
	 * @param p
	 *            The target participant.
	 * @param alias
	 *            The alias name (not null).
	 * @param priority
	 *            The current alias priority. Maybe -1 if the alias have already been removed.
	 */
	public void aliasRemoved(Participant p, String alias, int priority);

	/**
	 * The priority of the alias of the participant have changed.
	 * 
	 * @param p
	 *            The target participant.
	 * @param alias
	 *            The alias name (not null).
	 * @param oldPriority
	 *            The old alias priority.
	 * @param newPriority
	 *            The new alias priority.
	 */
	public void aliasPriorityChange(Participant p, String alias, int oldPriority, int newPriority);

	/**
	 * The focus of the alias of the participant have changed. If the focus is lost maybe another
	 * participant will get it.
	 * 
	 * @param p
	 *            The target participant.
	 * @param alias
	 *            The alias name (not null).
	 * @param oldFocus
	 *            The old alias focus.
	 * @param newFocus
	 *            The new alias focus.
	 */
	public void aliasFocusChange(Participant p, String alias, boolean oldFocus, boolean newFocus);

}
