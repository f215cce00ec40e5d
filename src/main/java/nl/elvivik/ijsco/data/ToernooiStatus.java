package nl.elvivik.ijsco.data;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * De toestand van één toernooi: gegevens, deelnemers, mogelijke schema's, gekozen schema,
 * groepen (ook handmatig aangepast) en de ingelezen uitslagen.
 */
public class ToernooiStatus {

	public Toernooi toernooi = new Toernooi();
	public Spelers deelnemers = new Spelers();
	public Schemas schemas = new Schemas();
	public List<Schema> mogelijkheden = new ArrayList<>();
	public Schema schema;
	public Groepen groepen;
	/** Handmatig aangepaste groepen en de sleutel (schema, no-bye masker, deelnemers) waarvoor ze gelden. */
	public Groepen handmatigeGroepen;
	public String handmatigeSleutel;
	public GroepsUitslagen groepenuitslagen;
	public boolean uitslagenVerwerkt;

	/** De toernooinaam, of "Nieuw toernooi" als die nog niet is ingesteld. */
	public String displayName() {
		return toernooi != null && toernooi.getToernooinaam() != null && !toernooi.getToernooinaam().isEmpty()
				? toernooi.getToernooinaam() : "Nieuw toernooi";
	}

	public String getToernooinaam() {
		return toernooi.getToernooinaam();
	}

	public LocalDate getDatum() {
		return toernooi.getDatum();
	}

	public String getPlaats() {
		return toernooi.getPlaats();
	}

	/** Wist de partijen tegen een bye (die hebben geen uitslag); die gaan niet naar de ratingserver. */
	public void wisUitslagen() {
		for (GroepsUitslagen.GroepsUitslag g : groepenuitslagen.groepen) {
			g.partijen.removeIf(p -> g.speler(p.wit).isBye() || g.speler(p.zwart).isBye());
		}
	}
}
