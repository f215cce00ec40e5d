package nl.elvivik.ijsco.ui.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import nl.elvivik.ijsco.data.Speler;
import nl.elvivik.ijsco.data.Spelers;

class DeelnemersModelTest {

	@Test
	void toevoegenVervangtGelijkNummerEnAanwezigheidTelt() {
		Spelers lijst = new Spelers();
		DeelnemersModel model = new DeelnemersModel(null, lijst);
		Spelers nieuw = new Spelers();
		nieuw.add(new Speler(8000001, "Jansen, Piet", "SV Wit", 1200, 2012));
		nieuw.add(new Speler("Klaas"));
		DeelnemersModel.ImportResultaat r = model.addSpelersMetRapport(nieuw);
		assertEquals(2, r.toegevoegd);

		Spelers opnieuw = new Spelers();
		opnieuw.add(new Speler(8000001, "Jansen, Piet", "SV Wit", 1250, 2012));
		r = model.addSpelersMetRapport(opnieuw);
		assertEquals(1, r.vervangen);
		assertEquals(0, r.toegevoegd);
		assertEquals(2, model.getRowCount());
		assertEquals(1250, model.getValueAt(0, 3));

		model.setValueAt(false, 1, 0);
		assertEquals(1, lijst.aantalAanwezig());
		model.wis();
		assertEquals(0, lijst.size());
	}
}
