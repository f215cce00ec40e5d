package nl.elvivik.ijsco.data;

import java.util.Arrays;

/**
 * Eén mogelijke verdeling van de aanwezige deelnemers over groepen: het aantal groepen, de
 * grootte van elke groep (van hoog naar laag ingedeeld) en het aantal byes dat dat oplevert.
 */
public class Schema implements Comparable<Schema> {

	private int[] groepsgroottes;
	private int byes;

	public Schema(int[] groepsgroottes, int byes) {
		this.groepsgroottes = groepsgroottes;
		this.byes = byes;
	}

	public int getGroepen() {
		return groepsgroottes.length;
	}

	public int[] getGroepsgroottes() {
		return groepsgroottes;
	}

	public int getByes() {
		return byes;
	}

	/** Minder byes eerst, daarna minder groepen. */
	@Override
	public int compareTo(Schema ander) {
		int c = Integer.compare(byes, ander.byes);
		return c != 0 ? c : Integer.compare(getGroepen(), ander.getGroepen());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Schema && byes == ((Schema) o).byes
				&& Arrays.equals(groepsgroottes, ((Schema) o).groepsgroottes);
	}

	@Override
	public int hashCode() {
		return 31 * Arrays.hashCode(groepsgroottes) + byes;
	}

	@Override
	public String toString() {
		return getGroepen() + " groepen " + Arrays.toString(groepsgroottes) + ", " + byes + " byes";
	}
}
