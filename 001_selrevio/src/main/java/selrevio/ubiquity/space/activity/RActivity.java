/*
 * Read-only activity data for one participant. Each attribute can be read by index, with
 * nbActivities giving the count, or by activity name, which haveActivity can check first.
 */
package selrevio.ubiquity.space.activity;

import selrevio.ubiquity.space.Participant;

public interface RActivity {
	
	Participant participant();
	
	//Read
	int nbActivities();
	String activityName(int i);
	byte activityStatus(int i);
	byte activityMode(int i);
	int activityProgressMax(int i);
	int activityProgressStep(int i);
	
	boolean haveActivity(String activity);
	byte activityStatus(String activity);
	byte activityMode(String activity);
	int activityProgressMax(String activity);
	int activityProgressStep(String activity);
	
	void addListener(ActivityListener listener);
	void removeListener(ActivityListener listener);
}
