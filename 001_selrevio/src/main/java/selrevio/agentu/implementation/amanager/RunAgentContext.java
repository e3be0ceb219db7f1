/*
 * Operations an agent runner is given to reach spaces, find, link and unlink hosted devices, apply
 * plug rules to them, check whether an agent may run and read the current time.
 */
package selrevio.agentu.implementation.amanager;

import selrevio.agentu.PhysicalPlugRule;
import selrevio.ubiquity.space.Space;
import selrevio.uda.Device;

public interface RunAgentContext
{
	public Space getSpace(String name_space,String password);
	public HostedDevice findDevice(PhysicalPlugRule rule);
	public Device linkDevice(DeviceHoster hoster,HostedDevice hosted);
	public boolean unlinkDevice(DeviceHoster hoster,HostedDevice hosted,Device device);
	
	public void performRuleToAnonymousDevice(HostedDevice hdevice);
	public void performRuleToNamedDevice(HostedDevice hdevice);
	public boolean canRunAgent();
	
	public long getCurrentTime();
}
