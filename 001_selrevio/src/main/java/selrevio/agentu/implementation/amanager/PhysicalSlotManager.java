/*
 * Manages one physical slot: an ordered list of plug rules with small byte ids, and at most one
 * device plugged through the highest-ranked rule that matches it. Adding, removing or reordering
 * rules under the irules lock can replug the slot, using devices the run context finds for a rule.
 * The perform methods offer new devices to the rules. As the Monitor of the plugged device, it
 * passes state and sensor values to the agent, depending on the agent state.
 */
package selrevio.agentu.implementation.amanager;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Element;

import selrevio.agentu.AgentU;
import selrevio.agentu.PhysicalPlugRule;
import selrevio.agentu.PhysicalSpecif;
import selrevio.hubudp.Spot;
import selrevio.uda.Device;
import selrevio.uda.Monitor;
import selrevio.util.base.Network;
import selrevio.util.databytes.DataReader;
import selrevio.util.databytes.DataWriter;
import selrevio.util.value.Value;

public class PhysicalSlotManager implements Monitor
{
	ExistingAgentU iau;
	PhysicalSpecif slot_specif;
	/**
	 * Rules in priority order; each rule's order field equals its index, and every method reading
	 * or changing the list locks on it.
	 */
	Vector<IdentifiedPlugRule>irules;
	/**
	 * Next id candidate, kept within 1..127 because it is reset to 1 whenever it turns negative.
	 */
	byte next_rule_id;
	/**
	 * Rule the current device is plugged through; null when nothing is plugged, which is all
	 * plugged() tests.
	 */
	IdentifiedPlugRule active_rule;
	HostedDevice hosted_device;
	boolean ready;
	/**
	 * Device type from params; while it is still 1, state() asks the ready device for its params.
	 */
	int true_type;
	Device device;
	
	
	public PhysicalSlotManager(ExistingAgentU viau,PhysicalSpecif ss)
	{
		iau=viau;
		slot_specif=ss;
		
		irules=new Vector<IdentifiedPlugRule>();
		next_rule_id=1;
		active_rule=null;
		hosted_device=null;
		ready=false;
		true_type=1;
		device=null;
	}
	
	public boolean plugged()
	{
		if(active_rule!=null){return true;}
		else{return false;}
	}
	
	public int plugDeviceId()
	{
		if(hosted_device!=null){return hosted_device.device_id;}
		else{return -1;}
	}
	
	public Spot plugSpot()
	{
		if(hosted_device!=null){return hosted_device.hoster.spot;}
		else{return null;}
	}
	
	/**
	 * Returns a free id, starting from next_rule_id and stepping up on each clash, wrapping past
	 * 127 to 1. With ids 5 and 6 taken and next_rule_id at 5, it returns 7 and leaves 8. The
	 * 100-rule cap returns -1 and keeps some id in 1..127 free, so the loop ends.
	 */
	protected byte newRuleId()
	{
		synchronized(irules)
		{
			if(irules.size()>=100)return -1;
			byte rule_id=next_rule_id;
			
			for(int i=0;i<irules.size();i++)
			{
					IdentifiedPlugRule cur=irules.get(i);
					// Setting i to -1 restarts the scan at 0, since an earlier rule may hold the
					// new candidate.
					if(cur.id==rule_id){rule_id++;if(rule_id<0)rule_id=1;i=-1;}
			}
			next_rule_id=(byte)(rule_id+1);
			if(next_rule_id<0)next_rule_id=1;
			return rule_id;
		}
	}
	
	protected  IdentifiedPlugRule getIRule(int rule_id)
	{
		synchronized(irules)
		{
			Iterator<IdentifiedPlugRule>it=irules.iterator();
			
			while(it.hasNext())
			{
				IdentifiedPlugRule prule=it.next();
				if(prule.id==rule_id){return prule;}
			}
		}
		
		return null;
	}
	
	protected  PhysicalPlugRule getRule(int rule_id)
	{
		synchronized(irules)
		{
			Iterator<IdentifiedPlugRule>it=irules.iterator();
			
			while(it.hasNext())
			{
				IdentifiedPlugRule prule=it.next();
				if(prule.id==rule_id){return prule.rule;}
			}
		}
		
		return null;
	}
	
	/**
	 * Copies the ids in priority order into a new list, so callers iterate it without the lock.
	 */
	public  Iterable<Integer>plugRulesIds()
	{
		Vector<Integer>list=new Vector<Integer>();
		
		synchronized(irules)
		{
			for(IdentifiedPlugRule prule : irules){list.add(prule.id);}
			return list;
		}
	}
	
	/**
	 * Appends the rule at the lowest rank and returns its id, or -1 with 100 rules. It is plugged
	 * at once only if the slot is empty and the agent is at least OFF.
	 */
	public synchronized int  addRule(PhysicalPlugRule rule)
	{
		int rule_id;
	
		synchronized(irules)
		{
			rule_id=newRuleId();
			if(rule_id==-1)return rule_id;
			IdentifiedPlugRule ipr=new IdentifiedPlugRule(rule_id,irules.size(),rule);
			irules.add(ipr);
		    iau.notifyAddRule(slot_specif.nameSlot(),ipr);
		    
		    if(active_rule==null && iau.state>=AgentU.OFF)
		    {
		    	RunAgentContext ctx=iau.getRunContext();
		    	HostedDevice hd=ctx.findDevice(rule);
		    	if(hd!=null){plug(hd,ipr);}
		    }
		}
		
		return rule_id;
	}
	
	/**
	 * Parses a rule from binary data and adds it; returns null when the slot is full.
	 */
	public  PhysicalPlugRule addRule(DataReader rdesc)
	{
		PhysicalPlugRule prule=PhysicalPlugRule.parse(rdesc);
		if(addRule(prule)!=-1){return prule;}
		else{return null;}
	}
	
	public  PhysicalPlugRule addRule(Element cur_rule)
	{
		PhysicalPlugRule prule=PhysicalPlugRule.parse(cur_rule);
		if(addRule(prule)!=-1){return prule;}
		else{return null;}
	}
	
	/**
	 * Plugs the device through the first rule, in priority order, whose three filters all accept
	 * it. The device filter is ALL, TYPE against device_type, or ID against device_id. The node
	 * filter is ALL, NAME or IP. The spot filter is ALL, NAME, or ID against the spot's global id.
	 */
	protected void performRuleToAnonymousDevice(HostedDevice hdevice)
	{
		DeviceHoster hoster=hdevice.hoster;
		String gid=hoster.spot.getIdGlobal();
		
		synchronized(irules)
		{
			Iterator<IdentifiedPlugRule>it=irules.iterator();
		
			while(it.hasNext())
			{
				IdentifiedPlugRule ipr=it.next();
				PhysicalPlugRule rule=ipr.rule;
				// Stops at the active rule's rank, so only a higher-ranked rule can take over:
				// with the active rule at order 2, only orders 0 and 1 are tested.
				if(active_rule!=null && active_rule.order<=ipr.order){return ;}

				int device_key=rule.deviceKey();
				int node_key=rule.nodeKey();
				int spot_key=rule.spotKey();
				
				if
				(
						(device_key==PhysicalPlugRule.ALL || (device_key==PhysicalPlugRule.TYPE && hdevice.device_type==rule.intDeviceFilter()) || (device_key==PhysicalPlugRule.ID && hdevice.device_id==rule.intDeviceFilter())) &&
						(node_key==PhysicalPlugRule.ALL || (node_key==PhysicalPlugRule.NAME && hoster.node_name!=null && hoster.node_name.equals(rule.stringNodeFilter())) || (node_key==PhysicalPlugRule.IP && Network.isSameIp(hoster.spot.getIp(),rule.stringNodeFilter()))) &&
						(spot_key==PhysicalPlugRule.ALL || (spot_key==PhysicalPlugRule.NAME && hoster.spot_name!=null && hoster.spot_name.equals(rule.stringSpotFilter())) || (spot_key==PhysicalPlugRule.ID && gid!=null && gid.equals(rule.stringSpotFilter())))
				)
				{
					plug(hdevice,ipr);
					return;
				}
			}
		}
	}
	
	/**
	 * Same walk, but the device filter must be NAME and equal device_name.
	 */
	protected void performRuleToNamedDevice(HostedDevice hdevice)
	{
		DeviceHoster hoster=hdevice.hoster;
		String gid=hoster.spot.getIdGlobal();
		
		synchronized(irules)
		{
			Iterator<IdentifiedPlugRule>it=irules.iterator();
		
			while(it.hasNext())
			{
				IdentifiedPlugRule ipr=it.next();
				PhysicalPlugRule rule=ipr.rule;
				if(active_rule!=null && active_rule.order<=ipr.order){return ;}

				int device_key=rule.deviceKey();
				int node_key=rule.nodeKey();
				int spot_key=rule.spotKey();
				
				if
				(
						(device_key==PhysicalPlugRule.NAME && hdevice.device_name.equals(rule.stringDeviceFilter())) &&
						(node_key==PhysicalPlugRule.ALL || (node_key==PhysicalPlugRule.NAME && hoster.node_name!=null && hoster.node_name.equals(rule.stringNodeFilter())) || (node_key==PhysicalPlugRule.IP && Network.isSameIp(hoster.spot.getIp(),rule.stringNodeFilter()))) &&
						(spot_key==PhysicalPlugRule.ALL || (spot_key==PhysicalPlugRule.NAME && hoster.spot_name!=null && hoster.spot_name.equals(rule.stringSpotFilter())) || (spot_key==PhysicalPlugRule.ID && gid!=null && gid.equals(rule.stringSpotFilter())))
				)
				{
					plug(hdevice,ipr);
					return;
				}
			}
		}
	}
	
	/**
	 * Returns 1 if the id was found and removed, else 0. Renumbering comes first, so index i then
	 * holds the rule that followed the removed one.
	 */
	public int removeRule(int rule_id)
	{
		synchronized(irules)
		{	
			for(int i=0;i<irules.size();i++)
			{
				IdentifiedPlugRule cur=irules.get(i);
				
				if(cur.id==rule_id)
				{
					irules.remove(i);
					for(int j=i;j<irules.size();j++){irules.get(j).order=j;}
					iau.notifyRemoveRule(slot_specif.nameSlot(),rule_id);
					
					// The slot moves to the first following rule the run context finds a device
					// for; if none, the device is released without another search.
					if(cur==active_rule)
					{
						for(int j=i;j<irules.size();j++)
						{
							IdentifiedPlugRule orule=irules.get(j);
							
							RunAgentContext ctx=iau.getRunContext();
						   	HostedDevice hd=ctx.findDevice(orule.rule);
					    
						   	if(hd!=null)
						   	{
						   		plug(hd,orule);
						   		return 1;
						   	}
						}
						
						unplug(true,false);
						return 1;
					}
					
					return 1;
				}
			}
		}
		
		return 0;
	}
	
	/**
	 * Swaps the rule with its predecessor; returns 1, -2 if it is already first, or 0 for an
	 * unknown id. If the predecessor was active, the raised rule takes the slot when a device is
	 * found for it.
	 */
	public byte upRule(int rule_id)
	{	
		synchronized(irules)
		{
			for(int i=0;i<irules.size();i++)
			{
				IdentifiedPlugRule cur=irules.get(i);
				if(cur.id==rule_id)
				{
					if(i==0){return -2;}
					IdentifiedPlugRule rbefore=irules.get(i-1);
					cur.order--;rbefore.order++;
					
					irules.remove(i);
					irules.insertElementAt(cur,i-1);
					iau.notifyMoveRule(slot_specif.nameSlot(), rule_id, PhysicalPlugRule.UP);
					if(active_rule==rbefore)
					{
						RunAgentContext ctx=iau.getRunContext();
					    HostedDevice hd=ctx.findDevice(cur.rule);
				    
					    if(hd!=null){plug(hd,cur);}
					}
					return 1;
				}
			}
		}
		
		return 0;
	}
	
	/**
	 * Mirror of upRule, with -2 when already last. If the lowered rule was active, the rule now
	 * above it takes the slot when a device is found; otherwise the slot stays put.
	 */
	public byte downRule(int rule_id)
	{	
		synchronized(irules)
		{
			for(int i=0;i<irules.size();i++)
			{
				IdentifiedPlugRule cur=irules.get(i);
				
				if(cur.id==rule_id)
				{
					if(i==irules.size()-1){return -2;}
					IdentifiedPlugRule rafter=irules.get(i+1);
					cur.order++;rafter.order--;
					
					irules.remove(i);
					irules.insertElementAt(cur,i+1);
					iau.notifyMoveRule(slot_specif.nameSlot(), rule_id, PhysicalPlugRule.DOWN);
					
					if(active_rule==cur)
					{
						RunAgentContext ctx=iau.getRunContext();
						HostedDevice hd=ctx.findDevice(rafter.rule);
				    
						if(hd!=null){plug(hd,rafter);}
					}
					
					return 1;
				}
			}
		}
		
		return 0;
	}
	
	/**
	 * For an equal device only active_rule changes, with no notification. Otherwise the old device
	 * loses this listener and is released before pluggedOn supplies the new one, which gets the
	 * listener and a state request.
	 */
	private void plug(HostedDevice hdevice,IdentifiedPlugRule irule)
	{
		boolean plug_replacement=false;
		
		if(hosted_device==null || !hosted_device.equals(hdevice))
		{
			if(hosted_device!=null)
			{
				device.removeListener(this);
				plug_replacement=true;
				hosted_device.pluggedOff(this,true,device);
			}
		
			hosted_device=hdevice;
			device=hosted_device.pluggedOn(this);
			device.addListener(this);
			device.getState(this);
			iau.notifyPlug(this,plug_replacement, hosted_device,device);
			
		}
		
		active_rule=irule;
	}
	
	/**
	 * Does nothing with no device plugged. With performRule, the search restarts at the old active
	 * rule's rank, that rule included.
	 */
	protected void unplug(boolean remove_in_pluggedTo,boolean performRule)
	{
		if(hosted_device!=null)
		{
			device.removeListener(this);
			
			hosted_device.pluggedOff(this,remove_in_pluggedTo,device);
			device=null;
			hosted_device=null;
			iau.notifyUnplug(this);
			// Read before active_rule is cleared; 0 makes the search cover every rule.
			int cur_order=(active_rule!=null)?active_rule.order:0;
			active_rule=null;
			
			if(performRule)
			{
				synchronized(irules)
				{
					for(int j=cur_order;j<irules.size();j++)
					{
						IdentifiedPlugRule ipr=irules.get(j);
						
						RunAgentContext ctx=iau.getRunContext();
					    HostedDevice hd=ctx.findDevice(ipr.rule);
				    
					    if(hd!=null){plug(hd,ipr);return ;}
					}
				}
			}
		}
	}
	
	/**
	 * Writes the rule count, then for each rule in list order its id, its order and its own
	 * encoding. writePhysicalPlugRule writes one such record, or nothing for an unknown id.
	 */
	protected void writeAllPhysicalPlugRule(DataWriter wcmd)
	{
		synchronized(irules)
		{	
			wcmd.b(irules.size());
			for(IdentifiedPlugRule cur : irules){wcmd.b(cur.id).b(cur.order);cur.rule.write(wcmd);}
		}
	}
	
	protected void writePhysicalPlugRule(int rule_id,DataWriter wcmd)
	{
		IdentifiedPlugRule cur=getIRule(rule_id);
		if(cur!=null){wcmd.b(cur.id).b(cur.order);cur.rule.write(wcmd);}
	}
	
	//Monitor implementations
	@Override
	public void params(Device dev,String foundDevice,int type_device,int nb_sensor,int nb_actuator,boolean can_log)
	{
		// Once set, state() asks again only when the configuration changes.
		true_type=type_device;
	}
	
	@Override
	public void moveCapacity(Device dev,int movement_type,int power_min,int power_moy,int power_max){}
	@Override
	public void sensorParam(Device dev,int sensor_id,String sname,int type_sensor,int type_value,boolean observable){}
	@Override
	public void actuatorParam(Device dev,int actuator_id,String aname,int type_actuator,int type_value){}
	
	/**
	 * Ignored unless the agent is above OFF. A ready device whose true_type is still 1, or whose
	 * configuration changed, is asked for params before the agent is told.
	 */
	@Override
	public void state(Device dev,boolean vready,boolean config_changed)
	{
		ready=vready;
		if(iau.state>AgentU.OFF)
		{
			if(ready && (true_type==1 || config_changed))
			{
				device.getParams(this);
			}
			iau.agent.stateDevice(iau.aud,slot_specif.nameSlot(),device,vready,config_changed);
		}
	}
	
	@Override
	public void moved2D(Device dev,float dx,float dy,float da){}
	@Override
	public void moved3D(Device dev,float dx,float dy,float dz,float ax,float ay,float az){}
	
	/**
	 * Passed on only while the agent runs: as a generic Value to sensorChange and typed to
	 * sensorValue. The float and byte[] overloads do the same.
	 */
	@Override
	public void sensorValue(Device dev,int sensor_id, int value)
		{
			if(iau.state==AgentU.RUN)
			{
				Value v=Value.i(value);
				iau.agent.sensorChange(iau.aud,slot_specif.nameSlot(),sensor_id,v);
				iau.agent.sensorValue(iau.aud,slot_specif.nameSlot(),device,sensor_id,value);
			}
		}
		
	@Override
	public void sensorValue(Device dev,int sensor_id, float value)
		{
			if(iau.state==AgentU.RUN)
			{
				Value v=Value.f(value);
				iau.agent.sensorChange(iau.aud,slot_specif.nameSlot(),sensor_id,v);
				iau.agent.sensorValue(iau.aud,slot_specif.nameSlot(),device,sensor_id,value);
			}
		}
		
	@Override
	public void sensorValue(Device dev,int sensor_id, byte[] value)
	{
		if(iau.state==AgentU.RUN)
		{
			Value v=Value.bs(value);
			iau.agent.sensorChange(iau.aud,slot_specif.nameSlot(),sensor_id,v);
			iau.agent.sensorValue(iau.aud,slot_specif.nameSlot(),device,sensor_id,value);
		}
	}
	
	@Override
	public void log(Device dev, String message){}
}
