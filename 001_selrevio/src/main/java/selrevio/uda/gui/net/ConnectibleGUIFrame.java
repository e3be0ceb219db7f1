/*
 * Wraps a component in a window whose top row drives a TCP endpoint. For a Connectable client, the
 * button connects to the typed IP and port or disconnects. For a Server, it starts on the typed
 * port or stops. Exactly one of client and server is non-null, set by the constructor used, and
 * build and toggle branch on that. Connection events return through the ConnectionListener
 * methods, which append to the status area and relabel the button on the Swing thread.
 */
package selrevio.uda.gui.net;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import selrevio.uda.net.Connectable;
import selrevio.uda.net.ConnectionListener;
import selrevio.uda.net.Server;
import selrevio.util.gui.HaveGUI;

/**
 * Fenêtre montrant un composant et pilotant la connexion TCP d'un client (Connectable : ip, port,
 * connexion / déconnexion) ou d'un serveur (Server : port, démarrage / arrêt).
 */
public class ConnectibleGUIFrame extends JFrame implements ConnectionListener {
	Connectable client;
	Server server;
	JTextField ip_field;
	JTextField port_field;
	JButton bt_connect;
	JTextArea status;

	public ConnectibleGUIFrame(String title, Connectable vclient, HaveGUI content, boolean show) {
		super(title);
		client = vclient;
		server = null;
		// client and server must be assigned before build, because build reads client to decide
		// whether to add the IP field.
		build(content, show);
		// Listening starts only after build, so events find status and bt_connect already created.
		client.addConnectionListener(this);
	}

	public ConnectibleGUIFrame(String title, Server vserver, HaveGUI content, boolean show) {
		super(title);
		client = null;
		server = vserver;
		build(content, show);
		server.addConnectionListener(this);
	}

	void build(HaveGUI content, boolean show) {
		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
		if (client != null) {
			ip_field = new JTextField("127.0.0.1", 10);
			top.add(new JLabel("IP :"));
			top.add(ip_field);
		}
		port_field = new JTextField(5);
		top.add(new JLabel("Port :"));
		top.add(port_field);
		// largeur fixée sur le libellé le plus long, pour que la ligne ne se replie pas
		bt_connect = new JButton(client != null ? "Déconnecter" : "Démarrer");
		bt_connect.setPreferredSize(bt_connect.getPreferredSize());
		bt_connect.setText(client != null ? "Connecter" : "Démarrer");
		bt_connect.addActionListener(e -> toggle());
		top.add(bt_connect);

		// historique des événements de connexion
		status = new JTextArea(client != null ? "Non connecté" : "Serveur arrêté", 3, 20);
		status.setEditable(false);
		status.setLineWrap(true);
		getContentPane().add(top, BorderLayout.NORTH);
		getContentPane().add(content.getGUI(), BorderLayout.CENTER);
		getContentPane().add(new JScrollPane(status), BorderLayout.SOUTH);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		pack();
		setVisible(show);
	}

	// connexion / déconnexion (client), démarrage / arrêt (serveur)
	void toggle() {
		// A click on a connected client or a started server undoes that state and returns before
		// any port is parsed.
		if (client != null && client.isConnected()) { client.disconnet(); return; }
		if (server != null && server.isStarted()) { server.stop(); return; }
		int port;
		try {
			String t = port_field.getText().trim();
			// serveur sans port indiqué : un port libre est choisi
			port = t.isEmpty() && server != null ? 0 : Integer.parseInt(t);
		} catch (NumberFormatException e) {
			// Non-integer text ends here, and so does empty text for a client; a server's empty
			// text was already mapped to 0.
			status.append("\nPort invalide : " + port_field.getText());
			return;
		}
		if (client != null) client.connect(ip_field.getText().trim(), port);
		else server.start(port);
	}

	void show(String text, String bt_label) {
		SwingUtilities.invokeLater(() -> {
			status.append("\n" + text);
			// Moving the caret to the end keeps the newest line in view. A null label leaves the
			// button text unchanged.
			status.setCaretPosition(status.getDocument().getLength());
			if (bt_label != null) bt_connect.setText(bt_label);
		});
	}

	// ConnectionListener : appelé hors du thread Swing
	public void newConnection(String label, String ip, int port) {
		// A "server" event from the server means it is listening. The port field is updated to the
		// bound port, which matters when 0 was used.
		if (server != null && label.equals("server")) {
			SwingUtilities.invokeLater(() -> port_field.setText("" + port));
			show("Serveur démarré sur le port " + port, "Arrêter");
		} else show("Connecté : [" + label + "] " + ip + ":" + port, client != null ? "Déconnecter" : null);
	}

	public void lostConnection(String label, String ip, int port) {
		if (server != null && label.equals("server")) show("Serveur arrêté", "Démarrer");
		else show("Connexion perdue : [" + label + "] " + ip + ":" + port, client != null ? "Connecter" : null);
	}

	public void errorConnection(String message) {
		// After an error, the button returns to the label that starts a new attempt.
		show("Erreur : " + message, client != null ? "Connecter" : "Démarrer");
	}

	public void warningConnection(String message) {
		show("Attention : " + message, null);
	}
}
