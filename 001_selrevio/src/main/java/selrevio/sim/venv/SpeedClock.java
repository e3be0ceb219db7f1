/*
 * Paces simulated time against the wall clock, with speed as a percentage: 100 keeps real time and
 * 200 runs twice as fast. start records both clocks. Each initializeNextTime turns the simulated
 * step into real milliseconds, carries small remainders forward and blocks in wait on larger ones.
 * setSpeed and unlockSpeedClock can wake that wait through the shared monitor.
 */
package selrevio.sim.venv;

import selrevio.sim.VirtualEnv;
import selrevio.sim.simop.RunSimOperation;
import selrevio.sim.simop.SimPilot;
import selrevio.sim.simop.StartSimOperation;

public class SpeedClock implements VirtualEnv {
  int    speed=100;
  int    delta_speed=0;
  long   v_old_tc;
  long   r_old_tc;
  double acc_delta_reel=0;
  boolean resync=false; // après pause/arrêt : repartir de l'heure réelle de la reprise
  
  synchronized public void unlockSpeedClock() {
    delta_speed=0;
    resync=true;
    this.notify();
  }
  
  synchronized public void setSpeed(int vspeed) {
    if (vspeed!=speed) {
      delta_speed+=(vspeed-speed);
      speed=vspeed;
      if (delta_speed>5) this.notify();
    }
  }
  
  @Override
  public void start(SimPilot sim_pilot, StartSimOperation ssop) {
    v_old_tc=ssop.curTime();
    r_old_tc=System.currentTimeMillis();
  }

  @Override
  public void stop(SimPilot sim_pilot) {}

  @Override
  public long candidateNextTime(SimPilot sim_pilot, StartSimOperation ssop, RunSimOperation rsop, long previous_tc, long next_tc) {
    return 0;
  }

  @Override
  synchronized public boolean initializeNextTime(SimPilot sim_pilot, StartSimOperation ssop, RunSimOperation rsop, long previous_tc, long cur_tc) {
    if (resync) { resync=false; r_old_tc=System.currentTimeMillis(); acc_delta_reel=0; }
    long   delta_simu=cur_tc-v_old_tc;
    v_old_tc=cur_tc;
    // Real milliseconds owed for this step: 50 simulated units at speed 200 give 50/200*100 = 25
    // ms.
    double delta_reel=(((double)delta_simu)/speed)*100; 
    long   r_new_tc=System.currentTimeMillis();
    delta_reel=(delta_reel-(r_new_tc-r_old_tc))+acc_delta_reel;
    // Below 20 ms nothing waits, and the debt is carried into the next step. It goes negative when
    // real time ran ahead.
    if (delta_reel<20.0) {
      r_old_tc=r_new_tc;
      acc_delta_reel=delta_reel;
    }
    else {
      while(delta_reel>=20.0) {
        delta_speed=0;
        acc_delta_reel=0;
        try{wait((int)delta_reel);}catch(Exception e) {}
        r_old_tc=System.currentTimeMillis();
        // Remaining debt minus the time actually waited, rescaled from the old speed
        // (speed-delta_speed) to the new one. Going from 100 to 200 gives delta_speed 100 and a
        // factor of 100/200, so 40 ms left becomes 20.
        delta_reel=((delta_reel-(r_old_tc-r_new_tc))*((double)(speed-delta_speed)/speed));
        r_new_tc=r_old_tc;
        // A wake with no speed change ends the step even if debt remains; unlockSpeedClock forces
        // this by zeroing delta_speed.
        if (delta_speed==0) return false;
      }
    }
    return false;
  }
}
