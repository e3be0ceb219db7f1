/*
 * Callback contract taking a spot map, a target and a notify flag.
 */
package selrevio.hubudp.implementation.local;

public interface TargetFinder {
	
	void targetInMap(SpotMap map, Target target, boolean notify);

}
