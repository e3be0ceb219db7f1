/*
 * Exposes a Swing button as a device with one readable sensor, id 0, whose value follows the
 * button's pressed state. Presses and releases are pushed to listeners as they happen, and
 * readSensor answers with the last value on demand.
 */
package selrevio.uda.gui.device;

import java.awt.Dimension;

import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JComponent;

import selrevio.uda.Monitor;
import selrevio.uda.UDA;
import selrevio.uda.device.BaseDevice;
import selrevio.util.gui.HaveGUI;

/**
 * Device bouton virtuel : son capteur 0 vaut 1 tant que le bouton est enfoncé, 0 sinon.
 */
public class DButton extends BaseDevice implements HaveGUI {
	JButton button;
	int value;

	public DButton(String vname) {
		super(vname, UDA.BUTTON, false);
		addSensor("bouton", UDA.SBUTTON, 0x11, true);
		value = 0;

		button = new JButton(vname);
		button.setPreferredSize(new Dimension(200, 150));
		// chaque changement d'état enfoncé/relâché est poussé aux monitors
		button.getModel().addChangeListener(e -> {
			ButtonModel model = (ButtonModel) e.getSource();
			int v = model.isPressed() ? 1 : 0;
			// The model also fires on arm and rollover changes, so comparing with the stored value
			// forwards only real press and release transitions.
			if (v != value) {
				value = v;
				fireSensorValue(0, v);
			}
		});
		ready(true);
	}

	@Override
	public boolean readSensor(Monitor mon, int sensor_id) {
		if (mon == null || sensor_id != 0) return false;
		mon.sensorValue(this, 0, value);
		return true;
	}

	public JComponent getGUI() { return button; }
}
