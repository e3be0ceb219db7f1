package selrevio.ubiquity.space.state;

import selrevio.ubiquity.space.Participant;
import selrevio.util.value.Value;

/**
 * The accessor for read only to the state of a participant. A participant can have many states
 * concurrently. This is a dictionary like storage base. For a given participant only the author
 * can change each state.
 * 
 */
public interface RState {

	/** Get the target participant. The participant is immutable. */
	public Participant participant();

	/** Get the number of states. */
	public int nbFields();

	/**
	 * Get the name of the nth state.
	 * 
	 * @param n
	 *            The state index starting at 0.
	 */
	public String fieldName(int n);

	/**
	 * Get the value of the nth state.
	 * 
	 * @param n
	 *            The state index starting at 0.
	 */
	public Value fieldValue(int n);

	/**
	 * Get the state of the participant. The received answer is not null but the value of this
	 * answer may be null.
	 * 
	 * @param field
	 *            The field name of the state of the participant (not null).
	 * @return The dynamic object of the field or null if the field isn't there.
	 */
	public Value get(String field);

	/**
	 * If a state name exist. The count of the field is 0 and the value is null if it haven't the
	 * field.
	 * 
	 * @param field
	 *            The field name (not null).
	 */
	public boolean haveField(String field);

	/** Add a listener for the states of the participant. */
	public void addListener(StateListener l);

	/** Remove a listener for the states of the participant. */
	public void removeListener(StateListener l);

}
