/*
 * Presents a local participant as an avatar by forwarding space access, existence checks, removal
 * and the alias, state, skill and activity lookups to that participant. The only state held here
 * is a mailbox, which is built from the same participant on the first call to mailBox() and reused
 * afterwards.
 */
package selrevio.ubiquity.implementation;

import selrevio.ubiquity.space.Avatar;
import selrevio.ubiquity.space.Participant;
import selrevio.ubiquity.space.Space;
import selrevio.ubiquity.space.activity.WActivity;
import selrevio.ubiquity.space.alias.WAlias;
import selrevio.ubiquity.space.mailbox.MailBox;
import selrevio.ubiquity.space.skill.WSkill;
import selrevio.ubiquity.space.state.WState;

/////////////////////////////////////////////////////////////////////////////////
/////////////////////////////////////////////////////////////////////////////////

public class ImplAvatar implements Avatar {
	
	/**
	 * Every forwarding method reads this participant, so it must be non-null.
	 */
	LocalParticipant thisParticipant;
	
	/**
	 * Stays null until mailBox() is first called.
	 */
	ImplMailBox mailbox;
	
	protected ImplAvatar(final LocalParticipant vparticipant) {
		thisParticipant = vparticipant;
		mailbox = null;
	}

	/////////////////////////////////////////////////////////////////////////////////
	// PARTICIPANT ACCESS
	
	@Override
	public Space getSpace() {
		return thisParticipant.getSpace();
	}

	@Override
	public Space getSpace(String password) {
		return thisParticipant.getSpace(password);
	}
	
	@Override
	public Participant participant() {
		return thisParticipant;
	}
	
	@Override
	public boolean exist() {
		return thisParticipant.exist();
	}
	
	/**
	 * Remove the participant (and his avatar) from the parent Space.
	 * 
	 */
	@Override
	public byte remove() {
		// Deletion goes through the participant's own node, passing the participant and true.
		return thisParticipant.node.internalDeleteParticipant(thisParticipant, true);
	}
	
	/////////////////////////////////////////////////////////////////////////////////
	// MESSAGING
	
	/**
	 * @return the mailbox
	 */
	@Override
	public MailBox mailBox() {
		// Lazy creation means every later call returns this same mailbox instance.
		if (mailbox == null) mailbox = new ImplMailBox(thisParticipant);
		return mailbox;
	}

	/////////////////////////////////////////////////////////////////////////////////
	// MANAGEMENT & META-TAGS
	
	@Override
	public WAlias alias() {
		return thisParticipant.getWAlias();
	}
	
	@Override
	public WState state() {
		return thisParticipant.getWState();
	}

	@Override
	public WSkill skill() {
		return thisParticipant.getWSkill();
	}

	@Override
	public WActivity activity() {
		return thisParticipant.getWActivity();
	}
	
}
