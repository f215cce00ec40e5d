/*
 * Builds the phase 2 card: the table of possible schemas for the present participants. The table
 * is handed to Mainscreen through setSchemaTabel; the selected row is the schema used in phase 3.
 */
package nl.elvivik.ijsco.ui.builder;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import nl.elvivik.ijsco.ui.Mainscreen;

public class ScenariosPanelBuilder {

	private final Mainscreen mainScreen;

	public ScenariosPanelBuilder(Mainscreen mainScreen) {
		this.mainScreen = mainScreen;
	}

	public JPanel build() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(new JLabel("Kies een schema voor de indeling in groepen:"), BorderLayout.PAGE_START);

		JTable schemaTabel = new JTable(mainScreen.getSchemaModel());
		schemaTabel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		mainScreen.setSchemaTabel(schemaTabel);
		panel.add(new JScrollPane(schemaTabel), BorderLayout.CENTER);
		return panel;
	}
}
