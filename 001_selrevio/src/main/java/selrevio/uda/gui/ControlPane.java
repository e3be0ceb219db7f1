/*
 * Builds a Swing panel that sends commands to one Device and logs its replies. Buttons in three
 * rows call the device directly: actuator actions, moves at a typed power, and requests for sensor
 * values, parameters and state. The panel registers itself as the device's Monitor, so replies
 * come back through the callback methods below. Each callback formats a line and appends it
 * through print. A parameters reply triggers one further request per sensor and per actuator.
 */
package selrevio.uda.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.nio.charset.StandardCharsets;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import selrevio.uda.Device;
import selrevio.uda.Monitor;
import selrevio.uda.UDA;
import selrevio.util.gui.HaveGUI;

/**
 * Panneau de contrôle d'un device : actions sur ses actionneurs, déplacements (codes UDA), demandes
 * d'informations ; les retours de son Monitor sont affichés.
 */
public class ControlPane extends JPanel implements HaveGUI, Monitor {
	Device device;
	/**
	 * These fields are read only when a button is clicked, so an edit takes effect on the next
	 * click.
	 */
	JTextField actuator_field, value_field, power_field, sensor_field;
	JTextArea trace;

	public ControlPane(Device vdevice) {
		super(new BorderLayout());
		device = vdevice;

		// actions : entier, sinon flottant, sinon texte envoyé en octets
		actuator_field = new JTextField("0", 3);
		value_field = new JTextField("1", 6);
		JPanel pa = row("Actionneur :", actuator_field, "Valeur :", value_field);
		pa.add(button("Action", () -> action()));

		// déplacements
		power_field = new JTextField("50", 4);
		JPanel pm = row("Puissance :", power_field);
		int[] moves = { UDA.FORWARD, UDA.BACK, UDA.TURN_LEFT, UDA.TURN_RIGHT, UDA.STOP };
		// The lambda captures m from its own iteration, so each button keeps its own move code.
		// The power is parsed at click time and falls back to 0 when it is not an integer.
		for (int m : moves)
			pm.add(button(UDA.labelMove(m), () -> device.move(m, toInt(power_field, 0))));

		// informations
		sensor_field = new JTextField("0", 3);
		JPanel pi = row("Capteur :", sensor_field);
		pi.add(button("Lire", () -> device.readSensor(this, toInt(sensor_field, 0))));
		// These are two requests in a row. The params reply then fans out into per-sensor and
		// per-actuator requests (see params below).
		pi.add(button("Params", () -> { device.getParams(this); device.getMoveCapacity(this); }));
		pi.add(button("Etat", () -> device.getState(this)));

		JPanel commands = new JPanel(new GridLayout(3, 1));
		commands.add(pa);
		commands.add(pm);
		commands.add(pi);
		add(commands, BorderLayout.NORTH);

		trace = new JTextArea();
		trace.setEditable(false);
		JScrollPane sp = new JScrollPane(trace);
		sp.setPreferredSize(new Dimension(520, 200));
		add(sp, BorderLayout.CENTER);

		// Registration comes last, once the trace area exists, so any reply printed from then on
		// finds the panel fully built.
		device.addListener(this);
	}

	JPanel row(Object... items) {
		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
		// Strings become labels and anything else is cast to JComponent, so passing another type
		// throws ClassCastException.
		for (Object o : items) p.add(o instanceof String ? new JLabel((String) o) : (JComponent) o);
		return p;
	}

	JButton button(String label, Runnable r) {
		JButton b = new JButton(label);
		b.addActionListener(e -> r.run());
		return b;
	}

	static int toInt(JTextField f, int def) {
		// Blank text, non-integer text or a value outside the int range gives def; for example,
		// "abc" in the power field gives 0.
		try { return Integer.parseInt(f.getText().trim()); } catch (NumberFormatException e) { return def; }
	}

	/**
	 * The value type is chosen by trying parsers in order: "3" is sent as an int, "2.5" or "1e3"
	 * as a float, and "on" as its UTF-8 bytes.
	 */
	void action() {
		int actuator = toInt(actuator_field, 0);
		String v = value_field.getText().trim();
		boolean ok;
		try { ok = device.action(actuator, Integer.parseInt(v)); }
		catch (NumberFormatException e1) {
			try { ok = device.action(actuator, Float.parseFloat(v)); }
			catch (NumberFormatException e2) { ok = device.action(actuator, v.getBytes(StandardCharsets.UTF_8)); }
		}
		if (!ok) print("action non transmise");
	}

	void print(String text) {
		// The append runs on the Swing event thread, so print can be called from whatever thread
		// delivers the device's replies.
		SwingUtilities.invokeLater(() -> trace.append(text + "\n"));
	}

	public JComponent getGUI() { return this; }

	// Monitor : les retours du device
	public void params(Device dev, String name, int type_device, int nb_sensor, int nb_actuator, boolean can_log) {
		print("params : " + name + " type=" + type_device + " capteurs=" + nb_sensor + " actionneurs=" + nb_actuator + " log=" + can_log);
		// Each reported count drives a loop of requests, so nb_sensor = 2 and nb_actuator = 1 lead
		// to three further requests. A count of 0 or less sends none.
		for (int i = 0; i < nb_sensor; i++) dev.getSensorParam(this, i);
		for (int i = 0; i < nb_actuator; i++) dev.getActuatorParam(this, i);
	}

	public void moveCapacity(Device dev, int movement_type, int power_min, int power_moy, int power_max) {
		print("moveCapacity : type=" + movement_type + " puissance " + power_min + "/" + power_moy + "/" + power_max);
	}

	public void sensorParam(Device dev, int sensor_id, String name, int type_sensor, int type_value, boolean observable) {
		print("capteur " + sensor_id + " : " + name + " type=" + type_sensor + " valeur=" + type_value + " observable=" + observable);
	}

	public void actuatorParam(Device dev, int actuator_id, String name, int type_actuator, int type_value) {
		print("actionneur " + actuator_id + " : " + name + " type=" + type_actuator + " valeur=" + type_value);
	}

	public void state(Device dev, boolean ready, boolean config_changed) {
		print("état : prêt=" + ready + " config changée=" + config_changed);
	}

	public void sensorValue(Device dev, int sensor_id, int value) { print("capteur " + sensor_id + " = " + value); }

	public void sensorValue(Device dev, int sensor_id, float value) { print("capteur " + sensor_id + " = " + value); }

	/**
	 * Only the length of a byte value is shown; for example, a 4-byte value prints as [[4]].
	 */
	public void sensorValue(Device dev, int sensor_id, byte[] value) { print("capteur " + sensor_id + " = [[" + value.length + "]]"); }

	public void moved2D(Device dev, float dx, float dy, float da) { print("moved2D : " + dx + " " + dy + " " + da); }

	public void moved3D(Device dev, float dx, float dy, float dz, float ax, float ay, float az) {
		print("moved3D : " + dx + " " + dy + " " + dz + " / " + ax + " " + ay + " " + az);
	}

	public void log(Device dev, String text) { print("log : " + text); }
}
