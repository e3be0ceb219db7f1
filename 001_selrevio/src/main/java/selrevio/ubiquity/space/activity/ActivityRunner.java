/*
 * Runs a named activity for an avatar and reports progress through the given flag.
 */
package selrevio.ubiquity.space.activity;

import selrevio.ubiquity.space.Avatar;
import selrevio.util.value.Value;

public interface ActivityRunner {
	public void action(Avatar avatar,String activity,Value parameter,ProgressFlag flag);
}
