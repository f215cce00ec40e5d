package nl.elvivik.ijsco.view;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import nl.elvivik.ijsco.Configuratie;
import nl.elvivik.ijsco.ui.control.IJSCOController;
import nl.elvivik.ijsco.ui.util.Utils;

/**
 * Bewerkt de instellingen: de groepsgroottes die geen bye mogen krijgen en het exportformaat.
 */
public class ConfigurationDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	final JTextField tfNobyes = new JTextField(15);
	final JComboBox<String> cbFormat = new JComboBox<>(new String[] { "ods", "xlsm" });
	final JButton btnOk = new JButton("OK");
	private boolean settingsSaved;

	public ConfigurationDialog(JFrame frame, String title) {
		super(frame, title, true);
		Configuratie c = IJSCOController.c();
		tfNobyes.setText(Utils.listToString(c.nobyes));
		cbFormat.setSelectedItem("ods".equalsIgnoreCase(c.exportFormat) ? "ods" : "xlsm");

		JPanel velden = new JPanel(new GridLayout(0, 2, 5, 5));
		velden.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		velden.add(new JLabel("No byes for groep (groottes, bv. 4, 6):"));
		velden.add(tfNobyes);
		velden.add(new JLabel("Exportformaat:"));
		velden.add(cbFormat);

		JButton btnCancel = new JButton("Annuleren");
		btnOk.addActionListener(e -> opslaan());
		btnCancel.addActionListener(e -> dispose());
		JPanel knoppen = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		knoppen.add(btnOk);
		knoppen.add(btnCancel);

		getContentPane().add(velden, BorderLayout.CENTER);
		getContentPane().add(knoppen, BorderLayout.PAGE_END);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(frame);
	}

	private void opslaan() {
		List<Integer> nobyes = new ArrayList<>();
		try {
			for (String deel : tfNobyes.getText().split("[,;\\s]+")) {
				if (!deel.isEmpty()) {
					nobyes.add(Integer.parseInt(deel));
				}
			}
		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(this, "Geef de groepsgroottes als getallen, bv. 4, 6.");
			return;
		}
		Configuratie c = IJSCOController.c();
		c.nobyes = nobyes;
		c.exportFormat = (String) cbFormat.getSelectedItem();
		IJSCOController.getInstance().saveState(false, null);
		settingsSaved = true;
		dispose();
	}

	public boolean isSettingsSaved() {
		return settingsSaved;
	}
}
