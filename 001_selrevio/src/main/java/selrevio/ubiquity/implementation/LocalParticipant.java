package selrevio.ubiquity.implementation;

import selrevio.ubiquity.space.Participant;
import selrevio.ubiquity.space.activity.WActivity;
import selrevio.ubiquity.space.mailbox.Message;

/**
 * Participant living on this node. It owns the avatar that holds its mailbox and runs its
 * activities.
 */
public class LocalParticipant extends ImplParticipant {
	
	ImplAvatar avatar;

	/**
	 * @param lid
	 * @param v_node
	 */
	protected LocalParticipant(final String lid, final Node v_node) {
		super(lid, v_node);
		avatar = new ImplAvatar(this);
	}

	/////////////////////////////////////////////////////////////////////////////////
	// ITEM_SUBTOOLS

	@Override
	protected boolean remove() {
		if(super.remove()){
			// Running activities are cancelled only when the base removal succeeded, so this
			// happens once.
			if (activity != null) activity.cancelAll(); 
			return true;
		}else return false;
	}

	/////////////////////////////////////////////////////////////////////////////////
	// SUBTOOLS

	/**
	 * This method must always be called. It is (and have to be) the only entry
	 * for obtaining locker.
	 * 
	 */
	@Override
	protected synchronized WActivity getWActivity() {
		// Passes the avatar, so actions of local activities run against it.
		if (activity == null) activity = new Activity(this,avatar);
		return activity;
	}
	
	/////////////////////////////////////////////////////////////////////////////////
	// AVATAR
	
	private ImplMailBox implMailBox(){
		// The avatar's mailbox is expected to be an ImplMailBox.
		return (ImplMailBox) avatar.mailBox();
	}

	protected ImplAvatar getAvatar(){
		return avatar; 
	}
	
	/////////////////////////////////////////////////////////////////////////////////
	// SPACE_SUBTOOLS RECEIVER

	/**
	 * (called on the receiver of the message)
	 * 
	 * @param mess
	 */
	protected void deliverMessage(final Message mess){
		implMailBox().deliverMessage(mess);
	}
	/**
	 * @param mess
	 */
	protected void eraseMessage(final Message mess){
		implMailBox().eraseMessage(mess);
	}
	
	protected void notifySendingReport(final Participant receiver, final String idReport, final byte code){
		// Reports for a participant that has been removed are dropped.
		if(exist()){
			implMailBox().notifySendingReport(avatar,receiver, idReport, code);
		}
	}
	
}
