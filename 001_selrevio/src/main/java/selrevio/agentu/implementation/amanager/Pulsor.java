/*
 * An abstract timed pulse bound to an agent: subclasses schedule firing through startOrResume and
 * pause, and each firing that passes the optional time filter increments the counter and runs the
 * agent's behavior with this pulse. The pulse must be linked to an ExistingAgentU before it fires,
 * or before cancel(true), since both dereference eau.
 */
package selrevio.agentu.implementation.amanager;

import selrevio.util.time.Pulse;
import selrevio.util.time.TimeFilter;

public abstract class Pulsor implements Pulse
{
	protected String label;
	protected ExistingAgentU eau;
	protected boolean active;
	protected boolean resume_reset;
	protected long delay;
	protected long periode;
	int compteur;
	TimeFilter time_filter;
	
	public Pulsor(String vlabel,long vdelay,long vperiode,boolean fireUptodate_or_resetOnResume)
	{
		label=vlabel;
		active=true;
		// Negative delay or period is clamped to 0, and a period of 0 makes isLoop false, so -5
		// and 0 behave alike.
		delay=(vdelay>0)?vdelay:0;
		periode=(vperiode>0)?vperiode:0;
		resume_reset=fireUptodate_or_resetOnResume;
		compteur=0;
		time_filter=null;
	}
	
	@Override
	public boolean is(String vlabel)
	{

		if(label==null)
		{
			if(vlabel==null){return true;}
			else{return false;}
		}
		else{return label.equals(vlabel);}
	}
	
	@Override
	public String label(){return label;}
	
	@Override
	public boolean isLoop()
	{
		if(periode>0){return true;}
		else{return false;}
	}
	
	@Override
	public boolean isActive(){return active;}
	@Override
	public int count(){return compteur;}
	@Override
	public boolean cancel(){return cancel(true);}
	
	@Override
	public void setFilter(TimeFilter tf){time_filter=tf;}
	
	protected void lingToExistingAgentU(ExistingAgentU viau)
	{
		eau=viau;
		eau.addPulsor(this);
	}
	
	protected void pulseBehavior(long tc)
	{
		// A null filter lets every firing through; otherwise a rejected time neither counts nor
		// calls the behavior.
		if(time_filter==null || time_filter.validTime(tc))
		{
			compteur++;
			eau.agent.behavior(eau.aud,this);
		}
	}
	
	public boolean cancel(boolean call_remove_pulsor_if_cancel)
	{
		// remove only succeeds while active, so a second cancel returns false and does not remove
		// the pulse from the agent again.
		if(remove())
		{
			if(call_remove_pulsor_if_cancel)eau.removePulsor(this);
			return true;
		}
		
		return false;
	}
	
	protected abstract boolean startOrResume(boolean resume);
	protected abstract void pause();
	
	protected boolean remove()
	{
		if(active)
		{
			active=false;
			return true;
		}
		
		return false;
	}
}
