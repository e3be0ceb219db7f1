package selrevio.ubiquity.space.skill;

/**
 * Skills of a participant. A participant can have many skills concurrently.
 * 
 */
public interface WSkill extends RSkill {

	/** The skills accessor for read only. */
	public RSkill reader();

	/**
	 * Add a skill to the participant.
	 * 
	 * @param skill
	 *            The skill name (not null).
	 * @return The code status for the action.<br>
	 *         Event.OK if the action is OK.<br>
	 *         Event.NOT_FOUND if the participant don't exist anymore.<br>
	 *         Event.EXIST if the skill already exist.<br>
	 *         Event.FAIL if the action fail and it have to be retried later.
	 * @throws NullPointerException
	 *             If the skill name is null.
	 */
	public byte add(String skill);

	/**
	 * Remove a skill from the participant.
	 * 
	 * @param skill
	 *            The skill name (not null).
	 * @return The code status for the action.<br>
	 *         Event.OK if the action is OK.<br>
	 *         Event.NOT_FOUND if the skill don't exist.<br>
	 *         Event.FAIL if the action fail and it have to be retried later.
	 * @throws NullPointerException
	 *             If the skill name is null.
	 */
	public byte remove(String skill);

}
