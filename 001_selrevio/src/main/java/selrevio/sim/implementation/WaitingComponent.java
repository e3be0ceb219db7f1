package selrevio.sim.implementation;

import selrevio.sim.VirtualEnv;

/**
 * internal class for adding/removing a component 
 * 		while the component sets are locked
 */
class WaitingComponent {
	boolean add;
	VirtualEnv venv;
	InternalPulsable ipulsable;
	
	public WaitingComponent(boolean _add,VirtualEnv _venv)
	{
		add=_add;
		venv=_venv;
		ipulsable=null;
	}
	public WaitingComponent(boolean _add,InternalPulsable _pulsable)
	{
		add=_add;
		venv=null;
		ipulsable=_pulsable;
	}
}
