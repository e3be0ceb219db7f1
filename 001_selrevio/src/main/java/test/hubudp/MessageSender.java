package test.hubudp;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import selrevio.hubudp.Hub;
import selrevio.hubudp.HubUdp;
import selrevio.hubudp.Spot;
import selrevio.hubudp.SpotObserver;
import selrevio.util.base.LaunchOption;
import selrevio.util.databytes.DataBytes;
import selrevio.util.databytes.DataReader;

/**
 * Test window that sends the typed text on channel 0, either as a broadcast or to one spot picked
 * in the list, and logs every message received on channel 0. The target list follows the spot up
 * and down notifications.
 */
public class MessageSender extends JFrame implements SpotObserver,ActionListener
{
JTextArea log_pane;
JTextField jt_text;
JComboBox<String> jcb_target;
/**
 * Stays null when joinHub returns null; actionPerformed then ignores clicks without logging
 * anything.
 */
Hub hub;

//=======
public MessageSender(LaunchOption options)
{
	// fenêtre principale:
	super("MessageSender v1.0");
	this.setSize(420,300);
	this.setLocation(200,100);
	this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

	//------
	// ZOne de texte présentant tout les éléments du log :
	log_pane = new JTextArea();
	log_pane.setEditable(false);
	JScrollPane scroll_log = new JScrollPane(log_pane);

	//------------
	// panel de saisie:
	JPanel send_panel = new JPanel();
	send_panel.setBorder(BorderFactory.createLineBorder(Color.BLACK));

	// partie haut du panneau : le champ pour saisir le texte du message:
	jt_text = new JTextField(20);
	JPanel phaut = new JPanel();
	phaut.add(new JLabel("Texte à envoyer :"));
	phaut.add(jt_text);

		// partie bas du panneau, la liste des cibles possible et le bouton pour l'envoi :
		jcb_target = new JComboBox<String>();
		// The list is not editable, so the selection is always one of the entries added by code,
		// which actionPerformed compares as plain strings.
		jcb_target.setEditable(false);
		// down only removes spot idTargets, so these two fixed entries stay and the list always
		// has a selection. Any other entry is taken as a spot idTarget.
		jcb_target.addItem("*tous+moi*");
		jcb_target.addItem("*tous-moi*");
		
		JPanel pbas = new JPanel();
		pbas.add(new JLabel("Cible :"));
		pbas.add(jcb_target);
		
		JButton bt_send = new JButton("ENVOYER");
		bt_send.addActionListener(this);
		pbas.add(bt_send);

	send_panel.setLayout(new GridLayout(2,1));
	send_panel.add(phaut);
	send_panel.add(pbas);

	Container content = this.getContentPane();
	content.setLayout(new BorderLayout());
	
	content.add(send_panel,BorderLayout.NORTH);
	content.add(scroll_log,BorderLayout.CENTER);
	// The window is shown before joining the hub, so it appears even when the connection fails,
	// and the log area exists before any callback can write to it.
	this.setVisible(true);
	//*************
	
	// lance la création du HUB, mais ne demarre pas immédiatement le spot local...
	hub = HubUdp.joinHub(options,true);
	if (hub!=null)
	{
		// crée un receveur de message sur le channel 0 (tous les messages reçues sont simplement affichés):
		hub.addReceiver(0,"MessageSender",(from,message,channel)->
		{
			String text_message = message.readString();
			log("Réception","message #"+text_message+"# en provenance de "+from.getIdTarget());
			message.dispose();
		});
		// ajoute le programme comme observer des spots:
		hub.addSpotObserver(this);
	}
	else
		System.out.println("... impossible de se connecter au hub !");
}

//========
public static void main(String[] args)
{
	// instancie la classe LaunchOption pour pouvoir récupérer les options de lancement:
	LaunchOption options = new LaunchOption(args);

	// affiche la liste des options possibles si -h est passé en argument:
	if (options.existField("h"))
	{
		String tab = "    ";
		System.out.println( 
			" Programme MessageSender : permet de tester l'envoie de message en mode broadcast et send.\n"
			+"  NB: - ce programme peut s'utiliser avec les programmes de test : PingPong, Romeo,\n"
			+"        Juliette ou d'autres programmes MessageSender.\n"
			+"      - il affiche une fenêtre, aussi il ne peut pas s'utiliser entièrement en mode console.\n"
			+"  Comportement du programme : \n"
			+tab+"- ce programme se connecte sur le hub spécifié dans les arguments de lancement.\n"
			+tab+"- il affiche une une interface graphique qui permet d'écrire le texte d'un message\n"
			+tab+"  et de sélectionner un distinataire (un spot, ou tous).\n"
			+tab+"- il observe les spots présents pour les ajouter dans la liste des cibles possibles.\n"
			+tab+"- un receveur de message sur le canal 0 est enregistré, et tout les messages \n"
			+tab+"  reçues sont affichés dans une zone de texte de l'interface graphique. \n"
			+"\n"
			+" Arguments de lancement possibles (tous facultatifs, sauf mention contraire):"
			);
		System.out.println( HubUdp.hubOptions(tab,true) );
	}
	else
	{
		// création du programme:
		new MessageSender(options);
	}
	
}

//=====
// Implementation de ActionListener
//=====

//------
@Override
public void actionPerformed(ActionEvent e)
{
	if (hub==null) return;
	String text_message = jt_text.getText();
	String idTarget = jcb_target.getSelectedItem().toString();
	// One message is built per click and handed to whichever send path matches the selection.
	DataReader mess = DataBytes.writer().s(text_message).flushReader();
	if (idTarget.equals("*tous+moi*"))
	{
		log("->Envoi ->","cible : *broadcast* + SERVE_LOCAL , message #"+text_message+"#");
		hub.broadcast(0,mess,7);
	}
	else if (idTarget.equals("*tous-moi*"))
	{
		log("->Envoi ->","cible : *broadcast* NO_SERVE_LOCAL , message #"+text_message+"#");
		hub.broadcast(0,mess,Hub.NO_SERVE_LOCAL);
	}
	else
	{
		// rechercher l'ID target du spot :
	
		Spot target = hub.getSpotByIdTarget(idTarget);
		// The hub may no longer know a spot with this idTarget. In that case only an error is
		// logged and nothing is sent.
		if (target==null)
		{
			log("** Erreur","cible : "+idTarget+" inconnue !");
		}
		else 
		{
			log("->Envoi ->","cible : "+idTarget+" , message #"+text_message+"#");
			target.send(0,mess);
		}
	}
}

//=====
// Implementation de SpotObserver
//=====

//------
@Override
public void up(Spot spot)
{
	// The local spot is added to the list too, so a message can be sent to this program itself by
	// its idTarget.
	if (spot.isLocalSpot())
	{
		log("-- Info --","spot local activé, idTarget = "+spot.getIdTarget());
		this.setTitle("MessageSender v1.0 : "+spot.getIdTarget());
	}
	else
		log("-- Info --","up de idTarget = "+spot.getIdTarget());
	
	// ajoute l'idTarget dans la liste des cibles possible:
	jcb_target.addItem(spot.getIdTarget());
}

//------
@Override
public void down(Spot spot)
{
	// suppression du spot de la liste de distinataires possible:
	jcb_target.removeItem(spot.getIdTarget());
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

//====
public void log(String type, String text)
{
	// Each log entry is one line of the form "[type] : text".
	log_pane.append("["+type+"] : "+text+" \n");
}


} // fin de la classe
