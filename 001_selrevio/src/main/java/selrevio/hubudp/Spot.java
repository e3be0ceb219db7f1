/*
 * Abstract base for a peer reached at an ip and port. It holds integer field codes and label
 * decoders, the peer's local target number and global id, a map from context strings to ids, and a
 * list of observers. Subclasses supply the lookups by code and position and the channel sends, and
 * they call the protected fire methods. Each notification is handed to ThreadStack.perform as one
 * task per observer. A new observer is first given the SMD update, if the data is ready, then
 * every known context.
 */
package selrevio.hubudp;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import selrevio.util.databytes.DataReader;
import selrevio.util.thread.ThreadStack;

/**
 * Classe globale abstraite des spots. Donne accès aux SMD, aux tags, aux id-contexts et à l'envoi de messages
 * sur les canaux de communication. Chaque spot possède un ip et un port. */
public abstract class Spot {
    // Definition SLD
    public static final int GLOBAL_ID=1;
    public static final int OS=2;
    public static final int SOFT=3;
    public static final int HOST_NAME=21; 
    public static final int SPOT_NAME=22;
    public static final int HARDWARE=23;
    // DRM 
    public static final int TAG=41;
    public static final int DEVICE=42;
    public static final int SERVER_AGENTU=43;
    public static final int UBIQUITY=44;

    // Application
    public static final int SWEB=61;


    // Decodage SLD
    public static final int LINUX=1;
    public static final int MAC=2;
    public static final int WINDOWS=3;

    public static final int JAVA=1;
    public static final int JS=2;
    public static final int C_ARDUINO=3;

    public static final int RPI=1;
    public static final int ESP8266=2;

    /**
     * Maps an OS code to its label; any code not listed, including 0, returns the caller's unknow
     * value, so passing null lets a caller detect an unknown code.
     */
    public static final String decodeOs(int code, String unknow) {
        switch(code){
            case LINUX : return "Linux";
            case MAC : return "Mac";
            case WINDOWS : return "Windows";
        }
        return unknow;
    }

    public static final String decodeSoft(int code, String unknow) {
        switch(code){
            case JAVA : return "Java";
            case JS : return "JS";
            case C_ARDUINO : return "C_Arduino";
        }
        return unknow;
    }

    public static final String decodeHardware(int code, String unknow) {
        switch(code){
            case RPI  : return "RPi";
            case ESP8266  : return "ESP8266";
        }
        return unknow;
    }

    // membres
    protected Vector<SpotObserver> observers;
    /**
     * Local target number; it is combined with the ip into idTarget and is also returned by
     * getIdLocal.
     */
    private int ctarget; // utilisé pour construire idTarget
    protected Map<String,String> idContexts;
    protected String global_id;
    protected boolean is_up;

    /**
     * Cached as ip + '#' + ctarget by getIdTarget; null means it has not been built yet.
     */
    private String idTarget;
    
    // constructeur et methodes ctarget/idTarget
    protected Spot(int vct) {
        ctarget=vct;
        observers=new Vector<>();
        idContexts=new HashMap<>();
        global_id=null;
        is_up=false;
        idTarget=null;
    }

    protected int getCTarget(){
        return ctarget;
    }

    /** Change ctarget et force le recalcul d'idTarget. */
    protected void changeIdTarget(int ct){
        ctarget=ct;
        // Clearing the cache makes the next getIdTarget rebuild it with the new ctarget; otherwise
        // the old value would be kept.
        idTarget=null;
    }

    public abstract Hub getHub();
    public boolean isLocalSpot(){ return false; }
    public abstract boolean isLocalHost();
    public boolean isUp(){ return is_up; }
    public abstract String getIp();
    public abstract int getPort();
    public abstract String getIpPort();

    // delegation, getSMD, getIdContext, send
    /** Abonnement d'un observer aux evenements sur le spot. A l'abonnement, l'observer recoit les SMD si elles sont
     * prêtes, puis tous les id-contexts connus. */
    public void addSpotObserver(SpotObserver obs){
        synchronized(observers){
            if(!observers.contains(obs)) {
                observers.add(obs);
                // The SMD update is queued before the contexts, both while holding the observers
                // lock; an observer that is already registered gets nothing.
                if(readySMD()) ThreadStack.perform(()->obs.updateSMD(Spot.this,true));
                exploreAllIdContext(obs);
            }
        }
    }

    public void exploreAllIdContext(IdContextExplorer obs){
        if(!idContexts.isEmpty()) {
            synchronized(idContexts){
                for(String ch_ctx:idContexts.keySet()) {
                    // Each task looks up the id when it runs, not when it is queued.
                    ThreadStack.perform(()->obs.idContext(Spot.this, ch_ctx, idContexts.get(ch_ctx)));
                }
            }
        }
    }

    public int nbIdContext(){ return idContexts.size(); }

    public boolean removeSpotObserver(SpotObserver obs){
        synchronized(observers){
            return observers.remove(obs);
        }
    }

    public String getIdTarget() {
        // Built once on demand; for example, ctarget 3 yields the ip followed by "#3".
        if(idTarget==null) idTarget=getIp()+'#'+ctarget;
        return idTarget;
    }

    public int getIdLocal(){ return ctarget; }
    public String getIdGlobal(){ return global_id; }
    public String getIdContext(String chaine_context){ return idContexts.get(chaine_context); }
    
    public abstract boolean readySMD();
    public abstract int count(int code);
    public abstract int length(int code,int pos);
    public abstract int getInt(int code,int pos);
    public abstract boolean haveInt(int code,int pos);
    public abstract String getString(int code,int pos);
    public abstract byte[] getBuff(int code,int pos);
    public abstract int readBuff(int code, int pos, int len);
    
    public int length(int code){ return length(code,0); }
    public int getInt(int code){ return getInt(code,0); }
    /**
     * Any non-zero int at position 0 counts as true, so 2 or -1 give true and 0 gives false.
     */
    public boolean getBool(int code){ if(getInt(code,0)!=0) return true; else return false; }
    public String getString(int code){ return getString(code,0); }
    public byte[] getBuff(int code){ return getBuff(code,0); }
    public int readBuff(int code,int pos){ return readBuff(code,pos,0); }

    public abstract void getTag(String tag,TagReader rt);

    /** Envoie de DataReader sur un canal. */
    public boolean send(int channel,DataReader content){ return send(channel,content,true,true); }
    public abstract boolean send(int channel,DataReader content,boolean force,boolean wait);

    /** Envoie d'un byte sur un canal. */
    public boolean send(int channel,byte content){ return send(channel,content,true); }
    /**
     * The single-byte overload above passes wait as true.
     */
    public abstract boolean send(int channel,byte content,boolean wait); 

    /** Envoie d'un buffer complet sur un canal. */
    public boolean send(int channel,byte[] buff){ return send(channel,buff,0,buff.length,true); }
    /**
     * The whole-array overload above passes offset 0, buff.length and wait true; a null array
     * throws NullPointerException there.
     */
    public abstract boolean send(int channel,byte[] buff,int offset,int length,boolean wait); 

    protected void fireDown(){
        synchronized(observers){
            // Iterating under the observers lock keeps add and remove from changing the list
            // during the loop.
            for(SpotObserver so:observers) ThreadStack.perform(()->so.down(Spot.this));
        }
    }

    /**
     * Only notifies the observers; storing the pair in idContexts is left to the caller.
     */
    protected void fireIdContext(String ch_context,String id_context){
        synchronized(observers){
            for(SpotObserver so:observers) ThreadStack.perform(()->so.idContext(Spot.this,ch_context,id_context));
        }
    }

    protected void fireUpdateSMD(boolean first_definition){
        synchronized(observers){
            for(SpotObserver so:observers) ThreadStack.perform(()->so.updateSMD(Spot.this,first_definition));
        }
    }
}
