package selrevio.agentu.implementation;

import java.util.Vector;

import selrevio.agentu.AgentU;
import selrevio.agentu.implementation.amanager.ExistingAgentU;
import selrevio.agentu.implementation.amanager.TypeAgent;
import selrevio.hubudp.Spot;
import selrevio.hubudp.SpotObserver;
import selrevio.util.value.Value;

/**
 * Redefinition of {@link ExistingAgentU} but dedicate to host a RT agent.
 * 
 * <p>Add observation of the spots related
 * with the avatars of the agent.</p>
 *
 */
public class RTExistingAgentU extends ExistingAgentU  implements SpotObserver {
	/**
	 * List of spot related with the avatars
	 * that we are interested to observe.
	 */
	Vector<Spot> spot_observers;
	
	/**
	 * Same than super but with explicit {@link RTAgentManager} as master.
	 * @param manager the master of the agent
	 * @param atype the type of what the agent will be based on
	 * @param id identifier of the agent
	 * @param name name of the agent
	 * @param config configuration of the agent
	 * @param loadSocialSlot passed to the super constructor
	 */
	public RTExistingAgentU(RTAgentManager manager, TypeAgent atype, int id, String name, Value config, boolean loadSocialSlot) {
		// The manager is also kept with its RT type below, so the subclass can use it without
		// casts.
		super(manager, atype, id, name, config, loadSocialSlot);
		rt_manager = manager;
		spot_observers = new Vector<Spot>();
	}
	
	RTAgentManager rt_manager;
	
	/**
	 * Add spot observer, if the agent is at least initialized
	 * and the spot is not already observed.
	 * 
	 * @param sender the spot to observe.
	 */
	protected void addObserver(Spot sender) {
		synchronized(spot_observers) {
			// A spot offered while the agent is below OFF is neither observed nor remembered; it
			// must be offered again later.
			if (getState() >= AgentU.OFF) {
				// below this state, the agent has not to observe.
				if (!spot_observers.contains(sender)) {
					spot_observers.add(sender);
					sender.addSpotObserver(this);
				}
			}
		}
	}

	/**
	 * Remove spot observer.
	 * 
	 * @param sender the spot to stop observing.
	 */
	protected void removeObserver(Spot sender) {
		synchronized (spot_observers) {
			spot_observers.remove(sender);
			// removeSpotObserver is called even when the spot was not in the list.
			sender.removeSpotObserver(this);
		}
	}
	
	/**
	 * Implementation of the protocol of {@link SpotObserver}.
	 * Nothing to do.
	 * @param spot The spot that went up
	 */		
	@Override
	public void up(Spot spot) {
		// nothing
	}

	/**
	 * Implementation of the protocol of {@link SpotObserver}.
	 * Nothing to do.
	 * @param spot the spot being updated.
	 * @param first_definition true if the spot has not already been registered
	 */		
	@Override
	public void updateSMD(Spot spot, boolean first_definition) {
	}

	/**
	 * Implementation of the protocol of {@link SpotObserver}.
	 * Remove de spot from the list of spot to observe.
	 * @param spot the spot that went down
	 */
	@Override
	public void down(Spot spot) {
		synchronized(spot_observers) {
			// The spot is forgotten here, so a later addObserver registers it again.
			spot_observers.remove(spot);
		}
	}

	/**
	 * Implementation of the protocol of {@link SpotObserver}.
	 * Nothing to do.
	 * @param spot the spot being updated.
	 * @param chContext the changed context
	 * @param contextId the id of the context
	 */
	@Override
	public void idContext(Spot spot, String chContext, String contextId) {
	}
	

}
