/*
 * Writes one sheet per group, named after the group, with rows taken from
 * SpreadsheetExport.bladRijen. Integer values are written as numeric cells and every other value
 * as text. The workbook goes to a fixed file name in the working directory. Any exception is
 * logged and reported as false instead of being thrown.
 */
package nl.elvivik.ijsco.io;

import java.io.FileOutputStream;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbookType;

import nl.elvivik.ijsco.data.Groepen;

/**
 * Schrijft de indeling als Excel-werkmap "Indeling resultaat.xlsm" (Apache POI).
 */
public class ExcelExport implements SpreadsheetExport {

	private static final Logger logger = Logger.getLogger(ExcelExport.class.getName());

	public static final String BESTAND = "Indeling resultaat.xlsm";

	@Override
	public boolean exportGroepen(Groepen groepen) {
		// The try block closes both the workbook and the output stream, whether the export
		// succeeds or fails.
		try (XSSFWorkbook wb = new XSSFWorkbook(XSSFWorkbookType.XLSM);
				FileOutputStream out = new FileOutputStream(BESTAND)) {
			for (int g = 0; g < groepen.getAantal(); g++) {
				Sheet sheet = wb.createSheet(groepen.getGroep(g).getNaam());
				List<Object[]> rijen = SpreadsheetExport.bladRijen(groepen.getGroep(g));
				for (int r = 0; r < rijen.size(); r++) {
					Row row = sheet.createRow(r);
					Object[] waarden = rijen.get(r);
					// A null row is left as an empty row in the sheet.
					for (int c = 0; waarden != null && c < waarden.length; c++) {
						if (waarden[c] instanceof Integer) {
							row.createCell(c).setCellValue((Integer) waarden[c]);
						} else {
							// Values that are not Integer go through String.valueOf, so a null
							// value becomes the text "null".
							row.createCell(c).setCellValue(String.valueOf(waarden[c]));
						}
					}
				}
				// POI measures column width in units of 1/256 of a character, so this makes column
				// 1 about 30 characters wide.
				sheet.setColumnWidth(1, 30 * 256);
			}
			wb.write(out);
			return true;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Excel export mislukt", e);
			return false;
		}
	}
}
