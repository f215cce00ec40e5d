package nl.elvivik.ijsco.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nl.elvivik.ijsco.data.Groep;
import nl.elvivik.ijsco.data.Groepen;
import nl.elvivik.ijsco.data.Schema;
import nl.elvivik.ijsco.data.Speler;
import nl.elvivik.ijsco.data.Status;
import nl.elvivik.ijsco.data.ToernooiStatus;

class StatusIOTest {

	@Test
	void statusMetToernooiSpelersEnGroepenOverleeftOpslaanEnLaden(@TempDir Path dir) throws Exception {
		Status status = new Status();
		status.config.nobyes = List.of(4, 6);
		status.activeToernooi();
		status.createNewToernooi();
		ToernooiStatus ts = status.getToernooien().get(1);
		status.switchToToernooi(1);
		ts.toernooi.setToernooinaam("Jeugdtoernooi");
		ts.toernooi.setDatum(LocalDate.of(2026, 12, 24));
		Speler a = new Speler(8000001, "Jansen, Piet", "SV Wit", 1200, 2012);
		Speler b = new Speler("Klaas de Vries");
		b.setRatingHandmatig("900");
		b.setOverruleRating(true);
		ts.deelnemers.add(a);
		ts.deelnemers.add(b);
		ts.schema = new Schema(new int[] { 4 }, 2);
		Groep g = new Groep("Groep 1", 4);
		g.addSpeler(a);
		g.addSpeler(b);
		ts.groepen = new Groepen();
		ts.groepen.add(g);

		new StatusIO(dir.resolve("status.json")).write(status);
		Status gelezen = new StatusIO(dir.resolve("status.json")).read();

		ToernooiStatus t = gelezen.activeToernooi();
		assertEquals(List.of(4, 6), gelezen.config.nobyes);
		assertEquals("Jeugdtoernooi", t.displayName());
		assertEquals(LocalDate.of(2026, 12, 24), t.getDatum());
		assertEquals(2, t.deelnemers.aantalAanwezig());
		assertEquals("Jansen, Piet", t.deelnemers.get(0).getNaam());
		assertEquals(900, t.deelnemers.get(1).getRating());
		assertEquals(ts.schema, t.schema);
		assertEquals(ts.groepen.getDescription(), t.groepen.getDescription());
		assertEquals(2, t.groepen.getGroep(0).getAantal());
		assertEquals(true, t.groepen.getGroep(0).getSpeler(3).isBye());
		assertNull(new StatusIO(dir.resolve("ontbreekt.json")).read());
	}
}
