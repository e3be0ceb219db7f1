/*
 * Gives empty bodies for every callback of the skill, message, activity, alias, state and
 * participant listener interfaces. A subclass overrides only the events it needs and inherits
 * do-nothing behaviour for the rest. Because one object satisfies every listener type, the same
 * instance can be passed to each add*Listener method of Space and to Participant.addListener.
 */
package selrevio.ubiquity.space;

import selrevio.ubiquity.space.activity.ActivityListener;
import selrevio.ubiquity.space.alias.AliasListener;
import selrevio.ubiquity.space.mailbox.MailBox;
import selrevio.ubiquity.space.mailbox.Message;
import selrevio.ubiquity.space.mailbox.MessageListener;
import selrevio.ubiquity.space.skill.SkillListener;
import selrevio.ubiquity.space.state.StateListener;
import selrevio.util.value.Value;

/**
 * New methods added to any of the six implemented interfaces must get an empty override here too,
 * or this class and its subclasses stop compiling.
 */
public class FullParticipantListener implements SkillListener, MessageListener, ActivityListener, AliasListener, StateListener, ParticipantListener {
	
	/**
	 * Incoming mailbox messages are dropped unless a subclass overrides this.
	 */
	@Override public void receive(MailBox to_avatar, Message message) { }

	@Override
	public void skillAdded(Participant participant, String skill) { }
	@Override
	public void skillRemoved(Participant participant, String skill) { }
	
	@Override
	public void participantAdded(Participant participant) { }
	@Override
	public void participantRemoved(Participant participant) { }
	
	@Override
	public void activityAdded(Participant participant, String activity) { }
	@Override
	public void activityRemoved(Participant participant, String activity) { }
	@Override
	public void activityModeChange(Participant participant, String activity,byte old_mode, byte new_mode) { }
	@Override
	public void activityStatusChange(Participant participant, String activity,byte old_status, byte new_status) { }
	@Override
	public void activityProgressChange(Participant participant, String activity, int progress, int on) { }
	
	/**
	 * Both the old and the new Value are delivered, so an override can compare them without
	 * keeping its own copy.
	 */
	@Override
	public void stateChange(Participant participant, String field, Value old_value, Value new_value) { }
	
	@Override
	public void aliasAdded(Participant participant, String id_alias,int priority) { }
	@Override
	public void aliasRemoved(Participant participant, String id_alias,int old_priority) { }
	@Override
	public void aliasPriorityChange(Participant participant, String id_alias,int old_priority,int new_priority) { }
	@Override
	public void aliasFocusChange(Participant participant, String id_alias, boolean old_focus, boolean focus) { }
	
}
