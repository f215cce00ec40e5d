package nl.elvivik.ijsco.io;

import java.util.ArrayList;
import java.util.List;

import nl.elvivik.ijsco.data.Groep;
import nl.elvivik.ijsco.data.Groepen;
import nl.elvivik.ijsco.data.Speler;

/**
 * Exporteert de groepsindeling als spreadsheet met één blad per groep, dat ExcelImport na het
 * invullen terugleest. Indeling van een blad (0-based rijen, kolommen A-D):
 * rij 0 de groepsnaam; rij 1 de kop Nr/Naam/KNSB/Rating; daarna één rij per plaats (ook byes);
 * na een lege rij de kop Ronde/Wit/Zwart/Uitslag en één rij per partij, waarbij de wedstrijdleider
 * in kolom D de uitslag (1-0, 0-1, ½-½) invult.
 */
public interface SpreadsheetExport {

	String[] KOP_SPELERS = { "Nr", "Naam", "KNSB", "Rating" };
	String[] KOP_PARTIJEN = { "Ronde", "Wit", "Zwart", "Uitslag" };

	/** Schrijft het bestand in de werkmap; false als dat mislukt. */
	boolean exportGroepen(Groepen groepen);

	/**
	 * Rijen van het blad van een groep als tekst (null voor een lege rij); de uitslagkolom is leeg.
	 */
	static List<Object[]> bladRijen(Groep groep) {
		List<Object[]> rijen = new ArrayList<>();
		rijen.add(new Object[] { groep.getNaam() });
		rijen.add(KOP_SPELERS);
		for (int i = 0; i < groep.getGrootte(); i++) {
			Speler s = groep.getSpeler(i);
			rijen.add(new Object[] { i + 1, s.getNaam(), s.isBye() ? "" : s.getKnsbnummer(), s.isBye() ? "" : s.getRating() });
		}
		rijen.add(null);
		rijen.add(KOP_PARTIJEN);
		for (int[] p : rondes(groep.getGrootte())) {
			rijen.add(new Object[] { p[0], p[1], p[2], "" });
		}
		return rijen;
	}

	/** Volledige competitie (rondetabel) voor n plaatsen: per partij {ronde, wit, zwart}. */
	static List<int[]> rondes(int n) {
		int m = n % 2 == 0 ? n : n + 1;
		List<int[]> partijen = new ArrayList<>();
		for (int r = 0; r < m - 1; r++) {
			for (int i = 0; i < m / 2; i++) {
				int a = i == 0 ? m - 1 : (r + i) % (m - 1);
				int b = (r + m - 1 - i) % (m - 1);
				if (i == 0 && r % 2 == 1) {
					int t = a; a = b; b = t;
				}
				if (a < n && b < n) {
					partijen.add(new int[] { r + 1, a + 1, b + 1 });
				}
			}
		}
		return partijen;
	}
}
