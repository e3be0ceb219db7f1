/*
 * Mutable record for one named activity, holding its runner, status and mode, progress counters
 * and an optional planning entry.
 */
package selrevio.ubiquity.implementation;

import selrevio.ubiquity.Ubiquity;
import selrevio.ubiquity.space.activity.ActivityRunner;

class ActivityValue {
  public String         name;
  public int            status;
  public int            mode;
  public int            progressMax;
  public int            progressStep;
  public ActivityRunner runner;
  public PlannedActivity planning;
  
  /**
   * A new value starts as NOT_RUN with mode NONE, zero progress and no planning.
   */
  public ActivityValue(String n,ActivityRunner r) {
    name        =n;
    runner      =r;
    status      =Ubiquity.NOT_RUN;
    mode         =Ubiquity.NONE;
    progressMax  =0;
    progressStep =0;
    planning     =null;
  }
}
