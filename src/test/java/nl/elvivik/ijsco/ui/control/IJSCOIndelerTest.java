package nl.elvivik.ijsco.ui.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import nl.elvivik.ijsco.data.Groepen;
import nl.elvivik.ijsco.data.Schema;
import nl.elvivik.ijsco.data.Schemas;
import nl.elvivik.ijsco.data.Speler;
import nl.elvivik.ijsco.data.Spelers;
import nl.elvivik.ijsco.data.Status;
import nl.elvivik.ijsco.ui.util.Utils;

class IJSCOIndelerTest {

	private static Spelers spelers(int n) {
		Spelers s = new Spelers();
		for (int i = 1; i <= n; i++) {
			s.add(new Speler(8000000 + i, "Speler " + i, "", 1000 + 10 * i, 2012));
		}
		return s;
	}

	@Test
	void schemasVoorTienAanwezigenEnIndelingOpRating() {
		Status status = new Status();
		status.activeToernooi().deelnemers = spelers(11);
		status.activeToernooi().deelnemers.get(0).setAanwezig(false);
		Schemas schemas = new IJSCOIndeler().mogelijkeSchemas(status);
		schemas.sort();
		assertEquals(new Schema(new int[] { 6, 4 }, 0), schemas.get(0));
		assertTrue(schemas.contains(new Schema(new int[] { 4, 4, 4 }, 2)));
		assertTrue(schemas.stream().allMatch(s -> s.getByes() <= s.getGroepen()));

		Groepen groepen = new IJSCOIndeler().bepaalGroep(new Schema(new int[] { 6, 6 }, 2), status.activeToernooi().deelnemers, 0);
		assertEquals(1110, groepen.getGroep(0).getSpeler(0).getRating());
		assertEquals(5, groepen.getGroep(0).getAantal());
		assertEquals(5, groepen.getGroep(1).getAantal());
		assertTrue(groepen.getGroep(1).getSpeler(5).isBye());
	}

	@Test
	void noByeGroottesWeigerenOfVerschuivenByes() {
		IJSCOIndeler indeler = new IJSCOIndeler();
		Schema schema = new Schema(new int[] { 6, 4 }, 1);
		assertEquals(3, indeler.bepaalGroep(schema, spelers(9), Utils.toMask(List.of())).getGroep(1).getAantal());
		Groepen verschoven = indeler.bepaalGroep(schema, spelers(9), Utils.toMask(List.of(4)));
		assertEquals(5, verschoven.getGroep(0).getAantal());
		assertEquals(4, verschoven.getGroep(1).getAantal());
		assertNull(indeler.bepaalGroep(schema, spelers(9), Utils.toMask(List.of(4, 6))));
	}

	@Test
	void controleerSpelersNeemtKnsbRatingEnOntbrekendeGegevensOver() {
		Spelers deelnemers = new Spelers();
		Speler s = new Speler("Piet");
		s.setKnsbnummer(8000001);
		s.setVereniging("Eigen club");
		deelnemers.add(s);
		HashMap<Integer, Speler> lijst = new HashMap<>();
		lijst.put(8000001, new Speler(8000001, "Jansen, Piet", "SV Wit", 1234, 2011));
		new IJSCOIndeler().controleerSpelers(deelnemers, lijst);
		assertEquals(1234, s.getRating());
		assertEquals("Eigen club", s.getVereniging());
		assertEquals(2011, s.getGeboortejaar());
	}
}
