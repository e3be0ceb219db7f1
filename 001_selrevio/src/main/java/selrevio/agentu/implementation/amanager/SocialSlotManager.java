/*
 * Binds a social slot to an avatar in a space named by its configuration. The space name, password
 * and local id start from the specification or as null; set replaces them and replugs, and remove
 * clears them. When newAvatar returns null, plug listens to the space's participants and retries
 * once the holder of the local id leaves. Messages in the avatar's mailbox go to the agent.
 */
package selrevio.agentu.implementation.amanager;

import selrevio.agentu.AgentU;
import selrevio.agentu.SocialSpecif;
import selrevio.ubiquity.space.Avatar;
import selrevio.ubiquity.space.Participant;
import selrevio.ubiquity.space.ParticipantListener;
import selrevio.ubiquity.space.Space;
import selrevio.ubiquity.space.mailbox.MailBox;
import selrevio.ubiquity.space.mailbox.Message;
import selrevio.ubiquity.space.mailbox.MessageListener;
import selrevio.util.base.Util;

public class SocialSlotManager implements ParticipantListener,MessageListener
{
	ExistingAgentU iau;
	SocialSpecif slot_specif;
	String space_name;
	String space_password;
	String local_id;
	Avatar avatar;
	boolean auto_plug;
	
	
	public SocialSlotManager(ExistingAgentU viau,SocialSpecif ss,boolean load_defaut_config)
	{
		iau=viau;
		slot_specif=ss;
		
		if(load_defaut_config)loadDefautConfig();
		else
		{
			space_name=null;
			space_password=null;
			local_id=null;
		}
		
		avatar=null;
		auto_plug=false;
	}
	
	/**
	 * True whenever the values differ from the specification's defaults; any non-null password
	 * counts as a difference.
	 */
	public boolean specialConfig()
	{
		if
		(
			Util.same(space_name,slot_specif.nameSpace()) &&
			space_password==null &&
			Util.same(local_id,slot_specif.localId())
		){return false;}
		return true;
	}
	
	public void loadDefautConfig()
	{
		space_name=slot_specif.nameSpace();
		space_password=null;
		local_id=slot_specif.localId();
	}
	
	/**
	 * A null space name is ignored. On any difference the avatar is removed and the new values are
	 * stored and announced. A new avatar is requested only while the agent runs. Returns whether
	 * anything changed.
	 */
	public synchronized boolean set(String sname,String spass,String vlocal_id)
	{
		if(sname!=null && 
		(
		!Util.same(space_name,sname) ||
		!Util.same(space_password,spass) ||
		!Util.same(local_id,vlocal_id))
		)
		{
			  unplug(AgentU.OP_SPACE_CHANGE);
			
			  space_name=sname;
			  space_password=spass;
			  local_id=vlocal_id;
			  
			  iau.fireSocialChange(slot_specif.nameSlot(), space_name, space_password, local_id);
						    
			  if(iau.state==AgentU.RUN)
			  {
				plug(AgentU.OP_SPACE_CHANGE);
			  }
			  
			  return true;
		}
		
		return false;
	}
	
	public synchronized void remove()
	{
			unplug(AgentU.OP_REMOVE);
			
			space_name=null;
			space_password=null;
			local_id=null;
			
			iau.fireSocialChange(slot_specif.nameSlot(), null, null, null);
	}
	
	/**
	 * Returns true only when a new avatar is created, and does nothing if one exists or there is
	 * no space name. auto_plug keeps the participant listener from being added twice.
	 */
	protected boolean plug(int ctx)
	{
		if(avatar==null)
		{
			if(space_name!=null)
			{
				Space space=iau.getRunContext().getSpace(space_name,space_password);
				avatar=space.newAvatar(local_id);
	
				if(avatar!=null)
				{
					if(auto_plug)
					{
						auto_plug=false;
						space.removeParticipantListener(this);
					}
					
					iau.agent.notifyPlugAvatar(iau.aud,slot_specif.nameSlot(),avatar,ctx);
										
					iau.fireSocialPlug(slot_specif.nameSlot(), avatar.participant().localId(), ctx);
					
					avatar.mailBox().addListener(this);
					
					return true;
				}
				else
				{
					if(!auto_plug)
					{
						auto_plug=true;
						space.addParticipantListener(this);
					}
				}
			}
		}
		
		return false;
	}
	
	@Override
	public void receive(MailBox box,Message mess)
	{
		 iau.notifyReceiveMessage(avatar,box,mess);
	}
	
	@Override
	public void participantAdded(Participant p){}
	@Override
	public void participantRemoved(Participant p)
	{
		// Retries when the participant holding this slot's local id leaves.
		if(auto_plug && p.localId().equals(local_id)){this.plug(AgentU.OP_LOCAL_ID_RELEASE);}
	}
	
	public String currentId()
	{
		if(avatar!=null){return avatar.participant().localId();}
		else{return null;}
	}
	
	/**
	 * Cancels any pending wait, then removes the avatar, telling the agent before and after.
	 * Returns true only if an avatar existed.
	 */
	protected boolean unplug(int ctx)
	{
		if(auto_plug) // slot en attente de son id (pas d'avatar) : il cesse d'attendre
		{
			auto_plug=false;
			Space space=iau.getRunContext().getSpace(space_name,space_password);
			space.removeParticipantListener(this);
		}
		if(avatar!=null)
		{
			iau.agent.beforeUnplugAvatar(iau.aud,slot_specif.nameSlot(),avatar,ctx);
			
			avatar.remove();
			avatar=null;
			
			iau.agent.notifyUnplugAvatar(iau.aud,slot_specif.nameSlot(),ctx);
			
			iau.fireSocialUnplug(slot_specif.nameSlot(),ctx);
			
			return true;
		}
		
		return false;
	}
}
