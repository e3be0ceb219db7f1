package selrevio.ubiquity.space.alias;

/**
 * Aliases of a participant. A participant can have many aliases concurrently. The one with the
 * highest priority is the focused one.
 * 
 */
public interface WAlias extends RAlias {

	/** The aliases accessor for read only. */
	public RAlias reader();

	/**
	 * Give to the participant a new alias. By default the priority of the alias is 0.
	 * 
	 * @param alias
	 *            The alias name (not null).
	 * @return The code status for the action.<br>
	 *         Event.OK if the action is OK.<br>
	 *         Event.NOT_FOUND if the participant don't exist anymore.<br>
	 *         Event.EXIST if the alias already exist.<br>
	 *         Event.DENIED if the alias can't be set because this this alias is associated to
	 *         another participant and {@link WFriends#setIgnoreAlias(boolean)} is false.<br>
	 *         Event.FAIL if the action fail and it have to be retried later.
	 * @throws NullPointerException
	 *             If the alias name is null.
	 */
	public byte setAlias(String alias);

	/**
	 * Give to the participant a new alias.
	 * 
	 * @param alias
	 *            The alias name (not null).
	 * @param priority
	 *            The priority of the alias.
	 * @return The code status for the action.<br>
	 *         Event.OK if the action is OK.<br>
	 *         Event.NOT_FOUND if the participant don't exist anymore.<br>
	 *         Event.EXIST if the alias already exist.<br>
	 *         Event.DENIED if the alias can't be set because this this alias is associated to
	 *         another participant and {@link WFriends#setIgnoreAlias(boolean)} is false.<br>
	 *         Event.FAIL if the action fail and it have to be retried later.
	 * @throws NullPointerException
	 *             If the alias name is null.
	 */
	public byte setAlias(String alias, int priority);

	/**
	 * Remove an alias from the participant.
	 * 
	 * @param alias
	 *            The alias name (not null).
	 * @return The code status for the action.<br>
	 *         Event.OK if the action is OK.<br>
	 *         Event.NOT_FOUND if the alias don't exist.<br>
	 *         Event.FAIL if the action fail and it have to be retried later.<br>
	 *         WARNING if it can't remove the own identifier of the participant.
	 * @throws NullPointerException
	 *             If the alias name is null.
	 */
	public byte removeAlias(String alias);

}
