/*
 * Writes the results held in a GroepsUitslagen to files in the working directory: a list of games
 * per group, a JSON document with tournament data, standings ordered by place, and TRF-style FIDE
 * reports, either one for all groups or one per group. Tournament name, place and date are read
 * from the active tournament each time a method is called. Text files are opened through writer()
 * as UTF-8, and any existing file is replaced. Both FIDE exports use kop() for the header lines
 * and spelers() for one line per player who is not a bye.
 */
package nl.elvivik.ijsco.io;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.elvivik.ijsco.data.GroepsUitslagen;
import nl.elvivik.ijsco.data.GroepsUitslagen.GroepsUitslag;
import nl.elvivik.ijsco.data.GroepsUitslagen.Partij;
import nl.elvivik.ijsco.data.Speler;
import nl.elvivik.ijsco.data.Toernooi;
import nl.elvivik.ijsco.ui.control.IJSCOController;

/**
 * Schrijft de uitslagen naar bestanden in de werkmap: Uitslagen.txt, Uitslagen.json (voor de
 * ratingserver), Eindresultaten.txt en FIDE-rapporten in TRF-2006 formaat (één voor het hele
 * toernooi, FIDE2006.txt, en één per groep, FIDE2006 <groep>.txt).
 */
public class OutputUitslagen {

	public void exportuitslagen(GroepsUitslagen uitslagen) throws IOException {
		try (PrintWriter out = writer("Uitslagen.txt")) {
			out.println("Uitslagen " + toernooi().getToernooinaam());
			for (GroepsUitslag g : uitslagen.groepen) {
				out.println();
				out.println(g.naam);
				for (Partij p : g.partijen) {
					// Each game is printed as "Ronde r: white - black  result"; the result is left
					// empty when no result is recorded yet.
					out.printf("Ronde %d: %s - %s  %s%n", p.ronde, g.speler(p.wit).getNaam(), g.speler(p.zwart).getNaam(),
							p.uitslag == null ? "" : p.uitslag);
				}
			}
		}
	}

	/** Toernooigegevens en de uitslagen per groep als JSON. */
	public void exportJSON(GroepsUitslagen uitslagen) throws IOException {
		// The LinkedHashMap keeps the keys in insertion order in the JSON. A missing date or
		// rating type is written as an empty string, not as null.
		Toernooi t = toernooi();
		Map<String, Object> json = new LinkedHashMap<>();
		json.put("toernooinaam", t.getToernooinaam());
		json.put("datum", t.getDatum() != null ? t.getDatum().toString() : "");
		json.put("plaats", t.getPlaats());
		json.put("klassementnaam", t.getKlassementnaam());
		json.put("ratingtype", t.getRatingType() != null ? t.getRatingType().getApiValue() : "");
		json.put("groepen", uitslagen.groepen);
		Files.writeString(Paths.get("Uitslagen.json"), StatusIO.gson().toJson(json), StandardCharsets.UTF_8);
	}

	public void exporteindresultaten(GroepsUitslagen uitslagen) throws IOException {
		try (PrintWriter out = writer("Eindresultaten.txt")) {
			out.println("Eindresultaten " + toernooi().getToernooinaam());
			for (GroepsUitslag g : uitslagen.groepen) {
				out.println();
				out.println(g.naam);
				// Only players with a positive place are listed, from place 1 down. Each line has
				// the place, the name padded to 35 characters, the points with one decimal and the
				// Sonneborn-Berger score.
				for (int i : opPlaats(g)) {
					out.printf("%2d. %-35s %4.1f  SB %5.2f%n", g.plaats.get(i), g.spelers.get(i).getNaam(), g.punten.get(i),
							g.sonnebornBerger.get(i));
				}
			}
		}
	}

	public void exportfide2006(GroepsUitslagen uitslagen) throws IOException {
		try (PrintWriter out = writer("FIDE2006.txt")) {
			kop(out);
			// Player numbers continue across groups, and start grows by each group's size, byes
			// included. For example, if the first group has 6 places, the second group is numbered
			// from 7.
			int start = 0;
			for (GroepsUitslag g : uitslagen.groepen) {
				spelers(out, g, start);
				start += g.spelers.size();
			}
		}
	}

	public void exportfide2006pergroep(GroepsUitslagen uitslagen) throws IOException {
		for (GroepsUitslag g : uitslagen.groepen) {
			try (PrintWriter out = writer("FIDE2006 " + g.naam + ".txt")) {
				kop(out);
				// In each per-group file the players are numbered from 1.
				spelers(out, g, 0);
			}
		}
	}

	private static void kop(PrintWriter out) {
		Toernooi t = toernooi();
		out.println("012 " + t.getToernooinaam());
		out.println("022 " + t.getPlaats());
		out.println("042 " + (t.getDatum() != null ? t.getDatum().format(DateTimeFormatter.ofPattern("yyyy/MM/dd")) : ""));
	}

	/** Eén 001-regel per speler (byes niet), met per ronde tegenstander, kleur en uitslag; vrij is "0000 - U". */
	private static void spelers(PrintWriter out, GroepsUitslag g, int start) {
		for (int i = 0; i < g.spelers.size(); i++) {
			Speler s = g.spelers.get(i);
			if (s.isBye()) {
				continue;
			}
			// The name is cut off or padded to 33 characters. Gender is "w" when it starts with v
			// in either case, and "m" otherwise, including when it is missing.
			StringBuilder sb = new StringBuilder(String.format("001 %4d %1s    %-33.33s %4d     %11d %10s %4.1f %4d", start + i + 1,
					s.getGeslacht() != null && s.getGeslacht().toLowerCase().startsWith("v") ? "w" : "m", s.getNaam(),
					s.getRating(), s.getKnsbnummer(), "", g.punten.get(i), g.plaats.get(i)));
			// There is one round column for each round up to the highest round in this group's
			// games, and none when there are no games. If player i+1 has no game in a round, that
			// column keeps "0000 - U".
			int rondes = g.partijen.stream().mapToInt(p -> p.ronde).max().orElse(0);
			for (int r = 1; r <= rondes; r++) {
				String ronde = "  0000 - U";
				for (Partij p : g.partijen) {
					if (p.ronde == r && (p.wit == i + 1 || p.zwart == i + 1)) {
						boolean wit = p.wit == i + 1;
						// Games store places 1-based, so player i is matched as i+1, and the
						// opponent number gets the same start offset. A score of 1 or 0 is printed
						// as the digit; any other score is printed as "=".
						double score = wit ? p.scoreWit() : 1 - p.scoreWit();
						ronde = String.format("  %4d %s %s", start + (wit ? p.zwart : p.wit), wit ? "w" : "b",
								score == 1 ? "1" : score == 0 ? "0" : "=");
					}
				}
				sb.append(ronde);
			}
			out.println(sb);
		}
	}

	private static List<Integer> opPlaats(GroepsUitslag g) {
		List<Integer> volgorde = new ArrayList<>();
		for (int i = 0; i < g.spelers.size(); i++) {
			// Places of 0 or less are left out. List.sort is stable, so players with equal places
			// keep their index order.
			if (g.plaats.get(i) > 0) {
				volgorde.add(i);
			}
		}
		volgorde.sort(Comparator.comparingInt(g.plaats::get));
		return volgorde;
	}

	private static Toernooi toernooi() {
		return IJSCOController.getActiveToernooi().toernooi;
	}

	/**
	 * An IOException here can only come from opening the file. After that, PrintWriter records
	 * write errors instead of throwing them.
	 */
	private static PrintWriter writer(String bestand) throws IOException {
		return new PrintWriter(Files.newBufferedWriter(Paths.get(bestand), StandardCharsets.UTF_8));
	}
}
