package nl.elvivik.ijsco.ui.util;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Kleine hulpfuncties.
 */
public class Utils {

	/** Bitmasker met bit n gezet voor elke groepsgrootte n in de lijst. */
	public static int toMask(List<Integer> groottes) {
		int mask = 0;
		if (groottes != null) {
			for (Integer n : groottes) {
				mask |= 1 << n;
			}
		}
		return mask;
	}

	/** "4, 6" voor [4, 6]. */
	public static String listToString(List<Integer> lijst) {
		return lijst == null ? "" : lijst.stream().map(String::valueOf).collect(Collectors.joining(", "));
	}
}
