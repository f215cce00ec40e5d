package nl.elvivik.ijsco.data;

import java.util.ArrayList;
import java.util.List;

/**
 * De uitslagen per groep zoals teruggelezen uit de ingevulde spreadsheet, en na verwerking met
 * punten, Sonneborn-Berger en plaats per speler.
 */
public class GroepsUitslagen {

	public List<GroepsUitslag> groepen = new ArrayList<>();

	/** Eén partij; wit en zwart zijn het (1-based) nummer van de speler in de groep. */
	public static class Partij {
		public int ronde;
		public int wit;
		public int zwart;
		/** "1-0", "0-1", "½-½" of leeg als de partij (nog) niet gespeeld is. */
		public String uitslag;

		public Partij(int ronde, int wit, int zwart, String uitslag) {
			this.ronde = ronde;
			this.wit = wit;
			this.zwart = zwart;
			this.uitslag = uitslag;
		}

		/** Score van wit: 1, 0 of 0.5; -1 als de uitslag onbekend is. */
		public double scoreWit() {
			String u = uitslag == null ? "" : uitslag.replace(" ", "").replace(",", ".");
			return switch (u) {
				case "1-0" -> 1;
				case "0-1" -> 0;
				case "½-½", "0.5-0.5", "=-=", "r-r" -> 0.5;
				default -> -1;
			};
		}
	}

	public static class GroepsUitslag {
		public String naam;
		public List<Speler> spelers = new ArrayList<>();
		public List<Partij> partijen = new ArrayList<>();
		/** Gevuld door de verwerking, per speler in de volgorde van spelers. */
		public List<Double> punten = new ArrayList<>();
		public List<Double> sonnebornBerger = new ArrayList<>();
		public List<Integer> plaats = new ArrayList<>();

		public GroepsUitslag(String naam) {
			this.naam = naam;
		}

		/** De speler met (1-based) nummer nr. */
		public Speler speler(int nr) {
			return spelers.get(nr - 1);
		}
	}
}
