/*
 * Wraps an Activity and exposes it only through the RActivity interface. Every query and listener
 * call is forwarded unchanged to the wrapped object, so results and events are always the wrapped
 * Activity's own. Each activity query comes in two overloads, one taking an index and one taking
 * an activity name.
 */
package selrevio.ubiquity.implementation;

import selrevio.ubiquity.space.Participant;
import selrevio.ubiquity.space.activity.ActivityListener;
import selrevio.ubiquity.space.activity.RActivity;

class ActivityProxyReader implements RActivity {
  /**
   * Set once by the constructor and never replaced, so this view follows the same Activity for its
   * whole life.
   */
  Activity kernel;
  
  /**
   * No null check here, so a null k fails only later, on the first forwarded call.
   */
  public ActivityProxyReader(Activity k) {
    kernel=k;
  }
  
  public Participant participant() {
    return kernel.participant();
  }
  
  public int nbActivities() {
    return kernel.nbActivities();
  }

  public String activityName(int num) {
    return kernel.activityName(num);
  }

  public byte activityStatus(int num) {
    return kernel.activityStatus(num);
  }

  public byte activityMode(int num) {
    return kernel.activityMode(num);
  }

  public int activityProgressMax(int num) {
    return kernel.activityProgressMax(num);
  }

  public int activityProgressStep(int num) {
    return kernel.activityProgressStep(num);
  }

  public boolean haveActivity(String activity) {
    return kernel.haveActivity(activity);
  }

  public byte activityStatus(String activity) {
    return kernel.activityStatus(activity);
  }

  public byte activityMode(String activity) {
    return kernel.activityMode(activity);
  }

  public int activityProgressMax(String activity) {
    return kernel.activityProgressMax(activity);
  }

  public int activityProgressStep(String activity) {
    return kernel.activityProgressStep(activity);
  }

  /**
   * Listeners are registered on the wrapped Activity itself, so the same listener object must be
   * passed to removeListener.
   */
  public void addListener(ActivityListener sl) {
    kernel.addListener(sl);
  }
  
  public void removeListener(ActivityListener sl) {
    kernel.removeListener(sl);
  }

}
