package nl.elvivik.ijsco.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import nl.elvivik.ijsco.data.Groep;
import nl.elvivik.ijsco.data.Groepen;
import nl.elvivik.ijsco.data.GroepsUitslagen;
import nl.elvivik.ijsco.data.Speler;

/**
 * Exporteert een indeling (groep A: 3 spelers en een bye, groep B: 4 spelers), vult als de
 * wedstrijdleider de uitslagen in en leest ze terug. De exports schrijven in de werkmap.
 */
class SpreadsheetExportTest {

	@AfterEach
	void opruimen() throws Exception {
		Files.deleteIfExists(Path.of(ExcelExport.BESTAND));
		Files.deleteIfExists(Path.of(ODSExport.BESTAND));
	}

	private static Groepen groepen() {
		Groepen groepen = new Groepen();
		for (String naam : new String[] { "Groep A", "Groep B" }) {
			Groep g = new Groep(naam, 4);
			for (int i = 1; i <= (naam.endsWith("A") ? 3 : 4); i++) {
				g.addSpeler(new Speler(8000000 + i, naam.substring(6) + i, "SV", 1500 - 10 * i, 2012));
			}
			groepen.add(g);
		}
		return groepen;
	}

	/** Uitslag van rij r van de partijen: wit wint, behalve tegen de bye (plaats 4 van groep A). */
	private static String uitslag(int blad, int[] partij) {
		return blad == 0 && (partij[1] == 4 || partij[2] == 4) ? "" : "1-0";
	}

	private static void controleer(GroepsUitslagen u) {
		assertEquals(2, u.groepen.size());
		assertEquals("Groep A", u.groepen.get(0).naam);
		assertEquals("A2", u.groepen.get(0).speler(2).getNaam());
		assertEquals(8000002, u.groepen.get(0).speler(2).getKnsbnummer());
		assertEquals(1480, u.groepen.get(0).speler(2).getRating());
		assertTrue(u.groepen.get(0).speler(4).isBye());
		assertEquals(List.of("B1", "B2", "B3", "B4"), u.groepen.get(1).spelers.stream().map(Speler::getNaam).toList());
		assertEquals(6, u.groepen.get(1).partijen.size());
		assertEquals(1.0, u.groepen.get(1).partijen.get(0).scoreWit());
		assertEquals(3, u.groepen.get(0).partijen.stream().filter(p -> p.scoreWit() == 1).count());
	}

	private static File vulExcel(Path dir) throws Exception {
		File file = dir.resolve("ingevuld.xlsm").toFile();
		try (XSSFWorkbook wb = new XSSFWorkbook(new File(ExcelExport.BESTAND));
				FileOutputStream out = new FileOutputStream(file)) {
			for (int b = 0; b < 2; b++) {
				Sheet sheet = wb.getSheetAt(b);
				List<int[]> rondes = SpreadsheetExport.rondes(4);
				for (int i = 0; i < rondes.size(); i++) {
					String u = uitslag(b, rondes.get(i));
					sheet.getRow(8 + i).getCell(3).setCellValue(u);
				}
			}
			wb.write(out);
		}
		return file;
	}

	@Test
	void excelExportEnImport(@TempDir Path dir) throws Exception {
		assertTrue(new ExcelExport().exportGroepen(groepen()));
		controleer(new ExcelImport().importeerUitslagen(vulExcel(dir)));
	}

	@Test
	void odsExportEnImport(@TempDir Path dir) throws Exception {
		assertTrue(new ODSExport().exportGroepen(groepen()));
		OdsDocument doc = new OdsDocument(new File(ODSExport.BESTAND));
		for (int b = 0; b < 2; b++) {
			Element blad = doc.getTableAt(b);
			List<int[]> rondes = SpreadsheetExport.rondes(4);
			for (int i = 0; i < rondes.size(); i++) {
				doc.setString(doc.getCell(blad, 8 + i, 3), uitslag(b, rondes.get(i)));
			}
		}
		File file = dir.resolve("ingevuld.ods").toFile();
		doc.save(file);
		controleer(new ExcelImport().importeerUitslagen(file));
	}

	@Test
	void geenSpreadsheetGeeftFout(@TempDir Path dir) throws Exception {
		Path tekst = Files.writeString(dir.resolve("uitslag.ods"), "geen spreadsheet");
		assertThrows(Exception.class, () -> new ExcelImport().importeerUitslagen(tekst.toFile()));
		Path xlsm = Files.writeString(dir.resolve("uitslag.xlsm"), "geen spreadsheet");
		assertThrows(Exception.class, () -> new ExcelImport().importeerUitslagen(xlsm.toFile()));
	}
}
