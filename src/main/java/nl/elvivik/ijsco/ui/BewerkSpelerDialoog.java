/*
 * Lets the user edit a player's name, KNSB number, rating, club and birth year in a modal form.
 * The fields start with the values of the given Speler. On OK, the entered values are written back
 * into that same object, and the player is passed to the participants model in a one-player
 * Spelers list. Cancel or closing the window leaves the player unchanged.
 */
package nl.elvivik.ijsco.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import nl.elvivik.ijsco.data.Speler;
import nl.elvivik.ijsco.data.Spelers;
import nl.elvivik.ijsco.ui.model.DeelnemersModel;

/**
 * Bewerkt een speler en voegt die met OK aan de deelnemerslijst toe; een speler met hetzelfde
 * KNSB-nummer wordt daarbij vervangen.
 */
public class BewerkSpelerDialoog extends JDialog {

	private static final long serialVersionUID = 1L;

	final JTextField tfNaam = new JTextField(25);
	final JTextField tfKnsb = new JTextField(10);
	final JTextField tfRating = new JTextField(6);
	final JTextField tfVereniging = new JTextField(20);
	final JTextField tfGeboortejaar = new JTextField(6);
	final JButton btnOk = new JButton("OK");

	public BewerkSpelerDialoog(JFrame frame, String title, Speler speler, DeelnemersModel model) {
		super(frame, title, true);
		tfNaam.setText(speler.getNaam());
		// A number of 0 or less is shown as an empty field.
		tfKnsb.setText(speler.getKnsbnummer() > 0 ? Integer.toString(speler.getKnsbnummer()) : "");
		tfRating.setText(speler.getRating() > 0 ? Integer.toString(speler.getRating()) : "");
		tfVereniging.setText(speler.getVereniging() != null ? speler.getVereniging() : "");
		tfGeboortejaar.setText(speler.getGeboortejaar() > 0 ? Integer.toString(speler.getGeboortejaar()) : "");

		JPanel velden = new JPanel(new GridLayout(0, 2, 5, 5));
		velden.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		velden.add(new JLabel("Naam:"));
		velden.add(tfNaam);
		velden.add(new JLabel("KNSB nummer:"));
		velden.add(tfKnsb);
		velden.add(new JLabel("Rating:"));
		velden.add(tfRating);
		velden.add(new JLabel("Vereniging:"));
		velden.add(tfVereniging);
		velden.add(new JLabel("Geboortejaar:"));
		velden.add(tfGeboortejaar);

		JButton btnCancel = new JButton("Annuleren");
		btnOk.addActionListener(e -> {
			// The name is only set when the trimmed text differs from the current name, so an
			// unchanged name does not go through setNaamHandmatig.
			if (!tfNaam.getText().trim().equals(speler.getNaam())) speler.setNaamHandmatig(tfNaam.getText().trim());
			// If the KNSB field is empty, the old number is kept; the birth year field below works
			// the same way.
			if (!tfKnsb.getText().trim().isEmpty()) speler.setKnsbnummer(tfKnsb.getText());
			// The rating counts as changed only when the field is not empty and differs from the
			// current value. For example, with a rating of 1500, typing 1500 changes nothing,
			// while typing 1550 sets the new rating and marks it as overruled.
			if (!tfRating.getText().trim().isEmpty() && !tfRating.getText().trim().equals(Integer.toString(speler.getRating()))) {
				speler.setRatingHandmatig(tfRating.getText());
				speler.setOverruleRating(true);
			}
			// The club is always overwritten, so an empty field clears it to an empty string.
			speler.setVereniging(tfVereniging.getText().trim());
			if (!tfGeboortejaar.getText().trim().isEmpty()) speler.setGeboortejaar(tfGeboortejaar.getText());
			// The edited object itself is added to the model, not a copy.
			Spelers toe = new Spelers();
			toe.add(speler);
			model.addSpelersMetRapport(toe);
			dispose();
		});
		btnCancel.addActionListener(e -> dispose());
		JPanel knoppen = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		knoppen.add(btnOk);
		knoppen.add(btnCancel);
		getContentPane().add(velden, BorderLayout.CENTER);
		getContentPane().add(knoppen, BorderLayout.PAGE_END);
		getRootPane().setDefaultButton(btnOk);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(frame);
	}
}
