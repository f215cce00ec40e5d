/*
 * Shows a popup with up to MAX dictionary entries that contain the typed text, ignoring case and
 * surrounding spaces, once the trimmed text has at least minChars characters. Each insert or
 * removal in the field's document schedules toon on the event thread. toon hides the previous
 * popup, rebuilds the list, and shows it just below the field only when something matched.
 * Choosing an item writes that entry into the field.
 */
package nl.elvivik.ijsco.ui.control;

import java.util.ArrayList;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import nl.elvivik.ijsco.ui.Mainscreen;

/**
 * Autocomplete voor het invoerveld van de deelnemers: vanaf minChars tekens toont een popup de
 * eerste woorden uit het woordenboek (namen en KNSB-nummers) die de invoer bevatten.
 */
public class Suggesties {

	/**
	 * MAX limits only the popup items. The loop still walks the whole dictionary but adds nothing
	 * after the tenth match.
	 */
	private static final int MAX = 10;

	private final JTextField veld;
	private final int minChars;
	private final JPopupMenu popup = new JPopupMenu();
	private ArrayList<String> dictionary;
	private boolean bezig;

	public Suggesties(JTextField veld, Mainscreen mainScreen, ArrayList<String> dictionary, int minChars) {
		this.veld = veld;
		this.dictionary = dictionary;
		this.minChars = minChars;
		// A non-focusable popup leaves keyboard focus in the text field, so the user can keep
		// typing while suggestions are shown.
		popup.setFocusable(false);
		veld.getDocument().addDocumentListener(new DocumentListener() {
			// invokeLater postpones toon until the current document notification has finished. By
			// then the field's text reflects the change.
			@Override public void insertUpdate(DocumentEvent e) { SwingUtilities.invokeLater(Suggesties.this::toon); }
			@Override public void removeUpdate(DocumentEvent e) { SwingUtilities.invokeLater(Suggesties.this::toon); }
			// Attribute changes do not alter the text, so they never trigger suggestions.
			@Override public void changedUpdate(DocumentEvent e) { }
		});
	}

	public void setDictionary(ArrayList<String> dictionary) {
		this.dictionary = dictionary;
	}

	private void toon() {
		// The popup is hidden before the early-return checks so that an old list never stays
		// visible, for example after deleting below minChars characters.
		popup.setVisible(false);
		String tekst = veld.getText().trim().toLowerCase();
		if (bezig || tekst.length() < minChars || dictionary == null || !veld.isShowing()) {
			return;
		}
		popup.removeAll();
		int n = 0;
		for (String woord : dictionary) {
			// Example: the input " JAN " becomes "jan". It matches "Jansen, Piet" but not "Klaas";
			// a KNSB number matches any typed part of its digits.
			if (n < MAX && woord.toLowerCase().contains(tekst)) {
				JMenuItem item = new JMenuItem(woord);
				item.addActionListener(e -> {
					bezig = true;
					veld.setText(woord);
					bezig = false;
				});
				popup.add(item);
				n++;
			}
		}
		if (n > 0) {
			popup.show(veld, 0, veld.getHeight());
		}
	}
}
