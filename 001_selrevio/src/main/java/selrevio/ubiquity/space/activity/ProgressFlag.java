/*
 * A runner uses it to report progress and to poll for cancellation.
 */
package selrevio.ubiquity.space.activity;

public interface ProgressFlag {
	public void setProgress(int progression,int on);
	
	public boolean is_cancel();
}
