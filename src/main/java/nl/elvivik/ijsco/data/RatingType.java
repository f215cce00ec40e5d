package nl.elvivik.ijsco.data;

/**
 * Het soort rating waarop een toernooi wordt ingedeeld, met de waarde die de rating-API verwacht.
 */
public enum RatingType {
	Rapid("rapid"),
	Blitz("blitz"),
	Snel("snel");

	private final String apiValue;

	RatingType(String apiValue) {
		this.apiValue = apiValue;
	}

	public String getApiValue() {
		return apiValue;
	}
}
