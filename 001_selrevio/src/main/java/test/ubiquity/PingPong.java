package test.ubiquity;

import selrevio.hubudp.Hub;
import selrevio.hubudp.HubUdp;
import selrevio.ubiquity.Ubiquity;
import selrevio.ubiquity.space.Avatar;
import selrevio.ubiquity.space.FullParticipantListener;
import selrevio.ubiquity.space.Participant;
import selrevio.ubiquity.space.Space;
import selrevio.ubiquity.space.activity.ActivityRunner;
import selrevio.ubiquity.space.activity.ProgressFlag;
import selrevio.ubiquity.space.mailbox.MailBox;
import selrevio.ubiquity.space.mailbox.Message;
import selrevio.util.base.LaunchOption;
import selrevio.util.base.Util;
import selrevio.util.value.Value;

/**
 * One avatar in a space that plays ping-pong with every other avatar carrying the "ping-pong"
 * skill, listening to skills, its mailbox and its own delayed activities.
 */
public class PingPong extends FullParticipantListener implements ActivityRunner {
	Avatar myAvatar;

	public PingPong(Hub hub, Space space) {

		myAvatar = space.newAvatar();

		log("==[PingPong]", "ADDED");

		// The mailbox listener and the "sendPingPong" activity are set up before the skill is
		// added, so a peer reacting to the new skill already finds this avatar able to receive and
		// answer.
		myAvatar.mailBox().addListener(this);

		// the avatar of this PingPong object can perform the "sendPingPong" activity.
		myAvatar.activity().set("sendPingPong", this);
		space.addSkillListener(this);

		// add the skill "ping-pong"
		myAvatar.skill().add("ping-pong");
	}

	// =============== ParticipantListener

	@Override
	public void skillAdded(Participant participant, String newSkill) {
		// in our case, we are only interested by "ping-pong" skill activation

		if (newSkill.equals("ping-pong")) {

			// The first thing to do is to determine which of the participants should send a
			// "ping" message to the other first.
			// For this we use the method "Participant.ordoredBefore()" which gives an order
			// relationship between two participants.
			// the two differing members can do them but consider that it is the one who
			// would be "before" who is going to
			// take the initiative.
			if (myAvatar.participant().ordoredBefore(participant)) {
				log("=[PingPong - skillAdded]", "je découvre le partenaire : '" + participant.fullId() + "'");

				// activity's chaining (with an argument)
				Value arg = Value.parse("{ target : " + participant.fullId() + " , message : ping }");
				// The argument holds the keys "target" and "message" that action() reads back.
				myAvatar.activity().chain("sendPingPong", arg, 3000L); // after a delay of 3 seconds
			}
		}

	}

	// =============== activity

	// this method is automatically called to execute an activity chain
	@Override
	public void action(Avatar body, String activity, Value args, ProgressFlag progress_flag) {

		// sendPingPong activity
		if (activity.equals("sendPingPong")) {
			// Both keys come from the Value built in skillAdded() or receive().
			String target = args.getString("target");
			Value message = args.get("message");

			log("=[PingPong - action]", "j'envoie le message '" + message.toString() + "' au partenaire : '" + target + "'");

			// send the message to the mailbox of the specified target
			body.mailBox().send(target, "pingpong", message);
		}
	}

	// =============== mailbox

	@Override
	public void receive(MailBox box, Message mess) {
		// The payload is compared as its text form, so only the exact words "ping" and "pong"
		// trigger a reply.
		String vmess = mess.value().toString();
		String sender = mess.sender().fullId();

		log("=[PingPong - receive]", "je reçois : '" + vmess + "' de l'avatar : '" + sender + "'");

		// when we get the Ping we send Pong and vice versa
		if (vmess != null && (vmess.equals("ping") || vmess.equals("pong"))) {
			// The reply goes back to the sender with the word swapped and the same 3 s delay, so
			// each pair keeps exchanging without end, one message about every 3 seconds.
			Value arg = Value.parse(
					"{ target : " + sender + " , message : " 
							+ ("ping".equals(vmess) ? "pong" : "ping") // This is the Ping Pong
							+ " }");
			myAvatar.activity().chain("sendPingPong", arg, 3000L);
		}

		// consume the message at the end only
		mess.consume(true);
	}

	// =============== Other method

	public void log(String head, String mess) {
		Util.log(":", head + " je suis l'avatar '" + myAvatar.participant().fullId() + "'" // the fullId() method provides the id under which
																							// the avatar is known in space
				, mess);
	}

	// =============== main

	public static void main(String[] hub_config) {
		LaunchOption options = new LaunchOption(hub_config);

		if (options.existField("h")) {
			String tab = "    ";
			System.out.println(
					" Programme PingPong : permet de tester l'observation de skill, la communication et le chainage d'activité.\n"
							+ "  NB: ce programme s'utilise avec un autre programme PingPong.\n" + "  Comportement du programme : \n"
							+ tab + "- ce programme se connecte sur le hub spécifié dans les arguments de lancement.\n"
							+ tab + "- nous allons appeler space S le space indiqué en argument.\n"
							+ tab + "- un avatar est créé dans le space S.\n"
							+ tab + "- le programme se met à l'écoute des modifications de skill dans le space S.\n"
							+ tab + "- quand l'ajout d'un skill de nom \"ping-pong\" est détecté, le programme analyse s'il doit ou non\n"
							+ tab + "  prendre l'initiative d'envoyer un message \"ping\" à destination du participant porteur de ce skill.\n"
							+ tab + "  -> cette décision est prise en fonction de la relation d'ordre entre les participants donnée par\n"
							+ tab + "     la méthode Participant.ordoredBefore(...) qui garantie qu'à chaque couple de participant ayant\n"
							+ tab + "     skill \"ping-pong\" qui se voient l'un et l'autre, seulement l'un d'entre eux prendra l'initiative\n"
							+ tab + "     de l'envoie du message vers l'autre.\n"
							+ tab + "  -> si l'initiative est prise, le message sera envoyé aprés un délai de 3 secondes via le chainage\n"
							+ tab + "     d'une activité à déclenchement retardé.\n"
							+ tab + "- tous les messages reçue via la mailbox est affiché sur la console.\n"
							+ tab + "- quand un message \"ping\" est reçu, un message \"pong\" est envoyé à son expéditeur.\n"
							+ tab + "- quand un message \"pong\" est reçu, un message \"ping\" est envoyé à son expéditeur.\n"
							+ tab + "NB : dans ce PingPong l'échange de message ping/pong est cyclique (perpétuel).\n"
							+ "\n" + " Arguments de lancement possibles (tous facultatifs, sauf mention contraire):\n"
							+ tab + "-space NAME_SPACE : nom du space à utiliser (\"world\" par défaut)");
			// Appends the hub launch options to the help text.
			System.out.println(HubUdp.hubOptions(tab, true));

		} else {
			System.out.println("[PingPong] programme lancé");
			// Falls back to the space "world" when "-space" is not given.
			String space_name = options.val("space", "world");

			Hub hub = HubUdp.joinHub(options, true);

			// The space and the avatar are created only once the hub reports ready; main returns
			// right after registering this callback.
			hub.whenReady(lp -> {
				Space space = Ubiquity.getSpace(hub, space_name);
				new PingPong(hub, space);
				System.out.println("pingpong OK");
			});
		}

		return;
	}

}
