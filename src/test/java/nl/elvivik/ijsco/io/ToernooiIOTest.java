package nl.elvivik.ijsco.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nl.elvivik.ijsco.data.RatingType;
import nl.elvivik.ijsco.data.Speler;
import nl.elvivik.ijsco.data.ToernooiStatus;

class ToernooiIOTest {

	private static ToernooiStatus toernooi() {
		ToernooiStatus ts = new ToernooiStatus();
		ts.toernooi.setToernooinaam("IJS-cup");
		ts.toernooi.setDatum(LocalDate.of(2026, 3, 14));
		ts.toernooi.setRatingType(RatingType.Blitz);
		ts.deelnemers.add(new Speler(8000001, "Jansen, Piet", "SV Wit", 1200, 2012));
		ts.uitslagenVerwerkt = true;
		return ts;
	}

	@Test
	void exportEnImportZonderWachtwoord(@TempDir Path dir) throws Exception {
		String pad = dir.resolve("cup.ijsco").toString();
		ToernooiIO io = new ToernooiIO();
		assertTrue(io.write(toernooi(), pad, null));
		assertFalse(io.isEncrypted(pad));
		assertTrue(Files.readString(dir.resolve("cup.ijsco")).contains("IJS-cup"));
		ToernooiStatus ts = io.read(pad, null);
		assertEquals("IJS-cup", ts.displayName());
		assertEquals(LocalDate.of(2026, 3, 14), ts.getDatum());
		assertEquals(RatingType.Blitz, ts.toernooi.getRatingType());
		assertEquals(1, ts.deelnemers.aantalAanwezig());
		assertTrue(ts.uitslagenVerwerkt);
	}

	@Test
	void exportEnImportMetWachtwoord(@TempDir Path dir) {
		String pad = dir.resolve("geheim.ijsco").toString();
		ToernooiIO io = new ToernooiIO();
		assertTrue(io.write(toernooi(), pad, "schaak123"));
		assertTrue(io.isEncrypted(pad));
		assertEquals("Jansen, Piet", io.read(pad, "schaak123").deelnemers.get(0).getNaam());
		assertNull(io.read(pad, "fout"));
		assertNull(io.read(pad, null));
	}

	@Test
	void foutenGevenFalseOfNull(@TempDir Path dir) throws Exception {
		ToernooiIO io = new ToernooiIO();
		assertFalse(io.write(toernooi(), dir.resolve("bestaat/niet.ijsco").toString(), null));
		assertNull(io.read(dir.resolve("ontbreekt.ijsco").toString(), null));
		Files.writeString(dir.resolve("kapot.ijsco"), "geen json {");
		assertNull(io.read(dir.resolve("kapot.ijsco").toString(), null));
	}
}
