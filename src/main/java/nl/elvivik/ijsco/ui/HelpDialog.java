package nl.elvivik.ijsco.ui;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Toont een korte uitleg van de fasen van het programma.
 */
public class HelpDialog {

	private static final String TEKST = """
			Het programma werkt in vijf fasen:

			1. Deelnemers: lees de deelnemerslijst in (CSV, Excel of JSON) of voeg spelers toe
			   met het invoerveld; de KNSB-ratinglijst vult rating, vereniging en geboortejaar aan.
			2. Schema's: kies een van de mogelijke verdelingen in groepen (groepsgroottes en byes).
			3. Indeling: bekijk de groepen en versleep zo nodig spelers tussen de groepen.
			4. Groepen: exporteer de indeling als spreadsheet (ODS of Excel) voor de wedstrijdleiding.
			5. Uitslagen: lees de ingevulde spreadsheet in; de uitslagen worden verwerkt, als
			   bestanden geëxporteerd, naar de ratingserver gestuurd en zo nodig gemaild.

			Instellingen (Bestand > Instellingen): groepsgroottes zonder bye en het exportformaat.
			""";

	private final JFrame parent;

	public HelpDialog(JFrame parent) {
		this.parent = parent;
	}

	public void setVisible(boolean visible) {
		if (visible) {
			JTextArea area = new JTextArea(TEKST, 16, 70);
			area.setEditable(false);
			JOptionPane.showMessageDialog(parent, new JScrollPane(area), "Help", JOptionPane.PLAIN_MESSAGE);
		}
	}
}
