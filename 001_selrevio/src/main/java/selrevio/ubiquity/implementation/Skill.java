/*
 * Keeps a participant's list of skill names, in insertion order and without duplicates. Each
 * change is announced to the registered listeners and to the participant's space. Writer calls do
 * nothing and return NOT_ACTIF while the participant does not exist. writeCompleteState writes the
 * list as a count followed by the names. readCompleteState rebuilds the list from such a stream,
 * firing events only for the names that differ.
 */
package selrevio.ubiquity.implementation;

import java.util.Vector;

import selrevio.ubiquity.Ubiquity;
import selrevio.ubiquity.space.Participant;
import selrevio.ubiquity.space.skill.RSkill;
import selrevio.ubiquity.space.skill.SkillListener;
import selrevio.ubiquity.space.skill.WSkill;
import selrevio.util.databytes.DataReader;
import selrevio.util.databytes.DataWriter;
import selrevio.util.thread.ThreadStack;

/** Maintain a Skill set for a participant 
 *  For reader et writer
*/
public class Skill implements WSkill {
  /**
   * Owner of these skills: its exist() gates every write, and its node.space receives each add and
   * remove notification.
   */
  ImplParticipant thisParticipant;  
  /**
   * Built on the first reader() call and reused after that.
   */
  SkillProxyReader rproxy;
  
  /**
   * Stays null until the first add or readCompleteState, and every reader treats null as an empty
   * list.
   */
  Vector<String> skills;
  Vector<selrevio.ubiquity.space.skill.SkillListener> listener;
  
  protected Skill(ImplParticipant p) {
    thisParticipant = p;
    rproxy = null;
    skills = null; listener = null;
  }
  
  // ----------------------------- Reader --------------------------
  public Participant participant() { return(thisParticipant); }
  
  /**
   * Synchronized on this so the vector is created only once. The add itself takes the vector's
   * lock, the same lock the fire methods hold while iterating.
   */
  public synchronized void addListener(SkillListener sl) {
    if (listener == null) listener = new Vector<SkillListener>();
    synchronized (listener) { listener.add(sl); }
  }
  public void removeListener(SkillListener sl) {
    if (listener != null) synchronized (listener) { listener.remove(sl); }
  }
  
  public int nbSkills() {return(skills==null ? 0 : skills.size());}
  
  public String skillName(int num) {
    // An index at or past the end, or a missing list, yields null rather than an exception.
    return(skills!=null && num<skills.size() ? skills.get(num) : null);
  }
  public boolean haveSkill(String skill) {
    if (skills!=null && skills.contains(skill)) return(true);
    return(false);
  }
  
  public RSkill reader() {
    if (rproxy==null) rproxy = new SkillProxyReader(this);
    return(rproxy);
  }
  
  // ----------------------------- Writter --------------------------
  public synchronized byte add(String newSkill) {
    // Adding a name already present changes nothing and fires nothing, but still returns OK.
    if (!thisParticipant.exist()) return(Ubiquity.NOT_ACTIF);    
    if (skills == null) skills = new Vector<>();
    if (!skills.contains(newSkill)) {
      skills.add(newSkill);
      fireAddSkill(newSkill);
    }
    return(Ubiquity.OK);
  }
  public synchronized byte remove(String lostSkill) {
    if (!thisParticipant.exist()) return(Ubiquity.NOT_ACTIF);   
    // Removing a name that is not held also returns OK, and no event fires.
    if (skills != null && skills.contains(lostSkill)) {
      skills.remove(lostSkill);
      fireRemoveSkill(lostSkill);
    }
    return(Ubiquity.OK);
  }
  
  // ----------------------------- Other --------------------------  
  
  protected void fireAddSkill(final String newSkill) {
    // Each listener callback is handed to ThreadStack.perform while the listener lock is held. The
    // space is notified afterwards even when there are no listeners.
    if (listener != null) synchronized (listener) {
      for (final SkillListener l : listener)
        ThreadStack.perform(() -> l.skillAdded(thisParticipant, newSkill));
    }
    thisParticipant.node.space.notifyAddSkill(thisParticipant, newSkill);
  }
  /**
   * Sends an add event for every skill currently held to this one listener only. Other listeners
   * and the space are not told.
   */
  protected synchronized void fireAllExistSkill(final SkillListener l) {
    if (skills != null) for (final String s : skills)
      ThreadStack.perform(() -> l.skillAdded(thisParticipant, s));
  }
  protected void fireRemoveSkill(final String removedSkill) {
    if (listener != null) synchronized (listener) {
      for (final SkillListener l : listener) 
        ThreadStack.perform(() -> l.skillRemoved(thisParticipant, removedSkill));
    }
    thisParticipant.node.space.notifyRemoveSkill(thisParticipant, removedSkill);
  }  
  
  /**
   * Writes the count, then each name. For example, ["a","b"] becomes 2,"a","b", and a null list
   * becomes just 0.
   */
  protected synchronized void writeCompleteState(DataWriter w) {
    int nb = skills==null ? 0 : skills.size();
    w.i(nb);     
    if (nb > 0) for (String s : skills) w.s(s);
  }
  /**
   * The caller has already read nb. For example, with old list [a,b] and a stream of [b,c]: b is
   * found and taken out of the old list with no event, c fires an add, and the a left over fires a
   * remove. The result is [b,c] in stream order.
   */
  protected synchronized Skill readCompleteState(int nb, DataReader dbrb) {
    String newSkill, ns;
    Vector<String> old_skills = skills;
    skills = new Vector<>();
    
    for (int i = 0; i < nb; i++) {
      newSkill = dbrb.readString(); ns = null;
      if (old_skills != null) for (int j = 0; j < old_skills.size(); j++) {
        if (old_skills.get(j).equals(newSkill)) {
          // Le skill est deja present
          ns = newSkill; old_skills.remove(j); 
          break;
        }
      }
      skills.add(newSkill);
      if (ns == null) fireAddSkill(newSkill);
    }
    // Signaler les skills disparus
    if (old_skills != null) for (String cur : old_skills)
      fireRemoveSkill(cur);
    old_skills = null;
    
    return(this);
  }
  
  /**
   * Fires a remove for each skill and then empties the vector, which stays non-null. Unlike
   * remove, this does not check exist().
   */
  protected synchronized void clear() {
    if (skills != null) {
      for (String cur : skills) fireRemoveSkill(cur);
      skills.removeAllElements();
    }
  }
}
