package selrevio.ubiquity.space.skill;

import selrevio.ubiquity.space.Participant;

/**
 * Skills of a participant. A participant can have many skills concurrently.
 * 
 */
public interface RSkill {

	/** Get the target participant. The participant is immutable. */
	public Participant participant();

	/** Get the number of skills. */
	public int nbSkills();

	/**
	 * Get the name of the nth skill.
	 * 
	 * @param n
	 *            The skill index starting at 0.
	 */
	public String skillName(int n);

	/**
	 * If a skill name exist.
	 * 
	 * @param skill
	 *            The skill name (not null).
	 */
	public boolean haveSkill(String skill);

	/** Add a listener for the skills of the participant. */
	public void addListener(SkillListener l);

	/** Remove a listener for the skills of the participant. */
	public void removeListener(SkillListener l);

}
