/*
 * Turns a filled-in spreadsheet back into results per group. The reader is chosen by file
 * extension. Both the POI path and the ODS path first turn each sheet into a name plus a list of
 * four-column text rows. leesBlad then parses each sheet the same way: two header rows, the player
 * rows up to the first empty first cell, then one more row, then the games.
 */
package nl.elvivik.ijsco.io;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.w3c.dom.Element;

import nl.elvivik.ijsco.data.GroepsUitslagen;
import nl.elvivik.ijsco.data.GroepsUitslagen.GroepsUitslag;
import nl.elvivik.ijsco.data.GroepsUitslagen.Partij;
import nl.elvivik.ijsco.data.Speler;

/**
 * Leest de ingevulde indeling (xlsm/xlsx of ods, opgebouwd zoals SpreadsheetExport beschrijft)
 * terug als uitslagen per groep.
 */
public class ExcelImport {

	public GroepsUitslagen importeerUitslagen(File file) throws Exception {
		List<String> namen = new ArrayList<>();
		List<List<String[]>> bladen = new ArrayList<>();
		// The extension check ignores case; every other extension goes to POI's WorkbookFactory,
		// which is opened read-only with no password.
		if (file.getName().toLowerCase().endsWith(".ods")) {
			leesOds(file, namen, bladen);
		} else {
			DataFormatter f = new DataFormatter();
			try (Workbook wb = WorkbookFactory.create(file, null, true)) {
				for (Sheet sheet : wb) {
					List<String[]> rijen = new ArrayList<>();
					// A missing row becomes four empty strings, so list positions stay equal to
					// row numbers.
					for (int r = 0; r <= sheet.getLastRowNum(); r++) {
						Row row = sheet.getRow(r);
						String[] cellen = new String[4];
						for (int c = 0; c < 4; c++) {
							// DataFormatter returns the cell text as displayed, so a numeric cell
							// such as 1 arrives as "1".
							cellen[c] = row == null ? "" : f.formatCellValue(row.getCell(c)).trim();
						}
						rijen.add(cellen);
					}
					namen.add(sheet.getSheetName());
					bladen.add(rijen);
				}
			}
		}
		GroepsUitslagen uitslagen = new GroepsUitslagen();
		for (int b = 0; b < bladen.size(); b++) {
			uitslagen.groepen.add(leesBlad(namen.get(b), bladen.get(b)));
		}
		return uitslagen;
	}

	private static void leesOds(File file, List<String> namen, List<List<String[]>> bladen) throws Exception {
		OdsDocument doc = new OdsDocument(file);
		// Sheets are read until getTableAt returns null.
		for (int b = 0;; b++) {
			Element tabel = doc.getTableAt(b);
			if (tabel == null) {
				return;
			}
			List<String[]> rijen = new ArrayList<>();
			// ODS offers no last-row number, so reading stops after two consecutive rows with an
			// empty first cell; those empty rows are kept in the list.
			for (int r = 0, leeg = 0; leeg < 2; r++) {
				String[] cellen = new String[4];
				for (int c = 0; c < 4; c++) {
					cellen[c] = doc.getCell(tabel, r, c).getTextContent().trim();
				}
				leeg = cellen[0].isEmpty() ? leeg + 1 : 0;
				rijen.add(cellen);
			}
			namen.add(tabel.getAttributeNS(OdsDocument.NS_TABLE, "name"));
			bladen.add(rijen);
		}
	}

	private static GroepsUitslag leesBlad(String naam, List<String[]> rijen) throws IOException {
		GroepsUitslag g = new GroepsUitslag(naam);
		// Rows 0 and 1 are headers; the player rows begin at row 2.
		int r = 2;
		for (; r < rijen.size() && !rijen.get(r)[0].isEmpty(); r++) {
			String[] c = rijen.get(r);
			// An empty KNSB-number column marks a bye; otherwise column 1 is the name, column 2
			// the number and column 3 the rating, which is set as an overruling rating.
			if (c[2].isEmpty()) {
				g.spelers.add(Speler.maakBye());
			} else {
				Speler s = new Speler(c[1]);
				s.setKnsbnummer(c[2]);
				s.setRatingHandmatig(c[3]);
				s.setOverruleRating(true);
				g.spelers.add(s);
			}
		}
		// Adding 2 skips the empty row that ended the player list and the row after it; each game
		// row holds round, white, black and result.
		for (r += 2; r < rijen.size() && !rijen.get(r)[0].isEmpty(); r++) {
			String[] c = rijen.get(r);
			try {
				g.partijen.add(new Partij(Integer.parseInt(c[0]), Integer.parseInt(c[1]), Integer.parseInt(c[2]), c[3]));
			} catch (NumberFormatException e) {
				// The message gives the row number counted from 1.
				throw new IOException("Ongeldige partij op blad " + naam + ", rij " + (r + 1));
			}
		}
		return g;
	}
}
