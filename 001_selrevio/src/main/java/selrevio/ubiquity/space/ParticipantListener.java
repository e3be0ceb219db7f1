/*
 * Receives notice when a participant is added or removed.
 */
package selrevio.ubiquity.space;

public interface ParticipantListener {
	void participantAdded(Participant rbody);

	void participantRemoved(Participant rbody);
}
