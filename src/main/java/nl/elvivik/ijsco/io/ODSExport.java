/*
 * Builds the ODS export from a bundled template. The template is copied to a temporary file and
 * opened as an OdsDocument. The "Groep" sheet is cloned once per group and filled with rows from
 * SpreadsheetExport.bladRijen. The template sheet is then removed and the result saved under a
 * fixed name in the working directory. Failures are logged and return false, and the temporary
 * file is deleted in every case.
 */
package nl.elvivik.ijsco.io;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

import nl.elvivik.ijsco.data.Groepen;

/**
 * Schrijft de indeling als OpenDocument-rekenblad "Indeling resultaat.ods", gemaakt uit het
 * sjabloon IJSCO_sjabloon.ods met één leeg blad "Groep" dat per groep wordt gekopieerd.
 */
public class ODSExport implements SpreadsheetExport {

	private static final Logger logger = Logger.getLogger(ODSExport.class.getName());

	public static final String BESTAND = "Indeling resultaat.ods";
	static final String SJABLOON = "/IJSCO_sjabloon.ods";

	@Override
	public boolean exportGroepen(Groepen groepen) {
		File tmp = null;
		// If the template resource is missing, the stream is null and the copy fails, so the
		// method logs the error and returns false.
		try (InputStream in = ODSExport.class.getResourceAsStream(SJABLOON)) {
			// OdsDocument is built from a File, so the resource is first copied to a temporary
			// file.
			tmp = File.createTempFile("ijsco", ".ods");
			Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
			OdsDocument doc = new OdsDocument(tmp);
			Element sjabloon = doc.getTable("Groep");
			for (int g = 0; g < groepen.getAantal(); g++) {
				Element blad = doc.cloneTable(sjabloon, groepen.getGroep(g).getNaam());
				List<Object[]> rijen = SpreadsheetExport.bladRijen(groepen.getGroep(g));
				for (int r = 0; r < rijen.size(); r++) {
					Object[] waarden = rijen.get(r);
					for (int c = 0; waarden != null && c < waarden.length; c++) {
						if (waarden[c] instanceof Integer) {
							doc.setNumber(doc.getCell(blad, r, c), (Integer) waarden[c]);
						} else {
							doc.setString(doc.getCell(blad, r, c), String.valueOf(waarden[c]));
						}
					}
				}
			}
			// The template sheet is removed only after every clone has been made from it.
			doc.removeTable("Groep");
			doc.save(new File(BESTAND));
			return true;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "ODS export mislukt", e);
			return false;
		} finally {
			// The result has already been saved to BESTAND, so the temporary copy can be deleted
			// on both success and failure.
			if (tmp != null) tmp.delete();
		}
	}
}
