package nl.elvivik.ijsco.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Een complete groepsindeling van een toernooi.
 */
public class Groepen {

	private List<Groep> groepen = new ArrayList<>();

	public Groepen() {
	}

	/** Kopie waarin elke groep een eigen spelerslijst heeft, zodat verplaatsen het origineel laat staan. */
	public Groepen(Groepen andere) {
		for (Groep g : andere.groepen) {
			groepen.add(new Groep(g));
		}
	}

	public void add(Groep groep) {
		groepen.add(groep);
	}

	public int getAantal() {
		return groepen.size();
	}

	public Groep getGroep(int index) {
		return groepen.get(index);
	}

	/** Tekstuele weergave van de indeling, per groep de spelers met rating. */
	public String getDescription() {
		StringBuilder sb = new StringBuilder();
		for (Groep g : groepen) {
			sb.append(g.getNaam()).append(" (").append(g.getAantal()).append(" spelers, gemiddelde rating ")
					.append(g.getGemmiddeldeRating()).append(")\n");
			for (int i = 0; i < g.getGrootte(); i++) {
				Speler s = g.getSpeler(i);
				sb.append("  ").append(i + 1).append(". ")
						.append(s.isBye() ? "Bye" : s.getNaam() + " (" + s.getRating() + ")").append("\n");
			}
			sb.append("\n");
		}
		return sb.toString();
	}
}
