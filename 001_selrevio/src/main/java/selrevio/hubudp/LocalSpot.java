package selrevio.hubudp;

import selrevio.util.value.Value;

public abstract class LocalSpot extends Spot
{

   
    protected LocalSpot (int vct)
    {
       super(vct);
       // is_up is inherited from Spot; setting it here marks every local spot as up as soon as it
       // is built.
       is_up = true;
    }

   @Override
   public String getIp ()
    {
       return "127.0.0.1";
    }
    
    @Override
    public boolean isLocalSpot ()
    {  return true; }

    @Override
    public boolean isLocalHost ()
    {  return true; }
   
   
   
   //===================================== LOCALSPOT ==================================
   public abstract String fixIdContext (String new_context);
   
   public abstract void setInt (int code, int value, boolean complete_type);
   
   /**
    * setString and setBuff follow the same pattern, always passing false for complete_type.
    */
   public void setInt (int code, int value)
   {  setInt(code, value, false); }

   
   public void setString (int code, String value)
   {  setString(code, value, false); }
   
   public abstract void setString (int code, String value, boolean complete_type);
   
   
   public void setBuff (int code, byte[] value)
   {  setBuff(code, value, false); }
   
   public abstract void setBuff (int code, byte[] value, boolean complete_type);
   
   
   /**
    * Stored as an int under the same code: true becomes 1 and false becomes 0.
    */
   public void setBool (int code, boolean v) 
   {  setInt(code, v ? 1 : 0, false); }
   
   
   public abstract void removeAll (int scode);
   
   
   public abstract boolean removeInt (int scode, int value);
   
   public abstract void addTag (String ch, Value v);
   
   public abstract boolean haveTag (String ch, Value v);
   
   public abstract boolean addOnce (String ch, Value v);
   
   public abstract boolean removeTag (String ch, Value v);
   
   public abstract boolean clearTag (String ch);
   
   
   
}
