/*
 * Read-only view of a State that offers only the RState methods: every field lookup, by index or
 * by name, and every listener registration is forwarded unchanged to the wrapped state, so readers
 * see its current values.
 */
package selrevio.ubiquity.implementation;

import selrevio.ubiquity.space.Participant;
import selrevio.ubiquity.space.state.RState;
import selrevio.ubiquity.space.state.StateListener;
import selrevio.util.value.Value;

class StateProxyReader implements RState {
  /**
   * The only field; a null here surfaces as a NullPointerException on the first forwarded call
   * rather than at construction.
   */
  State kernel;
  public StateProxyReader(State k) {kernel=k;}
  public Participant participant() { return(kernel.participant()); }
  public int nbFields() { return(kernel.nbFields()); }
  public String fieldName (int num) { return(kernel.fieldName(num)); }
  public Value fieldValue (int num) { return(kernel.fieldValue(num)); }
  public Value get(String field) { return(kernel.get(field)); }
  public boolean haveField(String field) { return(kernel.haveField(field)); }
  public void addListener(StateListener sl) { kernel.addListener(sl); }
  public void removeListener(StateListener sl) { kernel.removeListener(sl); }
}
