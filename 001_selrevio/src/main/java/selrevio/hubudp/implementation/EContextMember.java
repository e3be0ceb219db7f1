/*
 * Groups spots that share one context, with the local flag fixed from the first spot, and finds a
 * spot by its local target number.
 */
package selrevio.hubudp.implementation;

import java.util.Vector;

public class EContextMember {
    public Vector<SpotImpl> spots;
    boolean is_local_econtext;

    public EContextMember(SpotImpl spot){
        is_local_econtext=spot.isLocalEContext();
        spots=new Vector<SpotImpl>();
        spots.add(spot);
    }

    public void add(SpotImpl spot){
        synchronized(spots){
            spots.add(spot);
        }
    }

    public void remove(SpotImpl spot){
        synchronized(spots){
            spots.remove(spot);
        }
    }

    public int count(){ return spots.size(); }
    /**
     * Returns the first spot; throws if remove has emptied the list.
     */
    public SpotImpl one(){ return spots.get(0); }
    public boolean isLocalEContext(){ return is_local_econtext; }

    public SpotImpl getSpot(int ctarget){
        synchronized(spots){
            // Linear search; returns null when no spot has this ctarget.
            for(SpotImpl spot:spots) if(spot.getIdLocal()==ctarget) return spot;
        }
        return null;
    }
}
