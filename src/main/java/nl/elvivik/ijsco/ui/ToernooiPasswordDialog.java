package nl.elvivik.ijsco.ui;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.border.EmptyBorder;

/**
 * Vraagt het wachtwoord van een .ijsco bestand. Bij exporteren (zonder bestandsnaam) wordt het
 * wachtwoord twee keer gevraagd en mag het leeg blijven voor een onversleuteld bestand; bij
 * importeren (met bestandsnaam) wordt het één keer gevraagd.
 */
public class ToernooiPasswordDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final JPasswordField pfWachtwoord = new JPasswordField(20);
	private final JPasswordField pfHerhaling;
	private boolean cancelled = true;

	/** Dialoog voor het exporteren. */
	public ToernooiPasswordDialog(JFrame parent) {
		this(parent, null);
	}

	/** Dialoog voor het importeren van het genoemde bestand, of voor exporteren bij null. */
	public ToernooiPasswordDialog(JFrame parent, String bestandsnaam) {
		super(parent, bestandsnaam == null ? "Toernooi exporteren" : "Wachtwoord voor " + bestandsnaam, true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		pfHerhaling = bestandsnaam == null ? new JPasswordField(20) : null;

		JPanel velden = new JPanel(new GridLayout(0, 2, 5, 5));
		velden.add(new JLabel("Wachtwoord:"));
		velden.add(pfWachtwoord);
		if (pfHerhaling != null) {
			velden.add(new JLabel("Herhaal wachtwoord:"));
			velden.add(pfHerhaling);
		}

		JButton okButton = new JButton("OK");
		okButton.addActionListener(e -> {
			cancelled = false;
			dispose();
		});
		JButton cancelButton = new JButton("Annuleren");
		cancelButton.addActionListener(e -> dispose());
		JPanel knoppen = new JPanel();
		knoppen.add(okButton);
		knoppen.add(cancelButton);

		JPanel mainPanel = new JPanel(new BorderLayout(5, 10));
		mainPanel.setBorder(new EmptyBorder(15, 15, 10, 15));
		mainPanel.add(new JLabel(pfHerhaling != null
				? "Laat het wachtwoord leeg om het bestand niet te versleutelen."
				: "Dit toernooibestand is versleuteld."), BorderLayout.NORTH);
		mainPanel.add(velden, BorderLayout.CENTER);
		mainPanel.add(knoppen, BorderLayout.SOUTH);
		setContentPane(mainPanel);
		getRootPane().setDefaultButton(okButton);
		pack();
		setLocationRelativeTo(parent);
	}

	/** Toont de dialoog en wacht tot die gesloten is. */
	public void showDialog() {
		setVisible(true);
	}

	/** Het ingevoerde wachtwoord, of null als het leeg is. */
	public String getPassword() {
		String wachtwoord = new String(pfWachtwoord.getPassword());
		return wachtwoord.isEmpty() ? null : wachtwoord;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/** Of de twee ingevoerde wachtwoorden verschillen (alleen bij exporteren). */
	public boolean isPasswordMismatch() {
		return pfHerhaling != null && !new String(pfWachtwoord.getPassword()).equals(new String(pfHerhaling.getPassword()));
	}
}
