/*
 * Tests DeelnemersLader on two files written into a JUnit temporary folder. The first is a
 * tab-separated text file whose first line has an empty first field. The second is an Excel
 * workbook built with Apache POI, with a gap in its header, a date-formatted cell and a row
 * holding only a name. The assertions check names, clubs and birth years, showing that columns
 * stay in place and the year is taken from a real date cell.
 */
package nl.elvivik.ijsco.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nl.elvivik.ijsco.data.Spelers;

class DeelnemersLaderTest {

	@Test
	void tabBestandMetLeegEersteVeldHoudtDeKolommen(@TempDir Path dir) throws Exception {
		// The first line starts with a tab, so its KNSB number is empty. If that empty field were
		// dropped, the name would be read as the number and every later column would shift by one.
		Path bestand = Files.writeString(dir.resolve("deelnemers.txt"),
				"\tJansen, Piet\t1200\tSV Wit\t2012\n8000002\tKlaas\t1300\tSV Zwart\t2011\n");
		// The separator is passed explicitly, so the same loader can also read other delimiters.
		Spelers spelers = new DeelnemersLader().importeerSpelers(bestand.toString(), "\t");
		assertEquals("Jansen, Piet", spelers.get(0).getNaam());
		assertEquals("SV Wit", spelers.get(0).getVereniging());
		assertEquals(2012, spelers.get(0).getGeboortejaar());
		assertEquals("Klaas", spelers.get(1).getNaam());
	}

	/** Kop met een lege cel voor de laatste kolom, een echte datumcel en een rij met alleen een naam achteraan. */
	@Test
	void excelMetGatInKopDatumEnLateKolom(@TempDir Path dir) throws Exception {
		Path bestand = dir.resolve("deelnemers.xlsx");
		try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(bestand.toFile())) {
			Sheet sheet = wb.createSheet();
			// The header fills columns 0, 2 and 3 only. Column 1 has no name, and naam is the last
			// header cell.
			Row kop = sheet.createRow(0);
			kop.createCell(0).setCellValue("knsbnummer");
			kop.createCell(2).setCellValue("geboortedatum");
			kop.createCell(3).setCellValue("naam");
			CellStyle datum = wb.createCellStyle();
			datum.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("dd-mm-yyyy"));
			Row rij = sheet.createRow(1);
			rij.createCell(0).setCellValue(8000001);
			Cell geboren = rij.createCell(2);
			// The birth date is stored as an Excel date with a dd-mm-yyyy format. Expecting 2012
			// means the loader must read the cell as a date rather than as a plain number.
			geboren.setCellValue(LocalDate.of(2012, 5, 17));
			geboren.setCellStyle(datum);
			rij.createCell(3).setCellValue("Jansen");
			// This row has only a cell in column 3. It must still become a player, which makes the
			// expected count two.
			sheet.createRow(2).createCell(3).setCellValue("Klaas");
			wb.write(out);
		}
		Spelers spelers = new DeelnemersLader().importeerSpelersExcel(bestand.toString());
		assertEquals(2, spelers.size());
		assertEquals("Jansen", spelers.get(0).getNaam());
		assertEquals(2012, spelers.get(0).getGeboortejaar());
		assertEquals("Klaas", spelers.get(1).getNaam());
	}
}
