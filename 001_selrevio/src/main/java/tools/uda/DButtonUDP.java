/*
 * Launches a virtual button device: reads launch options, shows the button in a window, joins a
 * UDP hub and, once the hub runs its readiness callback, exposes the device through it. With -h it
 * only prints usage and exits.
 */
package tools.uda;

import selrevio.hubudp.Hub;
import selrevio.hubudp.HubUdp;
import selrevio.uda.gui.device.DButton;
import selrevio.uda.net.UdaUdp;
import selrevio.util.base.LaunchOption;
import selrevio.util.gui.HaveGUI;

public class DButtonUDP
{
public static void main(String[] config)
{
	LaunchOption options=new LaunchOption(config);
	if(options.existField("h"))
	{
		String tab="    ";
		System.out.println(" Programme DButtonUDP : " 
				+ "cr\u00e9e un device virtuel bouton avec une interface graphique pour l'actionner.\n"
				+ " Arguments de lancement possible :\n" + tab +"-name NAME : nom \u00e0 donner au device (\"Java DButton\" par d\u00e9faut)");
		// Appends the hub-related launch options to the usage text, indented by tab.
		System.out.println(HubUdp.hubOptions(tab, false));
		return;
	}
	System.out.println("[DButtonUDP] programme lanc\u00e9");

	// Création du device
	String name=options.val("name", "Java DButton");
	DButton device=new DButton(name);
	HaveGUI.FrameFor(device, "Sensor : "+name, true).setSize(250, 250);
	
	// Jonction au hub UDP
	Hub hub=HubUdp.joinHub(options,true);
	// A null hub means the join failed, so main returns without exposing the device.
	if(hub==null)
	{
		System.out.println("... impossible de se connecter au hub !");
		return;
	}
	// Exposure is deferred to this callback, whose argument supplies the printed global id.
	hub.whenReady(LS->{
		UdaUdp.expose(hub, device);
		System.out.println("LocalSpot global_id = "+LS.getIdGlobal());
		});
}
}
