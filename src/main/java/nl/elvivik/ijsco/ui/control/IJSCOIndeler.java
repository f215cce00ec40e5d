package nl.elvivik.ijsco.ui.control;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import nl.elvivik.ijsco.data.Groep;
import nl.elvivik.ijsco.data.Groepen;
import nl.elvivik.ijsco.data.Schema;
import nl.elvivik.ijsco.data.Schemas;
import nl.elvivik.ijsco.data.Speler;
import nl.elvivik.ijsco.data.Spelers;
import nl.elvivik.ijsco.data.Status;

/**
 * Deelt de aanwezige deelnemers in groepen in. Een groep speelt een volledige competitie en heeft
 * 4, 6 of 8 plaatsen; een plaats zonder speler is een bye, hoogstens één per groep. Groep 1 krijgt
 * de sterkste spelers; de byes gaan naar de onderste groepen.
 */
public class IJSCOIndeler {

	private static final Logger logger = Logger.getLogger(IJSCOIndeler.class.getName());

	static final int[] GROOTTES = { 8, 6, 4 };

	/** Alle schema's (groepsgroottes van groot naar klein) voor de aanwezige deelnemers. */
	public Schemas mogelijkeSchemas(Status status) {
		int n = status.activeToernooi().deelnemers.aantalAanwezig();
		Schemas schemas = new Schemas();
		zoek(n, 0, GROOTTES[0], new ArrayList<>(), schemas);
		return schemas;
	}

	private void zoek(int n, int plaatsen, int max, List<Integer> groottes, Schemas schemas) {
		int byes = plaatsen - n;
		if (byes >= 0) {
			if (byes <= groottes.size()) {
				schemas.add(new Schema(groottes.stream().mapToInt(Integer::intValue).toArray(), byes));
			}
			return;
		}
		for (int g : GROOTTES) {
			if (g <= max) {
				groottes.add(g);
				zoek(n, plaatsen + g, g, groottes, schemas);
				groottes.remove(groottes.size() - 1);
			}
		}
	}

	/**
	 * Verdeelt de aanwezige spelers, gesorteerd op rating, over de groepen van het schema. Geeft
	 * null als de byes niet passen: een groep waarvan de grootte in het no-bye masker staat krijgt
	 * geen bye.
	 */
	public Groepen bepaalGroep(Schema schema, Spelers deelnemers, int nobyesmask) {
		int[] groottes = schema.getGroepsgroottes();
		int[] byes = new int[groottes.length];
		int teVerdelen = schema.getByes();
		for (int i = groottes.length - 1; i >= 0 && teVerdelen > 0; i--) {
			if ((nobyesmask & (1 << groottes[i])) == 0) {
				byes[i] = 1;
				teVerdelen--;
			}
		}
		if (teVerdelen > 0) {
			logger.info("Schema " + schema + " laat " + teVerdelen + " byes over");
			return null;
		}
		List<Speler> spelers = new ArrayList<>();
		for (Speler s : deelnemers.getAanwezigen()) {
			spelers.add(s);
		}
		spelers.sort(Comparator.comparingInt(Speler::getRating).reversed());
		Groepen groepen = new Groepen();
		int volgende = 0;
		for (int i = 0; i < groottes.length; i++) {
			Groep groep = new Groep("Groep " + (i + 1), groottes[i]);
			for (int j = 0; j < groottes[i] - byes[i] && volgende < spelers.size(); j++) {
				groep.addSpeler(spelers.get(volgende++));
			}
			groepen.add(groep);
		}
		return groepen;
	}

	/**
	 * Vult de deelnemers aan met de gegevens uit de KNSB-ratinglijst: de KNSB-rating wordt
	 * bijgewerkt, naam, vereniging en geboortejaar alleen aangevuld als ze ontbreken.
	 */
	public void controleerSpelers(Spelers deelnemers, HashMap<Integer, Speler> knsbSpelers) {
		if (deelnemers == null || knsbSpelers == null) {
			return;
		}
		for (Speler s : deelnemers) {
			Speler k = knsbSpelers.get(s.getKnsbnummer());
			if (k == null) {
				continue;
			}
			s.setRatingKNSB(k.getRatingKNSB());
			if (s.getNaamKNSB() == null) {
				s.setNaamKNSB(k.getNaamKNSB());
			}
			if (s.getVereniging() == null || s.getVereniging().isEmpty()) {
				s.setVereniging(k.getVereniging());
			}
			if (s.getGeboortejaar() <= 0) {
				s.setGeboortejaar(k.getGeboortejaar());
			}
		}
	}
}
