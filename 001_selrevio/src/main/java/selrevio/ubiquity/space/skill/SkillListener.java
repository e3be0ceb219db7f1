package selrevio.ubiquity.space.skill;

import selrevio.ubiquity.space.Participant;

/**
 * This listener permits to run code when the skill of a participant change.
 * 
 */
public interface SkillListener {

	/**
	 * The participant have now this skill.
	 * 
	 * @param p
	 *            The target participant.
	 * @param skill
	 *            The skill name (not null).
	 */
	public void skillAdded(Participant p, String skill);

	/**
	 * The participant don't have now this skill.
	 * 
	 * @param p
	 *            The target participant.
	 * @param skill
	 *            The skill name (not null).
	 */
	public void skillRemoved(Participant p, String skill);

}
