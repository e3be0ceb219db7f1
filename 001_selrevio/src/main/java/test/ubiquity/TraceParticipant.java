/*
 * Command-line tool that watches participants joining and leaving a space. When -h is given, main
 * prints usage and hub options. Otherwise it joins the hub from the launch options, opens the
 * named space ("world" by default) and registers a listener instance whose callbacks print each
 * event with a running count.
 */
package test.ubiquity;

import selrevio.hubudp.Hub;
import selrevio.hubudp.HubUdp;
import selrevio.ubiquity.Ubiquity;
import selrevio.ubiquity.space.Participant;
import selrevio.ubiquity.space.ParticipantListener;
import selrevio.ubiquity.space.Space;
import selrevio.util.base.LaunchOption;

public class TraceParticipant implements ParticipantListener {

	public static void main(String[] hub_config) {
		LaunchOption options = new LaunchOption(hub_config);

		// With -h nothing connects; only the help text, including the hub's own option list, is
		// printed.
		if (options.existField("h")) {
			String tab = "    ";
			System.out.println(" Programme TraceParticipant : permet de tester l'observation de l'ajout et du retrait de participant dans un space.\n"
					+ "  Comportement du programme : \n" + tab
					+ "- ce programme se connecte sur le hub spécifié dans les arguments de lancement.\n" + tab
					+ "- un observateur de participant est enregistré sur le space indiqué en argument.\n" + tab
					+ "- le programme se met à l'écoute des modifications de skill dans le space S.\n" + tab
					+ "- quand l'ajout ou le retrait d'un participant est détecté, un message détaillant cet évènement est\n" + tab
					+ "  affiché dans la console.\n"
					+ "\n" + " Arguments de lancement possibles (tous facultatifs, sauf mention contraire):\n"
					+ tab + "-space NAME_SPACE : nom du space à utiliser (\"world\" par défaut)");
			System.out.println(HubUdp.hubOptions(tab, true));

		} else {
			System.out.println("[TraceParticipant] programme lancé");
			String space_name = options.val("space", "world");
			
			// The hub is joined from the same parsed options, so hub flags share the command line
			// with -space.
			Hub hub = HubUdp.joinHub(options, true);

			Space space_S = Ubiquity.getSpace(hub, space_name);
			space_S.addParticipantListener(new TraceParticipant());
		}
		
		return;
	}

	// ========== Class
	
	int nb = 0;

	/**
	 * Both callbacks are synchronized on this listener, so nb updates and their printed counts
	 * stay consistent when events arrive concurrently.
	 */
	@Override
	public synchronized void participantAdded(Participant p) {
		nb++;
		System.out.println("* Ajout du participant : participant_id = " + p.localId() + " // host_global_id = "
				+ p.spot().getIdGlobal() + " [" + nb + "]");
	}

	@Override
	public synchronized void participantRemoved(Participant p) {
		// nb is the number of adds minus removals seen by this listener, shown in brackets after
		// each event.
		nb--;
		System.out.println("* Retrait du participant : participant_id = " + p.localId() + " // host_global_id = "
				+ p.spot().getIdGlobal() + " [" + nb + "]");
	}

}
