/*
 * Shows a fixed help text in a modal dialog. It covers the five phases, sharing a tournament as an
 * .ijsco file, and the keyboard shortcuts. The text is read-only, wraps at word boundaries and
 * sits in a scroll pane with a fixed preferred size, above a single close button.
 */
package nl.elvivik.ijsco.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

/**
 * Modale dialoog met een korte uitleg van de fasen van het programma, het delen van toernooien en
 * de sneltoetsen.
 */
public class HelpDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * This is plain text with \n line breaks and is not built from the menus or key bindings. Any
	 * change to those has to be repeated here by hand.
	 */
	private static final String HELP_TEKST = "Het programma werkt in vijf fasen; klik bovenin op een fase om erheen te gaan.\n\n"
			+ "1. Deelnemers: voeg alle deelnemers toe, met de hand of via Deelnemers > Importeren "
			+ "(CSV, JSON of Excel).\n"
			+ "2. Scenario's: het programma berekent de mogelijke schema's (groepsgroottes en aantal byes). "
			+ "Selecteer er een.\n"
			+ "3. Indeling: de deelnemers worden op rating over de groepen verdeeld. Verplaats spelers "
			+ "tussen groepen als dat nodig is.\n"
			+ "4. Groepen: exporteer de indeling als spreadsheet (ODS of Excel, zie Bestand > Instellingen).\n"
			+ "5. Uitslagen: importeer de ingevulde spreadsheet en verwerk de uitslagen. Daarna zijn de "
			+ "vorige fasen vergrendeld.\n\n"
			+ "Instellingen: bij 'No byes for groep' vult u de groepsgroottes in die geen bye mogen "
			+ "krijgen, bijvoorbeeld 4, 6.\n\n"
			+ "Toernooi delen: met Toernooi > Exporteer toernooi slaat u het toernooi op als .ijsco-bestand; "
			+ "een andere club of een latere back-up leest het in met Toernooi > Importeer toernooi.\n\n"
			+ "Sneltoetsen (Ctrl, op macOS Cmd): N nieuw toernooi, T toernooiinformatie, O exporteer toernooi, "
			+ "P importeer toernooi, J/X deelnemers importeren uit JSON/Excel, E deelnemers exporteren, "
			+ "Q afsluiten.";

	public HelpDialog(JFrame parent) {
		super(parent, "Help", true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		JTextArea textArea = new JTextArea(HELP_TEKST);
		textArea.setEditable(false);
		// Wrapping lines at word boundaries makes the long paragraphs fit the width, so only
		// vertical scrolling is needed.
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		// Setting the caret to 0 makes the scroll pane open at the top of the text.
		textArea.setCaretPosition(0);
		JScrollPane scroll = new JScrollPane(textArea);
		// The preferred size is set on the scroll pane, not on the text area, and it determines
		// the dialog size that pack computes.
		scroll.setPreferredSize(new Dimension(550, 380));

		JButton closeBtn = new JButton("Sluiten");
		closeBtn.addActionListener(e -> dispose());
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(closeBtn);

		JPanel mainPanel = new JPanel(new BorderLayout(5, 10));
		mainPanel.setBorder(new EmptyBorder(15, 15, 10, 15));
		mainPanel.add(scroll, BorderLayout.CENTER);
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
		setContentPane(mainPanel);
		// Pressing Enter closes the dialog.
		getRootPane().setDefaultButton(closeBtn);
		pack();
		setLocationRelativeTo(parent);
	}
}
