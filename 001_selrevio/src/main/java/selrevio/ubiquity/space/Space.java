/*
 * Names a shared space identified by nameSpace(). It creates Avatars, looks up participants by id,
 * and accepts space-wide listeners for participant, alias, skill, state and activity events.
 * FullParticipantListener implements all of these listener types, so a single instance can be
 * passed to every add method.
 */
package selrevio.ubiquity.space;

import selrevio.ubiquity.space.activity.ActivityListener;
import selrevio.ubiquity.space.alias.AliasListener;
import selrevio.ubiquity.space.skill.SkillListener;
import selrevio.ubiquity.space.state.StateListener;

public interface Space {

	String nameSpace();
	boolean havePassword();
	
	/**
	 * The no-argument form takes no id, while the second form receives one from the caller.
	 */
	Avatar newAvatar();
	Avatar newAvatar(String id);
	
	Participant getParticipant(String id);
	
	void addParticipantListener(ParticipantListener listener);
	void removeParticipantListener(ParticipantListener listener);
	
	void addAliasListener(AliasListener listener);
	void removeAliasListener(AliasListener listener);
	
	void addSkillListener(SkillListener listener);
	void removeSkillListener(SkillListener listener);
	
	void addStateListener(StateListener listener);
	void removeStateListener(StateListener listener);
	
	void addActivityListener(ActivityListener listener);
	void removeActivityListener(ActivityListener listener);
}
