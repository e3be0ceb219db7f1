package test.hubudp;

import selrevio.hubudp.Hub;
import selrevio.hubudp.HubUdp;
import selrevio.hubudp.Spot;
import selrevio.hubudp.SpotObserver;
import selrevio.util.base.LaunchOption;
import selrevio.util.databytes.DataBytes;

public class Romeo implements SpotObserver
{
public Romeo()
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
			" Programme Romeo : permet de tester les fonctionnalités SMD. \n"
			+"  NB: ce programme s'utilise avec le programme de test Juliette.\n"
			+"  Comportement du programme : \n"
			+tab+"- ce programme se connecte sur le hub spécifié dans les arguments de lancement. \n"
			+tab+"- il fixe la chaine 'romeo' sous le code SMD 19 du spot local. \n"
			+tab+"- il observe les notification updateSMD des autres spots. \n"
			+tab+"- quand un spot possédant la chaine 'juliette' sous le code SMD 19 est découvert, \n"
			+tab+"  un message 'ma Juliette !' lui est envoyé. \n"
			+tab+"- un receveur de message le canal 0 est enregistré, et tout les messages \n"
			+tab+"  reçues sont affichés dans la console. \n"
			+"\n"
			+" Arguments de lancement possibles (tous facultatifs, sauf mention contraire):");
		System.out.println( HubUdp.hubOptions(tab,true) );
	}
	else
		
	{
		System.out.println("[Romeo] programme lancé");
			
		// création du programme:
		Romeo romeo = new Romeo();
	
		// lance la création du HUB, mais ne demarre pas immédiatement le spot local...
		Hub hub = HubUdp.joinHub(options,true);
		if (hub!=null)
		{
			// crée un receveur de message sur le channel 0 (tous les messages reçues sont simplement affichés):
			hub.addReceiver(0,"romeo",(from,message,channel)->
			{
				String text_message = message.readString();
				System.out.println("[Romeo] réception du message #"+text_message+"# en provenance de "+from.getIdTarget());
				message.dispose();
			});
				
			// ajoute le programme comme observer des spots:
			hub.addSpotObserver(romeo);
				
			// attends que le spotlocal sois activé...
			hub.whenReady(localspot->
			{
				// fixe une chaine dans le contexte SMD, id=19:
				localspot.setString(19,"romeo");
			});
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
	// affiche l'id du spot local et des des spots découverts:
	// NB: les spots locaux et distants sont tous des instances de spots, il faut faire attention si on cherche à traiter
	// les spot locaux différemment. Ici par exemple on peut s'en servir pour savoir quand le le spot local est prêt.
	if (spot.isLocalSpot())
		System.out.println("[Romeo] spot local activé, idTarget = "+spot.getIdTarget());
	else
		System.out.println("( up de : idTarget = "+spot.getIdTarget()+" )");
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
	// la notification id_context ne demande pas à être traitée par les applications.
}

//------
@Override
public void updateSMD(Spot spot,boolean first_definition)
{
	// récupère la chaine attribuée à la clé id=19 dans l'espace SMD de tous les spots (le local et les distants).
	String name = spot.getString(19);
	// vérifie si le nom existe et s'il correspond à "juliette":
	if (name!=null&&name.equals("juliette"))
	{
		// envoie un message au spot :
		spot.send(0,DataBytes.writer().s("ma Juliette !").flushReader() );
	}
	// la notification first_definition permet de savoir si les données sont mise à jours ou s'il s'agit de la première
	// fois que les données connectées à ce spot sont définies.
	// Cette notification peut être utilisée pour gérer l'initialisation de certains éléments, comme créer une liste d'éléments
	// représentant les spot à suivre.
}


} // fin de la classe
