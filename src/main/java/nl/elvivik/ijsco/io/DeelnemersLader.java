/*
 * Loads tournament participants into a Spelers collection from one of three inputs: delimited
 * text, a JSON array, or the first sheet of a spreadsheet workbook. For text and spreadsheet
 * input, the first row is checked against one shared table of column-name aliases. If any header
 * name matches, values are read by mapped column index; otherwise they are read by fixed positions
 * (number, name, rating, club, birth year). A parsed row is kept only when it has a positive
 * number or a real name, and bad rows are counted and logged instead of stopping the import. Each
 * entry point ends with assignTemporaryKnsbNumbers, so players returned without a number get the
 * lowest free positive numbers.
 */
package nl.elvivik.ijsco.io;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.elvivik.ijsco.data.Speler;
import nl.elvivik.ijsco.data.Spelers;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONValue;

public class DeelnemersLader {

    /**
     * Static because the static assignTemporaryKnsbNumbers logs through it as well as the instance
     * methods.
     */
    private static final Logger logger = Logger.getLogger(DeelnemersLader.class.getName());

    // Mapping van verschillende kolom aliassen naar standaard namen
    private static final Map<String, String> COLUMN_ALIASES = new HashMap<>();

    static {

        // knsb-nummer aliassen
        COLUMN_ALIASES.put("knsbnummer", "knsbnummer");
        // Keys are looked up with header text that has been trimmed and lowercased (and, for
        // delimited text, stripped of quote characters). Values must be one of the eight standard
        // names that the parse methods ask the column map for, such as "knsbnummer".
        COLUMN_ALIASES.put("knsb", "knsbnummer");
        COLUMN_ALIASES.put("nummer", "knsbnummer");
        COLUMN_ALIASES.put("num", "knsbnummer");
        COLUMN_ALIASES.put("id", "knsbnummer");
        COLUMN_ALIASES.put("spelerid", "knsbnummer");
        COLUMN_ALIASES.put("relatienummer", "knsbnummer");
        COLUMN_ALIASES.put("relatienr", "knsbnummer");
        COLUMN_ALIASES.put("lidnummer", "knsbnummer");
        COLUMN_ALIASES.put("lidnr", "knsbnummer");
        COLUMN_ALIASES.put("knsb nr.", "knsbnummer");
        COLUMN_ALIASES.put("knsb-nr", "knsbnummer");
        COLUMN_ALIASES.put("knsb nr", "knsbnummer");
        COLUMN_ALIASES.put("knsb-id", "knsbnummer");
        COLUMN_ALIASES.put("knsb id", "knsbnummer");
        COLUMN_ALIASES.put("ola-id", "knsbnummer");
        COLUMN_ALIASES.put("ola id", "knsbnummer");
        COLUMN_ALIASES.put("knsb-nummer", "knsbnummer");
        COLUMN_ALIASES.put("knsb nummer", "knsbnummer");

        // naam aliassen
        COLUMN_ALIASES.put("naam", "naam");
        // Any of these headers fills the manual name. When no name column is mapped at all, the
        // parsers store "-" as a placeholder, which isValidPlayer does not count as a name.
        COLUMN_ALIASES.put("naam speler", "naam");
        COLUMN_ALIASES.put("speler", "naam");
        COLUMN_ALIASES.put("naam handmatig", "naam");
        COLUMN_ALIASES.put("naamhandmatig", "naam");
        COLUMN_ALIASES.put("naam knsb", "naam");
        COLUMN_ALIASES.put("naamknsb", "naam");
        COLUMN_ALIASES.put("name", "naam");
        COLUMN_ALIASES.put("player", "naam");
        COLUMN_ALIASES.put("playername", "naam");
        COLUMN_ALIASES.put("volledige naam", "naam");
        COLUMN_ALIASES.put("volledigenaam", "naam");

        // rating aliassen
        COLUMN_ALIASES.put("rating", "rating");
        // A value in any column mapped to "rating" is stored as the manual rating and also sets
        // the overrule flag, so these aliases decide whether a listed rating takes precedence.
        COLUMN_ALIASES.put("handmatige rating", "rating");
        COLUMN_ALIASES.put("handmatigerating", "rating");
        COLUMN_ALIASES.put("rating handmatig", "rating");
        COLUMN_ALIASES.put("ratinghandmatig", "rating");
        COLUMN_ALIASES.put("knsb rating", "rating");
        COLUMN_ALIASES.put("knsbrating", "rating");
        COLUMN_ALIASES.put("ijsco rating", "rating");
        COLUMN_ALIASES.put("ijscorating", "rating");
        COLUMN_ALIASES.put("elo", "rating");
        COLUMN_ALIASES.put("score", "rating");
        COLUMN_ALIASES.put("rtg", "rating");
        COLUMN_ALIASES.put("sterkte", "rating");
        COLUMN_ALIASES.put("elo-rating", "rating");
        COLUMN_ALIASES.put("elo rating", "rating");
        COLUMN_ALIASES.put("knsb-elo", "rating");
        COLUMN_ALIASES.put("knsb elo", "rating");
        COLUMN_ALIASES.put("ijsco-elo", "rating");
        COLUMN_ALIASES.put("ijsco elo", "rating");

        // vereniging aliassen
        COLUMN_ALIASES.put("vereniging", "vereniging");
        // Club values are stored as the trimmed text, with no further checks.
        COLUMN_ALIASES.put("club", "vereniging");
        COLUMN_ALIASES.put("clubnaam", "vereniging");
        COLUMN_ALIASES.put("club naam", "vereniging");
        COLUMN_ALIASES.put("team", "vereniging");
        COLUMN_ALIASES.put("teamnaam", "vereniging");
        COLUMN_ALIASES.put("team naam", "vereniging");
        COLUMN_ALIASES.put("organization", "vereniging");
        COLUMN_ALIASES.put("org", "vereniging");

        // geboortejaar aliassen
        COLUMN_ALIASES.put("geboortejaar", "geboortejaar");
        // Date-like aliases land here too, because extractBirthYear reduces the three recognised
        // date layouts to their four-digit year before storing.
        COLUMN_ALIASES.put("geboorte jaar", "geboortejaar");
        COLUMN_ALIASES.put("geboortedatum", "geboortejaar");
        COLUMN_ALIASES.put("geboortedat", "geboortejaar");
        COLUMN_ALIASES.put("geboortedate", "geboortejaar");
        COLUMN_ALIASES.put("birthyear", "geboortejaar");
        COLUMN_ALIASES.put("birth year", "geboortejaar");
        COLUMN_ALIASES.put("birth", "geboortejaar");
        COLUMN_ALIASES.put("jaar", "geboortejaar");
        COLUMN_ALIASES.put("year", "geboortejaar");

        // geslacht aliassen
        COLUMN_ALIASES.put("geslacht", "geslacht");
        // The gender value is passed on exactly as written after trimming, so "m", "M" and "man"
        // reach the player unchanged.
        COLUMN_ALIASES.put("gender", "geslacht");
        COLUMN_ALIASES.put("sex", "geslacht");
        COLUMN_ALIASES.put("m/v", "geslacht");
        COLUMN_ALIASES.put("mv", "geslacht");
        COLUMN_ALIASES.put("man/vrouw", "geslacht");
        COLUMN_ALIASES.put("manvrouw", "geslacht");

        // leeftijd aliassen
        COLUMN_ALIASES.put("leeftijd", "leeftijd");
        // Age is only a fallback: it is turned into a birth year only when the row has not already
        // produced a positive birth year from a geboortejaar column.
        COLUMN_ALIASES.put("leeftijd (jaren)", "leeftijd");
        COLUMN_ALIASES.put("lft.", "leeftijd");
        COLUMN_ALIASES.put("Lft.","leeftijd");
        COLUMN_ALIASES.put("age", "leeftijd");

        // stappenmethode aliassen
        COLUMN_ALIASES.put("stappenmethode", "stappenmethode");
        // Step values are accepted only as whole numbers from 0 to 7 inclusive; anything else is
        // logged and left unset.
        COLUMN_ALIASES.put("stappen", "stappenmethode");
        COLUMN_ALIASES.put("stap", "stappenmethode");
        COLUMN_ALIASES.put("stappen niveau", "stappenmethode");
        COLUMN_ALIASES.put("stap niveau", "stappenmethode");

    }

    /**
     * A null separator makes the two-argument overload detect the separator from the first line.
     */
    public Spelers importeerSpelers(String bestandsnaam) throws IOException {
        return importeerSpelers(bestandsnaam, null);
    }

    /**
     * Reads all lines, picks a separator, decides from the first line whether it is a header, then
     * parses each remaining non-blank line into a player. A bad line is counted and logged, and
     * the loop moves on instead of throwing. Only an empty file name, an unreadable file or a file
     * with no lines throws.
     */
    public Spelers importeerSpelers(String bestandsnaam, String scheidingsteken) throws IOException {
        if (bestandsnaam == null || bestandsnaam.trim().isEmpty()) {
            throw new IOException("Bestandsnaam mag niet leeg zijn");
        }

        List<String> lines = readLines(bestandsnaam);

        if (lines.isEmpty()) {
            throw new IOException("CSV bestand is leeg: " + bestandsnaam);
        }

        // Detecteer scheidingsteken
        String separator = scheidingsteken != null ? scheidingsteken : detectSeparator(lines);
        logger.log(Level.INFO, "Gebruik scheidingsteken: '" + separator + "' voor CSV import");

        // Detecteer header en mapping
        CsvHeader header = detectHeader(lines.get(0), separator);
        // Without a recognised header the first line is itself data, so parsing starts at index 0
        // and no line is lost.
        int dataStartIndex = header.hasHeader() ? 1 : 0;

        Spelers deelnemers = new Spelers();
        int aantal = 0;
        int errors = 0;

        for (int i = dataStartIndex; i < lines.size(); i++) {
            // The line is split untrimmed, so a leading tab still marks an empty first field;
            // splitLine trims each field, so spaces around a value never reach it.
            String line = lines.get(i);

            if (line.trim().isEmpty()) {
                continue; // Skip lege regels
            }

            try {
                // i + 1 turns the list index into the 1-based line number in the file, header line
                // included, which is what the log messages show.
                Speler speler = parseLineWithHeader(line, separator, header, i + 1);
                // The null check is defensive, since parseLineWithHeader always returns a new
                // Speler; the validity test is what rejects rows with neither a number nor a real
                // name.
                if (speler != null && isValidPlayer(speler)) {
                    deelnemers.add(speler);
                    aantal++;
                    logger.log(Level.FINE, "Verwerkt speler op regel " + (i+1) + ": " + speler.getNaam());
                } else {
                    logger.log(Level.WARNING, "Ongeldige speler op regel " + (i+1) + ": " + line);
                    errors++;
                }
            } catch (Exception e) {
                // Any exception thrown by a setter or by parsing is confined to this line, so one
                // malformed row cannot abort the rest of the import.
                logger.log(Level.WARNING, "Fout bij verwerken regel " + (i+1) + ": " + e.getMessage(), e);
                errors++;
            }
        }

        logger.log(Level.INFO, "CSV import voltooid: " + aantal + " spelers geimporteerd, " + errors + " fouten");
        // Runs after all rows are collected, so temporary numbers can avoid every real number
        // present anywhere in the file.
        assignTemporaryKnsbNumbers(deelnemers);
        return deelnemers;
    }

    /**
     * Detecteer het meest waarschijnlijke scheidingsteken in de lijnen
     */
    private String detectSeparator(List<String> lines) {
        // Candidate order matters for ties: the count must be strictly greater to replace the best
        // so far, so on equal counts the earlier entry wins. For example, a line with two ';' and
        // two ',' gives ';'.
        String[] separators = {";", ",", "\t", "|"};
        // Only the first line is sampled, which is usually the header and therefore holds every
        // separator of the row.
        String sampleLine = lines.get(0);

        int maxCount = 0;
        // When no candidate occurs at all (a single-column file), maxCount stays 0 and ';' is
        // returned as the default.
        String bestSeparator = ";";

        for (String sep : separators) {
            int count = countOccurrences(sampleLine, sep);
            if (count > maxCount) {
                maxCount = count;
                bestSeparator = sep;
            }
        }

        return bestSeparator;
    }

    private int countOccurrences(String text, String sub) {
        // A null text, null sub or empty sub gives 0. The empty-sub case matters because
        // indexOf("") would match at every position and the loop would never advance.
        if (text == null || sub == null || sub.isEmpty()) {
            return 0;
        }

        int count = 0;
        int index = 0;
        while ((index = text.indexOf(sub, index)) != -1) {
            count++;
            // Skipping past the whole match counts non-overlapping occurrences; for "a;b;c" and
            // ";" the result is 2.
            index += sub.length();
        }
        return count;
    }

    /**
     * Detecteer of er een header is en mapping voor kolommen
     */
    private CsvHeader detectHeader(String line, String separator) {
        // The first line is split with the same quote-aware splitter as data lines, so a quoted
        // header such as "Naam" has its double quotes removed here already.
        String[] fields = splitLine(line, separator);
        Map<String, Integer> columnMap = new HashMap<>();

        // Controleer elke kolom op bekende aliassen
        for (int i = 0; i < fields.length; i++) {
            // The regex also strips single quotes, which splitLine leaves alone, so 'naam' and
            // "naam" both resolve to the naam column.
            String field = fields[i].trim().toLowerCase()
                    .replaceAll("[\"']", ""); // Verwijder quotes

            String mappedColumn = COLUMN_ALIASES.get(field);
            if (mappedColumn != null) {
                // If two headers map to the same standard name, the later column overwrites the
                // earlier. With "naam" in column 1 and "speler" in column 3, names are read from
                // column 3.
                columnMap.put(mappedColumn, i);
            }
        }

        // Als we minstens 1 bekende kolom vinden, is het waarschijnlijk een header
        if (!columnMap.isEmpty()) {
            // A single recognised column is enough to treat the whole line as a header;
            // unrecognised columns in it are simply ignored during parsing.
            logger.log(Level.INFO, "Header gedetecteerd met kolommen: " + columnMap.keySet());
            return new CsvHeader(true, columnMap);
        }

        // Als de eerste kolom numeriek is, maar geen header kolommen, gebruik standaard volgorde
        String firstField = fields[0].trim();
        // Four to seven digits in the first field looks like a player number, which confirms the
        // positional layout; the result is the same as the fallback below, only the log line
        // differs.
        if (firstField.matches("\\d{4,7}")) {
            logger.log(Level.INFO, "Geen header gedetecteerd, gebruik standaard kolom posities");
            return new CsvHeader(false, columnMap);
        }

        // Als we niet zeker zijn, neem aan dat er geen header is
        return new CsvHeader(false, columnMap);
    }

    /**
     * Parse een regel met header informatie
     */
    private Speler parseLineWithHeader(String line, String separator, CsvHeader header, int lineNumber) {
        // Fields are split per line, so rows may have fewer fields than the header; the parsers
        // check each index against fields.length.
        String[] fields = splitLine(line, separator);
        Speler speler = new Speler();

        // The header flag, decided once from the first line, picks the same parsing mode for every
        // line in the file.
        if (header.hasHeader()) {
            // Gebruik header mapping
            parseWithHeaderMapping(speler, fields, header.getColumnMap(), lineNumber);
        } else {
            // Gebruik standaard volgorde
            parseWithDefaultPositions(speler, fields, lineNumber);
        }

        return speler;
    }

    /**
     * Parse fields met header mapping
     */
    private void parseWithHeaderMapping(Speler speler, String[] fields, Map<String, Integer> columnMap, int lineNumber) {
        // knsb-nummer
        Integer knsbIndex = columnMap.get("knsbnummer");
        // A mapped column beyond the end of a short row is treated like an empty value, so the
        // number stays unset and may later get a temporary one.
        if (knsbIndex != null && knsbIndex < fields.length) {
            String value = fields[knsbIndex].trim();
            if (!value.isEmpty()) {
                speler.setKnsbnummer(value);
            }
        }

        // Naam
        Integer naamIndex = columnMap.get("naam");
        // An empty name cell leaves the name unset (null as far as isValidPlayer's check is
        // concerned), while a missing naam column stores "-"; both count as no name.
        if (naamIndex != null && naamIndex < fields.length) {
            String value = fields[naamIndex].trim();
            if (!value.isEmpty()) {
                speler.setNaamHandmatig(value);
            }
        }
        else {
            // The placeholder keeps later code that prints the name from getting nothing when the
            // file has no name column at all.
            speler.setNaamHandmatig("-");
        }
        // Rating
        Integer ratingIndex = columnMap.get("rating");

        if (ratingIndex != null && ratingIndex < fields.length) {
            String value = fields[ratingIndex].trim();
            if (!value.isEmpty()) {
                speler.setRatingHandmatig(value);
                // The overrule flag is set only when a non-empty rating is present, so rows with a
                // blank rating cell keep whatever rating the player object gets by other means.
                speler.setOverruleRating(true); // Markeer als handmatig overschreven
                logger.log(Level.FINE, "Rating handmatig opgegeven voor speler op regel " + lineNumber);
            }
        }

        // Vereniging
        Integer verenigingIndex = columnMap.get("vereniging");
        if (verenigingIndex != null && verenigingIndex < fields.length) {
            String value = fields[verenigingIndex].trim();
            if (!value.isEmpty()) {
                speler.setVereniging(value);
            }
        }

        // Geboortejaar
        Integer geboortejaarIndex = columnMap.get("geboortejaar");
        // The birth year column is handled before the age column, and that order lets a real birth
        // year stop the age fallback below.
        if (geboortejaarIndex != null && geboortejaarIndex < fields.length) {
            String value = fields[geboortejaarIndex].trim();
            if (!value.isEmpty()) {
                extractBirthYear(speler, value);
            }
        }

        // Geslacht
        Integer geslachtIndex = columnMap.get("geslacht");
        if (geslachtIndex != null && geslachtIndex < fields.length) {
            String value = fields[geslachtIndex].trim();
            if (!value.isEmpty()) {
                speler.setGeslacht(value);
            }
        }

        // Leeftijd
        Integer leeftijdIndex = columnMap.get("leeftijd");
        if (leeftijdIndex != null && leeftijdIndex < fields.length) {
            String value = fields[leeftijdIndex].trim();
            // The age is used only while getGeboortejaar still reports zero or less, that is when
            // no positive birth year came from the column above.
            if (!value.isEmpty() && speler.getGeboortejaar() <= 0) {
                extractAgeAndConvertToBirthYear(speler, value);
            }
        }

        // Stappenmethode
        Integer stappenmethodeIndex = columnMap.get("stappenmethode");
        if (stappenmethodeIndex != null && stappenmethodeIndex < fields.length) {
            String value = fields[stappenmethodeIndex].trim();
            if (!value.isEmpty()) {
                try {
                    // A non-integer such as "3a" or "2.5" throws NumberFormatException and is
                    // logged as invalid; the row itself is still kept.
                    int stap = Integer.parseInt(value);
                    // Values 0 through 7 are accepted; for example 8 or -1 is logged as out of
                    // range and leaves stappenmethode at its default.
                    if (stap >= 0 && stap <= 7) {
                        speler.setStappenmethode(stap);
                        logger.log(Level.FINE, "Stappenmethode " + stap + " opgegeven voor speler op regel " + lineNumber);
                    } else {
                        logger.log(Level.WARNING, "Stappenmethode waarde " + stap + " is buiten bereik (0-7) op regel " + lineNumber);
                    }
                } catch (NumberFormatException e) {
                    logger.log(Level.WARNING, "Ongeldige stappenmethode waarde '" + value + "' op regel " + lineNumber);
                }
            }
        }
    }

    /**
     * Parse fields met standaard posities
     */
    private void parseWithDefaultPositions(Speler speler, String[] fields, int lineNumber) {
        // Standaard volgorde: knsb-nummer, Naam, Rating, Vereniging, Geboortejaar

        // knsb-nummer (veld 0)
        if (fields.length > 0) {
            // Positional layout: field 0 is the number, then name, rating, club and birth year.
            // Columns beyond index 4 are ignored, so gender, age and step level cannot be read
            // without a header.
            String value = fields[0].trim();
            if (!value.isEmpty()) {
                speler.setKnsbnummer(value);
            }
        }

        // Naam (veld 1)
        if (fields.length > 1) {
            String value = fields[1].trim();
            // Unlike the header path, an empty name field here also becomes "-", so every
            // positional row ends up with a non-null name.
            speler.setNaamHandmatig(value.isEmpty() ? "-" : value);
        } else {
            speler.setNaamHandmatig("-");
        }

        // Rating (veld 2)
        if (fields.length > 2) {
            String value = fields[2].trim();
            if (!value.isEmpty()) {
                speler.setRatingHandmatig(value);
                // As in the header path, any non-empty rating field marks the rating as manually
                // overruled.
                speler.setOverruleRating(true);
            }
        }

        // Vereniging (veld 3)
        if (fields.length > 3) {
            String value = fields[3].trim();
            if (!value.isEmpty()) {
                speler.setVereniging(value);
            }
        }

        // Geboortejaar (veld 4)
        if (fields.length > 4) {
            String value = fields[4].trim();
            if (!value.isEmpty()) {
                // Shorter rows simply leave the remaining fields unset; no error is logged for a
                // missing column.
                extractBirthYear(speler, value);
            }
        }
    }

    private void extractBirthYear(Speler speler, String value) {
        // Values matching none of the three date patterns are passed through unchanged, so a plain
        // "2010" is stored as given.
        String yearValue = value;

        // Als het een datum is, extraheer het jaar
        if (value.matches("\\d{4}-\\d{2}-\\d{2}")) { // YYYY-MM-DD
            // ISO order puts the year first: "2010-05-17" becomes "2010".
            yearValue = value.substring(0, 4);
        } else if (value.matches("\\d{2}/\\d{2}/\\d{4}")) { // DD/MM/YYYY
            // Day-first with slashes puts the year at offset 6: "17/05/2010" becomes "2010".
            yearValue = value.substring(6);
        } else if (value.matches("\\d{2}-\\d{2}-\\d{4}")) { // DD-MM-YYYY
            // The same offset applies with dashes: "17-05-2010" becomes "2010". This pattern
            // cannot clash with the ISO one above because the digit group lengths differ.
            yearValue = value.substring(6);
        }

        speler.setGeboortejaar(yearValue);
    }

    /**
     * Extraheert leeftijd en converteert naar geboortejaar
     * Gebaseerd op actuele systeem datum
     */
    private void extractAgeAndConvertToBirthYear(Speler speler, String value) {
        try {
            // Only a whole number is accepted; "12 jaar" or "12.5" falls through to the
            // NumberFormatException log and leaves the birth year unset.
            int age = Integer.parseInt(value.trim());

            // Valideer dat leeftijd niet negatief is
            if (age < 0) {
                logger.log(Level.WARNING, "Leeftijd kan niet negatief zijn: " + age);
                return;
            }

            // Bereken geboortejaar gebaseerd op actuele datum
            int currentYear = LocalDate.now().getYear();
            int birthYear = currentYear - age;

            // Valideer dat geboortejaar redelijk is
            if (birthYear < 1950) { // Niet ouder dan 1950
                logger.log(Level.WARNING, "Berekend geboortejaar " + birthYear +
                        " is voor 1950 (leeftijd: " + age + ")");
                return;
            }

            speler.setGeboortejaar(birthYear);
            logger.log(Level.FINE, "Leeftijd " + age + " omgezet naar geboortejaar " + birthYear);

        } catch (NumberFormatException e) {
            logger.log(Level.WARNING, "Ongeldige leeftijd waarde: " + value);
        }
    }

    /**
     * Controleer of een speler geldige gegevens heeft
     */
    private boolean isValidPlayer(Speler speler) {
        // A player is kept when it has a positive number or a real name. A row holding only a club
        // or a rating is rejected, and a name of "-" is treated as no name.
        return speler.getKnsbnummer() > 0 ||
                (speler.getNaamHandmatig() != null && !speler.getNaamHandmatig().isEmpty() &&
                        !speler.getNaamHandmatig().equals("-"));
    }

    /**
     * Wijst tijdelijke knsb-nummers toe aan spelers zonder knsb-nummer.
     */
    public static void assignTemporaryKnsbNumbers(Spelers spelers) {
        // The first pass collects every real positive number so that temporary numbers never
        // collide with any of them, whatever position in the list they hold.
        Set<Integer> usedNumbers = new HashSet<>();
        for (Speler speler : spelers) {
            if (speler.getKnsbnummer() > 0) {
                usedNumbers.add(speler.getKnsbnummer());
            }
        }

        // nextTemp only grows, so each search resumes after the last number handed out. With real
        // numbers 1, 2 and 5 and three players without one, they receive 3, 4 and 6 in list order.
        int nextTemp = 1;
        for (Speler speler : spelers) {
            // Zero and negative numbers both count as missing, so whatever the number setters
            // leave for an unparsable value is replaced here too.
            if (speler.getKnsbnummer() <= 0) {
                // Zoek een vrij nummer vanaf 1
                while (usedNumbers.contains(nextTemp)) {
                    nextTemp++;
                }
                speler.setKnsbnummer(nextTemp);
                // Adding the new number to the set also keeps it from being handed out again
                // within this same pass.
                usedNumbers.add(nextTemp);
                logger.log(Level.INFO, "Toegevoegd tijdelijk NON-KNSB-nummer " + nextTemp +
                        " voor speler: " + speler.getNaam());
                nextTemp++;
            }
        }
    }

    private String[] splitLine(String line, String separator) {
        // Eenvoudige split - voor complexere CSV's zou je een CSV library kunnen gebruiken
        List<String> result = new ArrayList<>();
        // The quote state is tracked per character so that separators inside a quoted field are
        // kept as text. For example, "Jansen, P.",1500 with "," gives the fields Jansen, P. and
        // 1500.
        StringBuilder current = new StringBuilder();
        boolean inQuotes = false;

        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);

            // The quote characters themselves are never appended, so surrounding quotes disappear
            // from the field value.
            if (c == '"') {
                // Inside quotes, a doubled quote stands for one literal quote: "a""b" yields a"b.
                // Outside quotes a pair simply toggles twice.
                if (inQuotes && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    // Escaped quote
                    current.append('"');
                    i++; // Skip next quote
                } else {
                    // Toggle quote state
                    inQuotes = !inQuotes;
                }
            } else if (c == separator.charAt(0) && !inQuotes) {
                // End of field
                result.add(current.toString().trim());
                // A fresh builder per field keeps the previous field's text from leaking into the
                // next one.
                current = new StringBuilder();
            } else {
                current.append(c);
            }
        }

        // Add last field
        result.add(current.toString().trim());

        return result.toArray(new String[0]);
    }

    // Helper class om header informatie te bewaren
    private static class CsvHeader {
        /**
         * Holds the result of header detection for one delimited-text import: whether the first
         * line is a header, and which column index each standard name maps to. The map is empty
         * when no header was found.
         */
        private final boolean hasHeader;
        private final Map<String, Integer> columnMap;

        public CsvHeader(boolean hasHeader, Map<String, Integer> columnMap) {
            this.hasHeader = hasHeader;
            this.columnMap = columnMap;
        }

        public boolean hasHeader() { return hasHeader; }
        public Map<String, Integer> getColumnMap() { return columnMap; }
    }

    private String decodeUnicodeEscapes(String input) {
        if (input == null || input.indexOf("\\u") == -1) return input;
        StringBuilder sb = new StringBuilder(input.length());
        int len = input.length();
        for (int i = 0; i < len; i++) {
            char c = input.charAt(i);
            // An escape needs a backslash, a 'u' and four more characters, which is why index i +
            // 5 must still be inside the string.
            if (c == '\\' && i + 5 < len && input.charAt(i + 1) == 'u') {
                String hex = input.substring(i + 2, i + 6);
                try {
                    int codePoint = Integer.parseInt(hex, 16);
                    sb.append((char) codePoint);
                    // Skipping five more characters together with the loop's own i++ steps over
                    // all six characters of the escape.
                    i += 5;
                    continue;
                } catch (NumberFormatException ignored) {
                    // Ongeldige escape, voeg letterlijk toe
                }
            }
            // Reached for ordinary characters and for escapes whose four characters are not hex;
            // in that case the backslash is kept and the rest is copied as ordinary text.
            sb.append(c);
        }
        return sb.toString();
    }

    private List<String> readLines(String bestandsnaam) throws IOException {
        if (bestandsnaam == null || bestandsnaam.trim().isEmpty()) {
            throw new IOException("Bestandsnaam mag niet leeg zijn");
        }

        List<String> result = new ArrayList<>();

        // The reader opens the file with the platform's default character set, and
        // try-with-resources closes it even when reading fails partway.
        try (BufferedReader in = new BufferedReader(new FileReader(bestandsnaam))) {
            String line;
            while ((line = in.readLine()) != null) {
                result.add(decodeUnicodeEscapes(line));
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Kan bestand niet lezen: " + bestandsnaam, e);
            // The failure is logged here and then rethrown unchanged, so callers still receive the
            // original IOException.
            throw e;
        }

        return result;
    }

    public Spelers importeerSpelersJSON(String bestandsnaam) throws IOException {
        if (bestandsnaam == null || bestandsnaam.trim().isEmpty()) {
            throw new IOException("Bestandsnaam mag niet leeg zijn");
        }

        Spelers spelers = new Spelers();

        try (FileReader reader = new FileReader(bestandsnaam);
                BufferedReader rd = new BufferedReader(reader)) {

            // The whole file is read into memory before parsing, because JSONValue.parse works on
            // a complete text.
            String jsonText = readAll(rd);
            // JSONValue.parse returns null for text it cannot parse, and the instanceof check
            // below rejects that as well as a top-level object or scalar.
            Object parsed = JSONValue.parse(jsonText);

            if (!(parsed instanceof JSONArray)) {
                // This IOException is caught by the first catch below, logged at SEVERE and
                // rethrown as is.
                throw new IOException("JSON bestand bevat geen geldige array: " + bestandsnaam);
            }

            // Turning array elements into players is left entirely to Spelers.addJSON; no
            // per-element validity check like isValidPlayer is applied on this path.
            spelers.addJSON((JSONArray) parsed);

        } catch (IOException e) {
            logger.log(Level.SEVERE, "Kan JSON bestand niet lezen: " + bestandsnaam, e);
            throw e;
        } catch (ClassCastException e) {
            logger.log(Level.SEVERE, "Ongeldig JSON formaat in bestand: " + bestandsnaam, e);
            throw new IOException("Ongeldig JSON formaat: " + bestandsnaam, e);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Fout bij het verwerken van JSON bestand: " + bestandsnaam, e);
            throw new IOException("Fout bij het verwerken van JSON: " + bestandsnaam, e);
        }
        // Reached only when parsing succeeded, so temporary numbers are handed out on a complete
        // list.
        assignTemporaryKnsbNumbers(spelers);
        return spelers;
    }

    private static String readAll(Reader rd) throws IOException {
        StringBuilder sb = new StringBuilder();
        int ch;
        // Reading one character at a time is acceptable because the Reader passed in is buffered.
        while ((ch = rd.read()) != -1) {
            sb.append((char) ch);
        }
        return sb.toString();
    }

    /**
     * Importeer spelers uit een Excel bestand
     * 
     * @param bestandsnaam Pad naar het Excel bestand
     * @return Spelers object met geïmporteerde spelers
     * @throws IOException Bij bestandstoegangs- of verwerkingsfouten
     */
    public Spelers importeerSpelersExcel(String bestandsnaam) throws IOException {
        // The same empty-name guard as the other entry points, so a blank path fails before the
        // workbook library is touched.
        if (bestandsnaam == null || bestandsnaam.trim().isEmpty()) {
            throw new IOException("Bestandsnaam mag niet leeg zijn");
        }

        Spelers deelnemers = new Spelers();
        int aantal = 0;
        int errors = 0;

        // WorkbookFactory picks the workbook format from the stream content; both the stream and
        // the workbook are closed by try-with-resources.
        try (FileInputStream fis = new FileInputStream(bestandsnaam);
                Workbook workbook = WorkbookFactory.create(fis)) {
            // Only the first sheet is read; any other sheets in the workbook are ignored.
            Sheet sheet = workbook.getSheetAt(0);
            logger.log(Level.INFO, "Excel import: lees sheet '" + sheet.getSheetName() + "' uit " + bestandsnaam);

            // A sheet with no physical rows is an error, unlike an all-blank sheet with rows,
            // which yields an empty result.
            if (sheet.getPhysicalNumberOfRows() == 0) {
                throw new IOException("Excel bestand bevat geen gegevens: " + bestandsnaam);
            }

            // Detecteer header en maak mapping
            Row headerRow = sheet.getRow(0);
            // Row 0 can be missing even in a sheet with rows, when the data starts lower down;
            // that case is rejected too.
            if (headerRow == null) {
                throw new IOException("Excel bestand heeft geen header-rij: " + bestandsnaam);
            }

            Map<String, Integer> columnMap = parseExcelHeader(headerRow);
            // As with delimited text, a single recognised header cell is enough to switch to
            // header mapping.
            boolean hasHeader = !columnMap.isEmpty();

            logger.log(Level.INFO, "Excel header kolommen: " + columnMap.keySet());

            // Verwerk alle data rijen
            int dataStartIndex = hasHeader ? 1 : 0;
            // getLastRowNum is the index of the last row, so the bound is inclusive. Rows the
            // sheet does not contain come back null and are skipped.
            for (int i = dataStartIndex; i <= sheet.getLastRowNum(); i++) {
                Row row = sheet.getRow(i);

                if (row == null || isRowEmpty(row)) {
                    continue; // Skip lege rijen
                }

                try {
                    // i + 1 is the 1-based row number as the spreadsheet shows it, used only for
                    // log messages.
                    Speler speler = parseExcelRow(row, columnMap, hasHeader, i + 1);
                    if (speler != null && isValidPlayer(speler)) {
                        deelnemers.add(speler);
                        aantal++;
                        logger.log(Level.FINE, "Verwerkt speler op regel " + (i + 1) + ": " + speler.getNaam());
                    } else {
                        logger.log(Level.WARNING, "Ongeldige speler op regel " + (i + 1));
                        errors++;
                    }
                } catch (Exception e) {
                    // A failure on one row is counted and logged without stopping the other rows,
                    // just as in the text import.
                    logger.log(Level.WARNING, "Fout bij verwerken regel " + (i + 1) + ": " + e.getMessage(), e);
                    errors++;
                }
            }

            logger.log(Level.INFO, "Excel import voltooid: " + aantal + " spelers geimporteerd, " + errors + " fouten");

        } catch (IOException e) {
            logger.log(Level.SEVERE, "Kan Excel bestand niet lezen: " + bestandsnaam, e);
            // IOExceptions raised above for an empty sheet or a missing header row also pass
            // through here, are logged and then rethrown unchanged.
            throw e;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Fout bij het verwerken van Excel bestand: " + bestandsnaam, e);
            // Library errors, such as a file that is not a workbook, are wrapped so that callers
            // only handle IOException.
            throw new IOException("Fout bij het verwerken van Excel: " + bestandsnaam, e);
        }

        assignTemporaryKnsbNumbers(deelnemers);
        return deelnemers;
    }

    /**
     * Parse de header-rij om kolom-mapping te bepalen
     */
    private Map<String, Integer> parseExcelHeader(Row headerRow) {
        Map<String, Integer> columnMap = new HashMap<>();

        // Cells are visited by index from 0 up to the last cell, so a blank cell between headers
        // does not cut off the later ones, and getCellStringValue turns a null cell into an empty
        // string that matches no alias.
        for (int j = 0; j < headerRow.getLastCellNum(); j++) {
            Cell cell = headerRow.getCell(j);
            // Numeric header cells come back as digit strings, which match no alias, so a numeric
            // first row is treated as data.
            String headerValue = getCellStringValue(cell).trim().toLowerCase();

            String mappedColumn = COLUMN_ALIASES.get(headerValue);
            if (mappedColumn != null) {
                // As in the text import, a later column with an alias for the same standard name
                // replaces the earlier index.
                columnMap.put(mappedColumn, j);
            }
        }

        if (!columnMap.isEmpty()) {
            logger.log(Level.INFO, "Header gedetecteerd met kolommen: " + columnMap.keySet());
        }

        return columnMap;
    }

    /**
     * Parse een Excel-rij naar een Speler object
     */
    private Speler parseExcelRow(Row row, Map<String, Integer> columnMap, boolean hasHeader, int lineNumber) {
        Speler speler = new Speler();

        if (hasHeader) {
            // Gebruik header mapping
            Integer knsbIndex = columnMap.get("knsbnummer");
            if (knsbIndex != null) {
                // row.getCell returns null for an absent cell, and getCellStringValue maps that to
                // an empty string, so no bounds check like the text path's is needed.
                Cell cell = row.getCell(knsbIndex);
                // Numeric number cells are returned without a decimal part, so 1234567.0 in the
                // sheet reaches the setter as "1234567".
                String value = getCellStringValue(cell).trim();
                if (!value.isEmpty()) {
                    speler.setKnsbnummer(value);
                }
            }

            Integer naamIndex = columnMap.get("naam");
            if (naamIndex != null) {
                Cell cell = row.getCell(naamIndex);
                String value = getCellStringValue(cell).trim();
                if (!value.isEmpty()) {
                    speler.setNaamHandmatig(value);
                }
            } else {
                // As in the text path, the "-" placeholder appears only when no column maps to
                // naam; an empty name cell leaves the name unset.
                speler.setNaamHandmatig("-");
            }

            Integer ratingIndex = columnMap.get("rating");
            if (ratingIndex != null) {
                Cell cell = row.getCell(ratingIndex);
                String value = getCellStringValue(cell).trim();
                if (!value.isEmpty()) {
                    speler.setRatingHandmatig(value);
                    speler.setOverruleRating(true);
                    logger.log(Level.FINE, "Rating handmatig opgegeven voor speler op regel " + lineNumber);
                }
            }

            Integer verenigingIndex = columnMap.get("vereniging");
            if (verenigingIndex != null) {
                Cell cell = row.getCell(verenigingIndex);
                String value = getCellStringValue(cell).trim();
                if (!value.isEmpty()) {
                    speler.setVereniging(value);
                }
            }

            Integer geboortejaarIndex = columnMap.get("geboortejaar");
            if (geboortejaarIndex != null) {
                Cell cell = row.getCell(geboortejaarIndex);
                String value = getCellStringValue(cell).trim();
                if (!value.isEmpty()) {
                    extractBirthYear(speler, value);
                }
            }

            Integer geslachtIndex = columnMap.get("geslacht");
            if (geslachtIndex != null) {
                Cell cell = row.getCell(geslachtIndex);
                String value = getCellStringValue(cell).trim();
                if (!value.isEmpty()) {
                    speler.setGeslacht(value);
                }
            }

            Integer leeftijdIndex = columnMap.get("leeftijd");
            if (leeftijdIndex != null) {
                Cell cell = row.getCell(leeftijdIndex);
                String value = getCellStringValue(cell).trim();
                // The geboortejaar column is read just above, so the age is used only when that
                // column gave no positive year.
                if (!value.isEmpty() && speler.getGeboortejaar() <= 0) {
                    extractAgeAndConvertToBirthYear(speler, value);
                }
            }

            Integer stappenmethodeIndex = columnMap.get("stappenmethode");
            if (stappenmethodeIndex != null) {
                Cell cell = row.getCell(stappenmethodeIndex);
                String value = getCellStringValue(cell).trim();
                if (!value.isEmpty()) {
                    try {
                        // A numeric cell holding 3 arrives as "3" thanks to the whole-number
                        // formatting in getCellStringValue, so it parses; 3.5 arrives as "3.5" and
                        // is logged as invalid.
                        int stap = Integer.parseInt(value);
                        if (stap >= 0 && stap <= 7) {
                            speler.setStappenmethode(stap);
                            logger.log(Level.FINE, "Stappenmethode " + stap + " opgegeven voor speler op regel " + lineNumber);
                        } else {
                            logger.log(Level.WARNING, "Stappenmethode waarde " + stap + " is buiten bereik (0-7) op regel " + lineNumber);
                        }
                    } catch (NumberFormatException e) {
                        logger.log(Level.WARNING, "Ongeldige stappenmethode waarde '" + value + "' op regel " + lineNumber);
                    }
                }
            }
        } else {
            // Gebruik standaard volgorde
            parseExcelRowDefaultPositions(speler, row, lineNumber);
        }

        return speler;
    }

    /**
     * Parse Excel-rij met standaard kolom-posities
     */
    private void parseExcelRowDefaultPositions(Speler speler, Row row, int lineNumber) {
        // Standaard volgorde: knsb-nummer, Naam, Rating, Vereniging, Geboortejaar
        Cell cell = row.getCell(0);
        // Same fixed order as the text path: number, name, rating, club, birth year in cells 0 to
        // 4; later cells are ignored.
        if (cell != null) {
            String value = getCellStringValue(cell).trim();
            if (!value.isEmpty()) {
                speler.setKnsbnummer(value);
            }
        }

        cell = row.getCell(1);
        if (cell != null) {
            String value = getCellStringValue(cell).trim();
            // An empty or absent name cell becomes "-", so positional rows always get a non-null
            // name.
            speler.setNaamHandmatig(value.isEmpty() ? "-" : value);
        } else {
            speler.setNaamHandmatig("-");
        }

        cell = row.getCell(2);
        if (cell != null) {
            String value = getCellStringValue(cell).trim();
            if (!value.isEmpty()) {
                speler.setRatingHandmatig(value);
                speler.setOverruleRating(true);
            }
        }

        cell = row.getCell(3);
        if (cell != null) {
            String value = getCellStringValue(cell).trim();
            if (!value.isEmpty()) {
                speler.setVereniging(value);
            }
        }

        cell = row.getCell(4);
        if (cell != null) {
            String value = getCellStringValue(cell).trim();
            if (!value.isEmpty()) {
                // Birth dates typed as text in the date layouts are reduced to the year; any other
                // value is passed on unchanged.
                extractBirthYear(speler, value);
            }
        }
    }

    /**
     * Converteert een Excel-cel naar een string-waarde
     */
    private String getCellStringValue(Cell cell) {
        // A null cell is mapped to the empty string, which every caller treats as "no value".
        if (cell == null) {
            return "";
        }

        // Every cell type ends up as a string, so the parsing code above only ever handles text.
        switch (cell.getCellType()) {
            case STRING:
                return cell.getStringCellValue();
            case NUMERIC:
                // A date cell becomes YYYY-MM-DD, which extractBirthYear reduces to the year.
                if (DateUtil.isCellDateFormatted(cell)) {
                    return cell.getLocalDateTimeCellValue().toLocalDate().toString();
                }
                // Als het een geheel getal is (zoals KNSB-nummer), geef als geheel getal
                // terug.
                double numericValue = cell.getNumericCellValue();
                // Whole numbers lose the ".0" that String.valueOf(double) would add: 1500.0
                // becomes "1500", while 1500.5 stays "1500.5". The infinity check keeps an
                // infinite value out of the long cast.
                if (numericValue == Math.floor(numericValue) && !Double.isInfinite(numericValue)) {
                    return String.valueOf((long) numericValue);
                } else {
                    return String.valueOf(numericValue);
                }
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            case FORMULA:
                // Probeer de evaluatie van de formule
                try {
                    // Formulas are not evaluated here; the value cached in the file when it was
                    // last saved is used, and a cell with no usable cached result yields an empty
                    // string.
                    switch (cell.getCachedFormulaResultType()) {
                        case STRING:
                            return cell.getRichStringCellValue().getString();
                        case NUMERIC:
                            double formulaValue = cell.getNumericCellValue();
                            // Numeric formula results get the same whole-number formatting as
                            // plain numeric cells, so a computed number looks just like a typed
                            // one.
                            if (formulaValue == Math.floor(formulaValue) && !Double.isInfinite(formulaValue)) {
                                return String.valueOf((long) formulaValue);
                            } else {
                                return String.valueOf(formulaValue);
                            }
                        case BOOLEAN:
                            return String.valueOf(cell.getBooleanCellValue());
                        default:
                            return "";
                    }
                } catch (Exception e) {
                    // Logged only at FINE because an unreadable formula is treated like an empty
                    // cell, not as a row error.
                    logger.log(Level.FINE, "Kon formule niet evalueren: " + e.getMessage());
                    return "";
                }
            case BLANK:
                return "";
            default:
                return "";
        }
    }

    /**
     * Controleert of een Excel-rij leeg is (alle cellen leeg of whitespace)
     */
    private boolean isRowEmpty(Row row) {
        // The null check repeats the caller's own test so the method also works when called alone.
        if (row == null) {
            return true;
        }

        // Up to the last cell, so a row whose values stand only in later columns is not empty.
        for (int j = 0; j < row.getLastCellNum(); j++) {
            Cell cell = row.getCell(j);
            // Blank cells are skipped cheaply, and other cells are converted, so a text cell
            // holding only spaces, or a formula that yields an empty string, also counts as empty.
            if (cell != null && cell.getCellType() != CellType.BLANK) {
                String value = getCellStringValue(cell).trim();
                if (!value.isEmpty()) {
                    // One non-empty cell is enough to treat the row as data; it is then parsed
                    // and, if it has neither number nor name, counted as an error instead of
                    // silently skipped.
                    return false;
                }
            }
        }

        return true;
    }
}
