package selrevio.uda.gui.device;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import selrevio.uda.UDA;
import selrevio.uda.device.BaseDevice;
import selrevio.util.gui.HaveGUI;

/**
 * Device lumière virtuelle : son actionneur 0 l'allume (valeur non nulle) ou l'éteint (0).
 */
public class DLight extends BaseDevice implements HaveGUI {
	JLabel light;

	public DLight(String vname) {
		super(vname, UDA.LIGHT, false);
		addActuator("lumiere", UDA.ALIGHT, 0x11);

		light = new JLabel(vname, JLabel.CENTER);
		light.setOpaque(true);
		light.setPreferredSize(new Dimension(200, 150));
		show(false);
		ready(true);
	}

	// les actions arrivent d'autres threads : l'affichage se fait dans le thread Swing
	void show(boolean on) {
		SwingUtilities.invokeLater(() -> {
			light.setBackground(on ? Color.YELLOW : Color.DARK_GRAY);
			light.setForeground(on ? Color.BLACK : Color.WHITE);
		});
	}

	@Override
	public boolean action(int actuator_id, float value) {
		if (actuator_id != 0) return false;
		show(value != 0);
		return true;
	}

	public JComponent getGUI() { return light; }
}
