package test.hubudp;

import selrevio.hubudp.Hub;
import selrevio.hubudp.HubUdp;
import selrevio.hubudp.Spot;
import selrevio.hubudp.SpotObserver;
import selrevio.util.base.LaunchOption;
import selrevio.util.databytes.DataBytes;

public class PingPongHub implements SpotObserver
{
public PingPongHub()
{
}

//=========
public static void main(String[] args)
{
	// instancie la classe LaunchOption pour pouvoir récupérer les options de lancement:
	LaunchOption options = new LaunchOption(args);

	// affiche la liste des options possibles si -h est passé en argument:
	if (options.existField("h"))
	{
		String tab = "    ";
		System.out.println(
			" Programme PingPongHub : permet de tester la communication de message via la méthode Spot.send(...).\n"
			+"  NB: ce programme s'utilise avec d'autres programmes PingPongHub.\n"
			+"  Comportement du programme : \n"
			+tab+"- ce programme se connecte sur le hub spécifié dans les arguments de lancement. \n"
			+tab+"- un message \"ping\" est envoyé à tous les spots détectés sur le hub.\n"
			+tab+"- un receveur de message le canal 0 est enregistré, et tout les messages \n"
			+tab+"  reçues sont affichés dans la console. \n"
			+tab+"- quand un message \"ping\" est reçu, un message \"pong\" est envoyé à son expéditeur.\n"
			+tab+"NB : dans ce PingPongHub l'échange de message ping/pong est pontuel (un seul échange par binôme)\n"
			+"\n"
			+" Arguments de lancement possibles (tous facultatifs, sauf mention contraire):");
		System.out.println( HubUdp.hubOptions(tab,true) );
	}
	else
		
	{
		System.out.println("[PingPongHub] programme lancé");
			
		// création du programme:
		PingPongHub pp = new PingPongHub();
	
		// lance la création du HUB, mais ne demarre pas immédiatement le spot local...
		Hub hub = HubUdp.joinHub(options,true);
		if (hub!=null)
		{
			// crée un receveur de message sur le canal 0 (les messages reçus sont affichés, un "ping" reçoit un "pong" en réponse):
			hub.addReceiver(0,"PingPongHub",(from,message,channel)->
			{
				String text_message = message.readString();
				System.out.println("[PingPongHub] réception du message #"+text_message+"# en provenance de "+from.getIdTarget());
				if (text_message!=null&&text_message.equals("ping"))
					from.send(0,DataBytes.writer().s("pong").flushReader() );
				message.dispose();
			});
				
				
			// ajoute le programme comme observer des spots:
			hub.addSpotObserver(pp);
		}
		else
			System.out.println("... impossible de se connecter au hub !");
	}
}

//=====
// Implementation de SpotObserver
//=====

//------
@Override
public void up(Spot spot)
{
	if (spot.isLocalSpot())
		System.out.println("[PingPongHub] spot local activé, idTarget = "+spot.getIdTarget());
	else
		spot.send(0,DataBytes.writer().s("ping").flushReader() );
}

//------
@Override
public void down(Spot spot)
{
	// pas de traitement réalisé par cette appli.
	// des traitement sont possible pour cet évèlement, comme supprimer le spot d'une liste...
	
}

//------
@Override
public void idContext(Spot spot,String ch_context,String id_context)
{
	// pas de traitement réalisé par cette appli.
}

//------
@Override
public void updateSMD(Spot spot,boolean first_definition)
{
	// pas de traitement réalisé par cette appli.
}

} // fin de la classe
