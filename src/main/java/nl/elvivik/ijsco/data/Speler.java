/*
 * Holds one participant, who can have two name sources and two rating sources. getNaam prefers the
 * manual name unless it is empty or "-". getRating returns the manual rating only when
 * overruleRating is set, so setting a manual rating alone changes nothing. The String setters
 * parse through parse, so bad numeric text logs a warning and stores 0 instead of throwing. A bye
 * is an ordinary Speler whose bye flag is set, and only maakBye sets it.
 */
package nl.elvivik.ijsco.data;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Eén deelnemer of KNSB-speler. De KNSB-gegevens (nummer, naam, rating) komen uit de ratinglijst
 * of de API; de handmatige naam en rating komen uit de deelnemerslijst en gaan voor.
 */
public class Speler {

	private static final Logger logger = Logger.getLogger(Speler.class.getName());

	private int knsbnummer;
	private String naamHandmatig;
	private String naamKNSB;
	private String voornaamKNSB;
	private String tussenvoegselKNSB;
	private String achternaamKNSB;
	private String vereniging;
	private int ratingKNSB;
	private int ratingHandmatig;
	/**
	 * Chooses which rating getRating returns; ratingHandmatig is kept even while this is false,
	 * but it is then ignored.
	 */
	private boolean overruleRating;
	private int geboortejaar;
	private String geslacht;
	private int stappenmethode;
	/**
	 * Starts true, so every newly built player counts as present until it is explicitly set
	 * otherwise.
	 */
	private boolean aanwezig = true;
	/**
	 * Has no setter; maakBye is the only place that makes this true.
	 */
	private boolean bye;

	public Speler() {
	}

	public Speler(String naam) {
		this.naamHandmatig = naam;
	}

	public Speler(int knsbnummer, String naam, String vereniging, int rating, int geboortejaar) {
		this.knsbnummer = knsbnummer;
		this.naamKNSB = naam;
		this.vereniging = vereniging;
		this.ratingKNSB = rating;
		this.geboortejaar = geboortejaar;
	}

	/** Een lege plaats in een groep. */
	public static Speler maakBye() {
		// The text "Bye" is stored as the manual name, so getNaam and toString show "Bye" without
		// any special case.
		Speler bye = new Speler("Bye");
		bye.bye = true;
		return bye;
	}

	/**
	 * Trims the text and parses it; on text that is not a number (for example rating "abc"), it
	 * logs the field name and value and returns 0.
	 */
	private static int parse(String value, String veld) {
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			logger.log(Level.WARNING, "Ongeldige waarde voor " + veld + ": " + value);
			return 0;
		}
	}

	/**
	 * Joins the parts with single spaces and skips null and empty parts, so ("Jan", null, "Smit")
	 * gives "Jan Smit" and all-empty input gives "".
	 */
	private static String join(String... delen) {
		StringBuilder sb = new StringBuilder();
		for (String d : delen) {
			if (d != null && !d.isEmpty()) {
				sb.append(sb.length() > 0 ? " " : "").append(d);
			}
		}
		return sb.toString();
	}

	/** De naam zoals getoond: de handmatige naam, anders de KNSB-naam. */
	public String getNaam() {
		// A manual name of "-" counts as no name, the same as null or empty.
		if (naamHandmatig != null && !naamHandmatig.isEmpty() && !naamHandmatig.equals("-")) {
			return naamHandmatig;
		}
		String knsb = getNaamKNSB();
		// With no KNSB name either, this returns the raw manual name (possibly "" or "-"), or ""
		// if that is null.
		return knsb != null ? knsb : (naamHandmatig != null ? naamHandmatig : "");
	}

	/** KNSB-naam als "Achternaam, Voornaam tussenvoegsel"; null als die onbekend is. */
	public String getNaamKNSB() {
		// A stored full KNSB name takes precedence over the separate parts; setNaamKNSBStructured
		// clears it so that the parts are used.
		if (naamKNSB != null) {
			return naamKNSB;
		}
		if (voornaamKNSB == null && tussenvoegselKNSB == null && achternaamKNSB == null) {
			return null;
		}
		String voor = join(voornaamKNSB, tussenvoegselKNSB);
		// For example, achternaam "Berg", voornaam "Jan" and tussenvoegsel "van den" give "Berg,
		// Jan van den"; with no surname the result is just "Jan van den".
		return achternaamKNSB == null ? voor : (voor.isEmpty() ? achternaamKNSB : achternaamKNSB + ", " + voor);
	}

	/** Naam in natuurlijke volgorde: "Voornaam tussenvoegsel Achternaam". */
	public String getNaamNatuurlijk() {
		// When structured KNSB parts exist and there is no usable manual name, the natural order
		// is built directly from those parts.
		if (voornaamKNSB != null || achternaamKNSB != null) {
			if (naamHandmatig == null || naamHandmatig.isEmpty() || naamHandmatig.equals("-")) {
				return join(voornaamKNSB, tussenvoegselKNSB, achternaamKNSB);
			}
		}
		String naam = getNaam();
		int komma = naam.indexOf(',');
		// Otherwise the name is swapped around its first comma: "Berg, Jan van den" becomes "Jan
		// van den Berg", and a name with no comma is returned unchanged.
		return komma < 0 ? naam : join(naam.substring(komma + 1).trim(), naam.substring(0, komma).trim());
	}

	public void setNaamKNSBStructured(String voornaam, String tussenvoegsel, String achternaam) {
		this.voornaamKNSB = voornaam;
		this.tussenvoegselKNSB = tussenvoegsel;
		this.achternaamKNSB = achternaam;
		this.naamKNSB = null;
	}

	public void setNaamHandmatigStructured(String voornaam, String tussenvoegsel, String achternaam) {
		// Stores the manual name already in natural order with no comma, so getNaamNatuurlijk
		// returns it unchanged.
		this.naamHandmatig = join(voornaam, tussenvoegsel, achternaam);
	}

	/** De rating voor de indeling: de handmatige rating als die de KNSB-rating overschrijft. */
	public int getRating() {
		return overruleRating ? ratingHandmatig : ratingKNSB;
	}

	public int getRatingIJSCO() {
		return getRating();
	}

	public int getKnsbnummer() { return knsbnummer; }
	public void setKnsbnummer(int knsbnummer) { this.knsbnummer = knsbnummer; }
	public void setKnsbnummer(String knsbnummer) { this.knsbnummer = parse(knsbnummer, "knsbnummer"); }
	public String getNaamHandmatig() { return naamHandmatig; }
	public void setNaamHandmatig(String naamHandmatig) { this.naamHandmatig = naamHandmatig; }
	public void setNaamKNSB(String naamKNSB) { this.naamKNSB = naamKNSB; }
	public String getVoornaamKNSB() { return voornaamKNSB; }
	public void setVoornaamKNSB(String voornaamKNSB) { this.voornaamKNSB = voornaamKNSB; }
	public String getTussenvoegselKNSB() { return tussenvoegselKNSB; }
	public void setTussenvoegselKNSB(String tussenvoegselKNSB) { this.tussenvoegselKNSB = tussenvoegselKNSB; }
	public String getAchternaamKNSB() { return achternaamKNSB; }
	public void setAchternaamKNSB(String achternaamKNSB) { this.achternaamKNSB = achternaamKNSB; }
	public String getVereniging() { return vereniging; }
	public void setVereniging(String vereniging) { this.vereniging = vereniging; }
	public int getRatingKNSB() { return ratingKNSB; }
	public void setRatingKNSB(int ratingKNSB) { this.ratingKNSB = ratingKNSB; }
	/**
	 * Only stores the value; the loaders also call setOverruleRating(true) so that getRating uses
	 * it.
	 */
	public void setRatingHandmatig(String rating) { this.ratingHandmatig = parse(rating, "rating"); }
	public void setOverruleRating(boolean overruleRating) { this.overruleRating = overruleRating; }
	public int getGeboortejaar() { return geboortejaar; }
	public void setGeboortejaar(int geboortejaar) { this.geboortejaar = geboortejaar; }
	public void setGeboortejaar(String geboortejaar) { this.geboortejaar = parse(geboortejaar, "geboortejaar"); }
	public String getGeslacht() { return geslacht; }
	public void setGeslacht(String geslacht) { this.geslacht = geslacht; }
	public void setStappenmethode(int stappenmethode) { this.stappenmethode = stappenmethode; }
	public boolean isAanwezig() { return aanwezig; }
	public void setAanwezig(boolean aanwezig) { this.aanwezig = aanwezig; }
	public boolean isBye() { return bye; }

	@Override
	public String toString() {
		return getNaam() + " (" + knsbnummer + ", " + getRating() + ")";
	}
}
