/*
 * Holds a participant's named field values in insertion order, readable by index or by name. set
 * and remove change them and report each change as (field, old, new) to the listeners and to the
 * participant's space. A null old value means the field was added; a null new value means it was
 * removed. set stores value.toConstant() and ignores a value equal to the current one.
 * writeCompleteState and readCompleteState carry the whole set as a count followed by name/value
 * pairs. The reader reconciles a received snapshot, firing events only where it differs.
 */
package selrevio.ubiquity.implementation;

import java.util.Vector;

import selrevio.ubiquity.Ubiquity;
import selrevio.ubiquity.space.Participant;
import selrevio.ubiquity.space.state.RState;
import selrevio.ubiquity.space.state.StateListener;
import selrevio.ubiquity.space.state.WState;
import selrevio.util.databytes.DataReader;
import selrevio.util.databytes.DataWriter;
import selrevio.util.thread.ThreadStack;
import selrevio.util.value.Value;

/** Maintain a State set for a participant
 *  For reader et writer
 */
public class State implements WState {
  ImplParticipant thisParticipant;  
  StateProxyReader rproxy;
  
  /**
   * Stays null until the first set or readCompleteState, and readers treat null as no fields.
   */
  Vector<FieldValue> fields;
  Vector<selrevio.ubiquity.space.state.StateListener> listener;
  
  protected State (ImplParticipant p) {
    thisParticipant = p;
    fields = null; listener = null;
    rproxy = null;
  }
  
  // -------------------- Reader --------------------
  public Participant participant() { return(thisParticipant); }
  
  public int nbFields() {return(fields == null ? 0 : fields.size());}
  
  /**
   * Both bounds are checked, so any index outside 0..size-1 yields null.
   */
  public String fieldName (int num) {
    if (fields != null && num < fields.size() && num >= 0)
      return(fields.get(num).name);
    return(null);
  }
  public Value fieldValue (int num) {
    if (fields != null && num < fields.size() && num >= 0)
      return(fields.get(num).value);
    return(null);
  }
  
  /**
   * Returns null both for a missing field and for a null name, because findField returns null in
   * both cases.
   */
  public Value get(String field) {
    FieldValue existing = findField(field);
    if (existing != null) return (existing.value);
    return(null);
  }
  
  public boolean haveField(String field) {
    if (findField(field) != null) return (true);
    return (false);
  }
  
  public synchronized void addListener(StateListener il) {
    if (listener == null) listener = new Vector<>();
    synchronized (listener) { listener.add(il); }
  }
  public void removeListener(StateListener il) {
    if (listener != null) synchronized (listener) { listener.remove(il); }
  }
  
  
    /**
     * Linear scan comparing names with equals. It is synchronized on this, the same lock the
     * writer methods hold.
     */
    protected synchronized FieldValue findField(String field_name) {
      if (field_name != null && fields != null) {
        for (FieldValue cur : fields)
          if (field_name.equals(cur.name)) return (cur);
      }
      return (null);
    }

  
  public RState reader() { 
    if (rproxy==null) rproxy = new StateProxyReader(this);
    return(rproxy);
  }
  
  // -------------------- Writer --------------------
  public synchronized byte set (String field, Value value) {
    if (!thisParticipant.exist()) return(Ubiquity.NOT_ACTIF);
    if (field == null) return(Ubiquity.ERROR);
    // A null value deletes the field, so set(f, null) behaves like remove(f).
    if (value == null) return(remove(field));
    
    FieldValue existing = findField(field);
    if (existing != null) {
      // An equal value returns OK without storing anything or firing an event.
      if (value.equals(existing.value)) return (Ubiquity.OK);
      Value oldValue = existing.value;
      // The stored and reported new value is value.toConstant(), not the argument itself.
      existing.value = value.toConstant();
      fireChangeState(field, oldValue, existing.value);
    } else {
      existing = new FieldValue(field, value.toConstant());
      if (fields == null) fields = new Vector<>();
      fields.add(existing);
      fireChangeState(field, null, existing.value);
    }
    
    return(Ubiquity.OK);
  }
  
  public synchronized byte remove(String field) {
    if (!thisParticipant.exist()) return(Ubiquity.NOT_ACTIF);  
    if (field == null) return(Ubiquity.ERROR);
    
    FieldValue existing = findField(field);
    if (existing != null) {
      // An absent field returns OK with no event.
      fields.remove(existing);
      fireChangeState(field, existing.value, null);
    }  
    
    return(Ubiquity.OK);
  }    


  // --------------------- Other -------------------
  protected void fireChangeState(final String field, final Value oldValue, final Value newValue) {
    // Each listener call is handed to ThreadStack.perform under the listener lock. The space is
    // then notified regardless.
    if (listener != null) synchronized (listener) {
      for (final StateListener l : listener)
        ThreadStack.perform(() -> l.stateChange(thisParticipant, field, oldValue, newValue));
    }
    thisParticipant.node.space.notifyStateChange(thisParticipant, field, oldValue, newValue);
  }  
  
  /**
   * Writes the count, then the name and value of each field. For example, {x:1} becomes 1,"x",1.
   */
  protected synchronized void writeCompleteState(DataWriter w) {
    int nb = fields == null ? 0 : fields.size();
    w.i(nb);      
    if (nb > 0) for (FieldValue fv : fields)
        w.s(fv.name).v(fv.value);
  }
  /**
   * nb is read by the caller. For example, with old fields [x=1,y=2] and a stream of [x=1,z=3]: x
   * keeps its FieldValue object and fires nothing because the values are equal, z fires
   * (z,null,3), and the leftover y fires (y,2,null). Values read from the stream are stored as
   * read.
   */
  protected synchronized State readCompleteState(int nb, DataReader dbrb) {
    String field_name;
    Value   newValue, oldValue;
    FieldValue cur, nfv;
    
    Vector<FieldValue>old_fields = fields;
    fields = new Vector<>();
    for (int i = 0; i < nb; i++) {
      field_name = dbrb.readString(); newValue = dbrb.readValue();
      nfv = null;
      // Chercher si le champ est deja present
      if (old_fields != null) for (int j = 0; j < old_fields.size(); j++) {
        cur = old_fields.get(j);
        if (cur.name.equals(field_name)) {
          // le champ est present, on change la valeur
          nfv = cur;
          old_fields.remove(j);
          break;
        }
      }
      
      // Reuses the existing FieldValue object, moving it into the new vector in stream order.
      if (nfv != null) {
        oldValue = nfv.value;
        nfv.value = newValue;
        fields.add(nfv);
        if (!oldValue.equals(nfv.value)) fireChangeState(field_name, oldValue, newValue);
      } else {
        // nouveau champ 
        nfv = new FieldValue(field_name,newValue);
        fields.add(nfv);
        fireChangeState(field_name, null, newValue);
      }
    }
    // Signaler les fields disparus
    if (old_fields != null) for (FieldValue cur2 : old_fields)
      fireChangeState(cur2.name, cur2.value, null);
    old_fields = null;
    
    return(this);
  }

  
  /**
   * Fires a removal (name, value, null) for every field, then empties the vector, which stays
   * non-null.
   */
  protected synchronized void clear() {
    if (fields != null) {
      for (FieldValue cur : fields) fireChangeState(cur.name, cur.value, null);
      fields.removeAllElements();
    }
  }
}
