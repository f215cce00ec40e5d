/*
 * Builds a tab holding one non-wrapping monospaced text area inside a scroll pane whose vertical
 * bar is always shown. The area is handed to Mainscreen through setGroepenText so the main screen
 * can write group text into it later. If Mainscreen already holds a group description, that text
 * is shown at once.
 */
package nl.elvivik.ijsco.ui.builder;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import nl.elvivik.ijsco.ui.Mainscreen;

public class GroepenPanelBuilder {

	private final Mainscreen mainScreen;

	public GroepenPanelBuilder( Mainscreen mainScreen ) {
		this.mainScreen = mainScreen;
	}

	public JPanel build() {
		JPanel panel = new JPanel();
		panel.setLayout(new GridLayout(1, 0));

		JTextArea groepenText = new JTextArea(40, 40);

		groepenText.setBorder(BorderFactory.createLineBorder(Color.BLACK));

		groepenText.setFont(new Font("courier new", Font.PLAIN, 12));
		groepenText.setLineWrap(false);
		mainScreen.setGroepenText(groepenText);

		// Als de groepen al zijn berekend (bijv. na het laden van een toernooi),
		// toon de groepenverdeling direct in het tabblad
		if (mainScreen.getGroepenDescription() != null) {
			groepenText.setText(mainScreen.getGroepenDescription());
			// Resetting the caret keeps the view at the top of the text.
			groepenText.setCaretPosition(0);
		}

		JScrollPane scrollPane = new JScrollPane(groepenText);

		scrollPane.setAutoscrolls(true);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		panel.add(scrollPane);

		return panel;
	}
}
