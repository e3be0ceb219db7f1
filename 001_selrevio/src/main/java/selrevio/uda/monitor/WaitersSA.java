/*
 * Pairs a Monitor with integer type and saId values, all set by the constructor.
 */
package selrevio.uda.monitor;

import selrevio.uda.Monitor;

class WaitersSA{
	public Monitor mon;
	int type;
	int saId;
	
	public WaitersSA(int type, Monitor mon, int saId) {
		this.mon=mon;
		this.type=type;
		this.saId=saId;
	}

}
