package selrevio.sim.venv;

import selrevio.sim.VirtualEnv;
import selrevio.sim.simop.RunSimOperation;
import selrevio.sim.simop.SimPilot;
import selrevio.sim.simop.StartSimOperation;

/**
 * 
 * Allow to add a max speed to the simulation.
 * This can be do by add a latence between each cycle to force simulation to perform at a slow rythm.  
 * 
 *
 */
public class Trotter implements VirtualEnv {
  long  p_fixe;
  long  v_old_tc;
  long  r_old_tc;
  
  public Trotter(long pause_fixe) {
    p_fixe  =pause_fixe;
  }
  
  @Override
  public void start(SimPilot sim_pilot,StartSimOperation ssop) {
    if (p_fixe==0) {
      v_old_tc=ssop.curTime();
      r_old_tc=System.currentTimeMillis();
    }
  }

  @Override
  public void stop(SimPilot sim_pilot) {}

  @Override
  public long candidateNextTime(SimPilot sim_pilot,StartSimOperation ssop,RunSimOperation rsop, long previous_tc, long next_tc) {
    return 0;
  }

  @Override
  public boolean initializeNextTime(SimPilot sim_pilot,StartSimOperation ssop,RunSimOperation rsop, long previous_tc, long cur_tc) {
    if (p_fixe>0) {
      try{ Thread.sleep(p_fixe); }catch (Exception e) {}
    }
    return false;
  }
}
