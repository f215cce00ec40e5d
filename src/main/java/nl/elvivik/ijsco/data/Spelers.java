package nl.elvivik.ijsco.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * De lijst met spelers van een toernooi, in de volgorde waarin ze zijn ingelezen.
 */
public class Spelers implements Iterable<Speler> {

	private List<Speler> spelers = new ArrayList<>();

	public void add(Speler speler) {
		spelers.add(speler);
	}

	public Speler get(int index) {
		return spelers.get(index);
	}

	public void set(int index, Speler speler) {
		spelers.set(index, speler);
	}

	public void clear() {
		spelers.clear();
	}

	public int size() {
		return spelers.size();
	}

	public boolean isEmpty() {
		return spelers.isEmpty();
	}

	@Override
	public Iterator<Speler> iterator() {
		return spelers.iterator();
	}

	public int aantalAanwezig() {
		return getAanwezigen().size();
	}

	/** De aanwezige spelers, in dezelfde volgorde. */
	public Spelers getAanwezigen() {
		Spelers aanwezigen = new Spelers();
		for (Speler s : spelers) {
			if (s.isAanwezig()) {
				aanwezigen.add(s);
			}
		}
		return aanwezigen;
	}

	/**
	 * Voegt de spelers uit een JSON-array toe; elk element is een object met de velden
	 * knsbnummer, naam, vereniging, rating, geboortejaar en geslacht (alle optioneel).
	 */
	public void addJSON(JSONArray json) {
		for (Object o : json) {
			if (!(o instanceof JSONObject)) {
				continue;
			}
			JSONObject obj = (JSONObject) o;
			Speler speler = new Speler();
			if (obj.get("knsbnummer") != null) speler.setKnsbnummer(obj.get("knsbnummer").toString());
			if (obj.get("naam") != null) speler.setNaamHandmatig(obj.get("naam").toString());
			if (obj.get("vereniging") != null) speler.setVereniging(obj.get("vereniging").toString());
			if (obj.get("rating") != null) {
				speler.setRatingHandmatig(obj.get("rating").toString());
				speler.setOverruleRating(true);
			}
			if (obj.get("geboortejaar") != null) speler.setGeboortejaar(obj.get("geboortejaar").toString());
			if (obj.get("geslacht") != null) speler.setGeslacht(obj.get("geslacht").toString());
			spelers.add(speler);
		}
	}
}
