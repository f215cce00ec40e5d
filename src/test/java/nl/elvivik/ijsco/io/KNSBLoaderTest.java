/*
 * Tests KNSBLoader's readers on files in a temporary folder. One is a semicolon CSV inside a zip
 * whose columns are found by their header names. The others are a headerless comma CSV, a JSON
 * array, and a zip without any CSV entry, which must raise IOException.
 */
package nl.elvivik.ijsco.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nl.elvivik.ijsco.data.Spelers;

class KNSBLoaderTest {

	/**
	 * The row with "geen nummer" must be skipped. The row with the birth date 12-03-2010 must
	 * yield the year 2010, while 2011 is a plain year. The S column is not checked.
	 */
	private static final String CSV = "Relatienummer;Naam;Rating;Club;Geboren;S\n"
			+ "8000001;Jansen, Piet;1234;SV Wit;2011;M\n"
			+ "geen nummer;Los, Kees;900;;;\n"
			+ "8000002;Vries, Anna de;1500;SV Zwart;12-03-2010;V\n";

	@Test
	void ratinglijstUitZipMetCsvOpKopnamen(@TempDir Path dir) throws Exception {
		Path zip = dir.resolve("lijst.zip");
		// Closing the ZipOutputStream in try-with-resources finishes the archive before the loader
		// opens it.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip.toFile()))) {
			out.putNextEntry(new ZipEntry("ratinglijst.csv"));
			out.write(CSV.getBytes(StandardCharsets.UTF_8));
		}
		Spelers s = new KNSBLoader().laadKNSBRAPIDOffline_CSVinZIP(zip.toString());
		// Only the two numbered rows remain. The message tells a reader why two is expected.
		assertEquals(2, s.size(), "regel zonder KNSB-nummer overgeslagen");
		assertEquals("Vries, Anna de", s.get(1).getNaam());
		assertEquals(1500, s.get(1).getRatingKNSB());
		assertEquals(2010, s.get(1).getGeboortejaar());
		assertEquals("SV Wit", s.get(0).getVereniging());
	}

	@Test
	void csvZonderKopJsonEnZipZonderCsv(@TempDir Path dir) throws Exception {
		// Without a header the fields are read by position. The test expects the third field,
		// 1100, in getRating, not in getRatingKNSB.
		Path csv = Files.writeString(dir.resolve("l.csv"), "8000003,Jan Bakker,1100,SV Wit,2012\n");
		assertEquals(1100, new KNSBLoader().laadCSV(csv.toString()).get(0).getRating());
		Path json = Files.writeString(dir.resolve("l.json"), "[{\"knsbnummer\":8000004,\"naam\":\"Smit, Eva\",\"rating\":1300}]");
		assertEquals("Smit, Eva", new KNSBLoader().laadJSONfromFile(json.toString()).get(0).getNaam());
		Path zip = dir.resolve("leeg.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip.toFile()))) {
			// The archive contains only a text entry, so there is no CSV for the loader to read.
			out.putNextEntry(new ZipEntry("leesmij.txt"));
		}
		assertThrows(IOException.class, () -> new KNSBLoader().laadKNSBRAPIDOffline_CSVinZIP(zip.toString()));
	}
}
