/*
 * Interface for an avatar, giving its spaces, its participant and its existence, a removal that
 * returns a byte, and direct access to its mailbox, alias, state, skill and activity.
 */
package selrevio.ubiquity.space;

import selrevio.ubiquity.space.activity.WActivity;
import selrevio.ubiquity.space.alias.WAlias;
import selrevio.ubiquity.space.mailbox.MailBox;
import selrevio.ubiquity.space.skill.WSkill;
import selrevio.ubiquity.space.state.WState;

public interface Avatar {

	Space getSpace();
	Space getSpace(String namespace);
	
	Participant participant();
	
	boolean exist();
	
	/**
	 * Delete the avatar, his informations, alias, activities, skill
	 */
	byte remove();
	
	//direct participant access
	MailBox mailBox();
	WAlias alias();
	WState state();
	WSkill skill();
	WActivity activity();
	
}
