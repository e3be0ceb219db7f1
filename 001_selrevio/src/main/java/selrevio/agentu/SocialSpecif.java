package selrevio.agentu;

/**
 * Tuple define for an avatar migrable.
 * 
 *
 */
public class SocialSpecif {
	/**
	 * Label of the slot.
	 * Is used by the manager of agent by method Descriptor.getAvatar(slot)
	 */
	String name_slot;
	
	/**
	 * Name of the space where is the avatar.
	 * it is the real name of the space in the mind
	 * site.
	 */
	String space_name;
	
	/**
	 * Local id used for identified the real avatar
	 * in the said space. Optional can be null.
	 */
	String local_id;
	
	/**
	 * Build avatar info with a specific avatar in the specified space, only identified by its name
	 * 
	 * @param slotName name of the slot
	 * @param spaceName the name of the ubiquity space
	 */
	public SocialSpecif(String slotName, String spaceName) {
		name_slot = slotName;
		space_name = spaceName;
	}	

	/**
	 * Build avatar info with a migratory avatar, identified by a local id in the specified space.
	 *
	 * @param slotName name of the slot
	 * @param spaceName the name of the ubiquity space
	 * @param localId the unic identifier of the avatar in the space
	 */
	public SocialSpecif(String slotName, String spaceName, String localId) {
		name_slot = slotName;
		space_name = spaceName;
		local_id = localId != null?localId:"";
	}	

	/**
	 * return the name of the slot
	 * @return
	 */
	public String nameSlot() {
		return name_slot;
	}
	
	/**
	 * return the name of the space
	 * @return
	 */
	public String nameSpace() {
		return space_name;
	}
	
	/**
	 * return the local id of the avatar
	 * @return
	 */
	public String localId() {
		return local_id;
	}
	
}
