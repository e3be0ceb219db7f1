/*
 * Writable activity interface. set and remove register runners under a name, run, repeat, chain
 * and cancel act on them, and every one returns a byte.
 */
package selrevio.ubiquity.space.activity;

import selrevio.util.value.Value;

public interface WActivity extends RActivity {
	
	RActivity reader();
	
	byte set(String activity,ActivityRunner runner);
	byte remove(String activity);
	
	byte run(String activity,Value parameter,long wait);
	byte repeat(String activity,Value parameter,long wait,long time_repeat);
	byte chain(String activity,Value parameter,long wait);
	byte cancel(String activity);
	
}
