package selrevio.ubiquity.implementation;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import selrevio.hubudp.Spot;
import selrevio.ubiquity.space.Participant;
import selrevio.ubiquity.space.ParticipantListener;
import selrevio.ubiquity.space.Space;
import selrevio.ubiquity.space.skill.SkillListener;

/////////////////////////////////////////////////////////////////////////////////
/////////////////////////////////////////////////////////////////////////////////

public abstract class Node {

	// //////////////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////

	protected ImplSpace space;

	String id_space;

	/** ids of all participants of this node */
	Vector<String> participantsId;
	
	/** all participants of this node indexed by their id */
	Map<String, ImplParticipant> allParticipants;

	/////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////

	protected Node(final ImplSpace vspace, final String vid_space) {
		// Both collections are created here and never reassigned, so they are never null.
		space = vspace;
		id_space = vid_space;
		participantsId = new Vector<String>();
		allParticipants = new HashMap<String, ImplParticipant>();
	}

	/////////////////////////////////////////////////////////////////////////////////
	// ABSTRACT

	public Space getSpace() {
		return space;
	}

	/**
	 * Abstract method for IdGlobal access
	 */
	public abstract String getId();

	/**
	 * abstract method for the life state of the hybrid module
	 */
	public abstract boolean isUp();

	/**
	 * abstract method for the Spot access of the hybrid module
	 */
	public abstract Spot spot();

	public abstract boolean isLocal();

	/////////////////////////////////////////////////////////////////////////////////
	// LOCAL & DISTANT

	public int nbParticipant() {
		// The count comes from the id list, which add and delete keep in step with the map under
		// the map's lock.
		return participantsId.size();
	}

	/**
	 * @param local_id
	 */
	public boolean existParticipant(final String local_id) {
		return allParticipants.containsKey(local_id);
	}

	/**
	 * @param local_id participant unique id in this space
	 */
	public ImplParticipant getParticipant(final String local_id) {
		return allParticipants.get(local_id);
	}

	/////////////////////////////////////////////////////////////////////////////////
	// SUBTOOLS

	protected synchronized void addParticipant(final ImplParticipant participant) {
		synchronized(allParticipants) {
			// Both collections are updated under one lock. Listeners are notified after the lock
			// is released.
			participantsId.add(participant.localId);
			allParticipants.put(participant.localId, participant);
		}
		space.notifyAddParticipant(participant);
	}
	
	/**
	 * @return 1 if the participant was removed, 0 if it was already removed
	 */
	protected byte internalDeleteParticipant(final ImplParticipant p, final boolean removeInList) {
		// remove() returns false on a second call. Notification and list removal then happen once
		// only, and 0 is returned.
		if (p.remove()) {
			space.notifyRemoveParticipant(p);
			// With removeInList false, the participant stays in both collections after removal.
			if (removeInList) synchronized(allParticipants) {
				// The id list is touched only when the map actually held the participant.
				if( allParticipants.remove(p.localId()) != null ){
					participantsId.remove(p.localId());
				}
			} 
			return 1;
		} else return 0;
	}

	/////////////////////////////////////////////////////////////////////////////////
	// NOTIFY_LOCAL
	
	protected void fireAllExistParticipant(final ParticipantListener ial) {
		synchronized( allParticipants ) {
			for (Participant p : allParticipants.values()) {
				// The listener is called directly, while the map lock is held.
				ial.participantAdded(p);
			}
		}
		
	}

	protected void fireAllExistSkill(final SkillListener sl) {
		synchronized( allParticipants ) {
			// Participants that never created a skill tool are skipped.
			for (ImplParticipant p : allParticipants.values()) if (p.skill != null) p.skill.fireAllExistSkill(sl);
		}
	}

}
