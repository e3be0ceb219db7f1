/*
 * Starts a graphical simulation demo. With the "h" option it prints help; otherwise it creates a
 * SimAU kernel named "Hello Sim", registers an initializer that sets the time range and adds a
 * pulsable and one agent, then shows a control window bound to that kernel.
 */
package test.sim;

import selrevio.agentu.AgentU;
import selrevio.sim.SimAU;
import selrevio.sim.ui.SimFrame;
import selrevio.util.base.LaunchOption;
import selrevio.util.time.UT;

import test.sim.agent.HelloAgent;

public class HelloSim {

	public static void main(String[] arg) {
		LaunchOption options = new LaunchOption(arg);

		if (options.existField("h")) {
			String tab = "    ";
			System.out.println(
					" Programme SimHello : ce programme permet de tester le fonctionnement de base de SimSelrevio.\n"
							+ "  NB: - ce programme s'utilise uniquement en mode graphique.\n"
							+ "  Comportement du programme : \n"
							+ tab + "- ce programme instancie un noyau de simulation SimAU de nom \"Hello Sim\".\n"
							+ tab + "- il ajoute dans cette simulation un initialiseur qui :\n"
							+ tab + "  -> défini une plage de simulation de 5 jours\n"
							+ tab + "  -> enregistre un objet pulsable HelloPulsable\n"
							+ tab + "  -> crée un agent HelloAgent et fixe son mode d'exécution sur ALLWAYS_RUN\n"
							+ tab + "- il termine en créant et en affichant une fenêtre de controle de la simulation.\n"
							+ tab + "NB: - l'objet pulsable HelloPulsable effectue un logSim \"Coucou Pulsable !\" toutes les 3h.\n"
							+ tab + "    - l'agent HelloAgent effectue un log \"Hello Agent !\" toutes les 24h.\n"
							+ tab + "    - le niveau de vitesse de la simulation est réglé initialement à la valeur 400,\n"
							+ tab + "      ce qui donne que 1h de temps simulé durera environs 1 secondes en temps réel.\n"
							+ "\n"
							+ " Arguments de lancement possibles : Aucun");
		} else {
			System.out.println("[Hello Sim] programme lancé");

			SimAU hello_sim = new SimAU("Hello Sim");

			hello_sim.addInitializer((sim_pilot, isop, ssop) -> {
				// The end bound is the current real time plus five days; realCurTime is read
				// separately for start and end, so the two reads may differ slightly.
				isop.setTimes(UT.realCurTime(), UT.PING, UT.realCurTime() + UT.day(5));
				ssop.addPulsable(new HelloPulsable());
				// createAgent returns the new agent's integer id, which the next call needs to
				// address that agent.
				int agent_id = ssop.createAgent(HelloAgent.class, "helloA01");
				ssop.changeRunModeAgent(agent_id, AgentU.ALLWAYS_RUN);
			});

			SimFrame sframe = new SimFrame(hello_sim, true);
			// The speed level is applied before the window is made visible.
			sframe.setLevelSpeed(400);

			sframe.setVisible(true);
		}
		return;
	}

}
