/*
 * Drives an agent's timed pulses with Pulse objects scheduled on the simulation context's clock.
 * next_pulse holds the time the next pulse is due, so that after pause the pulse can be
 * rescheduled with only the remaining delay. run updates next_pulse and calls pulseBehavior only
 * while the pulsor is active and the agent is in RUN; one-shot pulsors (periode 0) cancel
 * themselves after any firing.
 */
package selrevio.sim.implementation.simamanager;

import selrevio.agentu.AgentU;
import selrevio.agentu.implementation.amanager.ExistingAgentU;
import selrevio.agentu.implementation.amanager.Pulsor;
import selrevio.sim.implementation.SimContext;
import selrevio.util.time.Pulse;
import selrevio.util.time.temporality.PulseTarget;

public class SimPulsor extends Pulsor implements PulseTarget {
	
	SimContext scontext;
	Pulse sim_pulse;
	long next_pulse;

	public SimPulsor(SimContext vscontext,ExistingAgentU viau,String vlabel,long vdelay,long vperiode,boolean fireUptodate_or_resetOnResume) {
		super(vlabel,vdelay,vperiode,fireUptodate_or_resetOnResume);
		scontext=vscontext;
		sim_pulse=null;
		// The first pulse is due delay after creation, measured on the simulation clock.
		next_pulse=scontext.curTime()+vdelay;
		lingToExistingAgentU(viau);
	} //..ctor
	


	@Override
	protected void pause() {
		// Drops the scheduled pulse but keeps next_pulse, which startOrResume uses to compute the
		// remaining delay.
		if (sim_pulse!=null) {
			sim_pulse.cancel();
			sim_pulse=null;
		} //..if (sim_pulse
	} //..pause
	
	
	
	@Override
	protected boolean startOrResume(boolean call_remove_pulsor_if_cancel) {
		if (!active)
			return false;
		if (sim_pulse!=null)
			return true;

		long cur_time=scontext.curTime();

		
		if (periode==0) {
			// A one-shot pulse whose due time has passed is cancelled instead of fired late unless
			// resume_reset is set. For example, next_pulse 100 at time 120 cancels, while at time
			// 80 it is scheduled 20 later.
			if (!resume_reset) {
				if (cur_time>next_pulse) {
					cancel(call_remove_pulsor_if_cancel);
					return false;
				}
			} 
			
			long ddelay=next_pulse-cur_time;
			if (ddelay<=0)
				ddelay=0;
			sim_pulse=scontext.newPulse(this,label,ddelay);
		} else {
			long ddelay;
			// A periodic pulse restarts with the full delay when resume_reset is set; otherwise it
			// waits only the remaining time, clamped to 0.
			if (resume_reset)
				ddelay=delay;
			else {
				ddelay=next_pulse-cur_time;
				if (ddelay<0)
					ddelay=0;
			}
			sim_pulse=scontext.newPulse(this,label,ddelay,periode);
		} //..else		
		return true;
	} //..startOrResume


	@Override
	protected boolean remove() {
		if (super.remove()) {
			if (sim_pulse!=null) {
				sim_pulse.cancel();
				sim_pulse=null;
			}
			next_pulse=0;
			return true;
		} //..if (super.remove())	
		return false;
	} //..remove
	

	@Override
	public void run(Pulse pulse) {
		if (active && eau.getState()==AgentU.RUN){
			long tc=scontext.curTime();
			if (periode>0)
				next_pulse=tc+periode;
			else
				next_pulse=0;
			pulseBehavior(tc);
		}

		// A one-shot pulse is cancelled even when the agent was not in RUN and pulseBehavior did
		// not run.
		if (!active || periode==0)
			cancel(true);
	} //..run

} //..SimPulsor
