/*
 * Describes one member of a Space. It gives the member's ids and locality, its Spot, ordering
 * checks against another participant, and read accessors for its skills, state, aliases and
 * activities. Listeners registered here use ParticipantListener.
 */
package selrevio.ubiquity.space;

import selrevio.hubudp.Spot;
import selrevio.ubiquity.space.activity.RActivity;
import selrevio.ubiquity.space.alias.RAlias;
import selrevio.ubiquity.space.skill.RSkill;
import selrevio.ubiquity.space.state.RState;

public interface Participant {

	Space getSpace();
	Space getSpace(String namespace);
	
	boolean exist();
	
	boolean ordoredBefore(Participant another);
	boolean ordoredAfter(Participant another);

	String localId();
	String fullId();

	boolean isLocal();

	Spot spot();

	RSkill getSkill();
	RState getState();
	RAlias getAlias();
	RActivity getActivity();
	
	void addListener(ParticipantListener listener);
	void removeListener(ParticipantListener listener);
}
