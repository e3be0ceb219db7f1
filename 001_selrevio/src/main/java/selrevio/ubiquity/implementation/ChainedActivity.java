/*
 * Pairs an argument Value with a due time.
 */
package selrevio.ubiquity.implementation;

import selrevio.util.value.Value;

class ChainedActivity {

	Value args;
	long date;

	public ChainedActivity(Value v, long delay) {
		if (delay > 0) {
			date = System.currentTimeMillis() + delay;
		} else {
			// A delay of zero or less stores 0, not a timestamp.
			date = 0;
		}
		args = v;
	}
}
