/*
 * Keeps one participant's named activities, each with its runner, status, mode, progress and
 * pending plan. run, repeat and chain build or extend a PlannedActivity, and cancel tears it down.
 * Every real status, mode or progress change is passed to local listeners through
 * ThreadStack.perform and to the owning space. writeCompleteState and readCompleteState move the
 * whole list as a snapshot. Reading reconciles the snapshot with the current entries by name.
 */
package selrevio.ubiquity.implementation;

import java.util.Vector;

import selrevio.ubiquity.Ubiquity;
import selrevio.ubiquity.space.Avatar;
import selrevio.ubiquity.space.Participant;
import selrevio.ubiquity.space.activity.ActivityListener;
import selrevio.ubiquity.space.activity.ActivityRunner;
import selrevio.ubiquity.space.activity.ProgressFlag;
import selrevio.ubiquity.space.activity.RActivity;
import selrevio.ubiquity.space.activity.WActivity;
import selrevio.util.databytes.DataReader;
import selrevio.util.databytes.DataWriter;
import selrevio.util.thread.ThreadStack;
import selrevio.util.value.Value;

public class Activity implements WActivity {
  /**
   * No-op runner given to entries that appear only in a received snapshot, so their action does
   * nothing on this side.
   */
  protected static ActivityRunner  DistantActivity=new ActivityRunner() {
    public void action(Avatar avatar, String activity, Value args,ProgressFlag progress_flag) {}
  };

  ImplParticipant                  thisParticipant;
  ImplAvatar                       avatar;
  ActivityProxyReader              rproxy;
  /**
   * Both lists stay null until the first set or addListener, so every reader checks for null
   * first.
   */
  Vector<ActivityValue>            activities;
  Vector<ActivityListener>         listener;
  
  protected Activity(ImplParticipant p,ImplAvatar vavatar) {
    thisParticipant=p;
    activities     =null;
    listener       =null;
    rproxy         =null;
    avatar         =vavatar;
  }
  
  /**
   * Linear search for the first exact name match. A null name or a missing list gives null. set
   * reuses an existing entry, so names do not repeat through set.
   */
  synchronized protected ActivityValue findActivity(String activity) {
    if (activity!=null&&activities!=null) {
      for(ActivityValue cur:activities) {
        if (activity.equals(cur.name)) return cur;
      }
    }
    return null;
  }
  
  protected ActivityValue getActivity(int num) {
    // An index outside 0..size-1 yields null, which the indexed getters turn into NOT_EXIST or 0.
    return activities!=null&&num<activities.size()&&num>=0?activities.get(num):null;
  }
  
  public Participant participant() {
    return thisParticipant;
  }
  
  public int nbActivities() {
    return activities==null?0:activities.size();
  }

  public String activityName(int num) {
    ActivityValue existing=getActivity(num);
    return existing==null?null:existing.name;
  }

  public byte activityStatus(int num) {
    ActivityValue existing=getActivity(num);
    return existing==null?Ubiquity.NOT_EXIST:(byte)existing.status;
  }

  public byte activityMode(int num) {
    ActivityValue existing=getActivity(num);
    return existing==null?Ubiquity.NOT_EXIST:(byte)existing.mode;
  }

  public int activityProgressMax(int num) {
    ActivityValue existing=getActivity(num);
    return existing==null?0:existing.progressMax;
  }

  public int activityProgressStep(int num) {
    ActivityValue existing=getActivity(num);
    return existing==null?0:existing.progressStep;
  }
    
  public boolean haveActivity(String activity) {
    if (findActivity(activity)!=null) return true;
    return false;
  }
  
  public byte activityStatus(String activity) {
    ActivityValue existing=findActivity(activity);
    if (existing!=null) return (byte)existing.status;
    return Ubiquity.NOT_EXIST;
  }
  
  public byte activityMode(String activity) {
    ActivityValue existing=findActivity(activity);
    if (existing!=null) return (byte)existing.mode;
    return Ubiquity.NOT_EXIST;
  }

  public int activityProgressMax(String activity) {
    ActivityValue existing=findActivity(activity);
    if (existing!=null) return existing.progressMax;
    return 0;
  }
  
  public int activityProgressStep(String activity) {
    ActivityValue existing=findActivity(activity);
    if (existing!=null) return existing.progressStep;
    return 0;
  }

  /**
   * The list is created under this object's lock. The add then takes the list's own lock, the same
   * one every notification loop holds while iterating.
   */
  synchronized public void addListener(ActivityListener il) {
    if (listener==null) listener=new Vector<ActivityListener>();
    synchronized (listener) {
      listener.add(il);
    }
  }

  public void removeListener(ActivityListener il) {
    if (listener!=null) {
      synchronized (listener) {
        listener.remove(il);
      }
    }
  }

  public RActivity reader() {
    // Created lazily on first call and reused afterwards.
    if (rproxy==null) rproxy=new ActivityProxyReader(this);
    return rproxy;
  }
  
  public byte run(String activity,Value arg,long delay) {
    // The argument is turned into a constant before it is stored in the plan.
    if (arg!=null) arg=arg.toConstant();
    ActivityValue dactivity=findActivity(activity); if (dactivity==null) return Ubiquity.NOT_EXIST;
    synchronized (dactivity) {
      // Any earlier plan is cancelled first, so a one-shot run replaces a pending repeat or chain.
      cancel(dactivity);
      setActivityMode(dactivity,Ubiquity.ONCE);
      dactivity.planning=new PlannedActivity(this,dactivity,arg,delay,0);
    }
    return Ubiquity.OK;
  }
  
  public byte repeat(String activity,Value arg,long delay,long periode) {
    if (arg!=null) arg=arg.toConstant();
    // A non-positive period falls back to a single run in ONCE mode, so repeat(name, arg, d, 0)
    // behaves like run(name, arg, d).
    if (periode<=0) return run(activity,arg,delay);
    ActivityValue dactivity=findActivity(activity); if (dactivity==null) return Ubiquity.NOT_EXIST;
    synchronized (dactivity) {
      cancel(dactivity);
      setActivityMode(dactivity,Ubiquity.REPEAT);
      dactivity.planning=new PlannedActivity(this,dactivity,arg,delay,periode);
    }
    return Ubiquity.OK;
  }
  
  public byte chain(String activity,Value arg,long delay) {
    if (arg!=null) arg=arg.toConstant();
    ActivityValue dactivity=findActivity(activity); if (dactivity==null) return Ubiquity.NOT_EXIST;
    synchronized (dactivity) {
      // Only a repeating plan is cancelled. Otherwise an existing plan is extended with chain, and
      // a new plan is made only when none is pending.
      if (dactivity.mode==Ubiquity.REPEAT) cancel(dactivity);
      setActivityMode(dactivity,Ubiquity.CHAIN);
      if (dactivity.planning==null) dactivity.planning=new PlannedActivity(this,dactivity,arg,delay,0);
      else dactivity.planning.chain(arg,delay);
    }
    return Ubiquity.OK;
  }

  public byte cancel(String activity) {
    ActivityValue dactivity=findActivity(activity); if (dactivity==null) return Ubiquity.NOT_EXIST;
    return cancel(dactivity);
  }

  protected void cancelAll() {
    if (activities!=null) {
      for(ActivityValue dactivity:activities) {
        // Entries already at NOT_RUN are skipped; cancel would leave them unchanged anyway.
        if (dactivity.status!=Ubiquity.NOT_RUN) cancel(dactivity);
      }
    }
  }

  /**
   * Acts only when the status is not NOT_RUN. With a pending plan, listeners first see the mode
   * change to CANCELED and then the status change to NOT_RUN. A RUN activity in REPEAT mode gives
   * REPEAT→CANCELED and then RUN→NOT_RUN. The return is OK in every case.
   */
  protected byte cancel(ActivityValue dactivity) {
    synchronized (dactivity) {
      if (dactivity.status!=Ubiquity.NOT_RUN) {
        if (dactivity.planning!=null) {
          setActivityMode(dactivity,Ubiquity.CANCELED);
          dactivity.planning.cancel();
          dactivity.planning=null;
        }
        setActivityStatus(dactivity,Ubiquity.NOT_RUN);
      }
    }
    return Ubiquity.OK;
  }

  synchronized public byte set(String activity,ActivityRunner runner) {
    // Refused while the participant does not exist. A null runner means removal.
    if (!thisParticipant.exist()) return Ubiquity.NOT_ACTIF;
    if (activity==null) return Ubiquity.ERROR;
    if (runner==null) return remove(activity);
    ActivityValue existing=findActivity(activity);
    if (existing!=null) {
      // Replacing the runner of a known name fires no event; only a new name triggers
      // fireAddActivity.
      existing.runner=runner;
    }
    else {
      existing=new ActivityValue(activity,runner);
      if(activities==null) activities=new  Vector<ActivityValue>();
      activities.add(existing);
      fireAddActivity(activity);
    }
    return Ubiquity.OK;
  }

  synchronized public byte remove(String activity) {
    if (!thisParticipant.exist()) return Ubiquity.NOT_ACTIF;
    if (activity==null) return Ubiquity.ERROR;
    ActivityValue existing=findActivity(activity);
    if (existing!=null) {
      // Cancelled before it is dropped, so listeners get any status or mode change before
      // activityRemoved.
      cancel(existing);
      activities.remove(existing);
      if (listener!=null) {
        synchronized (listener) {
          // The listener lock is held while each callback is handed to ThreadStack.perform.
          for(ActivityListener l:listener) ThreadStack.perform(() -> l.activityRemoved(thisParticipant,activity));
        }
      }
      thisParticipant.node.space.notifyRemoveActivity(thisParticipant,activity);
      return Ubiquity.OK;
    }
    return Ubiquity.NOT_EXIST;
  }
  
  /**
   * Tells local listeners and then the space that a name was added.
   */
  protected void fireAddActivity(final String activity) {
    if (listener!=null) {
      synchronized (listener) {
        for(ActivityListener l:listener) ThreadStack.perform(() -> l.activityAdded(thisParticipant,activity));
      }
    }
    thisParticipant.node.space.notifyAddActivity(thisParticipant,activity);
  }

  protected void setActivityMode(String nameActivity,int mode) {
    setActivityMode(findActivity(nameActivity),mode);
  }

  protected void setActivityMode(ActivityValue dactivity,int mode) {
    // Nothing happens for a null entry or an unchanged mode. The old mode is kept so listeners and
    // the space get both values as bytes.
    if (dactivity!=null&&dactivity.mode!=mode) {
      final int old_mode=dactivity.mode;
      dactivity.mode=mode;
      if (listener!=null) {
        synchronized (listener) {
          for(ActivityListener l:listener) ThreadStack.perform(() -> l.activityModeChange(thisParticipant,dactivity.name,(byte)old_mode,(byte)mode));
        }
      }
      thisParticipant.node.space.notifyActivityChangeMode(thisParticipant,dactivity.name,(byte)old_mode,(byte)mode);
    }
  }
  
  protected void setActivityStatus(String nameActivity,int status) {
    setActivityStatus(findActivity(nameActivity),status);
  }
  
  protected void setActivityStatus(ActivityValue dactivity,int status) {
    // Same pattern as mode: fires only on a real change and reports old and new status as bytes.
    if (dactivity!=null&&dactivity.status!=status) {
      final int old_status=dactivity.status;
      dactivity.status=status;
      if (listener!=null) {
        synchronized (listener) {
          for(ActivityListener l:listener) ThreadStack.perform(() -> l.activityStatusChange(thisParticipant,dactivity.name,(byte)old_status,(byte)status));
        }
      }
      thisParticipant.node.space.notifyActivityChangeStatus(thisParticipant,dactivity.name,(byte)old_status,(byte)status);
    }
  }
  
  protected void setActivityProgress(String nameActivity,int currentStep,int maxStep) {
    setActivityProgress(findActivity(nameActivity),currentStep,maxStep);
  }

  protected void setActivityProgress(ActivityValue dactivity,int currentStep,int maxStep) {
    // Fires when either the step or the maximum differs, sending both values.
    if (dactivity!=null&&(dactivity.progressStep!=currentStep||dactivity.progressMax!=maxStep)) {
      dactivity.progressStep=currentStep;
      dactivity.progressMax=maxStep;
      if (listener!=null) {
        synchronized (listener) {
          for(ActivityListener l:listener) ThreadStack.perform(() -> l.activityProgressChange(thisParticipant,dactivity.name,currentStep,maxStep));
        }
      }
      thisParticipant.node.space.notifyActivityProgress(thisParticipant,dactivity.name,currentStep,maxStep);
    }
  }


  
  /**
   * Snapshot format: an int count, then for each entry its name string, status byte, mode byte,
   * progressMax int and progressStep int. readCompleteState must read these in the same order.
   */
  synchronized protected void writeCompleteState(DataWriter w) {
    int nb=activities==null?0:activities.size();
    w.i(nb);
    if (nb>0) {
      for(ActivityValue ac:activities) {
        w.s(ac.name)
         .b(ac.status)
         .b(ac.mode)
         .i(ac.progressMax)
         .i(ac.progressStep);
      }
    }
  }
  
  
  /**
   * The caller has already read nb. The list is rebuilt in stream order. Names already known keep
   * their runner and plan, and go through the setters so that only real changes fire events.
   * Unknown names get DistantActivity and one add event. Names left over are reported removed. Old
   * [a,b] and stream [b,c] give [b,c], with c added and a removed.
   */
  synchronized protected Activity readCompleteState(int nb,DataReader dbrb) {
    Vector<ActivityValue> old_activities=activities;
    activities=new Vector<ActivityValue>();
    for (int i=0;i<nb;i++) {
      String        name=dbrb.readString();
      ActivityValue nac=null;
      if (old_activities!=null) {
        for(int j=0;j<old_activities.size();j++) {
          ActivityValue cur=old_activities.get(j);
          if (cur.name.equals(name)) {
            nac=cur;
            // Taking the match out of the old list stops it from matching twice and leaves only
            // the unmatched entries for the removal loop.
            old_activities.remove(j);
            break;
          }
        }
      }
      if (nac!=null) {
        activities.add(nac);
        setActivityStatus(nac,dbrb.readByte());
        setActivityMode(nac,dbrb.readByte());
        // the state carries progressMax before progressStep
        int maxStep=dbrb.readInt();
        int currentStep=dbrb.readInt();
        setActivityProgress(nac,currentStep,maxStep);
      }
      else {
        nac=new ActivityValue(name,DistantActivity);
        activities.add(nac);
        // Fields are set directly here, so a new entry raises only the add event and no status,
        // mode or progress events.
        nac.status=dbrb.readByte();
        nac.mode=dbrb.readByte();
        nac.progressMax=dbrb.readInt();
        nac.progressStep=dbrb.readInt();
        fireAddActivity(nac.name);
      }
    }
    if (old_activities!=null) {
      // Old entries are only reported removed. Their plans are not cancelled here.
      for(ActivityValue cur:old_activities) {
        if (listener!=null) {
          synchronized (listener) {
            for(ActivityListener l:listener) ThreadStack.perform(() -> l.activityRemoved(thisParticipant,cur.name));
          }
        }
        thisParticipant.node.space.notifyRemoveActivity(thisParticipant,cur.name);
      }
    }
    old_activities=null;
    return this;
  }
   
  /**
   * Cancels anything still active, reports every entry as removed and empties the list. The list
   * object itself stays, so nbActivities then returns 0.
   */
  synchronized protected void clear() {
    if (activities!=null) {
      synchronized (activities) {
        for(ActivityValue dactivity:activities) {
          if (dactivity.status!=Ubiquity.NOT_RUN) cancel(dactivity);
          if (listener!=null) {
            synchronized (listener) {
              for(ActivityListener l:listener) ThreadStack.perform(() -> l.activityRemoved(thisParticipant,dactivity.name));
            }
          }
          thisParticipant.node.space.notifyRemoveActivity(thisParticipant,dactivity.name);
        }
        activities.removeAllElements();
      }
    }
  }
}
