/*
 * Builds the phase 1 card: the participants table of the active tournament, the input field (with
 * autocomplete) that adds a player by name or KNSB number, the number of present players and the
 * state of the KNSB rating list. Labels are handed to Mainscreen, which keeps them up to date.
 */
package nl.elvivik.ijsco.ui.builder;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import nl.elvivik.ijsco.ui.Mainscreen;

public class DeelnemersPanelBuilder {

	private final Mainscreen mainScreen;

	public DeelnemersPanelBuilder(Mainscreen mainScreen) {
		this.mainScreen = mainScreen;
	}

	public JPanel build() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		JPanel invoer = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JTextField veld = mainScreen.getDeelnemerField();
		JButton toevoegen = new JButton("Toevoegen");
		Runnable voegToe = () -> {
			if (!veld.getText().trim().isEmpty()) {
				mainScreen.actieVoegSpelerToe(veld.getText().trim());
				veld.setText("");
			}
		};
		veld.addActionListener(e -> voegToe.run());
		toevoegen.addActionListener(e -> voegToe.run());
		invoer.add(new JLabel("Speler (naam of KNSB nummer):"));
		invoer.add(veld);
		invoer.add(toevoegen);
		invoer.add(new JLabel("   Aanwezig:"));
		JLabel aanwezig = new JLabel(Integer.toString(mainScreen.getAantalAanwezig()));
		mainScreen.setAanwezigLabel(aanwezig);
		invoer.add(aanwezig);
		panel.add(invoer, BorderLayout.PAGE_START);

		JTable tabel = new JTable(mainScreen.getDeelnemersModel());
		tabel.setAutoCreateRowSorter(true);
		panel.add(new JScrollPane(tabel), BorderLayout.CENTER);

		JLabel knsbStatus = new JLabel();
		mainScreen.setKNSBStatusLabel(knsbStatus);
		panel.add(knsbStatus, BorderLayout.PAGE_END);
		return panel;
	}
}
