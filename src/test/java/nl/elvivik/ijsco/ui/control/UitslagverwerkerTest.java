package nl.elvivik.ijsco.ui.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

import nl.elvivik.ijsco.data.GroepsUitslagen;
import nl.elvivik.ijsco.data.GroepsUitslagen.GroepsUitslag;
import nl.elvivik.ijsco.data.GroepsUitslagen.Partij;
import nl.elvivik.ijsco.data.Speler;
import nl.elvivik.ijsco.io.SpreadsheetExport;

class UitslagverwerkerTest {

	/** Een groep van vier met het rondeschema van de export en de uitslagen in volgorde van de partijen. */
	static GroepsUitslagen groep(String... uitslagen) {
		GroepsUitslag g = new GroepsUitslag("Groep A");
		for (String naam : List.of("Anna", "Bram", "Cas", "Dirk")) {
			g.spelers.add(new Speler(naam));
		}
		List<int[]> rondes = SpreadsheetExport.rondes(4);
		for (int i = 0; i < rondes.size(); i++) {
			g.partijen.add(new Partij(rondes.get(i)[0], rondes.get(i)[1], rondes.get(i)[2], uitslagen[i]));
		}
		GroepsUitslagen u = new GroepsUitslagen();
		u.groepen.add(g);
		return u;
	}

	@Test
	void puntenEnPlaatsMetSonnebornBergerBijGelijkePunten() {
		// partijen: 4-1, 2-3, 2-4, 3-1, 4-3, 1-2; Anna en Bram 1,5 punt, Bram de hogere SB
		GroepsUitslag g = new Uitslagverwerker().verwerkUitslag(groep("0-1", "½-½", "½-½", "1-0", "0-1", "½-½")).groepen.get(0);
		assertEquals(List.of(1.5, 1.5, 2.5, 0.5), g.punten);
		assertEquals(List.of(1.25, 2.25, 2.75, 0.75), g.sonnebornBerger);
		assertEquals(List.of(3, 2, 1, 4), g.plaats);
	}

	@Test
	void legeOfOngeldigeUitslagIsEenFout() {
		assertThrows(IllegalArgumentException.class,
				() -> new Uitslagverwerker().verwerkUitslag(groep("0-1", "", "½-½", "1-0", "0-1", "½-½")));
		assertThrows(IllegalArgumentException.class,
				() -> new Uitslagverwerker().verwerkUitslag(groep("0-1", "2-0", "½-½", "1-0", "0-1", "½-½")));
	}
}
