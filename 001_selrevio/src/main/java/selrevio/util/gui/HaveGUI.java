package selrevio.util.gui;

import javax.swing.JComponent;
import javax.swing.JFrame;

/**
 * Objet muni d'une interface graphique (un composant Swing).
 */
public interface HaveGUI {

	/** Le composant graphique de l'objet. */
	public JComponent getGUI();

	/** Crée une fenêtre contenant le composant de l'objet ; la fermer termine le programme. */
	public static JFrame FrameFor(HaveGUI obj, String title, boolean show) {
		JFrame frame = new JFrame(title);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(obj.getGUI());
		frame.pack();
		frame.setVisible(show);
		return frame;
	}
}
