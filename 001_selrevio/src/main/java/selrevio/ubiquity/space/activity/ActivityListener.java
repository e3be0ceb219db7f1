/*
 * Callbacks for activity changes on a participant, covering additions, removals, and mode, status
 * and progress changes.
 */
package selrevio.ubiquity.space.activity;

import selrevio.ubiquity.space.Participant;

public interface ActivityListener {
	
	void activityAdded(Participant participant, String activity);

	void activityRemoved(Participant participant, String activity);

	void activityModeChange(Participant participant, String activity,byte old_mode, byte new_mode);

	void activityStatusChange(Participant participant, String activity,byte old_status, byte new_status);

	/**
	 * Receives the same two ints as ProgressFlag.setProgress.
	 */
	void activityProgressChange(Participant participant, String activity, int progress, int on);

}
