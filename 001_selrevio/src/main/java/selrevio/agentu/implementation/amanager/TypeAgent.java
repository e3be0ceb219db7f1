package selrevio.agentu.implementation.amanager;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Vector;

import selrevio.agentu.AgentU;
import selrevio.agentu.PhysicalSpecif;
import selrevio.agentu.SocialSpecif;
import selrevio.uda.UDA;
import selrevio.util.base.ConstantIterable;
import selrevio.util.base.Util;

/** TYPEAGENT represente la description d'un type d'agent */

public class TypeAgent
{
   int code;
   String name;
   boolean editable;
   Vector<PhysicalSpecif> physical_specif;
   Vector<SocialSpecif> social_specif;
   Class<? extends AgentU> classe;
   int nb_no_optional_plug; 
  
   
   public TypeAgent (int vc, String type_name, Class<? extends AgentU> vclasse)
   {
      code = vc;
      name = type_name;
      classe = vclasse;
      editable = false;
      
      try
	{
	   // getField only finds a public field, and get(null) needs it static; a missing field, a
	   // non-String value or any other failure falls back to an empty list with a warning.
	   Field f = vclasse.getField("social_specif");
	   social_specif = parseSocialSpecif((String)f.get(null));
	}
      catch (Exception e) 
	{
	   System.out.println("[TypeAgent] -warning- aucune spécification sociale détectée pour la classe : "+vclasse.getName()); 
	   social_specif = new Vector<SocialSpecif>();
	}
      
      try
	{
	   Field f = vclasse.getField("physical_specif");
	   physical_specif = parsePhysicalSpecif((String)f.get(null));
	}
      catch (Exception e) 
	{
	   System.out.println("[TypeAgent] -warning- aucune spécification physique détectée pour classe : "+vclasse.getName()); 
	   physical_specif = new Vector<PhysicalSpecif>();
	}
     
      // Counts the mandatory physical slots once, at construction; with
      // "/terminal1,1,false;/terminal_externe,1,true" it is 1.
      nb_no_optional_plug = 0;
      
      for (PhysicalSpecif slotspec : physical_specif)
	if (slotspec.isOptional() == false)  nb_no_optional_plug++;
   }
   
   
   public SocialSpecif getSocialSlotSpecif (String slot_name)
   {
      // The first slot with this name wins; null when none matches.
      for (SocialSpecif slotspec : social_specif)
	if (slotspec.nameSlot().equals(slot_name)) return slotspec;
      
      return null;
   }
   
   public PhysicalSpecif getPhysicalSlotSpecif (String slot_name)
   {
      for (PhysicalSpecif slotspec : physical_specif)
	if (slotspec.nameSlot().equals(slot_name)) return slotspec;
      
      return null;
   }
   
   public ConstantIterable<SocialSpecif> socialsSpecif () 
   {
      return new ConstantIterable<SocialSpecif>(social_specif);
   }
   
   public ConstantIterable<PhysicalSpecif> physicalsSpecif () 
   {
      return new ConstantIterable<PhysicalSpecif>(physical_specif);
   }
   
   /**
    * Both ',' and ':' are handed to Util.explode as field separators, for physical and social
    * specs alike.
    */
   private static char [] SEP_SPECIF = {',', ':'};
  
   public static int parseDeviceType(String value)
  {
    // A number is used as is, otherwise the name is looked up as a public static int field of UDA;
    // an unknown name or null gives 1 after a warning.
    int rep = 1;
    try{ rep = Integer.parseInt(value); }
    catch(Exception e1) { try{ Field f = UDA.class.getField(value); rep = f.getInt(null); }
			  catch (Exception e) { System.out.println("[TypeAgent] -warning- type de device inconnu : "+value); } }
    return rep;
  }
  
   /** décrit les plugs physiques demandés par l'agent
    * chaque slot est sous la forme : nameslot,type_device,optional
    * les specifications des slots physiques sont séparées par le caractère ';'
    * par défaut le type vaut 1 et le slot est non optionnel (1,false)
    * par exemple :   /terminal1,1,false;/terminal_externe,1,true
    * un type de device peut être un nombre ou une constante de la classe UDA
    */
   public static Vector<PhysicalSpecif>  parsePhysicalSpecif (String ch)
   {
     Vector<PhysicalSpecif> res = new Vector<PhysicalSpecif>();
      
    if (ch != null)
     {
       String [] lines = ch.split(";");
       for (int l=0; l < lines.length; l++)
      {
	Vector<String> cur = Util.explode(lines[l], SEP_SPECIF);
      
	if (cur.size() > 0)
	{
          String name = cur.get(0);
	  int type = 1;
	  boolean optional = false;
	  
	  if (cur.size() > 1)   type = parseDeviceType(cur.get(1));
	  // Only "true", in any letter case, makes the slot optional; fields after the third are
	  // ignored.
	  if (cur.size() > 2)   optional = cur.get(2).toLowerCase().equals("true");
	  
	  res.add(new PhysicalSpecif(name, type, optional));
	}
      }
     }
    
    return res;
   }
  
   /** décrit les plugs sociaux demandés par l'agent
    * chaque slot est sous la forme : nameslot,namespace,localid
    * les specifications des slots sociaux sont séparées par le caractère ';'
    * par défaut l'espace est "world" et un localid '*' équivaut à aucun
    * par exemple :   master,teacher;circus;avatar1
    */
   public static Vector<SocialSpecif>  parseSocialSpecif (String ch)
   {
     Vector<SocialSpecif> res = new Vector<SocialSpecif>();
      
     if (ch != null)
     {
      String [] lines = ch.split(";");
      for (int l=0; l < lines.length; l++)
      {
	Vector<String> cur = Util.explode(lines[l], SEP_SPECIF);
      
	if (cur.size() > 0)
	{
          String name = cur.get(0);
	  String space = "world";
	  String local_id = null;
	  
	  if (cur.size() > 1)   space = cur.get(1);
	  if (cur.size() > 2)   
	  {
	     local_id = cur.get(2);
	     // For example "a,b,*" gives name a, space b and a null local id, while "a" alone gives
	     // space world.
	     if (local_id.equals("*"))	local_id = null;
	  }
	  
	  res.add(new SocialSpecif(name, space, local_id));
	}
      }
     }
    
    return res;
   }
}
