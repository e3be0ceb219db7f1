package selrevio.ubiquity.space.state;

import selrevio.util.value.Value;

/**
 * The accessor to modify to the state of a participant. A participant can have many states
 * concurrently. This is a dictionary like storage base. For a given participant only the author
 * can change each state.
 * 
 */
public interface WState extends RState {

	/** The state accessor for read only. */
	public RState reader();

	/**
	 * Set a state of the participant. The value can be null but not the field.
	 * 
	 * @param field
	 *            The state field name (not null).
	 * @param value
	 *            The value object of the field (not null).
	 * @return The code status for the action.<br>
	 *         Event.OK if the action is OK.<br>
	 *         Event.NOT_FOUND if the participant don't exist anymore.<br>
	 *         Event.DENIED if the author of field don't match.<br>
	 *         Event.FAIL if the action fail and it have to be retried later.
	 * @throws NullPointerException
	 *             If the field name is null.
	 */
	public byte set(String field, Value value);

	/**
	 * Remove a field from the participant state. If the field don't exist it is not an error.
	 * 
	 * @param field
	 *            The field name (not null).
	 * @return The code status for the action.<br>
	 *         Event.OK if the action is OK.<br>
	 *         Event.NOT_FOUND if the field is not found.<br>
	 *         Event.FAIL if the action fail and it have to be retried later.
	 * @throws NullPointerException
	 *             If the field name is null.
	 */
	public byte remove(String field);

}
