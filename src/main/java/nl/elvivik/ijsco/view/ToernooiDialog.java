/*
 * Modal dialog for the Toernooi of the active tournament status. The constructor creates a
 * Toernooi if none exists and copies its fields into text fields, a date spinner and two combo
 * boxes. It then starts a background load of ranking names from SchaakRatingAPI. opslaan rejects
 * an empty name, writes every field back trimmed, turns the spinner date into a LocalDate in the
 * system time zone, and saves the state through the controller. The SwingWorker adds the API names
 * to the editable combo box on the event thread and keeps any text the user typed in the meantime.
 */
package nl.elvivik.ijsco.view;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import nl.elvivik.ijsco.data.RatingType;
import nl.elvivik.ijsco.data.Toernooi;
import nl.elvivik.ijsco.data.ToernooiStatus;
import nl.elvivik.ijsco.io.SchaakRatingAPI;
import nl.elvivik.ijsco.ui.control.IJSCOController;

/**
 * Bewerkt de gegevens van het actieve toernooi. OK neemt de velden over en slaat de status op;
 * een lege toernooinaam wordt geweigerd. De klassementnamen van de API worden op de achtergrond in
 * de keuzelijst gezet; een naam intypen kan ook.
 */
public class ToernooiDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(ToernooiDialog.class.getName());

	private final JTextField tfToernooinaam = new JTextField(25);
	private final JTextField tfBeschrijving = new JTextField(25);
	private final JSpinner spDatum = new JSpinner(new SpinnerDateModel());
	private final JTextField tfVereniging = new JTextField(25);
	private final JTextField tfLocatie = new JTextField(25);
	private final JTextField tfPlaats = new JTextField(25);
	private final JTextField tfSeizoen = new JTextField(25);
	private final JComboBox<String> cbKlassementnaam = new JComboBox<>();
	private final JComboBox<RatingType> cbRatingType = new JComboBox<>(RatingType.values());

	public ToernooiDialog(JFrame parent, String title) {
		super(parent, title, true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		ToernooiStatus ts = IJSCOController.getActiveToernooi();
		// The new Toernooi is attached to the status immediately. Even after Annuleren, the active
		// status therefore has a Toernooi object, with empty fields.
		if (ts.toernooi == null) {
			ts.toernooi = new Toernooi();
		}
		Toernooi t = ts.toernooi;
		tfToernooinaam.setText(t.getToernooinaam());
		tfBeschrijving.setText(t.getBeschrijving());
		// A tournament without a date shows today's date.
		LocalDate datum = t.getDatum() != null ? t.getDatum() : LocalDate.now();
		// SpinnerDateModel works with java.util.Date, so the date becomes local midnight. opslaan
		// converts it back with the same zone, so 17-05-2012 stays 17-05-2012.
		spDatum.setValue(Date.from(datum.atStartOfDay(ZoneId.systemDefault()).toInstant()));
		// The editor is set after the value and shows only day, month and year. The time of day at
		// midnight is never shown.
		spDatum.setEditor(new JSpinner.DateEditor(spDatum, "dd-MM-yyyy"));
		tfVereniging.setText(t.getVereniging());
		tfLocatie.setText(t.getLocatie());
		tfPlaats.setText(t.getPlaats());
		tfSeizoen.setText(t.getSeizoen());
		// An editable combo box lets the user type a name that the API does not list.
		cbKlassementnaam.setEditable(true);
		// The stored name is added as the first item, so it is selected before the API list
		// arrives.
		cbKlassementnaam.addItem(t.getKlassementnaam());
		// Rapid is the default when the tournament has no rating type yet.
		cbRatingType.setSelectedItem(t.getRatingType() != null ? t.getRatingType() : RatingType.Rapid);
		// The load runs asynchronously. The dialog can be laid out and shown before the names
		// arrive, or without them if the API fails.
		laadKlassementnamen(t.getKlassementnaam());

		JPanel velden = new JPanel(new GridLayout(0, 2, 5, 5));
		velden.add(new JLabel("Toernooinaam:"));
		velden.add(tfToernooinaam);
		velden.add(new JLabel("Beschrijving:"));
		velden.add(tfBeschrijving);
		velden.add(new JLabel("Datum:"));
		velden.add(spDatum);
		velden.add(new JLabel("Vereniging:"));
		velden.add(tfVereniging);
		velden.add(new JLabel("Locatie:"));
		velden.add(tfLocatie);
		velden.add(new JLabel("Plaats:"));
		velden.add(tfPlaats);
		velden.add(new JLabel("Seizoen:"));
		velden.add(tfSeizoen);
		velden.add(new JLabel("Klassementnaam:"));
		velden.add(cbKlassementnaam);
		velden.add(new JLabel("Ratingtype:"));
		velden.add(cbRatingType);

		JButton okButton = new JButton("OK");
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
		getRootPane().setDefaultButton(okButton);
		pack();
		setLocationRelativeTo(parent);
	}

	/** Neemt de velden over in het actieve toernooi en slaat op; weigert een lege toernooinaam. */
	private void opslaan() {
		String naam = tfToernooinaam.getText().trim();
		// The name is checked after trimming, so a name of only spaces is refused too. The dialog
		// stays open.
		if (naam.isEmpty()) {
			JOptionPane.showMessageDialog(this, "Vul een toernooinaam in.", "Toernooinaam vereist",
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		// The constructor made sure the active status has a Toernooi, so this object is the one
		// the fields were loaded from.
		Toernooi t = IJSCOController.getActiveToernooi().toernooi;
		t.setToernooinaam(naam);
		t.setBeschrijving(tfBeschrijving.getText().trim());
		t.setDatum(((Date) spDatum.getValue()).toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
		t.setVereniging(tfVereniging.getText().trim());
		t.setLocatie(tfLocatie.getText().trim());
		t.setPlaats(tfPlaats.getText().trim());
		t.setSeizoen(tfSeizoen.getText().trim());
		// The editor item is used instead of the selected item. This way text the user typed but
		// has not confirmed with Enter is still saved.
		Object klassement = cbKlassementnaam.getEditor().getItem();
		// A null editor item is stored as an empty name.
		t.setKlassementnaam(klassement == null ? "" : klassement.toString().trim());
		t.setRatingType((RatingType) cbRatingType.getSelectedItem());
		// All fields are written before saveState, so the saved state holds the complete edit.
		IJSCOController.getInstance().saveState(false, null);
		dispose();
	}

	/** Vult de keuzelijst met de klassementnamen van de API; de huidige naam blijft gekozen. */
	private void laadKlassementnamen(String huidig) {
		new SwingWorker<List<String>, Void>() {
			@Override
			protected List<String> doInBackground() throws Exception {
				// initialize is called before getKlassementnamen. Both run off the event thread so
				// the dialog stays responsive during the request.
				SchaakRatingAPI.initialize();
				return SchaakRatingAPI.getKlassementnamen();
			}

			@Override
			protected void done() {
				try {
					// The editor text is saved now and restored after the loop. This keeps
					// anything typed while the list was loading.
					Object getypt = cbKlassementnaam.getEditor().getItem();
					for (String naam : get()) {
						// The current name is already the first item, so it is skipped here to
						// avoid listing it twice. Null names are skipped as well.
						if (naam != null && !naam.equals(huidig)) {
							cbKlassementnaam.addItem(naam);
						}
					}
					cbKlassementnaam.getEditor().setItem(getypt);
				} catch (Exception e) {
					logger.log(Level.WARNING, "Kon klassementnamen niet ophalen", e);
				}
			}
		}.execute();
	}
}
