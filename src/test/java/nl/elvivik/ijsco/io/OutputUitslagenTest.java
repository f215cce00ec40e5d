/*
 * Runs the export chain of OutputUitslagen and Uitslagverwerker on one group of three players and
 * a bye. It checks the text, JSON, final standings and FIDE files written into the working
 * directory. The steps run in a fixed order: export the raw results, clear the bye games with
 * wisUitslagen, write the JSON, then process the results and write the standings and FIDE files
 * from them. Every file in BESTANDEN is deleted after each test.
 */
package nl.elvivik.ijsco.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import nl.elvivik.ijsco.data.GroepsUitslagen;
import nl.elvivik.ijsco.data.GroepsUitslagen.GroepsUitslag;
import nl.elvivik.ijsco.data.GroepsUitslagen.Partij;
import nl.elvivik.ijsco.data.Speler;
import nl.elvivik.ijsco.data.ToernooiStatus;
import nl.elvivik.ijsco.ui.control.IJSCOController;
import nl.elvivik.ijsco.ui.control.Uitslagverwerker;

/** De exports schrijven in de werkmap; de test ruimt de bestanden op. */
class OutputUitslagenTest {

	static final List<String> BESTANDEN = List.of("Uitslagen.txt", "Uitslagen.json", "Eindresultaten.txt", "FIDE2006.txt",
			"FIDE2006 Groep A.txt");

	@AfterEach
	void opruimen() throws Exception {
		for (String b : BESTANDEN) {
			Files.deleteIfExists(Path.of(b));
		}
	}

	@Test
	void uitslagenVanDrieSpelersEnEenByeGaanNaarAlleBestanden() throws Exception {
		// rondeschema van de export voor 4 plaatsen; plaats 4 is de bye, die partijen blijven leeg
		GroepsUitslag g = new GroepsUitslag("Groep A");
		g.spelers.addAll(List.of(new Speler("Anna"), new Speler("Bram"), new Speler("Cas"), Speler.maakBye()));
		// Four places give six games (4 × 3 / 2). Each result belongs to the round entry with the
		// same index.
		List<String> uitslagen = List.of("", "1-0", "", "½-½", "", "1-0");
		List<int[]> rondes = SpreadsheetExport.rondes(4);
		for (int i = 0; i < rondes.size(); i++) {
			// The three numbers of each round entry are passed to Partij together with the result
			// at the same index.
			g.partijen.add(new Partij(rondes.get(i)[0], rondes.get(i)[1], rondes.get(i)[2], uitslagen.get(i)));
		}
		// The test uses the controller's shared active status. It sets the tournament name and
		// replaces groepenuitslagen before exporting.
		ToernooiStatus t = IJSCOController.getActiveToernooi();
		t.toernooi.setToernooinaam("Testtoernooi");
		t.groepenuitslagen = new GroepsUitslagen();
		t.groepenuitslagen.groepen.add(g);

		// volgorde als in Mainscreen.verwerkUitslagenInFase
		OutputUitslagen ou = new OutputUitslagen();
		ou.exportuitslagen(t.groepenuitslagen);
		t.wisUitslagen();
		ou.exportJSON(t.groepenuitslagen);
		GroepsUitslagen verwerkt = new Uitslagverwerker().verwerkUitslag(t.groepenuitslagen);
		ou.exporteindresultaten(verwerkt);
		ou.exportfide2006(verwerkt);
		ou.exportfide2006pergroep(verwerkt);

		// Uitslagen.txt is written before wisUitslagen, so the bye game of round 1 still appears.
		assertTrue(Files.readString(Path.of("Uitslagen.txt")).contains("Ronde 1: Bye - Anna"));
		String json = Files.readString(Path.of("Uitslagen.json"));
		// The JSON is written after wisUitslagen, so it must not contain any empty result.
		assertTrue(json.contains("\"toernooinaam\": \"Testtoernooi\"") && !json.contains("\"uitslag\": \"\""));
		List<String> eind = Files.readAllLines(Path.of("Eindresultaten.txt"));
		// Line index 3 is expected to be Anna in first place with 1.5 points. The line itself is
		// the failure message.
		assertTrue(eind.get(3).startsWith(" 1. Anna") && eind.get(3).contains("1.5"), eind.get(3));
		String anna = Files.readAllLines(Path.of("FIDE2006.txt")).get(3);
		// The FIDE line has fixed-width fields, so it is checked by character ranges: the start up
		// to the name, and everything from position 80.
		assertEquals("001    1 m    Anna", anna.substring(0, 18));
		assertEquals(" 1.5    1  0000 - U     3 b =     2 w 1", anna.substring(80));
		// With a single group, the per-group FIDE file must equal the overall file.
		assertEquals(Files.readString(Path.of("FIDE2006.txt")), Files.readString(Path.of("FIDE2006 Groep A.txt")));
	}
}
