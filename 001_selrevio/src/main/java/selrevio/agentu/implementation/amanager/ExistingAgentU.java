/*
 * Tracks one agent instance for an AgentManager: its id, name, type, configuration, run mode,
 * lifecycle state, and the physical and social slots its type declares. run, pause, stop and
 * remove change the state and drive the hosted AgentU object, which is created from the type's
 * class when run starts from OFF, together with its social slots and pulsors. refreshState,
 * notifyPlug and notifyUnplug make those transitions from the run mode and the count of plugged
 * mandatory physical slots. Changes such as rename, retype, run mode, state, plug, rule and log
 * events go first to asynchronous observers through ThreadStack.perform, then to synchronous
 * observers inline, then to the manager. A retype asked for while the agent is not OFF waits in
 * wait_retype until stop applies it.
 */
package selrevio.agentu.implementation.amanager;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import selrevio.agentu.AgentU;
import selrevio.agentu.AgentUObserver;
import selrevio.agentu.PhysicalPlugRule;
import selrevio.agentu.PhysicalSpecif;
import selrevio.agentu.SocialSpecif;
import selrevio.hubudp.Spot;
import selrevio.ubiquity.space.Avatar;
import selrevio.ubiquity.space.mailbox.MailBox;
import selrevio.ubiquity.space.mailbox.Message;
import selrevio.uda.Device;
import selrevio.util.base.Util;
import selrevio.util.databytes.DataWriter;
import selrevio.util.thread.ThreadStack;
import selrevio.util.value.Value;

public class ExistingAgentU
{
	/**
	 * Cap on the entries kept in logs. With 20, the 21st message pushes the list to 21 entries, so
	 * the oldest entry is dropped.
	 */
	static public int LOG_STACK_SIZE=20;
	
	int agent_id;
	String name;
	TypeAgent type;

	/**
	 * Kept as the toConstant() form of the value given to the constructor, or null.
	 */
	Value config;
	/**
	 * Holds a value from MANUAL to BREAKPLUG_PAUSE, the range changeRunMode accepts. It starts as
	 * MANUAL, so refreshState does nothing until the mode is changed.
	 */
	byte run_mode;
	
	// retype is postponed on this type if the agent is not stopped at the moment of retype
	TypeAgent wait_retype;

	/**
	 * Keyed by the slot name taken from each spec. applyRetype keeps the keys in step with the
	 * current type's physical specs.
	 */
	Map<String,PhysicalSlotManager> pslots;
	/**
	 * Keyed by slot name like pslots. setSocialPlug and checkSocialSlot can also add entries after
	 * construction.
	 */
	Map<String,SocialSlotManager> sslots;
	/**
	 * Created by the first log call. While it is null, writeLogs writes a count of 0.
	 */
	Vector<LogMessage> logs;
	
	// -1 failed to start, 0 removed, 1 stopped, 2 paused, 3 running
	byte state;
	/**
	 * Instance of type.classe created by run from OFF and set back to null by stop. Calls into it
	 * are guarded by a state check, or by a null check in notifyReceiveMessage.
	 */
	AgentU agent;
	/**
	 * Descriptor handed to every call made on agent.
	 */
	ImplAgentUDescriptor aud;
	/**
	 * Number of mandatory physical slots that are plugged now. Reaching type.nb_no_optional_plug
	 * means all mandatory slots are plugged. notifyPlug raises it, notifyUnplug lowers it, and
	 * applyRetype adjusts it when a plugged slot changes between optional and mandatory.
	 */
	int plugged_no_optional;
	/**
	 * Timers registered through addPulsor. pause pauses them, run from PAUSE resumes them, and
	 * stop removes and clears them all.
	 */
	Vector<Pulsor> pulsors;
	
	/**
	 * Both lists stay null until addAgentObserver first needs them. Each list is locked while it
	 * is iterated, so adding or removing observers waits for an ongoing notification to finish.
	 */
	Vector<AgentUObserver> sync_agent_observers,async_agent_observers;
	AgentManager amanager;

	/**
	 * Creates one physical slot manager per physical spec of the type. Social slot managers are
	 * created only when loadSocialSlot is true; otherwise checkSocialSlot or setSocialPlug fill
	 * them in later. The instance starts OFF, in MANUAL mode, with no agent.
	 */
	protected ExistingAgentU(AgentManager agent_manager,TypeAgent type_agent,int id,String agent_name,Value config_value,boolean loadSocialSlot) 
	{
		amanager=agent_manager;
		agent_id=id;
		name=agent_name;
		config=(config_value==null?null:config_value.toConstant());
		type=type_agent;
		agent=null;
		aud=new ImplAgentUDescriptor(this);
		pslots=new HashMap<>();
		sslots=new HashMap<>();
		plugged_no_optional=0;
		pulsors=new Vector<>();
		state=AgentU.OFF;
		run_mode=AgentU.MANUAL;
		sync_agent_observers=null;
		async_agent_observers=null;
		wait_retype=null;
		logs=null;

		for(PhysicalSpecif devspec:type_agent.physical_specif)
			pslots.put(devspec.nameSlot(),new PhysicalSlotManager(this,devspec));
		
		if (loadSocialSlot==true)
		{
			for(SocialSpecif slotspec:type_agent.social_specif)
				sslots.put(slotspec.nameSlot(),new SocialSlotManager(this,slotspec,true));
		}
	}
	
	public RunAgentContext getRunContext() { return amanager.getRunContext(); }
	
	public long curTime() { return amanager.curTime(); }

	protected Pulsor newPulsor(String label, long delay, long periode, boolean fireUptodate_or_resetOnResume) 
	{ return amanager.newPulsor(this, label, delay, periode,fireUptodate_or_resetOnResume); }
	

	//---------------------------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------------------------
	public int getState() { return(state); }
	
	//---------------------------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------------------------
	public void checkSocialSlot()
	{
		// Adds a manager only for specs that have no entry yet. Existing managers and their
		// settings are kept, so calling this again is harmless.
		for(SocialSpecif slotspec:type.social_specif)
		{
			String name=slotspec.nameSlot();
			if (!sslots.containsKey(name)) sslots.put(name,new SocialSlotManager(this,slotspec,true));
		}
	}
	
	//---------------------------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------------------------
	public boolean rename(String vname)
	{
		// A null name is refused. The same name returns true without notifying anyone.
		if (vname==null) return false;
		if (name.equals(vname)==false)
		{
			name=vname;
			if (async_agent_observers!=null)
				synchronized(async_agent_observers)
				{
					for(AgentUObserver obs:async_agent_observers) ThreadStack.perform(()->obs.agentRenamed(agent_id, name));
				}
			if (sync_agent_observers!=null)
				synchronized(sync_agent_observers) 
				{
					for(AgentUObserver obs:sync_agent_observers) obs.agentRenamed(agent_id, name);
				}
			amanager.notifyAgentRename(this, agent_id, name);
		}
		return(true);
	}
	
	//---------------------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------------------
	protected void applyRetype(TypeAgent type_agent)
	{
		// Compares by reference, so passing the current type object does nothing.
		if (type!=type_agent)
		{
			type=type_agent;
			Vector<String> to_remove=new Vector<>();

			// Physical slots the new type no longer declares are unplugged here and removed after
			// the loop, because removing from the map while iterating its values would throw
			// ConcurrentModificationException.
			for(PhysicalSlotManager psm:pslots.values())
			{
				String slot_name=psm.slot_specif.nameSlot();
				PhysicalSpecif ps=type_agent.getPhysicalSlotSpecif(slot_name);
				if (ps==null)
				{
					to_remove.add(slot_name);
					psm.unplug(true,false);
				}
				else
				{
					// slot pluggué devenu obligatoire ou optionnel : le compte des slots obligatoires pluggués suit
					if ((psm.device!=null)&&(psm.slot_specif.isOptional()!=ps.isOptional())) plugged_no_optional+=(ps.isOptional()?-1:1);
					psm.slot_specif=ps;
				}
			}
			for(String slot_name:to_remove) pslots.remove(slot_name);
			// Adds managers for slots that exist only in the new type.
			for(PhysicalSpecif devspec:type.physical_specif)
			{
				String slot_name=devspec.nameSlot();
				if (pslots.containsKey(slot_name)==false) pslots.put(slot_name,new PhysicalSlotManager(this,devspec));
			}

			// Reuses the same list to collect social slots to drop.
			to_remove.removeAllElements();
			for(SocialSlotManager ssm:sslots.values())
			{
				String slot_name=ssm.slot_specif.nameSlot();
				SocialSpecif ss=type_agent.getSocialSlotSpecif(slot_name);
				if (ss==null)
				{
					to_remove.add(slot_name);
					continue;
				}
				// Slots without a special configuration switch to the new spec's defaults.
				// Customized slots keep their settings under the new spec.
				boolean load_def=(ssm.specialConfig()==false);
				ssm.slot_specif=ss;
				if (load_def==true) ssm.loadDefautConfig();
			}
			for(String slot_name:to_remove) sslots.remove(slot_name);
			for(SocialSpecif devspec:type.social_specif)
			{
				String slot_name=devspec.nameSlot();
				if (sslots.containsKey(slot_name)==false) sslots.put(slot_name,new SocialSlotManager(this,devspec,true));
			}
			
			// Observers are told the new type code only after both slot maps match it.
			if (async_agent_observers!=null)
				synchronized(async_agent_observers) 
				{
					for(AgentUObserver obs:async_agent_observers) ThreadStack.perform(()->obs.agentRetypep(agent_id, type_agent.code));
				}
			if (sync_agent_observers!=null)
				synchronized(sync_agent_observers) 
				{
					for(AgentUObserver obs:sync_agent_observers) obs.agentRetypep(agent_id, type_agent.code);
				}

			amanager.notifyAgentRetype(this, agent_id, type_agent.code);
		}
	}
	
	/**
	 * Returns false for a null type or a state below OFF, and true if the agent already has this
	 * type. When the agent is OFF the retype is applied at once. Otherwise it is stored and stop
	 * applies it; asking again for the same pending type sends no second notification.
	 */
	public boolean retype(TypeAgent type_agent)
	{
		if ((type_agent==null)||(state<AgentU.OFF)) return(false);
		if (type_agent==type) // already of this type
				return(true);

		if (state==AgentU.OFF) applyRetype(type_agent);
		else
		if (wait_retype!=type_agent) // postpone the retype until the agent is stopped
		{
			wait_retype=type_agent;
			if (async_agent_observers!=null)
				synchronized(async_agent_observers) 
				{
					for(AgentUObserver obs:async_agent_observers) ThreadStack.perform(()->obs.agentWaitRetype(agent_id, type_agent.code));
				}
			if (sync_agent_observers!=null)
				synchronized(sync_agent_observers) 
				{
					for(AgentUObserver obs:sync_agent_observers) obs.agentWaitRetype(agent_id, wait_retype.code);
				}
			
			amanager.notifyAgentWaitRetype(this, agent_id, wait_retype.code);
		}
			
		return(true);
	}
		
		
	//---------------------------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------------------------
	public boolean changeRunMode(int new_mode,byte ctx)
	{ 
		// Refuses, without notifying anyone, a mode equal to the current one or outside
		// MANUAL..BREAKPLUG_PAUSE.
		if ((run_mode==new_mode)||(new_mode<AgentU.MANUAL)||(new_mode>AgentU.BREAKPLUG_PAUSE)) return(false);
		byte old_run_mode=run_mode;
		run_mode=(byte)new_mode;

		if (async_agent_observers!=null)
			synchronized(async_agent_observers) 
			{
				for(AgentUObserver obs:async_agent_observers) ThreadStack.perform(
						()->obs.agentRunModeChange(agent_id,old_run_mode,(byte)new_mode));
			}
		if (sync_agent_observers!=null)
			synchronized(sync_agent_observers) 
			{
				for(AgentUObserver obs:sync_agent_observers) 
					obs.agentRunModeChange(agent_id,old_run_mode,run_mode);
			}
		amanager.notifyChangeRunMode(this, agent_id, old_run_mode, run_mode);

		// The new mode takes effect on the state only when the run context allows agents to run.
		// Otherwise only the mode is recorded.
		if (amanager.getRunContext().canRunAgent()==true) refreshState(ctx);
		return(true);
	}

	/**
	 * Example: the type needs 2 mandatory slots and 1 is plugged. A running agent in
	 * BREAKPLUG_PAUSE is paused, and in BREAKPLUG_STOP it is stopped. A stopped or paused agent
	 * runs when both slots are plugged or the mode is ALLWAYS_RUN. A running agent in ALLWAYS_RUN
	 * is left running even with slots missing.
	 */
	public void refreshState(byte ctx)
	{
		if ((run_mode==AgentU.MANUAL)||(state<AgentU.OFF)) return;
		if (state!=AgentU.RUN)
		{
			if ((run_mode==AgentU.ALLWAYS_RUN)||(plugged_no_optional==type.nb_no_optional_plug))
				run(ctx);
			else
			if ((state==AgentU.PAUSE)&&(run_mode==AgentU.BREAKPLUG_STOP)) stop(ctx);
			return;
		}
		if (plugged_no_optional<type.nb_no_optional_plug)
		{
			if (run_mode==AgentU.BREAKPLUG_PAUSE) pause(ctx);
			else
			if (run_mode==AgentU.BREAKPLUG_STOP) stop(ctx);
		}
	}
		
	//---------------------------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------------------------
	public synchronized void log(String mess)
	{
		if (mess==null) return;
		if (logs==null) logs=new Vector<>();
		// The timestamp comes from the run context, so every observer and the manager get the same
		// time as the stored entry.
		long time=amanager.getRunContext().getCurrentTime();
		LogMessage lm=new LogMessage(mess,time);
		logs.add(lm);
		if (logs.size()>LOG_STACK_SIZE) logs.removeElementAt(0);
		if (async_agent_observers!=null)
			synchronized(async_agent_observers) 
			{
				for(AgentUObserver obs:async_agent_observers) 
					ThreadStack.perform(()->obs.agentLog(agent_id,mess,time));
			}
		if (sync_agent_observers!=null)
			synchronized(sync_agent_observers) 
			{
				for(AgentUObserver obs:sync_agent_observers) 
					obs.agentLog(agent_id,mess,time);
			}
		amanager.notifyLog(this, agent_id, mess, time);
	}
	
	//---------------------------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------------------------
	protected void fireSocialChange(String slot_name,String name_space,String space_password,String local_id)
	{
		// Observers and the manager receive only the MD5 hash from Util.cryptMD5, never the
		// password itself. A null or empty password is passed on as null.
		final String md5_space_password=(space_password==null)||(space_password.length()==0)?null:Util.cryptMD5(space_password);
		if (async_agent_observers!=null)
			synchronized(async_agent_observers) 
			{
				for(AgentUObserver obs:async_agent_observers) ThreadStack.perform(()->obs.socialChange(agent_id, slot_name, name_space, md5_space_password, local_id));
			}
		if (sync_agent_observers!=null)
			synchronized(sync_agent_observers) 
			{
				for(AgentUObserver obs:sync_agent_observers) obs.socialChange(agent_id, slot_name, name_space, md5_space_password, local_id);
			}
		amanager.notifySocialChange(this, agent_id, slot_name, name_space, md5_space_password, local_id);
	}

	/**
	 * Forwards a social slot plug with its current id and context code to observers and the
	 * manager.
	 */
	protected void fireSocialPlug(String slot_name,String current_id,int ctx)
	{
		if (async_agent_observers!=null)
			synchronized(async_agent_observers) 
			{
				for(AgentUObserver obs:async_agent_observers) ThreadStack.perform(()->obs.socialPlug(agent_id, slot_name, current_id,ctx));
			}
		if (sync_agent_observers!=null)
			synchronized(sync_agent_observers) 
			{
				for(AgentUObserver obs:sync_agent_observers) obs.socialPlug(agent_id, slot_name, current_id,ctx);
			}
		amanager.notifySocialPlug(this, agent_id, slot_name, current_id,ctx);
	}
	
	/**
	 * Forwards a social slot unplug with its context code.
	 */
	protected void fireSocialUnplug(String slot_name,int ctx)
	{
		if (async_agent_observers!=null)
			synchronized(async_agent_observers) 
			{
				for(AgentUObserver obs:async_agent_observers) ThreadStack.perform(()->obs.socialUnplug(agent_id, slot_name, ctx));
			}
		if (sync_agent_observers!=null)
			synchronized(sync_agent_observers) 
			{
				for(AgentUObserver obs:sync_agent_observers) obs.socialUnplug(agent_id, slot_name, ctx);
			}
		amanager.notifySocialUnplug(this, agent_id, slot_name, ctx);
	}
	
	//---------------------------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------------------------
	protected void notifyReceiveMessage(Avatar avatar,MailBox box,Message mess)
	{
		// Messages that arrive while the agent is not running, or has no instance, are dropped.
		if ((agent==null)||(state!=AgentU.RUN)) return;
		agent.receive(aud, avatar, box, mess);
	}
		

	//----------------------------------------------------------------------------------------------------
	//----------------------------------------------------------------------------------------------------
	//----------------------------------------------------------------------------------------------------
	public void writeAllSocialPlug(DataWriter wcmd)
	{
		// Format: the slot count, then for each slot its name, space name, a flag telling whether
		// a password is set, the spec's local id and the current id. The password is not written.
		// The reader has to follow the same order.
		synchronized(sslots)
		{
			wcmd.i(sslots.size());
			for(SocialSlotManager ssm:sslots.values())
				wcmd.s(ssm.slot_specif.nameSlot()).s(ssm.space_name).b(ssm.space_password!=null).s(ssm.slot_specif.localId()).s(ssm.currentId());
		}
	}
	
	/**
	 * Format: the slot count, then for each slot its name, device type and optional flag, then a
	 * plugged flag. When the flag is true, the true type, the spot's global id and the device id
	 * follow.
	 */
	public void  writeAllPhysicalPlug(DataWriter wcmd)
	{
		synchronized (pslots)
		{
			wcmd.i(pslots.size());
			for (PhysicalSlotManager psm:pslots.values())
			{
				wcmd.s(psm.slot_specif.nameSlot()).i(psm.slot_specif.deviceType()).b(psm.slot_specif.isOptional());
				if (psm.plugged()==true)
					wcmd.b(true).i(psm.true_type).s(psm.plugSpot().getIdGlobal()).b(psm.plugDeviceId());
				else wcmd.b(false);
			}
		}
	}

	/**
	 * An unknown slot writes a single b(0), so the reader still finds a value where the rule data
	 * would be.
	 */
	public void writeAllPhysicalPlugRule(String name_slot,DataWriter wcmd)
	{
		PhysicalSlotManager psm= pslots.get(name_slot);
		if (psm!=null) psm.writeAllPhysicalPlugRule(wcmd);
		else wcmd.b(0);
	}

	/**
	 * An unknown slot writes nothing, so the caller has to know the slot exists.
	 */
	public void writePhysicalPlugRule(String name_slot,int rule_id,DataWriter wcmd)
	{
		PhysicalSlotManager psm= pslots.get(name_slot);
		if (psm!=null) psm.writePhysicalPlugRule(rule_id,wcmd);
	}
	


	//----------------------------------------------------------------------------------------------------	
	//----------------------------------------------------------------------------------------------------	
	//----------------------------------------------------------------------------------------------------	
	public byte setSocialPlug(String name_slot,String name_space,String password,String local_id)
	{ 
		synchronized(sslots)
		{
			if (name_space==null) return(-1);
			SocialSlotManager ssm= sslots.get(name_slot);
			if (ssm==null)
			{
				SocialSpecif ss=type.getSocialSlotSpecif(name_slot);
				if (ss==null) return(0);
				ssm=new SocialSlotManager(this,ss,false); sslots.put(name_slot,ssm);
			}
			ssm.set(name_space,password,local_id);
			return(1);
		}
	}
	
	public boolean existSocialPlug(String name_slot)
	{
		return sslots.containsKey(name_slot);
	}
	
	public String getSocialPlugNameSpace(String name_slot)
	{
		SocialSlotManager ssm= sslots.get(name_slot);
		if (ssm!=null) return(ssm.space_name);
		return(null);
	}
	
	/**
	 * A slot counts as private when a password is stored for it. An unknown slot gives false.
	 */
	public boolean isSocialPlugPrivateSpace(String name_slot)
	{
		SocialSlotManager ssm= sslots.get(name_slot);
		if (ssm!=null)
		{
			if (ssm.space_password!=null) return(true);
			return(false);
		}
		return(false);
	}
	
	/**
	 * Returns the local id configured on the slot. getSocialPlugCurrentLocalId instead gives the
	 * id of the connected avatar.
	 */
	public String getSocialSlotConfigLocalId(String name_slot)
	{
		SocialSlotManager ssm=sslots.get(name_slot);
		if (ssm!=null) return ssm.local_id;
		return(null);
	}
	
	public String getSocialPlugCurrentLocalId(String name_slot)
	{
		SocialSlotManager ssm=sslots.get(name_slot);
		// Null while the slot has no avatar, that is, while it is not connected.
		if ((ssm!=null)&&(ssm.avatar!=null)) return(ssm.avatar.participant().localId());
		return(null);
	}

	public Avatar getAvatar(String name_slot)
	{
		SocialSlotManager ssm=sslots.get(name_slot);
		if (ssm!=null) return ssm.avatar;
		return(null);
	}
	
	/**
	 * Null marks an unknown slot. An empty result means the slot has no rules.
	 */
	public Iterable<Integer> physicalPlugRules(String name_slot)
	{
		PhysicalSlotManager psm=pslots.get(name_slot);
		if (psm!=null) return(psm.plugRulesIds());
		return(null);
	}
		
	/**
	 * Returns 0 for an unknown slot, otherwise whatever addRule returns.
	 */
	public int addPhysicalPlugRule(String name_slot,PhysicalPlugRule rule)
	{
		PhysicalSlotManager psm=pslots.get(name_slot);
		if (psm!=null) return(psm.addRule(rule));
		return(0);
	}
	
	/**
	 * Returns 0 for an unknown slot, -1 for a direction other than UP or DOWN, and otherwise the
	 * result of upRule or downRule.
	 */
	public byte movePhysicalPlugRule(String name_slot,int rule_id,int direction)
	{
		PhysicalSlotManager psm=pslots.get(name_slot);
		if (psm!=null) 
		{
			if (direction==PhysicalPlugRule.UP) return(psm.upRule(rule_id));
			if (direction==PhysicalPlugRule.DOWN) return(psm.downRule(rule_id));
			return(-1);
		}
		return(0);
	}
	
	public int removePhysicalPlugRule(String name_slot,int rule_id)
	{
		PhysicalSlotManager psm=pslots.get(name_slot);
		if (psm!=null) return(psm.removeRule(rule_id));
		return(0);
	}
	
	public boolean physicalSlotPlugged(String name_slot)
	{
		PhysicalSlotManager psm=pslots.get(name_slot);
		if ((psm!=null)&&(psm.plugged()==true)) return(true);
		return(false);
	}
	
	public Spot getPhysicalPlugSpot(String name_slot)
	{
		PhysicalSlotManager psm=pslots.get(name_slot);
		if (psm!=null) return(psm.plugSpot());
		return(null);
	}
	
	/**
	 * Returns -1 for an unknown slot.
	 */
	public int getPhysicalPlugDeviceId(String name_slot)
	{
		PhysicalSlotManager psm=pslots.get(name_slot);
		if (psm!=null) return(psm.plugDeviceId());
		return(-1);
	}
		
	public PhysicalSlotManager getPhysicalSlotManager(String slot_name) { return pslots.get(slot_name); }
	


	//----------------------------------------------------------------------------------------------------
	//----------------------------------------------------------------------------------------------------
	//----------------------------------------------------------------------------------------------------
	protected synchronized boolean addAgentObserver(AgentUObserver obs,boolean sync) 
	{
		if (state<AgentU.OFF) return(false);
		if (sync==true)
		{
			if (sync_agent_observers==null) 
				sync_agent_observers=new Vector<AgentUObserver>();
			synchronized(sync_agent_observers) { sync_agent_observers.add(obs); }
		}
		else
		{
			if (async_agent_observers==null) 
				async_agent_observers=new Vector<AgentUObserver>();
			synchronized(async_agent_observers) { async_agent_observers.add(obs); }
		}
		return(true);
	}

	/**
	 * Returns false when the list was never created. Vector.remove drops only one occurrence of an
	 * observer.
	 */
	protected boolean removeAgentObserver(AgentUObserver obs,boolean sync) 
	{
		if (sync==true)
		{ if (sync_agent_observers!=null) synchronized(sync_agent_observers) { return sync_agent_observers.remove(obs); } }
		else
		{ if (async_agent_observers!=null) synchronized(async_agent_observers) { return async_agent_observers.remove(obs); } }
		return(false);
	}

	//----------------------------------------------------------------------------------------------------	
	//----------------------------------------------------------------------------------------------------	
	//----------------------------------------------------------------------------------------------------	
	public synchronized void writeLogs(DataWriter wcmd) // même verrou que log()
	{
		if (logs==null)
		{
			wcmd.i(0);
			return;
		}
		wcmd.i(logs.size());
		for(int i=0;i<logs.size();i++)
		{
			LogMessage cur=logs.get(i);
			wcmd.s(cur.getMess()).d(cur.getTime());
		}
	}
	
	//----------------------------------------------------------------------------------------------------	
	//----------------------------------------------------------------------------------------------------	
	//----------------------------------------------------------------------------------------------------	

	//-- pour permettre aux Agent de poser des pulse 
	protected boolean addPulsor(Pulsor p)
	{ 
		synchronized(pulsors)
		{
			if (state<AgentU.OFF) return(false);
			pulsors.add(p);
			if (state==AgentU.RUN) p.startOrResume(true);
			return(true);
		}
	}
	
	protected boolean removePulsor(Pulsor p)
	{
		synchronized(pulsors) { return pulsors.remove(p); }
	}
		
	//----------------------------------------------------------------------------------------------------	
	//----------------------------------------------------------------------------------------------------	
	//----------------------------------------------------------------------------------------------------	
	protected void write(DataWriter dw)
	{
		// Header format: id, type code, pending retype code or 0, name, state and run mode.
		dw.i(agent_id).b(type.code).b(wait_retype!=null?wait_retype.code:0).s(name).b(state).b(run_mode);
	}

	//----------------------------------------------------------------------------------------------------	
	//---
	protected void notifyAddRule(String name_slot,IdentifiedPlugRule ipr)
	{
		if (async_agent_observers!=null)
			synchronized(async_agent_observers)
			{ for(AgentUObserver obs:async_agent_observers) ThreadStack.perform(()->obs.physicalPlugRuleAdded(agent_id,name_slot,ipr.id,ipr.order,ipr.rule)); }
		if (sync_agent_observers!=null)
			synchronized(sync_agent_observers) 
			{ for(AgentUObserver obs:sync_agent_observers) obs.physicalPlugRuleAdded(agent_id,name_slot,ipr.id,ipr.order,ipr.rule); }
		amanager.notifyAddRule(this, agent_id, name_slot, ipr);
	}

	/**
	 * Relays a rule move with its direction.
	 */
	protected void notifyMoveRule(String name_slot,int rule_id,byte direction)
	{
		if (async_agent_observers!=null)
			synchronized(async_agent_observers)
			{ for(AgentUObserver obs:async_agent_observers) ThreadStack.perform(()->obs.physicalPlugRuleMoved(agent_id,name_slot,rule_id,direction)); }
		if (sync_agent_observers!=null)
			synchronized(sync_agent_observers) 
			{ for(AgentUObserver obs:sync_agent_observers) obs.physicalPlugRuleMoved(agent_id,name_slot,rule_id,direction); }
		amanager.notifyPhysicalPlugRuleMove(this, agent_id, name_slot, rule_id, direction);
	}
	
	/**
	 * Relays a rule removal by id.
	 */
	protected void notifyRemoveRule(String name_slot,int rule_id)
	{
		if (async_agent_observers!=null)
			synchronized(async_agent_observers)
			{ for(AgentUObserver obs:async_agent_observers) ThreadStack.perform(()->obs.physicalPlugRuleRemoved(agent_id,name_slot,rule_id)); }
		if (sync_agent_observers!=null)
			synchronized(sync_agent_observers) 
			{ for(AgentUObserver obs:sync_agent_observers) obs.physicalPlugRuleRemoved(agent_id,name_slot,rule_id); }
		amanager.notifyRemoveRule(this, agent_id, name_slot, rule_id);
	}
	
	//----------------------------------------------------------------------------------------------------	
	//---
	protected void notifyPlug(PhysicalSlotManager mslot,boolean plug_replacement,HostedDevice hosted_device,Device device)
	{
		boolean plug_notified=false;
		String name_slot=mslot.slot_specif.nameSlot();
		if ((plug_replacement==false)&&(mslot.slot_specif.isOptional()==false)) 
		{
			plugged_no_optional++;
			if (plugged_no_optional==type.nb_no_optional_plug)
			{
				// Only an agent past OFF has an instance to notify.
				if (state>AgentU.OFF)
				{
					agent.notifyPlugDevice(aud, name_slot, device);
					plug_notified=true;
					agent.event(aud, AgentU.ALL_PLUGGED, AgentU.PLUG_NOTIFICATION);
				}
				if ((run_mode==AgentU.BREAKPLUG_PAUSE)||(run_mode==AgentU.BREAKPLUG_STOP))
				{
					plug_notified=true;
					run(AgentU.RUN_MODE_PLUG);
				} 
			}
		}
		// Optional slots and plugs that did not complete the mandatory set reach the agent here.
		if (state>AgentU.OFF)
		{
			if (plug_replacement==true) agent.notifyChangeDevice(aud, name_slot, device);
			else
			{
				if (plug_notified==false) agent.notifyPlugDevice(aud, name_slot, device);
			}
		}
		// Observers and the manager receive the hosting spot and device id from the hosted device,
		// not the Device object.
		if (plug_replacement==true)
		{
			if (async_agent_observers!=null)
				synchronized(async_agent_observers) 
				{
					for(AgentUObserver obs:async_agent_observers) 
						ThreadStack.perform(()->obs.physicalChange(agent_id,name_slot, hosted_device.hoster.spot, hosted_device.device_id));
				}
			if (sync_agent_observers!=null)
				synchronized(sync_agent_observers) 
				{
					for(AgentUObserver obs:sync_agent_observers) 
						obs.physicalChange(agent_id,name_slot, hosted_device.hoster.spot, hosted_device.device_id);
				}
			amanager.notifyPhysicalChange(this, agent_id, name_slot, mslot.slot_specif.isOptional(), hosted_device.hoster.spot, hosted_device.device_id);
		}
		else
		{
			if (async_agent_observers!=null)
				synchronized(async_agent_observers) 
				{
					for(AgentUObserver obs:async_agent_observers) 
						ThreadStack.perform(()->obs.physicalPlug(agent_id,name_slot, hosted_device.hoster.spot, hosted_device.device_id));
				}
			if (sync_agent_observers!=null)
				synchronized(sync_agent_observers) 
				{
					for(AgentUObserver obs:sync_agent_observers) 
						obs.physicalPlug(agent_id,name_slot, hosted_device.hoster.spot, hosted_device.device_id);
				}
			amanager.notifyPhysicalPlug(this, agent_id, name_slot, mslot.slot_specif.isOptional(), hosted_device.hoster.spot, hosted_device.device_id);
		}
	}

	/**
	 * The agent is told about the unplug first, while it may still be running.
	 */
	protected void notifyUnplug(PhysicalSlotManager mslot)
	{
		if (state>AgentU.OFF) agent.notifyUnplugDevice(aud, mslot.slot_specif.nameSlot());
		if (mslot.slot_specif.isOptional()==false)
		{
			plugged_no_optional--;
			// Only the step from all plugged to one missing fires MISSING_PLUG and the pause or
			// stop. Example: with 3 required, going from 3 to 2 fires; going from 2 to 1 does not.
			if ((state>AgentU.OFF)&&(plugged_no_optional==type.nb_no_optional_plug-1))
			{
				agent.event(aud, AgentU.MISSING_PLUG, AgentU.UNPLUG_NOTIFICATION);
				if (run_mode==AgentU.BREAKPLUG_PAUSE) pause(AgentU.RUN_MODE_UNPLUG);
				else
				if (run_mode==AgentU.BREAKPLUG_STOP) stop(AgentU.RUN_MODE_UNPLUG);
			}
		}
		if (async_agent_observers!=null)
			synchronized(async_agent_observers) 
			{
				for(AgentUObserver obs:async_agent_observers) 
					ThreadStack.perform(()->obs.physicalUnplug(agent_id, mslot.slot_specif.nameSlot()));
			}
		if (sync_agent_observers!=null)
			synchronized(sync_agent_observers) 
			{
				for(AgentUObserver obs:sync_agent_observers) obs.physicalUnplug(agent_id, mslot.slot_specif.nameSlot());
			}
		amanager.notifyPhysicalUnplug(this, agent_id, mslot.slot_specif.nameSlot(), mslot.slot_specif.isOptional());
	}


	/**
	 * Sync observers and the manager read state directly, since they run before any later change.
	 */
	private void fireStateChange(byte old_state,byte ctx) 
	{
		final byte new_state=state; // les observeurs asynchrones lisent l'état plus tard : remove() le passe déjà à 0
		if (async_agent_observers!=null)
			synchronized(async_agent_observers) 
			{
				for(AgentUObserver obs:async_agent_observers) 
					ThreadStack.perform(()->obs.agentStateChange(agent_id,old_state,new_state,ctx));
			}
		if (sync_agent_observers!=null)
			synchronized(sync_agent_observers) 
			{
				for(AgentUObserver obs:sync_agent_observers) 
					obs.agentStateChange(agent_id,old_state,state,ctx);
			}
		amanager.notifyAgentStateChange(this, agent_id, old_state, state, ctx);
	}
	
	//----------------------------------------------------------------------------------------------------	
	//---
	public boolean run(byte ctx)
	{
		byte old_state=state;

		switch(state)
		{
			case -1: case AgentU.NOT_EXIST: return(false);
			case AgentU.OFF:
				// If instantiation throws, the state becomes -1 and observers are told. After
				// that, retype, addAgentObserver and addPulsor refuse this agent.
				try { agent=type.classe.newInstance(); }
				catch(Exception e) 
				{ 
					e.printStackTrace();
					state=-1;
					fireStateChange(old_state,ctx);
					return(false); 
				}
				
				// state is set to RUN before start, so the slot plugging that follows, and any
				// state check made during start, already see a running agent.
				state=AgentU.RUN;
				agent.start(aud, ctx);
				
				synchronized(sslots)
				{
					for(SocialSlotManager mslot:sslots.values())
						mslot.plug(AgentU.OP_START);
				}
				synchronized(pslots)
				{
					// Devices plugged while the agent was OFF are reported now that an instance
					// exists.
					for(PhysicalSlotManager mslot:pslots.values())
						if (mslot.device!=null) agent.notifyPlugDevice(aud, mslot.slot_specif.nameSlot(),mslot.device);
				}
				
				if (plugged_no_optional==type.nb_no_optional_plug)
					agent.event(aud, AgentU.ALL_PLUGGED,ctx);
				break;
			case AgentU.PAUSE:
				state=AgentU.RUN;
				
				// Resuming sends RESUMED first, then reconnects the social slots and resumes the
				// pulsors.
				agent.event(aud, AgentU.RESUMED,ctx);

				synchronized(sslots)
				{
					for(SocialSlotManager mslot:sslots.values())
						mslot.plug(AgentU.OP_RESUME);
				}
				
				if (pulsors.size()>0)
				{
					synchronized(pulsors)
					{
						for(int i=0;i<pulsors.size();i++)
						{
							Pulsor p=pulsors.get(i);
							// A pulsor that cannot resume is dropped. i is decremented so the
							// element shifted into its index is not skipped.
							if (p.startOrResume(false)==false)
							{
								pulsors.remove(i);
								i--;
							}
						}
					}
				}
				break;
		}
			
		if (old_state!=state) fireStateChange(old_state,ctx);
		return(true);
	}
	
	//----------------------------------------------------------------------------------------------------	
	//---
	public boolean stop(byte ctx)
	{
		if (agent!=null)
		{
			synchronized(pulsors)
			{
				for(Pulsor p:pulsors) p.remove();
				pulsors.removeAllElements();
			}
			synchronized(pslots)
			{
				for(PhysicalSlotManager mslot:pslots.values())
					if (mslot.device!=null) agent.notifyUnplugDevice(aud, mslot.slot_specif.nameSlot());
			}
			synchronized(sslots)
			{
				for(SocialSlotManager mslot:sslots.values()) 
					mslot.unplug(AgentU.OP_STOP);
			}
			byte old_state=state;
			state=AgentU.OFF;
			agent.stop(aud, ctx);
			agent=null;
			fireStateChange(old_state,ctx);
			// The pending retype runs only after the state is OFF and the agent is gone, so
			// applyRetype can rebuild the slots without an instance to notify.
			if (wait_retype!=null)
			{
				applyRetype(wait_retype);
				wait_retype=null;
			}
			return(true);
		}
		return(false);
	}
	
	//----------------------------------------------------------------------------------------------------
	//---
	public boolean pause(byte ctx)
	{
		if (state==AgentU.RUN)
		{
			state=AgentU.PAUSE;
			synchronized(pulsors)
			{
				for(Pulsor p:pulsors) p.pause();
			}
			synchronized(sslots)
			{
				for(SocialSlotManager mslot:sslots.values()) 
					mslot.unplug(AgentU.OP_PAUSE);
			}
			agent.event(aud, AgentU.PAUSED, ctx);
			fireStateChange(AgentU.RUN,ctx);
			return(true);
		}
		return(false);
	}
		
	//----------------------------------------------------------------------------------------------------	
	//---
	protected void remove(byte ctx)
	{
		if (state!=AgentU.NOT_EXIST)
		{
			stop(ctx);
			state=AgentU.NOT_EXIST;
			synchronized(pslots)
			{
				for(PhysicalSlotManager mslot:pslots.values()) 
					mslot.unplug(true,false);
			}
			if (async_agent_observers!=null) 
				synchronized(async_agent_observers) 
				{
					for(AgentUObserver obs:async_agent_observers) ThreadStack.perform(()->obs.agentRemoved(agent_id));
				}
			if (sync_agent_observers!=null) 
				synchronized(sync_agent_observers) 
				{
					for(AgentUObserver obs:sync_agent_observers) obs.agentRemoved(agent_id);
				}
			amanager.notifyAgentRemove(this, agent_id);
		}
	}
		
	//----------------------------------------------------------------------------------------------------	
	//---
	protected void performRuleToAnonymousDevice(HostedDevice hdevice)
	{
		if (state<AgentU.OFF) return;
		synchronized(pslots)
		{
			for(PhysicalSlotManager mslot:pslots.values()) mslot.performRuleToAnonymousDevice(hdevice);
		}
	}
	
	//---
	protected void performRuleToNamedDevice(HostedDevice hdevice)
	{
		if (state<AgentU.OFF) return;
		synchronized(pslots)
		{
			for(PhysicalSlotManager mslot:pslots.values()) mslot.performRuleToNamedDevice(hdevice);
		}
	}
	
}
