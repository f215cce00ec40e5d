package nl.elvivik.ijsco.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.elvivik.ijsco.ui.control.IJSCOController;

/**
 * Component voor het controleren en vergelijken van updates.
 */
public class UpdateChecker {

    private static final Logger logger = Logger.getLogger(UpdateChecker.class.getName());

    // Constanten
    private static final String PLONE_API_URL = System.getProperty("ijsco.update.url", "https://www.updates.example/++api++/indelingssoftware/");
    private static final String DOWNLOAD_BASE_URL = System.getProperty("ijsco.download.url", "https://www.updates.example/downloads/ijsco-ui-latest/@@download/file");
    public static final String MANUAL_UPDATE_PAGE_URL = "https://www.updates.example/indelingssoftware/";
    private static final int TIMEOUT_SECONDS = 15;
    
    // Timestamp bestand voor laatste controle
    private static final String LAST_CHECK_FILE = "update-lastcheck.txt";

    private static HttpClient httpClient;

    // Initialisatie van de gedeelde HttpClient
    public static void initialize() {
        if (httpClient == null) {
            httpClient = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(TIMEOUT_SECONDS))
                    .build();
            logger.info("HttpClient geïnitieerd voor UpdateChecker");
        }
    }

    public static UpdateInfo checkForUpdates(String trigger) {
        initialize();
        
        try {
            String currentVersion = IJSCOController.getAppVersion();
            logger.info("Update check gestart (" + trigger + ") — huidige versie: " + currentVersion);
            
            // Plone API aanroepen voor versie en release notes
            logger.fine("Opvragen van " + PLONE_API_URL);
            
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(PLONE_API_URL))
                    .timeout(Duration.ofSeconds(TIMEOUT_SECONDS))
                    .header("Accept", "application/json")
                    .GET()
                    .build();
            
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            
            // Check HTTP status
            if (response.statusCode() != 200) {
                logger.warning("Plone API retournde status " + response.statusCode() + " — update check niet mogelijk");
                return null;
            }
            
            // Parse JSON response - zoek naar version pattern in dit formaat: v(\d+\.\d+\.\d+\.\d+)
            String latestVersion = extractLatestVersion(response.body());
            
            if (latestVersion == null) {
                logger.warning("Kon versie niet vinden in Plone API response — update check niet mogelijk");
                return null;
            }
            
            // Vergelijk versies
            logger.info("Versie vergelijking — huidige: " + currentVersion + ", nieuwste: " + latestVersion);
            
            if (compareVersions(latestVersion, currentVersion) <= 0) {
                logger.info("Geen update nodig — app is op de laatste versie (" + currentVersion + ")");
                
                // Sla timestamp op
                saveLastCheckTime();
                return null;
            }
            
            logger.info("Update beschikbaar — versie " + latestVersion + " (huidige: " + currentVersion + ")");
            
            // Sla timestamp op
            saveLastCheckTime();
            
            // Haal release notes op
            String releaseNotes = extractReleaseNotes(response.body());
            
            // Genereer installer bestandsnaam
            String exeFilename = "IJSCO_UI-setup-" + latestVersion + ".exe";
            
            return new UpdateInfo(latestVersion, DOWNLOAD_BASE_URL, releaseNotes, exeFilename);
            
        } catch (Exception e) {
            logger.log(Level.WARNING, "Fout bij het controleren op updates: " + e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * Valideert of een UpdateInfo object geldig en veilig is om te gebruiken.
     */
    public static boolean isUpdateInfoUsable(UpdateInfo updateInfo) {
        if (updateInfo == null || isBlank(updateInfo.getVersion()) ||
            isBlank(updateInfo.getDownloadUrl()) || isBlank(updateInfo.getInstallerFilename())) {
            return false;
        }

        try {
            URI downloadUri = URI.create(updateInfo.getDownloadUrl());
            return "https".equalsIgnoreCase(downloadUri.getScheme()) && downloadUri.getHost() != null;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Extraheert de hoogste versie uit een tekst door te zoeken naar patronen zoals "vX.X.X.X".
     * Gebruikt v(\d+\.\d+\.\d+\.\d+) om versies te herkennen.
     * 
     * @param json De JSON response als string
     * @return De hoogste versie string of null
     */
    static String extractLatestVersion(String json) {
        if (json == null) {
            return null;
        }
        
        // Zoekt naar v(\d+\.\d+\.\d+\.\d+) patronen
        Pattern pattern = Pattern.compile("v(\\d+\\.\\d+\\.\\d+\\.\\d+)");
        Matcher matcher = pattern.matcher(json);
        
        String latestVersion = null;
        while (matcher.find()) {
            String version = matcher.group(1);
            // Vergelijk met eerdere gevonden versies
            if (latestVersion == null || compareVersions(version, latestVersion) > 0) {
                latestVersion = version;
            }
        }
        
        return latestVersion;
    }

    /**
     * Extraheert release notes uit de Plone API response.
     * Zoekt de CHANGELOG blok en haalt alle list items eruit.
     * 
     * @param json De JSON response als string
     * @return De release notes als geformateerde string, of null
     */
    static String extractReleaseNotes(String json) {
        // Zoek naar het blok dat start met "Dit zijn de laatste wijzigingen"
        int changelogIndex = json.indexOf("Dit zijn de laatste wijzigingen");
        if (changelogIndex < 0) {
            logger.warning("CHANGELOG block niet gevonden in Plone API response");
            return null;
        }
        
        // Zoek het eerste "ul" element na CHANGELOG blok
        int ulIndex = json.indexOf("\"type\": \"ul\"", changelogIndex);
        if (ulIndex < 0) {
            logger.warning("Geen lijst gevonden in CHANGELOG block");
            return null;
        }
        
        // Verzamel alle list items
        ArrayList<String> items = new ArrayList<>();
        int searchFrom = changelogIndex;
        while (true) {
            int liIndex = json.indexOf("\"type\": \"li\"", searchFrom);
            if (liIndex < 0 || liIndex > ulIndex) {
                break;
            }
            
            // Zoek backwards naar "text": "
            int textMarkerIndex = findLastTextBefore(json, searchFrom, liIndex);
            if (textMarkerIndex < 0) {
                searchFrom = liIndex + "\"type\": \"li\"".length();
                continue;
            }
            
            // Extraheer text content (naive JSON string extractor)
            int textStart = textMarkerIndex + "\"text\": \"".length();
            int textEnd = findJsonStringEnd(json, textStart);
            if (textEnd < 0) {
                break;
            }
            
            String text = json.substring(textStart, textEnd);
            // Unescape basic JSON escapes
            text = text.replace("\\\\", "\u0000")
                      .replace("\\n", "\n")
                      .replace("\\t", "\t")
                      .replace("\\\"", "\"")
                      .replace("\u0000", "\\");
            
            if (!text.trim().isEmpty()) {
                items.add(text.trim());
            }
            
            searchFrom = liIndex + "\"type\": \"li\"".length();
        }
        
        if (items.isEmpty()) {
            return null;
        }
        
        // Format als Markdown
        StringBuilder sb = new StringBuilder();
        String currentSection = "";
        for (String item : items) {
            if (item.endsWith(":") && !item.contains(" ")) {
                // Waarschijnlijk een sectiekop (Bugfixes:, Wijzigingen:, etc.)
                currentSection = item;
                sb.append("### ").append(currentSection.replace(":", "")).append("\n\n");
            } else if (!item.trim().isEmpty()) {
                sb.append("- ").append(item).append("\n");
            }
        }
        
        logger.info("Release notes opgehaald uit Plone pagina (" + items.size() + " items)");
        
        return sb.toString().trim();
    }

    /**
     * Zoekt achter startPos naar de laatste "text": " index dat nog voor endPos ligt.
     */
    private static int findLastTextBefore(String json, int startPos, int endPos) {
        int lastFound = -1;
        int searchPos = startPos;
        while (true) {
            int idx = json.indexOf("\"text\": \"", searchPos);
            if (idx < 0 || idx >= endPos) {
                return lastFound;
            }
            lastFound = idx;
            searchPos = idx + 1;
        }
    }

    /**
     * Vindt het einde van een JSON string literal (eenvoudige parser).
     * Houdt rekening met escaped quotes.
     */
    private static int findJsonStringEnd(String json, int startPos) {
        for (int i = startPos; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '\\') {
                i++; // Skip escaped character
            } else if (c == '"') {
                return i;
            }
        }
        return -1;
    }

    // Versie formaat vergelijking
    public static int compareVersions(String v1, String v2) {
        if (v1 == null || v2 == null) {
            return 0;
        }
        
        String[] parts1 = v1.split("\\.");
        String[] parts2 = v2.split("\\.");
        
        int maxLen = Math.max(parts1.length, parts2.length);
        
        for (int i = 0; i < maxLen; i++) {
            int num1 = i < parts1.length ? parseVersionPart(parts1[i]) : 0;
            int num2 = i < parts2.length ? parseVersionPart(parts2[i]) : 0;
            
            if (num1 != num2) {
                return num1 - num2;
            }
        }
        
        return 0;
    }
    
    // Parseert version part op veiligheid
    private static int parseVersionPart(String part) {
        try {
            // Verwijder alles behalve cijfers
            String numeric = part.replaceAll("[^0-9]", "");
            return numeric.isEmpty() ? 0 : Integer.parseInt(numeric);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // Lees laatste check tijd
    public static Instant getLastCheckTime() {
        try {
            File f = new File(LAST_CHECK_FILE);
            if (!f.exists()) {
                return null;
            }
            
            try (BufferedReader br = new BufferedReader(new FileReader(f))) {
                String line = br.readLine();
                if (line != null && !line.isEmpty()) {
                    return Instant.parse(line);
                }
            }
        } catch (Exception e) {
            logger.log(Level.FINE, "Kon laatste check tijd niet lezen: " + e.getMessage());
        }
        
        return null;
    }

    // Sla laatste check tijd op
    public static void saveLastCheckTime() {
        try (FileWriter writer = new FileWriter(LAST_CHECK_FILE)) {
            writer.write(Instant.now().toString());
            logger.fine("Laatste check tijd opgeslagen");
        } catch (Exception e) {
            logger.log(Level.FINE, "Kon laatste check tijd niet opslaan: " + e.getMessage());
        }
    }

    // Bepaal of update check moet worden uitgevoerd
    public static boolean shouldCheckNow() {
        Instant lastCheck = getLastCheckTime();
        
        // Als nooit gecheckt, doe check
        if (lastCheck == null) {
            return true;
        }
        
        // Als laatste check 24 uur of langer geleden, doe check
        Duration sinceLastCheck = Duration.between(lastCheck, Instant.now());
        return sinceLastCheck.toHours() >= 24;
    }

}
