package selrevio.ubiquity.space.state;

import selrevio.ubiquity.space.Participant;
import selrevio.util.value.Value;

/**
 * This listener permits to run code when a state of a participant change.
 * 
 */
public interface StateListener {

	/**
	 * A state of the participant have changed. The value can be the same but the count of the
	 * field have changed.
	 * 
	 * @param p
	 *            The target participant.
	 * @param field
	 *            The field name of the state.
	 * @param oldValue
	 *            The value before the change. If the value is null it is because the field didn't
	 *            exist.
	 * @param newValue
	 *            The value after the change. If the value is null it is because the field don't
	 *            exist anymore.
	 */
	public void stateChange(Participant p, String field, Value oldValue, Value newValue);

}
