/*
 * Keeps the remote spots of an abstract hub grouped by an econtext key, relays spot events to
 * registered observers, and dispatches application messages on numbered channels to subscribed
 * receivers. Spots join and leave the econtextes map through enter and exit. Observer events fire
 * only once ready is set. setReady then runs the waiting ready listeners and replays the local
 * spot and every known spot to each observer through notifyAllSpot. Observer callbacks and ready
 * listeners are handed to ThreadStack.perform instead of being called inline. Subclasses supply
 * the local spot, spot lookup by target, the broadcasts and the handling of protocol -1 messages.
 */
package selrevio.hubudp.implementation;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import selrevio.hubudp.Hub;
import selrevio.hubudp.HubReadyListener;
import selrevio.hubudp.LocalSpot;
import selrevio.hubudp.MessageReceiver;
import selrevio.hubudp.Spot;
import selrevio.hubudp.SpotExplorer;
import selrevio.hubudp.SpotObserver;
import selrevio.util.databytes.DataReader;
import selrevio.util.thread.ThreadStack;

public abstract class HubImpl extends Hub{

    protected HubManager hubManager;
    protected LocalSpotImpl localspot;
    /**
     * Every read and change of this list synchronizes on the vector itself.
     */
    private Vector<SpotObserver> observers;
    /**
     * Maps a channel number to its receiver descriptors. The map is a synchronized wrapper, and
     * each list is also locked while it is iterated or edited.
     */
    protected Map<Integer,Vector<MessageReceiverDescriptor>> mreceivers;
    /**
     * The key is spot.getIpPort() + "i" + instance number, so a spot with ip-port P in instance 2
     * gets the key P + "i2". Every access synchronizes on this map.
     */
    protected Map<String,EContextMember> econtextes;
    protected boolean ready;

    /**
     * Created lazily by whenReady and set back to null by setReady, so it is non-null only while
     * listeners are waiting.
     */
    private Vector<HubReadyListener> readyListeners;

    /**
     * localspot stays null until localSpotLinked creates it.
     */
    protected HubImpl(HubManager vhubManager){
        state=UNKNOW;
        hubManager=vhubManager;
        ready=false;
        observers=new Vector<SpotObserver>();
        mreceivers=Collections.synchronizedMap(new HashMap<>());
        econtextes=new HashMap<>();
        localspot=null;
        readyListeners=null;
    }

    @Override
    public synchronized void whenReady(HubReadyListener hrl){
        // Both this method and setReady lock the hub. A listener added at the same time as
        // setReady is therefore either queued before the flush or sees ready as true, and it is
        // never lost.
        if(ready) {
            ThreadStack.perform(()->hrl.ready(localspot));
        } else {
            if(readyListeners==null) readyListeners=new Vector<>();
            readyListeners.add(hrl);
        }
    }

    protected void setState(byte value,String notify_mess){
        state=value;
        hubManager.fireHubEvent(this,state,notify_mess);
    }

    public void logError(String mess){
        hubManager.fireHubEvent(this,LOG_ERROR,mess);
    }

    public void logWarning(String mess){
        hubManager.fireHubEvent(this,LOG_WARNING,mess);
    }

    public void logInfo(String mess){
        hubManager.fireHubEvent(this,LOG_INFO,mess);
    }

    public void setError(String mess){
        state=HUB_ERROR;
        hubManager.fireHubEvent(this,HUB_ERROR,mess);
    }

    protected String getIdContext(String ch_context){
        return hubManager.getIdContext(ch_context);
    }

    /**
     * Each receiver on the channel gets a RunnerManager built from it, the sender's spot, the
     * channel and the message. mess is disposed after the loop in all cases, even when the channel
     * has no receivers.
     */
    protected void receiveLocalAppMessage(SpotSender sender,int channel,DataReader mess){
        var listpm=mreceivers.get(channel);
        if(listpm!=null && listpm.size()>0) {
            synchronized(listpm) {
                for(int i=0; i<listpm.size(); i++) {
                    new RunnerManager(listpm.get(i).receiver,sender.getSpot(),channel,mess);
                }
            }
        }
        mess.dispose();
    }

    /**
     * Protocol -1 is reserved for spot-level messages handled by the subclass. Any other value
     * goes to the receiver and is dropped when the receiver is null.
     */
    public void performMessage(SpotSender sender,SpotReceiver receiver,int protocole,DataReader mess) {
        if(protocole==-1) {
            performSpotMessage(sender,receiver,mess);
        } else if(receiver!=null) {
            receiver.receiveAppMessage(sender,protocole,mess);
        }
    }

    // hubManager
    public synchronized void localSpotLinked(int ctarget,int port){
        // A second call only logs a warning and keeps the first local spot.
        if(localspot!=null) hubManager.fireHubEvent(this,LOG_WARNING,"re-invocation of localSpotLinked()");
        else {
            localspot=instanciateLocalSpot(ctarget,port);
        }
    }

    public synchronized void setReady(){
        // The ready flag makes this run once. The HUB_READY event fires first, then the waiting
        // listeners are queued with localspot and the list is dropped, and last each current
        // observer gets the full replay.
        if(!ready){
            ready=true;
            setState(HUB_READY,getHubName());
            if(readyListeners!=null) {
                for(HubReadyListener hrl:readyListeners) ThreadStack.perform(()->hrl.ready(localspot));
                readyListeners.removeAllElements();
                readyListeners=null;
            }
            synchronized(observers){
                for(SpotObserver so:observers) notifyAllSpot(so);
            }
        }
    }

    protected abstract LocalSpotImpl instanciateLocalSpot(int ctarget,int port);
    
    /** Fabrique d'EContextMember, redéfinissable par les classes filles. */
    protected EContextMember newEContextMember(SpotImpl spot){
        return new EContextMember(spot);
    }

    public void enter(SpotImpl spot,int rinstance){
        // Spots sharing ip-port and instance share one EContextMember.
        String econtext_id=spot.getIpPort()+"i"+rinstance;
        synchronized(econtextes){
            EContextMember cl=econtextes.get(econtext_id);
            // The first spot for a key creates the member through the overridable factory. Later
            // spots with the same key are added to the existing one.
            if(cl==null) {
                cl=newEContextMember(spot);
                econtextes.put(econtext_id,cl);
            } else cl.add(spot);
        }
        // Before ready, no up is sent here. Observers learn of the spot later from the
        // notifyAllSpot replay.
        if(ready) {
            synchronized(observers){
                for(SpotObserver so:observers) ThreadStack.perform(()->so.up(spot));
            }
        }
    }

    public void exit(SpotImpl spot,int rinstance){
        String econtext_id=spot.getIpPort()+"i"+rinstance;
        synchronized(econtextes) {
            EContextMember cl=econtextes.get(econtext_id);
            // An unknown key does nothing, and goDown is not called. The entry is removed once its
            // last spot leaves.
            if(cl!=null){
                cl.remove(spot);
                if(cl.count()==0) econtextes.remove(econtext_id);
                spot.goDown();
            }
        }
    }

    /** Act directement sur le mécanisme d'idContext, il ne s'agit pas d'un événement. */
    protected void idContextChanged(String ch_context,String idc){
        // The local value is overwritten only when one already exists for this context chain and
        // differs. A context the local spot has no value for stays unset.
        if(localspot!=null) {
            String current=localspot.getIdContext(ch_context);
            if(current!=null && !current.equals(idc)){
                localspot.setIdContext(ch_context,idc);;
            }
        }
    }

    /** Gère un message de type -1 */
    protected abstract void performSpotMessage(SpotSender sender,SpotReceiver receiver,DataReader mess);
    
    protected void checkIdContextConflict(Spot howner,String chaine_context,String id_context){
        if(localspot!=null) {
            String local_idc=localspot.getIdContext(chaine_context);
            // On an id clash, only the spot whose idTarget sorts lower keeps the id. With owner
            // "A" and local "B", "A".compareTo("B") < 0, so the local side asks the manager for a
            // new id. If the local idTarget sorts first, nothing happens here.
            if(local_idc!=null && local_idc.equals(id_context)) {
                if(howner.getIdTarget().compareTo(localspot.getIdTarget())<0) hubManager.idcManager.newIdContext(chaine_context,!howner.isLocalHost(),true);
            }
        }
    }

    // localSpot 
    protected abstract void notifyLocalSpotSetIdContext(String chContext,String idContext);
    protected abstract void notifyLocalSpotUpdateSMD();
    protected abstract void localBroadcastAppMessage(SpotSender sender,int canal,DataReader mess,boolean ublocking);
    public abstract boolean broadcastByte(int channel,byte content,int option);
    public abstract boolean broadcastBuff(int channel,byte[] buff,int offset,int length,int option);
    public abstract boolean broadcast(int channel,DataReader content,int option);


    // Manager d'observers
    public LocalSpot localSpot(){
        return localspot;
    }

    public void addSpotObserver(SpotObserver obs){
        synchronized(observers){
            // Duplicates are detected with contains, which uses equals. When the hub is already
            // ready, a new observer receives the full replay at once.
            if(!observers.contains(obs)) {
                observers.add(obs);
                if(ready) notifyAllSpot(obs);
            }
        }
    }

    /** Notifie l'observer du spot local puis de tous les spots connus. */
    protected void notifyAllSpot(SpotObserver obs){
        // The local spot's up, updateSMD and id contexts are queued first. Remote spots follow in
        // map order.
        ThreadStack.perform(()->obs.up(localspot));
        ThreadStack.perform(()->obs.updateSMD(localspot,true));
        ThreadStack.perform(()->localspot.exploreAllIdContext(obs));
        synchronized(econtextes){
            for(EContextMember cl:econtextes.values()) for(int i=0; i<cl.spots.size(); i++) {
                SpotImpl cur=cl.spots.get(i);
                ThreadStack.perform(()->obs.up(cur));
                // A remote spot gets updateSMD only when its SMD is ready.
                if(cur.readySMD()) ThreadStack.perform(()->obs.updateSMD(cur,true));
                // Unlike the other calls, this runs inline while econtextes is locked.
                cur.exploreAllIdContext(obs);
            }
        }
    }

    /**
     * Sends down for every remote spot, which has effect only when ready. Then each member list is
     * emptied and the map cleared, with no call to goDown.
     */
    protected void downAllNoLocalspot(){
        synchronized(econtextes){
            for(EContextMember cl:econtextes.values()) {
                for(int i=0; i<cl.spots.size(); i++) {
                    SpotImpl cur=cl.spots.get(i);
                    fireDown(cur);
                }
                cl.spots.removeAllElements();
            }
            econtextes.clear();
        }
    }

    public boolean removeSpotObserver(SpotObserver obs){
        synchronized(observers){
            return observers.remove(obs);
        }
    }

    /**
     * Calls the explorer on the caller's thread, local spot first, while econtextes is locked.
     * Before ready, it calls nothing.
     */
    public void explore(SpotExplorer cb){
        if(ready) {
            cb.spot(localspot);
            synchronized(econtextes){
                for(EContextMember cl:econtextes.values()) for(int i=0; i<cl.spots.size(); i++) {
                    cb.spot(cl.spots.get(i));
                }
            }
        }
    }

    public abstract Spot getSpotByIdTarget(String idTarget);
    public abstract Spot getSpotByIdLocal(int ctarget);

    /** Retourne le spot désigné si idGlobal. Retourne {@code null} sinon. */
    public Spot getSpotByIdGlobal(String global_id) {
        if(global_id==null) return null;
        // The local spot is checked first. Remote spots are then scanned linearly and the first
        // match wins.
        if(localspot!=null && global_id.equals(localspot.getIdGlobal())) return localspot;
        synchronized(econtextes){
            for(EContextMember cl:econtextes.values()) for(SpotImpl target:cl.spots) {
                if(global_id.equals(target.getIdGlobal())) return target;
            }
        }
        return null;
    }

    /** Retourne le spot désigné par chaine_contexte et id_context. Retourne {@code null} sinon. */
    public Spot getSpotByIdContext(String chaine_contexte,String id_context) {
        if(chaine_contexte==null || id_context==null) return null;
        // Same order as getSpotByIdGlobal: local spot first, then the first remote spot whose id
        // for this context chain matches.
        if(localspot!=null && id_context.equals(localspot.getIdContext(chaine_contexte))) return localspot;
        synchronized(econtextes){
            for(EContextMember cl:econtextes.values()) for(SpotImpl target:cl.spots) {
                if(id_context.equals(target.getIdContext(chaine_contexte))) return target;
            }
        }
        return null;
    }

    private static boolean containsReceiver(Vector<MessageReceiverDescriptor> list,MessageReceiver receiver,String name){
        // The receiver is matched by identity and the name with equals.
        for(MessageReceiverDescriptor mrd:list) if(mrd.receiver==receiver && name.equals(mrd.name)) return true;
        return false;
    }

    /** Ajoute le couple (recepteur,name) à la liste des recepteurs du canal demandé, s'il n'y est pas déjà. */
    public boolean addReceiver(int channel,String name,MessageReceiver receiver){
        synchronized(mreceivers){
            // A null name becomes "", so registering with null or "" gives the same entry.
            if(name==null) name="";
            Vector<MessageReceiverDescriptor> listpm=mreceivers.get(channel);
            if(listpm==null){
                listpm=new Vector<>();
                mreceivers.put(channel,listpm);
            }
            synchronized(listpm){
                // An existing pair still returns true, but no MANAGER_ADDED event is fired.
                if(containsReceiver(listpm,receiver,name)) return true;
                listpm.add(new MessageReceiverDescriptor(receiver,name));
            }
            hubManager.fireHubEvent(this,MANAGER_ADDED,name); // Modification de la liste des receivers
            return true;
        }
    }


    /** Si la paire (recepteur,name) est en abonnement pour le port demandé, il est supprimé de la liste. */
    public boolean removeReceiver(int channel,String name,MessageReceiver receiver){
        synchronized(mreceivers){
            if(name==null) name="";
            Vector<MessageReceiverDescriptor> listpm=mreceivers.get(channel);
            if(listpm==null) return false;
            synchronized(listpm){
                // addReceiver prevents duplicates, so at most one entry matches. Emptied lists
                // stay in the map.
                for(int i=0; i<listpm.size(); i++){
                    MessageReceiverDescriptor mrd=listpm.get(i);
                    if(mrd.receiver==receiver && name.equals(mrd.name)) {
                        listpm.removeElementAt(i);
                        hubManager.fireHubEvent(this,MANAGER_REMOVED,name); // Modification de la liste des receivers
                        return true;
                    }
                }
            }
        }
        // Returns false when the channel has no list or the pair is not in it.
        return false;
    }

    public abstract boolean linkPortal(String host,int port,String name); 
    
    protected void fireUp(Spot spot){
        if(ready) {
            synchronized(observers){
                for(SpotObserver so:observers) ThreadStack.perform(()->so.up(spot));
            }
        }
    }

    public void fireDown(Spot spot){
        if(ready) {
            synchronized(observers){
                for(SpotObserver so:observers) ThreadStack.perform(()->so.down(spot));
            }
        }
    }

    protected void fireIdContext(Spot spot,String ch_context,String id_context){
        if(ready) {
            synchronized(observers){
                // Observers are queued before the local-spot notification, both inside the
                // observers lock.
                for(SpotObserver so:observers) ThreadStack.perform(()->so.idContext(spot,ch_context,id_context));
                if(spot==localspot) notifyLocalSpotSetIdContext(ch_context,id_context);
            }
        }
    }

    protected void fireUpdateSMD(Spot spot,boolean first_definition){
        if(ready) {
            // Here the order is reversed: the local spot is notified before the observers are
            // queued.
            if(spot==localspot) notifyLocalSpotUpdateSMD();
            synchronized(observers){
                for(SpotObserver so:observers) ThreadStack.perform(()->so.updateSMD(spot,first_definition));
            }
        }
    }

}
