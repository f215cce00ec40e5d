/*
 * Holds the settings of a tournament as plain fields with getters and setters. Every text field
 * starts as "" rather than null, the date starts on the day the object is created, and the rating
 * type starts as Rapid.
 */
package nl.elvivik.ijsco.data;

import java.time.LocalDate;

/**
 * De gegevens van een toernooi zoals ingesteld in de toernooidialoog.
 */
public class Toernooi {

	/**
	 * Because the default is "" and not null, ToernooiStatus.displayName falls back to "Nieuw
	 * toernooi" for a new tournament.
	 */
	private String toernooinaam = "";
	private String beschrijving = "";
	/**
	 * LocalDate.now() runs when the object is constructed and uses the system clock and time zone.
	 */
	private LocalDate datum = LocalDate.now();
	private String vereniging = "";
	private String locatie = "";
	private String plaats = "";
	private String seizoen = "";
	private String klassementnaam = "";
	/**
	 * Rapid is the default, so an unchanged tournament sends "rapid" as its API value.
	 */
	private RatingType ratingType = RatingType.Rapid;

	public String getToernooinaam() { return toernooinaam; }
	public void setToernooinaam(String toernooinaam) { this.toernooinaam = toernooinaam; }
	public String getBeschrijving() { return beschrijving; }
	public void setBeschrijving(String beschrijving) { this.beschrijving = beschrijving; }
	public LocalDate getDatum() { return datum; }
	public void setDatum(LocalDate datum) { this.datum = datum; }
	public String getVereniging() { return vereniging; }
	public void setVereniging(String vereniging) { this.vereniging = vereniging; }
	public String getLocatie() { return locatie; }
	public void setLocatie(String locatie) { this.locatie = locatie; }
	public String getPlaats() { return plaats; }
	public void setPlaats(String plaats) { this.plaats = plaats; }
	public String getSeizoen() { return seizoen; }
	public void setSeizoen(String seizoen) { this.seizoen = seizoen; }
	public String getKlassementnaam() { return klassementnaam; }
	public void setKlassementnaam(String klassementnaam) { this.klassementnaam = klassementnaam; }
	public RatingType getRatingType() { return ratingType; }
	public void setRatingType(RatingType ratingType) { this.ratingType = ratingType; }
}
