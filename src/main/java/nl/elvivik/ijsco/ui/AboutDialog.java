package nl.elvivik.ijsco.ui;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import nl.elvivik.ijsco.ui.control.IJSCOController;

/**
 * Toont titel en versie van het programma.
 */
public class AboutDialog {

	private final JFrame parent;

	public AboutDialog(JFrame parent) {
		this.parent = parent;
	}

	public void setVisible(boolean visible) {
		if (visible) {
			JOptionPane.showMessageDialog(parent,
					IJSCOController.getAppTitle() + "\nVersie " + IJSCOController.getAppVersion()
							+ "\n\nIndeling en uitslagverwerking van IJSCO jeugdschaaktoernooien.",
					"Over " + IJSCOController.getAppTitle(), JOptionPane.INFORMATION_MESSAGE);
		}
	}
}
