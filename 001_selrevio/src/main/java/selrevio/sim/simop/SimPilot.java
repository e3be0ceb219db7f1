/*
 * Declares how a simulation is controlled and observed: getProcessState reports a state code,
 * observers receive event codes, initializers and observers are registered here, and start, reset,
 * stop and pause drive the run. The two code sets are separate. Each command returns a boolean.
 */
package selrevio.sim.simop;

import selrevio.sim.SimInitializer;
import selrevio.sim.SimObserver;

public interface SimPilot
{
  // codes_state de la simulation

  public static final int OFF = 1;
  public static final int INITIALIZING = 2;
  public static final int IN_RUN = 3;
  public static final int PAUSE_PLANNED = 4;
  public static final int PAUSED = 5;
  public static final int RESUMED = 6;
  public static final int STOPPED = 7;
  public static final int ENDED = 8;
  // codes des évènements de la simulation
  public static final int SIM_INIT = 1;
  public static final int SIM_START = 2;
  public static final int SIM_PAUSE = 3;
  public static final int SIM_RESUME = 4;
  public static final int SIM_STOP = 5;
  public static final int SIM_END = 6;
  public static final int SIM_RESET = 7;
  /**
   * Cycle codes start at 10, apart from the lifecycle event codes. SimControlBar ignores them when
   * it refreshes its buttons.
   */
  public static final int BEGIN_CYCLE = 10;
  public static final int END_CYCLE = 11;

  public String getName();

  /**
   * Interroge l'état de la simulation
   *
   * @return
   */
  public int getProcessState();

  public void addInitializer(SimInitializer ini);

  public boolean removeInitializer(SimInitializer ini);

  public void addSimObserver(SimObserver sim_obs);

  public boolean removeSimObserver(SimObserver sim_obs);

  // lancement de la simulation
  public boolean start();

  public boolean reset();

  public boolean stop();

  public boolean pause();

}
