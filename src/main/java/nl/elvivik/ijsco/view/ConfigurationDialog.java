/*
 * Modal dialog that copies the nobyes list and exportFormat from Configuratie into a text field
 * and a combo box. On OK, opslaan parses the text, writes both values back and saves the state
 * through the controller. settingsSaved becomes true only after a successful OK, so the caller can
 * check isSettingsSaved once the modal dialog has returned. Cancel, closing the window or invalid
 * input all leave Configuratie as it was.
 */
package nl.elvivik.ijsco.view;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import nl.elvivik.ijsco.Configuratie;
import nl.elvivik.ijsco.ui.control.IJSCOController;
import nl.elvivik.ijsco.ui.util.Utils;

/**
 * Bewerkt de instellingen: de groepsgroottes die geen bye mogen krijgen (als tekst, bijvoorbeeld
 * "4, 6") en het exportformaat. OK neemt ze over en slaat de status op; Annuleren laat alles
 * ongewijzigd. Mainscreen vraagt na het sluiten isSettingsSaved().
 */
public class ConfigurationDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * These fields are package-private, so other classes in this package can reach them.
	 */
	final JTextField tfNobyes = new JTextField(15);
	final JComboBox<String> cbExportFormat = new JComboBox<>(new String[] { "ods", "xlsm" });
	final JButton okButton = new JButton("OK");
	private boolean settingsSaved = false;

	public ConfigurationDialog(JFrame parent, String title) {
		// Passing true makes the dialog modal, so setVisible blocks the caller until dispose is
		// called.
		super(parent, title, true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		Configuratie c = IJSCOController.getConfig();
		tfNobyes.setText(Utils.listToString(c.nobyes));
		tfNobyes.setToolTipText("Groepsgroottes zonder bye, gescheiden door komma's, bijvoorbeeld 4, 6");
		// Any stored value other than "ods" (case ignored), including null, selects "xlsm".
		cbExportFormat.setSelectedItem("ods".equalsIgnoreCase(c.exportFormat) ? "ods" : "xlsm");

		JPanel velden = new JPanel(new GridLayout(0, 2, 5, 5));
		velden.add(new JLabel("No byes for groep:"));
		velden.add(tfNobyes);
		velden.add(new JLabel("Exportformaat (ods of Excel xlsm):"));
		velden.add(cbExportFormat);

		okButton.addActionListener(e -> opslaan());
		JButton cancelButton = new JButton("Annuleren");
		cancelButton.addActionListener(e -> dispose());
		JPanel knoppen = new JPanel();
		knoppen.add(okButton);
		knoppen.add(cancelButton);

		JPanel mainPanel = new JPanel(new BorderLayout(5, 10));
		mainPanel.setBorder(new EmptyBorder(15, 15, 10, 15));
		mainPanel.add(velden, BorderLayout.CENTER);
		mainPanel.add(knoppen, BorderLayout.SOUTH);
		setContentPane(mainPanel);
		// With OK as the default button, pressing Enter in the text field runs opslaan.
		getRootPane().setDefaultButton(okButton);
		pack();
		setLocationRelativeTo(parent);
	}

	public boolean isSettingsSaved() {
		return settingsSaved;
	}

	/** Neemt de velden over en slaat op; weigert tekst die geen lijst van positieve getallen is. */
	private void opslaan() {
		List<Integer> nobyes = new ArrayList<>();
		try {
			// The text is split on runs of commas, semicolons and whitespace. "4, 6" gives "4" and
			// "6", while ", 4" gives an empty first part, which is why empty parts are skipped. An
			// empty field yields an empty list, which clears nobyes.
			for (String deel : tfNobyes.getText().split("[,;\\s]+")) {
				if (!deel.isEmpty()) {
					int n = Integer.parseInt(deel);
					// Sizes outside 1 to 30 are handled like unparsable text: the same warning
					// appears.
					if (n < 1 || n > 30) {
						throw new NumberFormatException(deel);
					}
					nobyes.add(n);
				}
			}
		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(this, "Vul groepsgroottes in als getallen, gescheiden door komma's (bijvoorbeeld 4, 6).",
					"Ongeldige groepsgroottes", JOptionPane.WARNING_MESSAGE);
			// Returning here keeps the dialog open and Configuratie unchanged. The user can
			// correct the text and press OK again.
			return;
		}
		Configuratie c = IJSCOController.getConfig();
		// Configuratie is changed only after the whole text has parsed, so one bad entry never
		// leaves a partial list.
		c.nobyes = nobyes;
		c.exportFormat = (String) cbExportFormat.getSelectedItem();
		IJSCOController.getInstance().saveState(false, null);
		settingsSaved = true;
		dispose();
	}
}
