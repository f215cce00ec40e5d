package nl.elvivik.ijsco.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Eén groep van een indeling: de echte spelers op volgorde van plaatsing; de plaatsen na de
 * laatste speler tot de groepsgrootte zijn byes.
 */
public class Groep {

	private String naam;
	private int grootte;
	private List<Speler> spelers = new ArrayList<>();

	public Groep(String naam, int grootte) {
		this.naam = naam;
		this.grootte = grootte;
	}

	/** Kopie met een eigen spelerslijst; de spelers zelf worden gedeeld. */
	public Groep(Groep andere) {
		this(andere.naam, andere.grootte);
		spelers.addAll(andere.spelers);
	}

	public String getNaam() {
		return naam;
	}

	/** Aantal plaatsen in de groep, byes meegeteld. */
	public int getGrootte() {
		return grootte;
	}

	/** Aantal echte spelers. */
	public int getAantal() {
		return spelers.size();
	}

	/** De speler op plaats index, of een bye voor een plaats zonder speler. */
	public Speler getSpeler(int index) {
		if (index < spelers.size()) {
			return spelers.get(index);
		}
		return Speler.maakBye();
	}

	public void addSpeler(Speler speler) {
		spelers.add(speler);
	}

	public List<Speler> getEchteSpelers() {
		return spelers;
	}

	public void setEchteSpelers(List<Speler> spelers) {
		this.spelers = new ArrayList<>(spelers);
	}

	public int getMinRating() {
		return spelers.stream().mapToInt(Speler::getRating).min().orElse(0);
	}

	public int getMaxRating() {
		return spelers.stream().mapToInt(Speler::getRating).max().orElse(0);
	}

	public int getGemmiddeldeRating() {
		return (int) Math.round(spelers.stream().mapToInt(Speler::getRating).average().orElse(0));
	}
}
