package nl.elvivik.ijsco.data;

import java.util.ArrayList;
import java.util.Collections;

/**
 * De mogelijke schema's voor de aanwezige deelnemers.
 */
public class Schemas extends ArrayList<Schema> {

	private static final long serialVersionUID = 1L;

	/** Sorteert op de natuurlijke volgorde van Schema. */
	public void sort() {
		Collections.sort(this);
	}
}
