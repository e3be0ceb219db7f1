/*
 * Compares and classifies IP addresses, resolving text with InetAddress.getByName; any resolution
 * error gives false.
 */
package selrevio.util.base;

import java.net.InetAddress;
import java.net.NetworkInterface;

// utilitaires réseau
public class Network
{
	// même machine : même adresse, ou deux adresses de cet hôte
	public static boolean isSameIp(String ip1, String ip2)
	{
		if(ip1==null || ip2==null)
			return false;

		if(ip1.equals(ip2))
			return true;

		try
		{
			InetAddress a1 = InetAddress.getByName(ip1);
			InetAddress a2 = InetAddress.getByName(ip2);

			return a1.equals(a2) || (isLocalAddress(a1) && isLocalAddress(a2));
		}
		catch(Exception e)
		{
			return false;
		}
	}

	public static String addressToIp(InetAddress address)
	{
		return address==null ? null : address.getHostAddress();
	}

	// l'adresse appartient-elle à cet hôte ?
	public static boolean isLocalAddress(InetAddress address)
	{
		if(address==null)
			return false;

		if(address.isLoopbackAddress() || address.isAnyLocalAddress())
			return true;

		try
		{
			// Beyond loopback and wildcard addresses, an address is local when a network interface
			// of this host is bound to it.
			return NetworkInterface.getByInetAddress(address)!=null;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	public static boolean isLocalAddress(String ip)
	{
		try
		{
			return ip!=null && isLocalAddress(InetAddress.getByName(ip));
		}
		catch(Exception e)
		{
			return false;
		}
	}
}
