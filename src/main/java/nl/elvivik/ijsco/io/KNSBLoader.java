/*
 * Reads the KNSB rating list from a ZIP, CSV, HTML or JSON file, and always returns a Spelers
 * list. Each format turns a record into an array of column keys and an array of values. The keys
 * come from kolom, or from STANDAARD when there is no header. voegToe then builds a Speler only
 * when the record has a positive KNSB number. This rule also discards header lines, blank lines
 * and HTML fragments.
 */
package nl.elvivik.ijsco.io;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import nl.elvivik.ijsco.data.Speler;
import nl.elvivik.ijsco.data.Spelers;

/**
 * Leest de KNSB-ratinglijst: een CSV-bestand (los of in een ZIP), een oude HTML-tabel of een
 * JSON-array. Kolommen worden op hun kopnaam herkend (relatienummer/knsbnummer, naam, rating,
 * club/vereniging, geboren/geboortejaar, geslacht); zonder kop geldt de volgorde knsbnummer, naam,
 * rating, vereniging, geboortejaar.
 */
public class KNSBLoader {

	private static final Logger logger = Logger.getLogger(KNSBLoader.class.getName());

	/**
	 * This is the column order assumed for a CSV with no recognisable header and for every HTML
	 * row.
	 */
	private static final String[] STANDAARD = { "knsbnummer", "naam", "rating", "vereniging", "geboortejaar" };

	/** De eerste CSV in de ZIP. */
	public Spelers laadKNSBRAPIDOffline_CSVinZIP(String bestand) throws IOException {
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(bestand))) {
			// Only the first entry ending in .csv is read; the reader works on the ZIP stream,
			// which the try block closes.
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				if (e.getName().toLowerCase().endsWith(".csv")) {
					return leesCSV(new InputStreamReader(zip, StandardCharsets.UTF_8));
				}
			}
		}
		// This is reached only when the ZIP has no entry ending in .csv.
		throw new IOException("Geen CSV bestand in " + bestand);
	}

	public Spelers laadCSV(String bestand) throws IOException {
		try (Reader r = Files.newBufferedReader(Paths.get(bestand), StandardCharsets.UTF_8)) {
			return leesCSV(r);
		}
	}

	/** Een HTML-bestand met een tabel: één speler per rij in de standaardvolgorde. */
	public Spelers laadBestand(String bestand) throws IOException {
		String html = Files.readString(Paths.get(bestand), StandardCharsets.UTF_8);
		Spelers spelers = new Spelers();
		// The text before the first <tr> is also handled as a row, but it has no number, so
		// voegToe drops it.
		for (String rij : html.split("(?i)<tr[^>]*>")) {
			List<String> cellen = new ArrayList<>();
			for (String cel : rij.split("(?i)<td[^>]*>")) {
				cellen.add(cel.replaceAll("<[^>]*>", "").replace("&nbsp;", " ").trim());
			}
			// Drops the text before the first <td>, so the cells line up with STANDAARD; header
			// rows made of <th> cells have no positive number and are skipped.
			cellen.remove(0);
			voegToe(spelers, STANDAARD, cellen.toArray(new String[0]));
		}
		return spelers;
	}

	public Spelers laadJSONfromFile(String bestand) throws IOException, ParseException {
		Spelers spelers = new Spelers();
		try (Reader r = Files.newBufferedReader(Paths.get(bestand), StandardCharsets.UTF_8)) {
			for (Object o : (JSONArray) new JSONParser().parse(r)) {
				JSONObject obj = (JSONObject) o;
				// Each JSON key is mapped by kolom; unrecognised keys get a null column and are
				// ignored, and numbers become text through String.valueOf.
				String[] kolommen = new String[obj.size()];
				String[] waarden = new String[obj.size()];
				int i = 0;
				for (Object sleutel : obj.keySet()) {
					kolommen[i] = kolom(sleutel.toString());
					waarden[i++] = String.valueOf(obj.get(sleutel));
				}
				voegToe(spelers, kolommen, waarden);
			}
		}
		return spelers;
	}

	private Spelers leesCSV(Reader reader) throws IOException {
		BufferedReader br = new BufferedReader(reader);
		Spelers spelers = new Spelers();
		String regel = br.readLine();
		if (regel == null) {
			return spelers;
		}
		// The separator is chosen from the first line only: semicolon if that line contains one,
		// otherwise comma.
		String sep = regel.contains(";") ? ";" : ",";
		String[] eerste = splits(regel, sep);
		String[] kolommen = new String[eerste.length];
		boolean kop = false;
		for (int i = 0; i < eerste.length; i++) {
			kolommen[i] = kolom(eerste[i]);
			// The first line counts as a header if any cell is recognised; if none is, it is
			// treated as data in STANDAARD order and added as a player.
			kop |= kolommen[i] != null;
		}
		if (!kop) {
			kolommen = STANDAARD;
			voegToe(spelers, kolommen, eerste);
		}
		while ((regel = br.readLine()) != null) {
			voegToe(spelers, kolommen, splits(regel, sep));
		}
		logger.info(spelers.size() + " spelers uit KNSB lijst gelezen");
		return spelers;
	}

	private static String[] splits(String regel, String sep) {
		// The limit of -1 keeps trailing empty fields, so the columns stay aligned; afterwards one
		// leading and one trailing double quote are removed.
		String[] velden = regel.split(sep, -1);
		for (int i = 0; i < velden.length; i++) {
			velden[i] = velden[i].trim().replaceAll("^\"|\"$", "");
		}
		return velden;
	}

	private static String kolom(String kop) {
		// Lowercases the name and removes quotes, underscores, spaces and hyphens, so
		// "KNSB-nummer" becomes "knsbnummer" and "Rating_Rapid" becomes "ratingrapid", which
		// matches the rating rule.
		String k = kop.trim().toLowerCase().replaceAll("[\"_ -]", "");
		if (k.equals("relatienummer") || k.equals("knsbnummer") || k.equals("knsbid") || k.equals("knsb") || k.equals("id")) return "knsbnummer";
		if (k.equals("naam") || k.equals("name")) return "naam";
		if (k.startsWith("rating") || k.equals("rapid") || k.equals("elo")) return "rating";
		if (k.equals("club") || k.equals("vereniging")) return "vereniging";
		if (k.equals("geboren") || k.equals("geboortejaar") || k.equals("birthyear")) return "geboortejaar";
		if (k.equals("s") || k.equals("geslacht") || k.equals("sex")) return "geslacht";
		return null;
	}

	/** Voegt een speler toe als de regel een positief KNSB-nummer heeft. */
	private static void voegToe(Spelers spelers, String[] kolommen, String[] velden) {
		Map<String, String> w = new HashMap<>();
		// Fields beyond the known columns are ignored; when two columns map to the same key, the
		// later one wins.
		for (int i = 0; i < kolommen.length && i < velden.length; i++) {
			if (kolommen[i] != null) {
				w.put(kolommen[i], velden[i]);
			}
		}
		int knsb = getal(w.get("knsbnummer"));
		if (knsb <= 0) {
			return;
		}
		String jaar = w.getOrDefault("geboortejaar", "");
		Speler s = new Speler(knsb, w.getOrDefault("naam", ""), w.getOrDefault("vereniging", ""),
				getal(w.get("rating")), getal(jaar.length() > 4 ? jaar.substring(jaar.length() - 4) : jaar));
		// Geslacht stays null when the source has no such column.
		s.setGeslacht(w.get("geslacht"));
		spelers.add(s);
	}

	/**
	 * Null or non-numeric text gives 0, which makes voegToe skip a record whose KNSB number is
	 * bad.
	 */
	private static int getal(String s) {
		try {
			return s == null ? 0 : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
