/*
 * Read-only view of a Skill that offers only the RSkill methods, forwarding each query and each
 * listener registration unchanged to the wrapped skill.
 */
package selrevio.ubiquity.implementation;

import selrevio.ubiquity.space.Participant;
import selrevio.ubiquity.space.skill.RSkill;
import selrevio.ubiquity.space.skill.SkillListener;

class SkillProxyReader implements RSkill {
  /**
   * The only field, so the proxy holds no state of its own; a null here fails on the first call,
   * not in the constructor.
   */
  Skill kernel;
  public SkillProxyReader(Skill k) {kernel=k;}
  public Participant participant() { return(kernel.participant()); }
  public int nbSkills() { return(kernel.nbSkills()); }
  public String skillName(int num) { return(kernel.skillName(num)); }
  public boolean haveSkill(String skill) { return(kernel.haveSkill(skill)); }
  public void addListener(SkillListener sl) { kernel.addListener(sl); }
  public void removeListener(SkillListener sl) { kernel.removeListener(sl); }  
}
