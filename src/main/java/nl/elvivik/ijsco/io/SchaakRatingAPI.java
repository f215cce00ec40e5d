/*
 * Wraps a remote chess-rating web service in one static client. It authenticates with an API key
 * read from an environment variable and caches the returned bearer token with its expiry. On top
 * of that it offers player lookup and enrichment, ranking and cycle queries, donation calls, and
 * uploads of results, participant lists and the log file. Every request goes through
 * sendApiRequest, which builds the shared HttpClient on first use and turns an HTTP 426 into a
 * one-time upgrade notice, after which every later request fails before it is sent. The base URL,
 * token and expiry, delay, reachability flag, last error text and the set of enriched player
 * numbers are plain static fields shared by all methods; only the upgrade state is guarded by a
 * lock. Most calls that need a token run ensureToken first, and responses are mostly read with
 * small hand-written string scanners, with Gson used only for validation errors.
 */
package nl.elvivik.ijsco.io;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.elvivik.ijsco.data.RatingType;
import nl.elvivik.ijsco.data.Speler;
import nl.elvivik.ijsco.data.Spelers;
import nl.elvivik.ijsco.data.Toernooi;
import nl.elvivik.ijsco.ui.control.IJSCOController;

/**
 * Every member is static, so the class acts as one client for the whole process: changing the base
 * URL, delay or rating type affects every later call from any caller, and the cached token is
 * shared by all of them.
 */
public class SchaakRatingAPI {
    private static final Logger logger = Logger.getLogger(SchaakRatingAPI.class.getName());

    // API configuratie
    private static String baseUrl = System.getProperty("ijsco.api.url", "https://api.schaakrating.nl");
    /**
     * Endpoint paths are appended to baseUrl when each request is built. Paths that end in a slash
     * expect something appended after them, such as a player number in
     * tryFetchPlayerDetailsWithType or tryFetchSecurePlayer, or a tournament id in
     * checkTournamentStatus.
     */
    private static final String ENDPOINT_AUTH_TOKEN = "/v1/auth/token";
    private static final String ENDPOINT_PLAYERS = "/v1/players";
    private static final String ENDPOINT_PLAYER_DETAILS = "/v1/players/";
    private static final String ENDPOINT_PLAYER_BATCH = "/v1/players/batch";
    private static final String ENDPOINT_PLAYER_SEARCH = "/v1/players/search";
    private static final String ENDPOINT_V1_RATING = "/v1/rating/";
    private static final String ENDPOINT_V1_RATING_HISTORY = "/v1/rating/";
    private static final String ENDPOINT_V1_RATING_CHANGES = "/v1/rating/";
    private static final String ENDPOINT_V1_RATING_SUMMARY = "/v1/rating/";
    /**
     * checkHealth uses this status path as its health probe and sends the bearer token with it;
     * any 2xx answer counts as healthy.
     */
    private static final String ENDPOINT_HEALTH = "/crawler/status";
    private static final String ENDPOINT_APPS_REGISTER = "/v1/apps/register";
    private static final String ENDPOINT_APPS_CLAIM = "/v1/apps/claim";
    private static final String ENDPOINT_DONATIONS_CREATE = "/v1/donations/create-payment";
    private static final String ENDPOINT_DONATIONS_BADGE = "/v1/donations/my-badge";
    private static final String ENDPOINT_DONATIONS_CANCEL = "/v1/donations/cancel-recurring";
    private static final String ENDPOINT_DONATIONS_PROVIDERS = "/v1/donations/available-providers";
    private static final String ENDPOINT_TOURNAMENT_SUBMIT = "/v1/tournaments/submit";
    private static final String ENDPOINT_DEELNEMERSLIJSTEN_SUBMIT = "/v1/deelnemerslijsten/submit";
    /**
     * checkTournamentStatus appends the tournament id directly after this trailing slash.
     */
    private static final String ENDPOINT_TOURNAMENT_STATUS = "/v1/tournaments/";
    private static final String ENDPOINT_KLASSEMENTEN = "/v1/tournaments/klassementen";
    private static final String ENDPOINT_KLASSEMENTEN_RATING = "/v1/tournaments/klassementen/ratingontwikkeling";
    private static final String ENDPOINT_KLASSEMENTEN_JEUGD = "/v1/tournaments/klassementen/jeugd";
    private static final String ENDPOINT_KLASSEMENTEN_MEISJES = "/v1/tournaments/klassementen/meisjes";
    private static final String ENDPOINT_KLASSEMENTEN_JUNIOREN = "/v1/tournaments/klassementen/junioren";
    private static final String ENDPOINT_KLASSEMENTEN_BOLLETJES = "/v1/tournaments/klassementen/bolletjes";
    /**
     * submitLog posts to this path with no Authorization header, so a log can be uploaded without
     * an API key.
     */
    private static final String ENDPOINT_UPLOAD_LOG = "/admin/public/upload-log";
    private static final String ENDPOINT_KLASSEMENTEN_RATINGSTIJGING = "/v1/tournaments/klassementen/ratingstijging";
    private static final String ENDPOINT_KLASSEMENTEN_RATINGSTARTERS = "/v1/tournaments/klassementen/ratingstarters";
    private static final String ENDPOINT_CYCLUSSEN = "/v1/cyclussen/";
    private static final String ENDPOINT_CYCLUSSEN_REQUEST = "/v1/cyclussen/request";
    /**
     * fetchApiVersion reads the "version" string from this endpoint and keeps it in apiVersion for
     * the rest of the process.
     */
    private static final String ENDPOINT_LATEST_VERSION = "/v1/apps/latest-version";

    // API versie (gecachet na ophalen)
    private static String apiVersion = null;
    /**
     * Starts as true, so API features stay enabled until a failure is seen. It changes through
     * markApiReachable, markApiUnreachable, the restore step in checkHealth and
     * resetApiReachability, and getHealthStatus reads it to report "unreachable".
     */
    private static boolean apiReachable = true; // Track API bereikbaarheid

    // HTTP header for app version
    private static final String APP_VERSION_HEADER = "X-App-Version";

    // Rate limiting configuratie (standaard 500ms tussen requests)
    // Niet lager dan 200ms als ingesteld
    private static final long DEFAULT_DELAY_MS = 500;
    /**
     * Read before many requests as a sleep time in milliseconds. setDelayBetweenRequests never
     * stores less than 200, but the sleeps themselves are guarded by a greater-than-zero test.
     */
    private static long delayMs = DEFAULT_DELAY_MS;

    // Timeout configuratie
    private static final int PLAYER_TIMEOUT_SECONDS = 15;     // Voor spelerslijst en details
    /**
     * Longer total request timeout, used for registration, claim, payment creation, cancelling a
     * recurring donation, cycle requests and the log upload, which can be large.
     */
    private static final int REGISTRATION_TIMEOUT_SECONDS = 60; // Voor registratie en claim
    /**
     * The retry loop in fetchPlayerDetails runs attempt 0 through MAX_RETRIES, so the value 1
     * means at most two attempts per player, with a one-second pause before the second.
     */
    private static final int MAX_RETRIES = 1;  // Retry config

    // Token management
    private static String cachedToken = null;
    /**
     * Null means no known expiry. isTokenValid then treats any non-null cachedToken as still
     * valid, so such a token is only renewed after a 401 or an explicit resetToken.
     */
    private static Instant tokenExpiry = null;

    // Laatste HTTP error message (voor feedback aan gebruiker)
    private static String lastHttpErrorMessage = null;

    /**
     * Stel het API endpoint in (productie of test)
     */
    public static void setBaseUrl(String endpoint) {
        String newUrl;
        // Any value other than exactly "test", including null or "prod", selects the production
        // host.
        if ("test".equals(endpoint)) {
            newUrl = System.getProperty("ijsco.api.test.url", "https://api-test.schaakrating.nl");
        } else {
            newUrl = System.getProperty("ijsco.api.url", "https://api.schaakrating.nl");
        }

        // The token is cleared only on a real change, because a token issued by one host is not
        // meant for the other; the next ensureToken then authenticates against the new host with
        // that host's key. Calling this with the current endpoint keeps the cached token.
        if (!newUrl.equals(baseUrl)) {
            baseUrl = newUrl;
            // Invalideer cached token bij wissel van endpoint
            cachedToken = null;
            tokenExpiry = null;
            logger.info("API endpoint gewijzigd naar: " + baseUrl);
        }
    }

    /**
     * Geef de huidige base URL terug
     */
    public static String getCurrentBaseUrl() {
        return baseUrl;
    }

    /**
     * Geef het huidige endpoint label terug ("Productie" of "Test")
     */
    public static String getEndpointLabel() {
        // Only an exact match with the test host string gives "Test"; any other baseUrl is
        // labelled as production.
        return System.getProperty("ijsco.api.test.url", "https://api-test.schaakrating.nl").equals(baseUrl) ? "Test" : "Productie";
    }

    /**
     * Controleer of we op test endpoint zitten
     */
    public static boolean isTestEndpoint() {
        // getApiKey relies on this to choose which environment variable to read, so the key always
        // matches the selected host.
        return System.getProperty("ijsco.api.test.url", "https://api-test.schaakrating.nl").equals(baseUrl);
    }

    // Set voor opgeslagen KNSB nummers (geen duplicaten)
    private static final Set<Integer> fetchedNumbers = new HashSet<>();

    // Rating type voor weergave
    private static RatingType ratingType = RatingType.Rapid;

    // HTTP client
    private static HttpClient httpClient;

    // Maximale grootte van een log upload
    private static final int MAX_LOG_UPLOAD_BYTES = 900_000;
    /**
     * With a non-blank upload code the limit rises from 900,000 to 45,000,000 bytes; trimLogToSize
     * subtracts a fixed 200 bytes of overhead from whichever limit applies.
     */
    private static final int MAX_LOG_UPLOAD_BYTES_WITH_CODE = 45_000_000;

    /**
     * Stel de delay in tussen requests (minimaal 200ms)
     */
    public static void setDelayBetweenRequests(long ms) {
        // Example: 150 is raised to 200 and logged as a warning, while 750 is stored as given.
        // Zero and negative values are raised to 200 too, so this setter cannot turn the delay
        // off.
        if (ms < 200) {
            logger.warning("DelayBetweenRequests mag niet lager zijn dan 200ms. Stel in op 200ms.");
            delayMs = 200;
        } else {
            delayMs = ms;
        }
        logger.info("Rate limiting delay ingesteld op " + delayMs + "ms");
    }

    /**
     * Geef de huidige delay tussen requests terug
     */
    public static long getDelayBetweenRequests() {
        return delayMs;
    }

    /**
     * Stel het rating type in (Rapid/Blitz/Snel)
     */
    public static void setRatingType(RatingType ratingType) {
        // A null argument falls back to Rapid, so tryFetchPlayerDetails never passes a null type
        // to tryFetchPlayerDetailsWithType.
        SchaakRatingAPI.ratingType = (ratingType != null) ? ratingType : RatingType.Rapid;
    }

    /**
     * Geef het huidige rating type terug
     */
    public static RatingType getRatingType() {
        return ratingType;
    }

    /**
     * Wis de lijst van al opgehaalde nummers
     */
    public static void resetFetchedNumbers() {
        // After clearing, enrichPlayer and enrichPlayersBatch request every player again instead
        // of skipping the numbers they enriched before.
        fetchedNumbers.clear();
        logger.info("Lijst van al opgehaalde nummers gewist");
    }

    /**
     * Geef het aantal opgeslagen nummers terug
     */
    public static int getFetchedCount() {
        // Counts distinct numbers; the backing set drops duplicates, so enriching the same player
        // twice still counts once.
        return fetchedNumbers.size();
    }

    /**
     * Controleer of een KNSB nummer al is opgehaald
     */
    public static boolean isAlreadyFetched(int knsbNummer) {
        // Numbers are added only after a successful lookup, so a player whose lookup failed
        // reports false here and is requested again on the next enrichment.
        return fetchedNumbers.contains(knsbNummer);
    }

    /**
     * Wis het gecachte token (voor geforceerde re-authenticatie)
     */
    public static void resetToken() {
        // The next ensureToken will call authenticate, because isTokenValid returns false as soon
        // as cachedToken is null.
        cachedToken = null;
        tokenExpiry = null;
        logger.info("Cached token gewist");
    }

    /**
     * Haal de laatste HTTP error message op
     */
    public static String getLastHttpErrorMessage() {
        // This text is set only on HTTP 429 in authenticate, tryFetchPlayerDetailsWithType and
        // checkHealth, and cleared by a successful authenticate or health check. getHealthStatus
        // reports "rate_limited" whenever it is non-null.
        return lastHttpErrorMessage;
    }

    /**
     * Wis de laatste HTTP error message
     */
    public static void clearLastHttpErrorMessage() {
        lastHttpErrorMessage = null;
    }

    /**
     * Callback for the single notice raised when the server answers with status 426.
     */
    public interface UpgradeRequiredListener {
        void onUpgradeRequired(UpgradeRequiredEvent event);
    }

    /**
     * Immutable carrier for the upgrade message; the private constructor means only this class
     * creates events.
     */
    public static final class UpgradeRequiredEvent {
        private final String message;

        private UpgradeRequiredEvent(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Guards the listener, the message and the delivered flag together, so the notice is handed to
     * exactly one listener call even when a 426 and a listener registration happen at the same
     * time on different threads.
     */
    private static final Object upgradeRequiredLock = new Object();
    /**
     * Volatile so sendApiRequest can test it on every request without taking the lock.
     */
    private static volatile boolean upgradeRequired = false;
    private static volatile String upgradeRequiredMessage = null;
    private static UpgradeRequiredListener upgradeRequiredListener = null;
    /**
     * Once true, no further event is delivered, even if another listener is registered later or
     * another 426 arrives.
     */
    private static boolean upgradeRequiredNotificationDelivered = false;
    private static final String DEFAULT_UPGRADE_REQUIRED_MESSAGE =
            "Deze versie van IJSCO_UI is verouderd (HTTP 426). Werk IJSCO_UI bij naar de nieuwste versie.";

    public static boolean isUpgradeRequired() {
        return upgradeRequired;
    }

    public static String getUpgradeRequiredMessage() {
        return upgradeRequiredMessage;
    }

    public static void setUpgradeRequiredListener(UpgradeRequiredListener listener) {
        // A listener registered after a 426 was already seen gets the pending event at once. The
        // event is built inside the lock but the listener is called after the lock is released, so
        // a slow or re-entrant listener cannot block markUpgradeRequired.
        UpgradeRequiredEvent event = null;
        synchronized (upgradeRequiredLock) {
            upgradeRequiredListener = listener;
            // Registering null only clears the listener and does not consume the pending notice,
            // so a later non-null listener still receives it.
            if (listener != null && upgradeRequired && !upgradeRequiredNotificationDelivered) {
                upgradeRequiredNotificationDelivered = true;
                event = new UpgradeRequiredEvent(upgradeRequiredMessage);
            }
        }

        if (event != null) {
            notifyUpgradeRequiredListener(listener, event);
        }
    }

    /**
     * Package-private reset of every upgrade field; after it sendApiRequest sends requests again
     * and a new 426 produces a new notice.
     */
    static void resetUpgradeRequiredState() {
        synchronized (upgradeRequiredLock) {
            upgradeRequired = false;
            upgradeRequiredMessage = null;
            upgradeRequiredListener = null;
            upgradeRequiredNotificationDelivered = false;
        }
    }

    private static void markUpgradeRequired(String message) {
        UpgradeRequiredListener listener = null;
        UpgradeRequiredEvent event = null;
        synchronized (upgradeRequiredLock) {
            // The first 426 wins: later ones keep the stored message, log nothing and notify
            // nobody.
            if (upgradeRequired) {
                return;
            }
            upgradeRequiredMessage = message;
            upgradeRequired = true;
            logger.warning("API vereist een nieuwere versie van IJSCO_UI: " + message);
            // If no listener is registered yet, the delivered flag stays false so
            // setUpgradeRequiredListener can hand over the notice later.
            if (upgradeRequiredListener != null && !upgradeRequiredNotificationDelivered) {
                upgradeRequiredNotificationDelivered = true;
                listener = upgradeRequiredListener;
                event = new UpgradeRequiredEvent(message);
            }
        }
        // The listener was copied inside the lock and is called only after the lock is released,
        // for the same reason as in setUpgradeRequiredListener.
        if (event != null) {
            notifyUpgradeRequiredListener(listener, event);
        }
    }

    private static void notifyUpgradeRequiredListener(UpgradeRequiredListener listener, UpgradeRequiredEvent event) {
        try {
            // Runtime exceptions from the listener are logged and swallowed, so the HTTP call that
            // triggered the notice still returns its response to its own caller.
            listener.onUpgradeRequired(event);
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Fout bij het afhandelen van de verplichte update-melding", e);
        }
    }

    static HttpResponse<String> handleApiResponse(HttpResponse<String> response) {
        // Every response from sendApiRequest passes through here. Only status 426 has a side
        // effect; the response itself is returned unchanged, so callers still see the 426 and
        // handle it like any other failure.
        if (response.statusCode() == 426) {
            String message = formatHttpErrorMessage(response.statusCode(), response.body());
            markUpgradeRequired(message);
        }
        return response;
    }

    /**
     * Vertaal een HTTP-foutcode naar een gebruiksvriendelijk bericht in het Nederlands.
     *
     * @param statusCode HTTP statuscode van de API-respons
     * @param responseBody responsebody van de API, als die aanwezig is
     * @return gebruikersvriendelijk foutbericht
     */
    static String formatHttpErrorMessage(int statusCode, String responseBody) {
        // A fixed Dutch sentence is chosen per status, and the server's own detail is appended
        // after a blank line when one can be extracted. Example: 404 with body {"detail":"Speler
        // onbekend"} gives the 404 sentence, a blank line, then "Details van de API: Speler
        // onbekend".
        String explanation = switch (statusCode) {
            case 400 -> "De API kan het verzoek niet verwerken (HTTP 400). "
                    + "Controleer de ingevulde gegevens en probeer opnieuw.";
            case 401 -> "De API heeft de aanmelding geweigerd (HTTP 401). "
                    + "Controleer of de API-sleutel geldig en correct ingesteld is.";
            case 403 -> "U heeft geen toestemming voor deze actie (HTTP 403). "
                    + "Controleer of uw API-sleutel toegang heeft.";
            case 404 -> "De gevraagde gegevens of API-functie zijn niet gevonden (HTTP 404). "
                    + "Controleer de invoer en probeer opnieuw.";
            case 408 -> "De aanvraag duurde te lang (HTTP 408). "
                    + "Probeer het later opnieuw.";
            case 409 -> "De aanvraag botst met bestaande gegevens (HTTP 409). "
                    + "Controleer op een dubbele registratie en probeer opnieuw.";
            case 413 -> "De verstuurde gegevens zijn te groot (HTTP 413). "
                    + "Verklein het bestand of de aanvraag en probeer opnieuw.";
            case 422 -> "De API heeft de ingevulde gegevens afgekeurd (HTTP 422). "
                    + "Controleer de velden en corrigeer de aangegeven fouten.";
            // 426 reuses the default upgrade text, which is also the message handleApiResponse
            // passes to markUpgradeRequired when the body has no detail.
            case 426 -> DEFAULT_UPGRADE_REQUIRED_MESSAGE;
            case 429 -> "De API heeft te veel verzoeken ontvangen (HTTP 429). "
                    + "Wacht even voordat u het opnieuw probeert.";
            case 500 -> "Er is een fout opgetreden op de API-server (HTTP 500). "
                    + "Probeer het later opnieuw.";
            case 502 -> "De API-server is tijdelijk niet bereikbaar (HTTP 502). "
                    + "Probeer het over een paar minuten opnieuw.";
            case 503 -> "De API is tijdelijk niet beschikbaar (HTTP 503). "
                    + "Probeer het later opnieuw.";
            case 504 -> "De API-server reageerde niet op tijd (HTTP 504). "
                    + "Probeer het later opnieuw.";
            // Any status without its own case, including a 2xx or 3xx passed in by mistake, gets
            // the generic sentence with the number filled in.
            default -> "De API heeft een onverwachte fout gemeld (HTTP " + statusCode
                    + "). Probeer het later opnieuw.";
        };

        String detail = extractHttpErrorDetail(statusCode, responseBody);
        // Without usable detail only the fixed sentence is returned, so this method never returns
        // null.
        if (detail == null || detail.isBlank()) {
            return explanation;
        }
        return explanation + "\n\nDetails van de API: " + detail;
    }

    private static String extractHttpErrorDetail(int statusCode, String responseBody) {
        // A null or blank body has no detail to offer.
        if (responseBody == null || responseBody.isBlank()) {
            return null;
        }
        // For 422 the structured validation errors are tried first; if they yield nothing, the
        // generic keys below are tried on the same body.
        if (statusCode == 422) {
            String validationErrors = extractValidationErrors(responseBody);
            if (validationErrors != null) {
                return validationErrors;
            }
        }
        // Keys are tried in this order and the first non-blank string value wins, trimmed and cut
        // to 500 characters.
        for (String key : new String[]{"detail", "message", "error"}) {
            String message = extractJsonString(responseBody, key);
            if (message != null && !message.trim().isEmpty()) {
                return limitErrorDetail(message.trim());
            }
        }

        // A body that starts like JSON or markup but held none of the keys is dropped rather than
        // shown raw; a plain-text body is shown, shortened if needed.
        String body = responseBody.trim();
        if (body.startsWith("{") || body.startsWith("<")) {
            return null;
        }
        return limitErrorDetail(body);
    }

    private static String limitErrorDetail(String detail) {
        // Example: a 600-character detail becomes its first 500 characters followed by "...", 503
        // characters in all; 500 characters or fewer are returned unchanged.
        return detail.length() > 500 ? detail.substring(0, 500) + "..." : detail;
    }

    static HttpResponse<String> sendApiRequest(HttpRequest request) throws IOException, InterruptedException {
        // Once a 426 has been recorded, no request is sent at all. The exception extends
        // IOException, so existing catch blocks turn it into their usual failure result.
        if (upgradeRequired) {
            throw new UpgradeRequiredException(upgradeRequiredMessage);
        }
        // Lazy creation means callers that never called initialize still get a client.
        if (httpClient == null) {
            initialize();
        }
        // send blocks until the whole body has been read into a String. The total timeout comes
        // from each request builder and the connect timeout from the client.
        return handleApiResponse(httpClient.send(request, HttpResponse.BodyHandlers.ofString()));
    }

    /**
     * IOException subtype thrown by sendApiRequest after a 426, carrying the stored upgrade
     * message.
     */
    static final class UpgradeRequiredException extends IOException {
        UpgradeRequiredException(String message) {
            super(message);
        }
    }

    /**
     * Initialiseer de API client
     * Moet worden aangeroepen voordat andere methoden worden gebruikt
     */
    public static void initialize() {
        // Creates the shared client only when none exists yet; its 15-second connect timeout
        // applies to every request, while each request sets its own total timeout.
        if (httpClient == null) {
            httpClient = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(PLAYER_TIMEOUT_SECONDS))
                    .build();
            logger.info("HttpClient geïnitieerd voor SchaakRatingAPI");
        }
    }

    /**
     * Haal API key uit omgevingsvariabele (afhankelijk van endpoint)
     */
    private static String getApiKey() {
        // The environment is read on every call. A missing or blank key is only logged here and
        // returned as is, so each caller decides how to reject it.
        if (isTestEndpoint()) {
            String key = System.getenv("IJSCO_API_KEY_TEST");
            if (key == null || key.trim().isEmpty()) {
                logger.warning("IJSCO_API_KEY_TEST is niet ingesteld voor test endpoint");
            }
            return key;
        } else {
            String key = System.getenv("IJSCO_API_KEY");
            if (key == null || key.trim().isEmpty()) {
                logger.warning("IJSCO_API_KEY is niet ingesteld voor productie endpoint");
            }
            return key;
        }
    }

    /**
     * Check of de API key is geconfigureerd voor het huidige endpoint
     */
    public static boolean isApiKeyConfigured() {
        // Whitespace-only keys count as not configured. getApiKey is called twice, so a missing
        // key logs its warning twice.
        return getApiKey() != null && !getApiKey().trim().isEmpty();
    }

    /**
     * Resultaat van een API registratie call
     */
    public static class RegistrationResult {
        /**
         * On success registrationId is set and errorMessage is null; on failure it is the other
         * way round, and success tells which constructor ran.
         */
        public final String registrationId;
        public final String retrievalCode;
        public final String errorMessage;
        public final boolean success;

        /**
         * registerApp passes null for retrievalCode, so success results carry only the id.
         */
        public RegistrationResult(String registrationId, String retrievalCode) {
            this.registrationId = registrationId;
            this.retrievalCode = retrievalCode;
            this.errorMessage = null;
            this.success = true;
        }

        public RegistrationResult(String errorMessage) {
            this.registrationId = null;
            this.retrievalCode = null;
            this.errorMessage = errorMessage;
            this.success = false;
        }
    }

    /**
     * Resultaat van een claim call
     */
    public static class ClaimResult {
        public final String apiKey;
        public final String errorMessage;
        public final boolean success;

        /**
         * The first argument is the key when success is true and the error text when it is false.
         * errorMessage copies it only in the failure case, while apiKey keeps it in both, so
         * callers check success before using apiKey.
         */
        public ClaimResult(String apiKey, boolean success) {
            this.apiKey = apiKey;
            this.errorMessage = success ? null : apiKey;
            this.success = success;
        }
    }

    /**
     * Registreer de applicatie in de SchaakRating API.
     *
     * @param name Naam van de gebruiker
     * @param email Email van de gebruiker
     * @param appName Naam van de applicatie
     * @param vereniging Naam van de vereniging
     * @return Registratie resultaat met registration ID
     */
    public static RegistrationResult registerApp(String name, String email, String appName, String vereniging) {
        // The client is created first; then the inputs are checked before any traffic, and the
        // first missing or blank field decides the error message.
        initialize();

        if (name == null || name.trim().isEmpty()) {
            return new RegistrationResult("Naam is verplicht");
        }
        if (email == null || email.trim().isEmpty()) {
            return new RegistrationResult("Email is verplicht");
        }
        if (appName == null || appName.trim().isEmpty()) {
            return new RegistrationResult("Applicatienaam is verplicht");
        }
        if (vereniging == null || vereniging.trim().isEmpty()) {
            return new RegistrationResult("Vereniging is verplicht");
        }

        try {
            // Registration sends neither bearer token nor API key, since the key does not exist
            // until it has been claimed.
            String url = baseUrl + ENDPOINT_APPS_REGISTER;
            logger.info("App registreren bij: " + url);

            // Bouw JSON body
            String body = "{\"name\":\"" + escapeJson(name) + "\","
                    + "\"email\":\"" + escapeJson(email) + "\","
                    + "\"app_name\":\"" + escapeJson(appName) + "\","
                    + "\"vereniging\":\"" + escapeJson(vereniging) + "\"}";

            // Uses the 60-second timeout; the body is built by hand with escapeJson on every
            // field.
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .timeout(Duration.ofSeconds(REGISTRATION_TIMEOUT_SECONDS))
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .header(APP_VERSION_HEADER, IJSCOController.getAppVersion())
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();

            HttpResponse<String> response = sendApiRequest(request);

            // Both 200 and 201 count as success; the id is read with the simple string scanner,
            // and a missing id turns the call into a failure.
            if (response.statusCode() == 200 || response.statusCode() == 201) {
                String json = response.body();
                // Extract registration_id
                String registrationId = extractJsonString(json, "registration_id");
                if (registrationId != null) {
                    logger.info("App succesvol geregistreerd. Registration ID: " + registrationId);
                    // retrieval_code zit niet in de response
                    return new RegistrationResult(registrationId, null);
                } else {
                    return new RegistrationResult("Registratie mislukt: ontbrekende registration_id in response");
                }
            } else if (response.statusCode() == 502) {
                logger.warning("Registratie mislukt: API server tijdelijk niet bereikbaar (502 Bad Gateway)");
                // 502 and other 5xx answers produce the same formatted message; the separate
                // branch only changes the log line.
                return new RegistrationResult(formatHttpErrorMessage(response.statusCode(), response.body()));
            } else if (response.statusCode() >= 500) {
                logger.warning("Registratie mislukt: server fout " + response.statusCode());
                return new RegistrationResult(formatHttpErrorMessage(response.statusCode(), response.body()));
            } else {
                // Every remaining status lands here, including 4xx answers and a 426 passed
                // through by handleApiResponse.
                String errorBody = response.body();
                logger.warning("Registratie mislukt - response body: " + errorBody);
                // Foutmelding opbouwen voor alle andere fouten (status 4xx, etc.)
                String errorMsg = formatHttpErrorMessage(response.statusCode(), errorBody);
                return new RegistrationResult(errorMsg);
            }
        } catch (Exception e) {
            // Network errors, timeouts and the upgrade block all become a failure result rather
            // than an exception.
            logger.log(Level.SEVERE, "Fout bij het registreren van de app", e);
            return new RegistrationResult("Fout bij registratie: " + e.getMessage());
        }
    }

    /**
     * Claim de API key met registratie-ID en retrieval code
     *
     * @param registrationId Registratie-ID van de initiële registratie
     * @param retrievalCode Retrieval code
     * @return ClaimResult met API key of foutmelding
     */
    public static ClaimResult claimApiKey(String registrationId, String retrievalCode) {
        // Same shape as registerApp: create the client, check both inputs, then post them without
        // any credential.
        initialize();

        if (registrationId == null || registrationId.trim().isEmpty()) {
            return new ClaimResult("Registration ID is verplicht", false);
        }
        if (retrievalCode == null || retrievalCode.trim().isEmpty()) {
            return new ClaimResult("Retrieval code is verplicht", false);
        }

        try {
            String url = baseUrl + ENDPOINT_APPS_CLAIM;
            logger.info("API key claimen bij: " + url);

            // Bouw JSON body
            String body = "{\"registration_id\":\"" + escapeJson(registrationId) + "\","
                    + "\"retrieval_code\":\"" + escapeJson(retrievalCode) + "\"}";

            // Same headers and 60-second timeout as registration.
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .timeout(Duration.ofSeconds(REGISTRATION_TIMEOUT_SECONDS))
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .header(APP_VERSION_HEADER, IJSCOController.getAppVersion())
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();

            HttpResponse<String> response = sendApiRequest(request);

            if (response.statusCode() == 200 || response.statusCode() == 201) {
                String json = response.body();
                String apiKey = extractJsonString(json, "api_key");

                // An empty api_key counts as a failure, just like a missing one.
                if (apiKey != null && !apiKey.isEmpty()) {
                    logger.info("API key succesvol geclaimd");
                    return new ClaimResult(apiKey, true);
                } else {
                    return new ClaimResult("Claim mislukt: ontbrekende api_key in response", false);
                }
            } else if (response.statusCode() == 502) {
                logger.warning("Claim mislukt: API server tijdelijk niet bereikbaar (502 Bad Gateway)");
                return new ClaimResult(formatHttpErrorMessage(response.statusCode(), response.body()), false);
            } else if (response.statusCode() >= 500) {
                logger.warning("Claim mislukt: server fout " + response.statusCode());
                return new ClaimResult(formatHttpErrorMessage(response.statusCode(), response.body()), false);
            } else {
                // Log de volledige response body voor debugging
                String errorBody = response.body();
                logger.warning("Claim mislukt - HTTP status: " + response.statusCode() + ", response body: " + errorBody);
                // Parse JSON error response
                String errorMsg = formatHttpErrorMessage(response.statusCode(), errorBody);
                logger.warning("Claim mislukt: " + errorMsg);
                return new ClaimResult(errorMsg, false);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Fout bij het claimen van de API key", e);
            return new ClaimResult("Fout bij claim: " + e.getMessage(), false);
        }
    }

    /**
     * Extract string value from JSON by key
     */
    private static String extractJsonString(String json, String key) {
        // The first occurrence of the quoted key anywhere in the text is used, so a key inside a
        // nested object that appears earlier is found before a top-level one. Example: {"status":
        // "klaar"} gives klaar.
        String search = "\"" + key + "\"";
        int idx = json.indexOf(search);
        if (idx < 0) return null;

        int colonIdx = json.indexOf(":", idx + search.length());
        if (colonIdx < 0) return null;

        // The value is the text between the next two double quotes after the colon; when no quote
        // follows, the result is null.
        int quoteStart = json.indexOf("\"", colonIdx + 1);
        if (quoteStart < 0) return null;

        int quoteEnd = json.indexOf("\"", quoteStart + 1);
        if (quoteEnd < 0) return null;

        return json.substring(quoteStart + 1, quoteEnd);
    }

    /**
     * Escape JSON string values (basic escaping voor quotes en backslashes)
     */
    private static String escapeJson(String value) {
        // Null becomes an empty string, so a missing name is sent as "". Backslashes are doubled
        // first, so the backslashes added for quotes and for newline, carriage return and tab are
        // not doubled again.
        if (value == null) return "";
        return value.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }

    private static String toApiGeslacht(String geslacht) {
        // Maps to the three codes the participant list uses: M, F or O. Case is ignored, so "v",
        // "V" and "f" all give F; null, empty or any other value gives O.
        if (geslacht == null || geslacht.isEmpty()) {
            return "O";
        }
        return switch (geslacht.toUpperCase()) {
            case "M" -> "M";
            case "V", "F" -> "F";
            default -> "O";
        };
    }

    private static String extractValidationErrors(String json) {
        // Parses with Gson. A list under "errors" or, failing that, "detail" yields one entry per
        // object with an optional field path and message; an object under those keys is read as
        // field name to message. Example: {"detail":[{"loc":["body","naam"],"msg":"verplicht"}]}
        // gives "Ongeldig verzoek: naam: verplicht".
        if (json == null || json.isBlank()) {
            return null;
        }
        try {
            JsonElement root = JsonParser.parseString(json);
            // A top-level array or primitive has no error keys, so it gives null.
            if (!root.isJsonObject()) {
                return null;
            }
            JsonObject response = root.getAsJsonObject();
            JsonElement errors = response.get("errors");
            if (errors == null) {
                // "detail" is only consulted when "errors" is absent; a plain string detail is
                // neither array nor object, so it adds nothing here and the caller falls back to
                // its key search.
                errors = response.get("detail");
            }
            if (errors == null) {
                return null;
            }

            // The result starts with a fixed prefix, and its length is compared against the prefix
            // later to see whether anything was added.
            StringBuilder result = new StringBuilder("Ongeldig verzoek: ");
            if (errors.isJsonArray()) {
                for (JsonElement error : errors.getAsJsonArray()) {
                    if (!error.isJsonObject()) {
                        continue;
                    }
                    JsonObject errorObject = error.getAsJsonObject();
                    appendValidationError(result, validationField(errorObject.get("loc")),
                            validationMessage(errorObject));
                }
            } else if (errors.isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : errors.getAsJsonObject().entrySet()) {
                    appendValidationError(result, entry.getKey(), validationMessage(entry.getValue()));
                }
            }
            // If nothing was appended, null is returned instead of the bare prefix, so
            // extractHttpErrorDetail goes on to the generic keys.
            return result.length() > "Ongeldig verzoek: ".length() ? result.toString() : null;
        } catch (RuntimeException e) {
            // Malformed JSON and unexpected element types make Gson throw runtime exceptions,
            // which are treated as having no validation detail.
            return null;
        }
    }

    private static String validationField(JsonElement location) {
        // Builds a dotted path from the loc array, dropping leading location markers. Example:
        // ["body","spelers",0,"naam"] becomes "spelers.0.naam"; a loc of only ["body"] gives null.
        if (location == null || !location.isJsonArray()) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        for (JsonElement part : location.getAsJsonArray()) {
            // Objects and arrays inside loc are skipped; numbers are kept as their text.
            if (!part.isJsonPrimitive()) {
                continue;
            }
            String value = part.getAsString();
            // Markers are dropped only while no part has been kept, so "body" later in the path
            // stays.
            if (parts.isEmpty() && Set.of("body", "query", "path", "header", "cookie").contains(value)) {
                continue;
            }
            parts.add(value);
        }
        return parts.isEmpty() ? null : String.join(".", parts);
    }

    private static String validationMessage(JsonElement error) {
        // Works recursively: a primitive is returned as text, an array is joined with ", " after
        // dropping blank parts, and an object uses the first of msg, message or detail that it
        // has.
        if (error == null) {
            return null;
        }
        if (error.isJsonPrimitive()) {
            return error.getAsString();
        }
        if (error.isJsonArray()) {
            List<String> messages = new ArrayList<>();
            for (JsonElement item : error.getAsJsonArray()) {
                String message = validationMessage(item);
                if (message != null && !message.isBlank()) {
                    messages.add(message);
                }
            }
            return messages.isEmpty() ? null : String.join(", ", messages);
        }
        if (error.isJsonObject()) {
            JsonObject errorObject = error.getAsJsonObject();
            // Only the first of these keys that is present is followed, even if its value gives
            // null.
            for (String key : new String[]{"msg", "message", "detail"}) {
                if (errorObject.has(key)) {
                    return validationMessage(errorObject.get(key));
                }
            }
        }
        return null;
    }

    private static void appendValidationError(StringBuilder result, String field, String message) {
        // Entries without a message are dropped entirely, even when a field path is known.
        if (message == null || message.isBlank()) {
            return;
        }
        // Entries after the first are separated by "; "; the test compares the length with the
        // prefix to see whether one was already written.
        if (result.length() > "Ongeldig verzoek: ".length()) {
            result.append("; ");
        }
        if (field != null && !field.isBlank()) {
            result.append(field).append(": ");
        }
        result.append(message);
    }

    /**
     * Authenticeer bij de API en haal Bearer token op
     */
    public static boolean authenticate() {
        // Each call sends a fresh token request, even when a valid token is cached; ensureToken is
        // what avoids needless calls. A missing key fails at once without any traffic.
        String apiKey = getApiKey();
        if (apiKey == null || apiKey.trim().isEmpty()) {
            logger.severe("IJSCO_API_KEY omgevingsvariabele is niet ingesteld");
            return false;
        }

        initialize();

        try {
            String url = baseUrl + ENDPOINT_AUTH_TOKEN;
            logger.info("Token ophalen van: " + url + " (API key length: " + apiKey.length() + ")");
            // The key goes in the X-App-Key header and the POST body is empty; the answer carries
            // the token and its lifetime.
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .timeout(Duration.ofSeconds(PLAYER_TIMEOUT_SECONDS))
                    .header("X-App-Key", apiKey)
                    .header("Accept", "application/json")
                    .header(APP_VERSION_HEADER, IJSCOController.getAppVersion())
                    .POST(HttpRequest.BodyPublishers.noBody())
                    .build();

            // Eén poging, geen retry
            HttpResponse<String> response = sendApiRequest(request);

            // Only 200 is success: parseTokenResponse stores the token and expiry, the API is
            // marked reachable and a stored rate-limit text is cleared.
            if (response.statusCode() == 200) {
                String json = response.body();
                parseTokenResponse(json);
                markApiReachable();
                clearLastHttpErrorMessage();
                return true;
            } else if (response.statusCode() == 429) {
                // Rate limit bereikt - geen API issue, gewoon te snel
                String errorMsg = formatHttpErrorMessage(response.statusCode(), response.body());
                // Storing the text makes getHealthStatus report rate_limited until a later success
                // clears it; reachability is left alone because the server did answer.
                lastHttpErrorMessage = errorMsg;
                logger.warning("API rate limit bereikt bij authenticatie: " + errorMsg);
                return false;
            } else if (response.statusCode() >= 500) {
                // Server fout - API niet bereikbaar
                markApiUnreachable();
                // Only 5xx marks the API unreachable; a 4xx answer shows the server is up and only
                // the credentials are at fault.
                logger.warning("API server niet bereikbaar bij authenticatie: HTTP " + response.statusCode());
                return false;
            } else {
                // Andere fout (b.v. 401 Unauthorized, 403 Forbidden)
                String errorBody = response.body();
                logger.warning("API retournde status " + response.statusCode() + " bij authenticatie, response body: " + errorBody);
                // The detail or message text is only logged; the caller gets just false.
                String errorMsg = extractJsonString(errorBody, "detail");
                if (errorMsg == null) {
                    errorMsg = extractJsonString(errorBody, "message");
                }
                if (errorMsg != null) {
                    logger.warning("Authenticatie foutmelding: " + errorMsg);
                }
                return false;
            }
        } catch (Exception e) {
            // Network failures and the upgrade block return false without changing reachability.
            logger.log(Level.SEVERE, "Fout bij het ophalen van het token", e);
            return false;
        }
    }

    /**
     * Parse token response en sla token op met expiry
     */
    static void parseTokenResponse(String json) {
        // Parse access_token
        int tokenIdx = json.indexOf("\"access_token\"");
        // The token is the text between the first two double quotes after the key; the offset 14
        // is the length of the quoted key "access_token", so the colon and any spaces are skipped
        // by the quote search.
        if (tokenIdx >= 0) {
            int quoteStart = json.indexOf("\"", tokenIdx + 14);
            if (quoteStart >= 0) {
                int quoteEnd = json.indexOf("\"", quoteStart + 1);
                if (quoteEnd > quoteStart) {
                    cachedToken = json.substring(quoteStart + 1, quoteEnd);
                    logger.info("Bearer token succesvol opgehaald");
                }
            }
        }

        // Parse expires_in (in seconden)
        int expiresIdx = json.indexOf("\"expires_in\"");
        // expires_in is a number, so its text ends at the next comma or, when none follows, at the
        // next closing brace; the offset 12 skips the quoted key.
        if (expiresIdx >= 0) {
            int colonIdx = json.indexOf(":", expiresIdx + 12);
            if (colonIdx >= 0) {
                // Zoek naar een komma of closing brace
                int commaIdx = json.indexOf(",", colonIdx + 1);
                String expiresStr;
                // Example: in {"access_token":"abc","expires_in":3600} no comma follows the colon,
                // so the brace branch takes " 3600", which trims to 3600; with expires_in first,
                // the comma branch is used.
                if (commaIdx > colonIdx) {
                    expiresStr = json.substring(colonIdx + 1, commaIdx).trim();
                } else {
                    // Geen komma gevonden, zoek naar closing brace
                    int braceIdx = json.indexOf("}", colonIdx + 1);
                    expiresStr = json.substring(colonIdx + 1, braceIdx).trim();
                }
                try {
                    // Expiry is counted from the moment the response is parsed. An unparsable
                    // value falls back to one hour; a body without expires_in leaves tokenExpiry
                    // as it was.
                    long expiresIn = Long.parseLong(expiresStr);
                    tokenExpiry = Instant.now().plusSeconds(expiresIn);
                    logger.info("Token verloopt over " + expiresIn + " seconden");
                } catch (NumberFormatException e) {
                    logger.warning("Kon expires_in niet parsen: " + expiresStr);
                    // Standaard: token is 1 uur geldig
                    tokenExpiry = Instant.now().plusSeconds(3600);
                }
            }
        }
    }

    /**
     * Haal het gecachte token op
     */
    public static String getToken() {
        return cachedToken;
    }

    /**
     * Controleer of het token nog geldig is
     */
    public static boolean isTokenValid() {
        // No token means invalid; a token whose expiry is unknown is treated as valid.
        if (cachedToken == null) {
            return false;
        }
        // The check uses only the stored instant, so a token is used right up to its exact expiry
        // time.
        if (tokenExpiry != null && Instant.now().isAfter(tokenExpiry)) {
            logger.info("Token is verlopen, vernieuwing nodig");
            return false;
        }
        return true;
    }

    /**
     * Zorg ervoor dat we een geldig token hebben
     */
    private static boolean ensureToken() {
        // A valid cached token means no network call; otherwise authenticate runs once and its
        // result decides.
        if (isTokenValid()) {
            return true;
        }
        return authenticate();
    }

    /**
     * Bouw een geauthenticeerde request
     */
    private static HttpRequest.Builder buildAuthenticatedRequest() {
        // Each request gets the 15-second timeout, JSON Accept and the app version header; callers
        // add the URI and method.
        HttpRequest.Builder builder = HttpRequest.newBuilder()
                .timeout(Duration.ofSeconds(PLAYER_TIMEOUT_SECONDS))
                .header("Accept", "application/json")
                .header(APP_VERSION_HEADER, IJSCOController.getAppVersion());

        // Without a token the request goes out without Authorization instead of failing here;
        // callers run ensureToken before using this.
        if (cachedToken != null) {
            builder.header("Authorization", "Bearer " + cachedToken);
        }

        return builder;
    }

    /**
     * Haal de volledige spelerslijst op van de API
     * Dit roept /v1/players aan met query parameters: include=anonymous&active=false
     * Retourneert een lege lijst bij fouten
     */
    public static Spelers fetchPlayerList() {
        // Every failure path returns this same empty list, so an empty result and an error can
        // only be told apart through isApiReachable.
        Spelers spelers = new Spelers();

        // Controleer / vernieuw token indien nodig
        if (!ensureToken()) {
            // A failed authentication counts as unreachable here, while authenticate itself only
            // marks unreachable on a 5xx answer.
            logger.severe("Kan spelerslijst niet ophalen: geen geldig token");
            markApiUnreachable();
            return spelers;
        }

        try {
            // The query asks for anonymous and inactive players as well; the body may be a bare
            // array or an object that wraps it, which parsePlayerList handles.
            String url = baseUrl + ENDPOINT_PLAYERS + "?include=anonymous&active=false";
            logger.info("Spelerslijst ophalen van: " + url);

            HttpRequest request = buildAuthenticatedRequest()
                    .uri(URI.create(url))
                    .GET()
                    .build();

            HttpResponse<String> response = sendApiRequest(request);

            if (response.statusCode() == 200) {
                String json = response.body();
                parsePlayerList(json, spelers);
                markApiReachable();
            } else if (response.statusCode() == 401) {
                // Token is misschien verlopen, probeer opnieuw te authenticeren
                logger.warning("Token verlopen, probeer opnieuw te authenticeren");
                // On 401 the token is dropped and fetched again, then the request is rebuilt so it
                // carries the new Authorization header; only one retry is made.
                resetToken();
                if (ensureToken()) {
                    // Probeer opnieuw met het nieuwe token
                    request = buildAuthenticatedRequest()
                            .uri(URI.create(url))
                            .GET()
                            .build();
                    response = sendApiRequest(request);
                    if (response.statusCode() == 200) {
                        parsePlayerList(response.body(), spelers);
                        markApiReachable();
                    } else {
                        // A non-200 answer to the retry, of any status, marks the API unreachable.
                        markApiUnreachable();
                    }
                } else {
                    markApiUnreachable();
                }
            } else {
                // Any other first status, including 4xx, also counts as unreachable here.
                logger.warning("API retournde status " + response.statusCode() + " bij spelerslijst");
                markApiUnreachable();
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Fout bij het ophalen van de spelerslijst", e);
            markApiUnreachable();
        }

        logger.info("Spelerslijst: " + spelers.size() + " spelers opgehaald");
        return spelers;
    }

    /**
     * Parse JSON array van spelers
     * Spelers met een KNSB nummer onder 100000 worden uitgesloten
     */
    static void parsePlayerList(String json, Spelers spelers) {
        // Eerst proberen we de "players" key te vinden voor paginated responses
        String trimmed = json.trim();
        // Looks for the player array inside a wrapping object, preferring "players" over "data";
        // if neither is found, the whole text is scanned. Players with a number below 100000 are
        // not added.
        String arrayJson = null;

        // Check of het een object is met "players" key
        if (trimmed.startsWith("{")) {
            int playersIdx = trimmed.indexOf("\"players\"");
            if (playersIdx >= 0) {
                // Zoek de start van de array na "players":
                int colonIdx = trimmed.indexOf(":", playersIdx + 9); // +9 voor "\"players\""
                if (colonIdx >= 0) {
                    // The first "[" after the colon opens the array; findMatchingBracket counts
                    // nested brackets, so inner arrays do not end it early. The offset 9 skips the
                    // quoted key "players".
                    int arrayStart = trimmed.indexOf("[", colonIdx);
                    if (arrayStart >= 0) {
                        // Vind de arraysluiting op de juiste positie (tellende brackets)
                        int arrayEnd = findMatchingBracket(trimmed, arrayStart);
                        if (arrayEnd > arrayStart) {
                            arrayJson = trimmed.substring(arrayStart, arrayEnd + 1);
                        }
                    }
                }
            }

            // Ook ondersteunen we de "data" wrapper als alternatief
            if (arrayJson == null) {
                // Only tried when "players" produced no array; the offset 6 skips the quoted key
                // "data".
                int dataIdx = trimmed.indexOf("\"data\"");
                if (dataIdx >= 0) {
                    int colonIdx = trimmed.indexOf(":", dataIdx + 6); // +6 voor "\"data\""
                    if (colonIdx >= 0) {
                        int arrayStart = trimmed.indexOf("[", colonIdx);
                        if (arrayStart >= 0) {
                            int arrayEnd = findMatchingBracket(trimmed, arrayStart);
                            if (arrayEnd > arrayStart) {
                                arrayJson = trimmed.substring(arrayStart, arrayEnd + 1);
                            }
                        }
                    }
                }
            }
        }

        // Als we de array hebben, gebruik die, anders de originele json
        String contentToParse = (arrayJson != null) ? arrayJson : json;

        // Parse individuele speler objecten
        int pos = 0;
        // Each top-level "{" starts one player; findMatchingBrace steps over nested objects, and
        // scanning resumes after the closing brace. Example: [{"knsb_id":123456},{"knsb_id":42}]
        // yields one player, because 42 is below the threshold.
        while (pos < contentToParse.length()) {
            int objStart = contentToParse.indexOf("{", pos);
            if (objStart < 0) break;

            // An object whose braces never close stops the scan; the players read so far stay in
            // the list.
            int objEnd = findMatchingBrace(contentToParse, objStart);
            if (objEnd < 0) break;

            String obj = contentToParse.substring(objStart, objEnd + 1);
            Speler speler = parsePlayerObject(obj);
            // parsePlayerObject always returns an object, so the number threshold is what filters;
            // objects without a number of at least 100000 are left out.
            if (speler != null && speler.getKnsbnummer() >= 100000) {
                // Alleen spelers met een geldig KNSB nummer toevoegen
                // (KNSB nummers beginnen bij 100000)
                spelers.add(speler);
            }

            pos = objEnd + 1;
        }
    }

    /**
     * Haal gedetailleerde spelergegevens op op basis van KNSB nummer
     * Dit roept /v1/players/{knsb_nummer}?type=<ratingType> aan om de rating te krijgen voor het geselecteerde type
     * Implementeert rate limiting en registreert opgehaalde nummers
     */
    public static Speler fetchPlayerDetails(int knsbId) {
        // Controleer geldigheid KNSB nummer
        if (knsbId < 100000) {
            // Numbers below 100000 are rejected before any token or network work.
            logger.warning("Ongeldig KNSB nummer: " + knsbId + " (onder de KNSB drempel van 100000)");
            return null;
        }

        // Controleer / vernieuw token
        if (!ensureToken()) {
            logger.severe("Kan spelerdetails niet ophalen: geen geldig token");
            markApiUnreachable();
            return null;
        }

        // Rate limiting
        if (delayMs > 0) {
            try {
                // Sleeps once per call before the first attempt. An interrupt restores the
                // interrupt flag and returns null, so the caller sees a plain failure.
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                logger.warning("API onderbroken tijdens rate limiting wait");
                return null;
            }
        }

        // Probeer opnieuw als het ophalen mislukt
        Speler speler = null;
        // attempt runs from 0 to MAX_RETRIES, so with the value 1 there are at most two attempts,
        // the second after a fixed one-second pause. Each attempt may itself try every rating
        // type.
        for (int attempt = 0; attempt <= MAX_RETRIES; attempt++) {
            if (attempt > 0) {
                logger.info("Retry poging " + attempt + " voor speler " + knsbId);
                try {
                    Thread.sleep(1000); // Korte wachttijd bij retry
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            speler = tryFetchPlayerDetails(knsbId);
            if (speler != null) {
                break;
            }
        }

        // Only success records the number, so isAlreadyFetched stays false for a player that
        // failed and the next enrichment tries again.
        if (speler != null) {
            // Sla KNSB nummer op als succesvol verrijkt
            fetchedNumbers.add(knsbId);
            markApiReachable();
        } else {
            // A player that no rating type returns is treated the same as a network failure,
            // because null carries no reason; both mark the API unreachable.
            markApiUnreachable();
        }

        return speler;
    }

    /**
     * Probeer speler details op te halen met een specifiek rating type
     */
    private static Speler tryFetchPlayerDetailsWithType(int knsbId, RatingType type) {
        try {
            // The rating type goes in the query string through getApiValue; the number is appended
            // to the players path.
            String url = baseUrl + ENDPOINT_PLAYER_DETAILS + knsbId + "?type=" + type.getApiValue();
            logger.info("Spelerdetails ophalen van: " + url);

            HttpRequest request = buildAuthenticatedRequest()
                    .uri(URI.create(url))
                    .GET()
                    .build();

            HttpResponse<String> response = sendApiRequest(request);

            // On 200 the details are parsed and then completed in place by a second call to the
            // rating endpoint; if that second call fails, the first result is still returned.
            if (response.statusCode() == 200) {
                // Parse de rating response
                Speler speler = parsePlayerDetailsResponse(response.body());

                // Als we een geldige speler hebben, haal dan ook aanvullende gegevens op uit het beveiligde endpoint
                if (speler != null) {
                    tryFetchSecurePlayer(knsbId, speler);
                }

                return speler;
            } else if (response.statusCode() == 401) {
                // Token is misschien verlopen
                logger.warning("Token verlopen bij spelerdetails, vernieuw...");
                // Same single retry as fetchPlayerList: drop the token, authenticate again and
                // rebuild the request so it carries the new header.
                resetToken();
                if (ensureToken()) {
                    // Probeer opnieuw
                    request = buildAuthenticatedRequest()
                            .uri(URI.create(url))
                            .GET()
                            .build();
                    response = sendApiRequest(request);
                    if (response.statusCode() == 200) {
                        Speler speler = parsePlayerDetailsResponse(response.body());
                        if (speler != null) {
                            tryFetchSecurePlayer(knsbId, speler);
                        }
                        return speler;
                    }
                }
                // A failed retry gives null, so tryFetchPlayerDetails moves on to the next rating
                // type.
                return null;
            } else if (response.statusCode() == 429) {
                // Rate limit bereikt - geen API issue, gewoon te snel
                String errorMsg = formatHttpErrorMessage(response.statusCode(), response.body());
                // Storing the text lets getHealthStatus report rate_limited; returning null still
                // sends the caller on to the next type.
                lastHttpErrorMessage = errorMsg;
                logger.warning("API rate limit bereikt voor speler " + knsbId + ": " + errorMsg);
                return null;
            } else {
                // Speler niet gevonden met dit type
                logger.fine("API retournde status " + response.statusCode() + " voor speler " + knsbId + " met type " + type.getApiValue());
                // Other statuses, such as a player with no rating of this type, are logged at FINE
                // only, since falling back to another type is expected.
                return null;
            }
        } catch (Exception e) {
            // Exceptions, including the upgrade block, are logged at FINE and treated as not
            // found.
            logger.log(Level.FINE, "Fout bij ophalen van details voor speler " + knsbId + " met type " + type.getApiValue(), e);
            return null;
        }
    }

    /**
     * Interne methode om speler details op te halen
     * Probeert eerst het geselecteerde rating type, dan fallback naar andere types
     */
    private static Speler tryFetchPlayerDetails(int knsbId) {
        // Eerst proberen met het geselecteerde rating type
        Speler speler = tryFetchPlayerDetailsWithType(knsbId, ratingType);
        // The selected type is tried first, then every other RatingType in declaration order, at
        // most one request per type; the first player found is returned.
        if (speler != null) {
            return speler;
        }

        // Fallback: probeer alle andere rating types
        for (RatingType fallbackType : RatingType.values()) {
            // The selected type is skipped here so it is not requested twice.
            if (fallbackType != ratingType) {
                logger.info("Speler " + knsbId + " niet gevonden met " + ratingType.getApiValue() + ", probeer " + fallbackType.getApiValue());
                speler = tryFetchPlayerDetailsWithType(knsbId, fallbackType);
                if (speler != null) {
                    logger.info("Speler " + knsbId + " gevonden met " + fallbackType.getApiValue());
                    return speler;
                }
            }
        }

        logger.warning("Speler " + knsbId + " niet gevonden met enig rating type");
        return null;
    }

    /**
     * Haal aanvullende informatie op van het beveiligde /v1/rating endpoint
     * Dit haalt geboortejaar, naam, geslacht en clubs informatie op
     */
    private static void tryFetchSecurePlayer(int knsbId, Speler speler) {
        // Delegates without a type, so the rating endpoint is called without a type parameter.
        tryFetchSecurePlayer(knsbId, speler, null);
    }

    /**
     * Haal aanvullende informatie op van het beveiligde /v1/rating endpoint
     * Dit haalt geboortejaar, naam, geslacht en clubs informatie op
     * @param type Optionele rating type (null = geen type parameter)
     */
    private static void tryFetchSecurePlayer(int knsbId, Speler speler, RatingType type) {
        // Controleer geldig token
        if (cachedToken == null) {
            // Without a cached token this extra lookup is skipped silently; it never calls
            // ensureToken itself.
            return;
        }

        try {
            // The player number is appended to the rating path; a non-null type adds ?type= with
            // its API value.
            String url = baseUrl + ENDPOINT_V1_RATING + knsbId;
            
            // Voeg query parameter toe als type is opgegeven
            if (type != null) {
                url = url + "?type=" + type.getApiValue();
            }
            
            logger.fine("Speler info ophalen van: " + url);

            // Built directly rather than through buildAuthenticatedRequest, with the same timeout
            // and headers.
            HttpRequest.Builder builder = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .timeout(Duration.ofSeconds(PLAYER_TIMEOUT_SECONDS))
                    .header("Authorization", "Bearer " + cachedToken)
                    .header("Accept", "application/json")
                    .header(APP_VERSION_HEADER, IJSCOController.getAppVersion())
                    .GET();

            HttpRequest request = builder.build();

            HttpResponse<String> response = sendApiRequest(request);

            // Non-200 answers are ignored; the player keeps the values from the details response.
            if (response.statusCode() == 200) {
                parseSecurePlayerResponse(speler, response.body());
            }
        } catch (Exception e) {
            // Errors are logged at FINE and swallowed, so this step can only add data and never
            // makes the lookup fail.
            logger.log(Level.FINE, "Fout bij speler info voor speler " + knsbId, e);
        }
    }

    /**
     * Parse API response van /v1/players/{knsb_id}
     * Bevat knsb_id, naam, geboortejaar, geslacht, rating en clubs
     */
    static Speler parsePlayerDetailsResponse(String json) {
        // Each field is located by the first occurrence of its quoted key in the body; a field
        // that is absent leaves the new Speler untouched.
        Speler speler = new Speler();

        // Parse knsb_id
        int idx = json.indexOf("\"knsb_id\"");
        if (idx >= 0) {
            // The offset 9 is the length of the quoted key "knsb_id"; the number starts after the
            // colon.
            int colon = json.indexOf(":", idx + 9);
            if (colon >= 0) {
                String val = extractNumber(json, colon + 1);
                if (val != null) {
                    // extractNumber returns only digits and minus signs. A value too large for int
                    // makes parseInt throw, which tryFetchPlayerDetailsWithType catches and treats
                    // as not found.
                    speler.setKnsbnummer(Integer.parseInt(val));
                }
            }
        }

        // Parse structured naam velden
        String firstName = null;
        String prefix = null;
        String lastName = null;

        idx = json.indexOf("\"first_name\"");
        if (idx >= 0) {
            // The offset 12 is the length of the quoted key "first_name"; extractString then finds
            // the colon itself and returns null for a null literal.
            firstName = extractString(json, idx + 12);
        }

        idx = json.indexOf("\"prefix\"");
        if (idx >= 0) {
            prefix = extractString(json, idx + 8);
        }

        idx = json.indexOf("\"last_name\"");
        if (idx >= 0) {
            lastName = extractString(json, idx + 11);
        }

        // The name is set as soon as any part is present; missing parts are passed as null.
        if (firstName != null || prefix != null || lastName != null) {
            speler.setNaamKNSBStructured(firstName, prefix, lastName);
        }

        // Parse geboortejaar
        idx = json.indexOf("\"birth_year\"");
        if (idx >= 0) {
            int colon = json.indexOf(":", idx + 12);
            if (colon >= 0) {
                String val = extractNumber(json, colon + 1);
                if (val != null) {
                    speler.setGeboortejaar(Integer.parseInt(val));
                }
            }
        }

        // Parse geslacht
        idx = json.indexOf("\"gender\"");
        if (idx >= 0) {
            String val = extractString(json, idx + 8);
            if (val != null && !val.isEmpty()) {
                speler.setGeslacht(val);
            }
        }

        // Parse rating: een object met "rating" veld of direct een getal
        idx = json.indexOf("\"rating\"");
        // rating may be an object with its own "rating" field or a plain number. Object example:
        // "rating": {"rating": 1789, "games": 68} gives 1789.
        if (idx >= 0) {
            int colon = json.indexOf(":", idx + 8);
            if (colon >= 0) {
                // Whitespace after the colon is skipped only for this test; extractNumber skips it
                // again by itself.
                String afterColon = json.substring(colon + 1).trim();
                if (afterColon.startsWith("{")) {
                    // The brace search starts just after the colon; leading whitespace does not
                    // change the depth, so the first "{" opens the count.
                    int objEnd = findMatchingBrace(json, colon + 1);
                    if (objEnd > colon) {
                        String ratingObj = json.substring(colon + 1, objEnd + 1);
                        int ratingVal = extractRatingFromObject(ratingObj);
                        // In object form a zero or negative rating is not stored, whereas the
                        // plain-number branch stores any value it parses.
                        if (ratingVal > 0) {
                            speler.setRatingKNSB(ratingVal);
                        }
                    }
                } else {
                    String val = extractNumber(json, colon + 1);
                    if (val != null) {
                        speler.setRatingKNSB(Integer.parseInt(val));
                    }
                }
            }
        }

        // Parse clubs
        idx = json.indexOf("\"clubs\"");
        if (idx >= 0) {
            // Each valid club name is passed to setVereniging in list order; names that are blank
            // or over 100 characters are skipped.
            List<String> verenigingen = extractClubsFromSecure(json, idx);
            for (String vereniging : verenigingen) {
                if (isValidVereniging(vereniging)) {
                    speler.setVereniging(vereniging);
                }
            }
        }

        return speler;
    }

    /**
     * Parse API response van /v1/rating endpoint
     * Deze bevat geboortejaar, naam, geslacht en clubs informatie
     */
    static void parseSecurePlayerResponse(Speler speler, String json) {
        // Parse geboortejaar
        int idx = json.indexOf("\"birth_year\"");
        // Applies the rating endpoint's fields to a player that parsePlayerDetailsResponse already
        // filled; each setter runs whenever its value is present, whatever the player held before.
        if (idx >= 0) {
            int colon = json.indexOf(":", idx + 12);
            if (colon >= 0) {
                String val = extractNumber(json, colon + 1);
                if (val != null) {
                    speler.setGeboortejaar(Integer.parseInt(val));
                }
            }
        }

        // Parse naamgegevens uit beveiligd endpoint;
        // de naam wordt alleen gezet als er naamvelden aanwezig zijn
        String firstName = null;
        String prefix = null;
        String lastName = null;
        // The name parts are read in a different order than in the details parser, but each one is
        // found independently, so the order has no effect.
        idx = json.indexOf("\"first_name\"");
        if (idx >= 0) {
            firstName = extractString(json, idx + 12);
        }
        idx = json.indexOf("\"last_name\"");
        if (idx >= 0) {
            lastName = extractString(json, idx + 11);
        }
        idx = json.indexOf("\"prefix\"");
        if (idx >= 0) {
            prefix = extractString(json, idx + 8);
        }

        if (firstName != null || prefix != null || lastName != null) {
            speler.setNaamKNSBStructured(firstName, prefix, lastName);
        }

        // Parse geslacht als dit beschikbaar is in de response
        idx = json.indexOf("\"gender\"");
        if (idx >= 0) {
            String val = extractString(json, idx + 8);
            if (val != null && !val.isEmpty()) {
                speler.setGeslacht(val);
            }
        } else {
            // Probeer ook "geslacht" als alternatieve sleutel
            idx = json.indexOf("\"geslacht\"");
            if (idx >= 0) {
                String val = extractString(json, idx + 10);
                if (val != null && !val.isEmpty()) {
                    speler.setGeslacht(val);
                }
            }
        }

        // Parse clubs als dit beschikbaar is (overschrijf reguliere clubs)
        idx = json.indexOf("\"clubs\"");
        // Clubs from this response are passed to setVereniging after those from the details
        // response, in list order.
        if (idx >= 0) {
            List<String> verenigingen = extractClubsFromSecure(json, idx);
            for (String vereniging : verenigingen) {
                if (isValidVereniging(vereniging)) {
                    speler.setVereniging(vereniging);
                }
            }
        }
    }

    /**
     * Parse een speler object van de API response
     * De API retourneert:
     * - knsb_id -> knsbnummer
     * - first_name, prefix, last_name -> naamKNSB (structured naam)
     *
     * Note: Geboortejaar, geslacht, rating en vereniging zijn niet beschikbaar in de players endpoint
     * en moeten worden opgehaald via fetchPlayerDetails()
     */
    static Speler parsePlayerObject(String json) {
        // Reads only the player number and the name parts, which is what list and search entries
        // carry.
        Speler speler = new Speler();

        // Parse knsb_id (kan aanwezig zijn)
        int idx = json.indexOf("\"knsb_id\"");
        if (idx >= 0) {
            int colon = json.indexOf(":", idx + 9);
            if (colon >= 0) {
                String val = extractNumber(json, colon + 1);
                if (val != null) {
                    speler.setKnsbnummer(Integer.parseInt(val));
                }
            }
        }

        // Parse structured naam velden (indien aanwezig)
        // De API retourneert first_name, prefix, last_name als aparte velden
        String firstName = null;
        String prefix = null;
        String lastName = null;

        idx = json.indexOf("\"first_name\"");
        if (idx >= 0) {
            firstName = extractString(json, idx + 12);
        }

        idx = json.indexOf("\"prefix\"");
        if (idx >= 0) {
            prefix = extractString(json, idx + 8);
        }

        idx = json.indexOf("\"last_name\"");
        if (idx >= 0) {
            lastName = extractString(json, idx + 11);
        }

        // Combineer tot KNSB naam
        if (firstName != null || prefix != null || lastName != null) {
            speler.setNaamKNSBStructured(firstName, prefix, lastName);
        }

        return speler;
    }

    /**
     * Verrijk een enkele speler met aanvullende gegevens (vult ontbrekende waarden aan)
     * Dit roept de /v1/players/{knsb_nummer} endpoint aan
     * Implementeert:
     * - Rate limiting tussen calls
     * - Duplicaat detectie (slaat spelers over die al zijn opgehaald)
     *
     * Retourneert true als succesvol of al opgehaald, false bij fout
     */
    public static boolean enrichPlayer(Speler speler) {
        // A null player or a number below 100000 fails without any request.
        if (speler == null || speler.getKnsbnummer() < 100000) {
            return false;
        }

        // Check duplicaat
        if (fetchedNumbers.contains(speler.getKnsbnummer())) {
            // A number already in fetchedNumbers counts as success without a request, even if this
            // particular Speler object was never merged.
            logger.info("Speler " + speler.getKnsbnummer() + " is al opgehaald - overslaan");
            return true; // Al opgehaald telt als succes
        }

        // Rate limiting: wacht voor deze call
        if (delayMs > 0) {
            try {
                // An interrupt during the delay restores the flag and returns false before any
                // request.
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                logger.warning("API onderbroken tijdens rate limiting wait");
                return false;
            }
        }

        // fetchPlayerDetails applies its own delay as well and adds the number to fetchedNumbers
        // when it succeeds.
        Speler details = fetchPlayerDetails(speler.getKnsbnummer());
        // The merge only fills gaps; values already on the player are kept, see
        // mergePlayerDetails.
        if (details != null) {
            // Voeg details-velden toe aan bestaande speler; alleen ontbrekende velden worden aangevuld
            mergePlayerDetails(speler, details);
            // Sla KNSB nummer op als succesvol verrijkt om duplicaten in de toekomst te voorkomen
            fetchedNumbers.add(speler.getKnsbnummer());
            return true;
        }

        return false;
    }

    /**
     * Verrijk meerdere spelers in een batch
     * Implementeert:
     * - Bearer token authenticatie
     * - Rate limiting tussen calls
     * - Duplicaat detectie
     */
    public static void enrichPlayersBatch(Spelers spelers) {
        // A null or empty list returns at once, without authenticating.
        if (spelers == null || spelers.isEmpty()) {
            logger.info("Geen spelers om te verrijken");
            return;
        }

        // Zorg dat we een geldig token hebben
        if (!ensureToken()) {
            // Without a token nothing is enriched; the method has no return value, so the failure
            // shows only in the log.
            logger.severe("Kan spelers niet verrijken: geen geldig token");
            return;
        }

        int total = 0;
        int success = 0;
        int skipped = 0;

        for (Speler speler : spelers) {
            total++;

            // Sla spelers zonder geldig KNSB nummer over
            if (speler.getKnsbnummer() < 100000) {
                // Such players count in total but neither as success nor as skipped.
                logger.warning("Speler zonder KNSB nummer: " + speler.getNaam());
                continue;
            }

            // Controleer duplicaat - sla over als al opgehaald
            if (fetchedNumbers.contains(speler.getKnsbnummer())) {
                // Checked here as well as in enrichPlayer, so cached players land in the skipped
                // count instead of the success count.
                skipped++;
                continue;
            }

            // Calls run one after another and each sleeps, so the batch takes at least the delay
            // for every player that is not cached.
            if (enrichPlayer(speler)) {
                success++;
            }
        }

        logger.info("Batch verrijking voltooid: " + success + " succesvol, " + skipped + " overgeslagen, " + total + " totaal");
    }

    /**
     * Voeg details van een opgehaalde speler samen met een bestaande speler
     * Alleen ontbrekende velden van de bestaande speler worden aangevuld
     */
    static void mergePlayerDetails(Speler existing, Speler details) {
        // Only gaps are filled: zero or negative numbers and null or empty strings count as
        // missing, and existing values are never replaced.
        if (details.getGeboortejaar() > 0 && existing.getGeboortejaar() <= 0) {
            existing.setGeboortejaar(details.getGeboortejaar());
        }
        if (details.getGeslacht() != null && !details.getGeslacht().isEmpty()) {
            if (existing.getGeslacht() == null || existing.getGeslacht().isEmpty()) {
                existing.setGeslacht(details.getGeslacht());
            }
        }
        if (details.getRatingKNSB() > 0 && existing.getRatingKNSB() <= 0) {
            existing.setRatingKNSB(details.getRatingKNSB());
        }
        if (details.getVereniging() != null && !details.getVereniging().isEmpty()) {
            if (existing.getVereniging() == null || existing.getVereniging().isEmpty()) {
                existing.setVereniging(details.getVereniging());
            }
        }
        // Vul de KNSB naam alleen aan als deze ontbreekt
        String existingNaamKNSB = existing.getNaamKNSB();
        boolean existingNameIsEmpty = existingNaamKNSB == null || existingNaamKNSB.isEmpty();
        // When the full name is taken over, the structured parts are cleared first and then the
        // combined name is set, so existing holds only the form copied from details.
        if (existingNameIsEmpty) {
            String detailsNaamKNSB = details.getNaamKNSB();
            if (detailsNaamKNSB != null && !detailsNaamKNSB.isEmpty()) {
                // Sla de naam op als naamKNSB; de losse naamdelen worden gewist
                existing.setVoornaamKNSB(null);
                existing.setTussenvoegselKNSB(null);
                existing.setAchternaamKNSB(null);
                existing.setNaamKNSB(detailsNaamKNSB);
            }
        }

        // De handmatige naam wordt alleen vanuit de API aangevuld als deze ontbreekt
        String existingNaamHandmatig = existing.getNaamHandmatig();
        // The manual name is filled from the structured parts of details when it is empty; it
        // needs at least a first or last name, and a null prefix is passed through as null.
        if (existingNaamHandmatig == null || existingNaamHandmatig.isEmpty()) {
            String detailsVoornaam = details.getVoornaamKNSB();
            String detailsTussenvoegsel = details.getTussenvoegselKNSB();
            String detailsAchternaam = details.getAchternaamKNSB();
            if (detailsVoornaam != null || detailsAchternaam != null) {
                existing.setNaamHandmatigStructured(detailsVoornaam, detailsTussenvoegsel, detailsAchternaam);
            }
        }
    }

    /**
     * Forceer een update van de KNSB rating voor een speler uit de API
     * Gebruikt voor expliciete "update ratings" knop
     */
    public static boolean forceUpdatePlayerKNSBRating(Speler speler) {
        // Unlike enrichPlayer this ignores fetchedNumbers, always requests the player and
        // overwrites the rating.
        if (speler == null || speler.getKnsbnummer() < 100000) {
            return false;
        }

        // The token is checked up front; fetchPlayerDetails checks it again before its own
        // request.
        if (!ensureToken()) {
            logger.severe("Kan rating niet updaten: geen geldig token");
            return false;
        }

        Speler details = fetchPlayerDetails(speler.getKnsbnummer());
        // Only a positive rating replaces the current one; a failed lookup leaves the player
        // unchanged and returns false.
        if (details != null && details.getRatingKNSB() > 0) {
            int oldRating = speler.getRatingKNSB();
            speler.setRatingKNSB(details.getRatingKNSB());
            logger.info("KNSB rating bijgewerkt voor " + speler.getNaam() + ": " + oldRating + " -> " + details.getRatingKNSB());
            return true;
        }

        return false;
    }

    /**
     * Forceer een update van de KNSB rating voor alle spelers in een lijst
     * Implementeert Bearer token authenticatie en rate limiting
     * Gebruikt voor expliciete "update ratings" knop
     *
     * @param spelers Lijst van spelers
     * @return Aantal succesvol verrijkte spelers
     */
    public static int forceUpdatePlayersKNSBRating(Spelers spelers) {
        // A null or empty list returns 0 without authenticating.
        if (spelers == null || spelers.isEmpty()) {
            return 0;
        }

        if (!ensureToken()) {
            logger.severe("Kan ratings niet updaten: geen geldig token");
            return 0;
        }

        int success = 0;
        for (Speler speler : spelers) {
            // Runs for every player, including those with a number below 100000, which return
            // false without a request.
            if (forceUpdatePlayerKNSBRating(speler)) {
                success++;
            }
            // Rate limiting tussen calls
            if (delayMs > 0) {
                try {
                    // Sleeps after each player, in addition to the delay inside
                    // fetchPlayerDetails; an interrupt ends the loop and the count so far is
                    // returned.
                    Thread.sleep(delayMs);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        logger.info("Batch KNSB rating update voltooid: " + success + " succesvol");
        return success;
    }

    /**
     * Zoek spelers bij naam met behulp van het /v1/players/search endpoint
     * Retourneert een lege lijst als de zoekopdracht mislukt
     */
    public static List<Speler> searchPlayers(String query) {
        // An empty or blank query returns an empty list without a request.
        List<Speler> results = new ArrayList<>();

        if (query == null || query.trim().isEmpty()) {
            return results;
        }

        // Zorg dat we een geldig token hebben
        if (!ensureToken()) {
            logger.severe("Kan spelers niet zoeken: geen geldig token");
            return results;
        }

        try {
            // The trimmed query is URL-encoded as UTF-8, so spaces and accented letters survive in
            // the URL; URLEncoder writes spaces as plus signs.
            String encodedQuery = URLEncoder.encode(query.trim(), "UTF-8");
            String url = baseUrl + ENDPOINT_PLAYER_SEARCH + "?q=" + encodedQuery;
            logger.info("Spelers zoeken: " + url);

            HttpRequest request = buildAuthenticatedRequest()
                    .uri(URI.create(url))
                    .GET()
                    .build();

            HttpResponse<String> response = sendApiRequest(request);

            if (response.statusCode() == 200) {
                parsePlayerList(response.body(), new Spelers());
                // Parse de zoekresultaten direct naar Speler objecten
                parseSearchResults(response.body(), results);
            } else {
                logger.warning("API retournde status " + response.statusCode() + " bij zoekopdracht");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Fout bij het zoeken naar spelers: " + query, e);
        }

        return results;
    }

    /**
     * Parse zoekresultaten naar Speler objecten
     */
    static void parseSearchResults(String json, List<Speler> results) {
        // Each top-level object found by brace matching becomes a candidate, and only candidates
        // with a number of at least 100000 are added to results.
        int pos = 0;
        while (pos < json.length()) {
            int objStart = json.indexOf("{", pos);
            if (objStart < 0) break;

            int objEnd = findMatchingBrace(json, objStart);
            if (objEnd < 0) break;

            String obj = json.substring(objStart, objEnd + 1);
            Speler speler = parsePlayerObject(obj);
            if (speler != null && speler.getKnsbnummer() >= 100000) {
                results.add(speler);
            }

            pos = objEnd + 1;
        }
    }

    /**
     * Voer een health check uit op de API
     * Gebruikt GET /crawler/status
     * Retourneert true als verbonden, false anders
     */
    public static boolean checkHealth() {
        // The earlier reachability is saved because ensureToken may call authenticate, which marks
        // the API unreachable on a 5xx answer.
        boolean wasReachable = isApiReachable();
        // Zorg ervoor dat we een geldig token hebben
        if (!ensureToken()) {
            // Behoud de eerdere bereikbaarheidstatus
            if (wasReachable) {
                // Restores the flag, so a token failure alone does not switch API features off;
                // false is still returned.
                apiReachable = true;
            }
            logger.warning("Kan health check niet uitvoeren: geen geldig token");
            return false;
        }

        try {
            String url = baseUrl + ENDPOINT_HEALTH;
            logger.fine("Health check: " + url);

            HttpRequest request = buildAuthenticatedRequest()
                    .uri(URI.create(url))
                    .GET()
                    .build();

            HttpResponse<String> response = sendApiRequest(request);

            // Any 2xx counts as healthy; a stored rate-limit text is cleared as well.
            if (response.statusCode() >= 200 && response.statusCode() < 300) {
                logger.info("API health check: OK");
                markApiReachable();
                clearLastHttpErrorMessage();
                return true;
            } else if (response.statusCode() == 429) {
                // Rate limit bereikt - geen API issue, gewoon te snel
                String errorMsg = formatHttpErrorMessage(response.statusCode(), response.body());
                lastHttpErrorMessage = errorMsg;
                logger.warning("API rate limit bereikt bij health check: " + errorMsg);
                return false;
            } else if (response.statusCode() == 401) {
                // Token niet geldig
                logger.warning("API health check: niet geautoriseerd");
                // 401 leaves both reachability and the cached token as they are.
                return false;
            } else if (response.statusCode() >= 500) {
                // Server fout - API niet bereikbaar
                logger.warning("API health check: server niet bereikbaar (HTTP " + response.statusCode() + ")");
                // Only 5xx and exceptions mark the API unreachable here.
                markApiUnreachable();
                return false;
            } else {
                logger.warning("API health check: status " + response.statusCode());
                // Other statuses return false and change no state.
                return false;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "API health check mislukt: " + e.getMessage());
            markApiUnreachable();
            return false;
        }
    }

    /**
     * Combineer API-configuratie-status met health-check
     * Retourneert een van: "connected", "unauthorized", "rate_limited", "unreachable", "error"
     */
    public static String getHealthStatus() {
        // Eerst controleren of API key is geconfigureerd
        if (!isApiKeyConfigured()) {
            // The key check comes first and needs no network traffic.
            return "unauthorized";
        }

        // Een eerder vastgelegde HTTP-fout (rate limit) geldt als begrensd
        if (lastHttpErrorMessage != null) {
            // Returning here skips checkHealth, so a stored rate-limit text is cleared only by
            // another successful call or by clearLastHttpErrorMessage, not by this method.
            return "rate_limited";
        }

        if (checkHealth()) {
            return "connected";
        } else {
            // De status herbeschouwen op basis van wat er al bekend is
            if (lastHttpErrorMessage != null) {
                // Als fout 429 was, snelheid-begrensde status retourneren
                return "rate_limited";
            }
            // Controleert of de API bereikbaar was
            if (!isApiReachable()) {
                // Reached when checkHealth saw a 5xx or an exception; a plain token failure left
                // the flag as it was.
                return "unreachable";
            }
            // Token ongeldig of geen verbinding
            if (!isTokenValid()) {
                // A missing or expired token gives unauthorized; anything else, such as a 401 or
                // an unexpected status while a valid token is cached, gives error.
                return "unauthorized";
            }
            // Verbonden maar iets ging mis
            return "error";
        }
    }

    /**
     * Haal de API-versie op van het /v1/apps/latest-version endpoint
     * Wordt gecachet als het eenmaal is opgehaald
     */
    public static String fetchApiVersion() {
        // Geef gecachte waarde terug als die er is
        if (apiVersion != null) {
            // Once a version has been read, it is returned for the rest of the process unless
            // resetApiReachability clears it.
            return apiVersion;
        }

        // Zorg ervoor dat we een geldig token hebben
        if (!ensureToken()) {
            logger.warning("Kan API versie niet ophalen: geen geldig token");
            return null;
        }

        try {
            String url = baseUrl + ENDPOINT_LATEST_VERSION;
            logger.fine("API versie ophalen van: " + url);

            HttpRequest request = buildAuthenticatedRequest()
                    .uri(URI.create(url))
                    .GET()
                    .build();

            HttpResponse<String> response = sendApiRequest(request);

            if (response.statusCode() == 200) {
                String json = response.body();
                // Parse versie uit JSON: {"version":"..."}
                int versionIdx = json.indexOf("\"version\"");
                if (versionIdx >= 0) {
                    // The offset 9 skips the quoted key "version"; whitespace after the colon is
                    // skipped by hand, and the value must start with a double quote.
                    int colon = json.indexOf(":", versionIdx + 9);
                    if (colon >= 0) {
                        // Sla whitespace over na de dubbele punt
                        int i = colon + 1;
                        while (i < json.length() && Character.isWhitespace(json.charAt(i))) {
                            i++;
                        }
                        // Vind openend aanhalingsteken voor de waarde
                        if (i < json.length() && json.charAt(i) == '"') {
                            int end = json.indexOf("\"", i + 1);
                            // An empty version string is accepted and cached, since the closing
                            // quote then sits right after the opening one.
                            if (end > i) {
                                apiVersion = json.substring(i + 1, end);
                                logger.info("API versie: " + apiVersion);
                                return apiVersion;
                            }
                        }
                    }
                }
                // Failures are not cached, so the next call asks the server again.
                logger.warning("Kon API versie niet parsen uit response: " + json);
            } else {
                logger.warning("API versie endpoint retournde status " + response.statusCode());
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Fout bij het ophalen van API versie: " + e.getMessage());
        }

        return null;
    }

    /**
     * Haal de gecachte API-versie op (of null als deze nog niet is opgehaald)
     */
    public static String getApiVersion() {
        return apiVersion;
    }

    /**
     * Controleert de API-bereikbaarheidsstatus
     * Wordt gebruikt om te bepalen of API-gerelateerde functies ingeschakeld moeten zijn
     */
    public static boolean isApiReachable() {
        return apiReachable;
    }

    /**
     * Markeert API als onbereikbaar en logt de wijziging
     */
    static void markApiUnreachable() {
        // Logs only on a change of state, so a run of failures produces one warning.
        if (apiReachable) {
            apiReachable = false;
            logger.warning("API is momenteel niet bereikbaar - functionaliteit wordt beperkt");
        }
    }

    /**
     * Markeert API als bereikbaar en logt de wijziging
     */
    static void markApiReachable() {
        // Likewise logs only when recovering from an unreachable state.
        if (!apiReachable) {
            apiReachable = true;
            logger.info("API is weer bereikbaar - normale functionaliteit hersteld");
        }
    }

    /**
     * Reset API-bereikbaarheidsstatus en gecachte API-versie
     */
    static void resetApiReachability() {
        // Package-private; it also clears the cached version, so the next fetchApiVersion goes to
        // the network.
        apiReachable = true;
        apiVersion = null;
    }

    // ===== Hulp methoden =====

    /**
     * Vind de overeenkomende sluitende brace voor een openende brace
     */
    static int findMatchingBrace(String json, int openIdx) {
        // Counts curly braces from openIdx until the count returns to zero. Example: for
        // {"a":{"b":1}} starting at 0, the depth goes 1, 2, 1, 0 and the index of the last
        // character is returned; -1 means the braces never balance.
        int depth = 0;
        for (int i = openIdx; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '{') {
                depth++;
            } else if (c == '}') {
                depth--;
                if (depth == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Haal string waarde uit JSON na positie van sleutel
     */
    static String extractString(String json, int startIdx) {
        // The colon search starts at startIdx, normally just past the key, so the value belongs to
        // that key. A null literal or any value that is not a string gives null.
        int colon = json.indexOf(":", startIdx);
        if (colon < 0) return null;

        int i = colon + 1;
        // Skip whitespace
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) {
            i++;
        }

        if (i >= json.length()) return null;

        char c = json.charAt(i);
        if (c == '"') {
            // The value ends at the next double quote; an empty string gives "" because end is
            // still greater than i.
            int end = json.indexOf("\"", i + 1);
            if (end > i) {
                return json.substring(i + 1, end);
            }
        } else if (c == 'n') {
            // null
            return null;
        }

        return null;
    }

    /**
     * Haal getal waarde uit JSON vanaf de opgegeven positie
     */
    static String extractNumber(String json, int startIdx) {
        // Collects the run of digits and minus signs after leading whitespace. Example: " -12,"
        // gives "-12", "1789.5" gives "1789", and a quoted value gives null.
        int i = startIdx;
        // Skip whitespace
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) {
            i++;
        }

        if (i >= json.length()) return null;

        StringBuilder sb = new StringBuilder();
        while (i < json.length()) {
            char c = json.charAt(i);
            // The run stops at the first other character, so commas, braces and decimal points end
            // the number.
            if (Character.isDigit(c) || c == '-') {
                sb.append(c);
                i++;
            } else {
                break;
            }
        }

        return sb.length() > 0 ? sb.toString() : null;
    }

    /**
     * Extract rating uit rating object JSON
     * Voorbeeld: {"rating": 1789, "games": 68, "rd": 48, "provisional": true}
     */
    static int extractRatingFromObject(String json) {
        // Returns 0 when there is no rating field or number; callers treat zero as no rating.
        int idx = json.indexOf("\"rating\"");
        if (idx >= 0) {
            int colon = json.indexOf(":", idx + 8);
            if (colon >= 0) {
                String val = extractNumber(json, colon + 1);
                if (val != null) {
                    return Integer.parseInt(val);
                }
            }
        }
        return 0;
    }

    /**
     * Extract club namen uit het clubs veld van een response
     * De API kan clubs retourneren als:
     * 1. Array van objecten: [{"club_id": 123, "name": "Club Naam"(, ...)]
     * 2. Array van string namen: ["Club Naam 1", "Club Naam 2"]
     */
    static List<String> extractClubsFromSecure(String json, int clubsIdx) {
        List<String> clubs = new ArrayList<>();

        // The array is the text from the first "[" after the clubs key up to the first "]" after
        // it.
        int arrayStart = json.indexOf("[", clubsIdx);
        if (arrayStart < 0) return clubs;

        // Vind de eerste sluitende bracket (geen geneste arrays)
        int arrayEnd = json.indexOf("]", arrayStart);
        if (arrayEnd < 0) return clubs;

        String arrayContent = json.substring(arrayStart, arrayEnd + 1);

        // Controleer eerst op object-gebaseerde array door te zoeken naar '{' karakter
        int firstObj = arrayContent.indexOf("{");
        // Any "{" inside the array selects object mode, where only the "name" field of each object
        // is used; otherwise every quoted string is a club name.
        if (firstObj >= 0) {
            // Ondersteun niet-geneste objecten
            int pos = 0;
            while (pos < arrayContent.length()) {
                int objStart = arrayContent.indexOf("{", pos);
                if (objStart < 0) break;

                // Each object ends at its first closing brace, so club objects are read as flat
                // objects.
                int objEnd = arrayContent.indexOf("}", objStart);
                if (objEnd < 0) break;

                String obj = arrayContent.substring(objStart, objEnd + 1);

                // Zoek het "name" veld in het object
                int nameIdx = obj.indexOf("\"name\"");
                if (nameIdx >= 0) {
                    // The offset 6 skips the quoted key "name"; the next two double quotes bound
                    // the club name.
                    int quoteStart = obj.indexOf("\"", nameIdx + 6);
                    if (quoteStart >= 0) {
                        int quoteEnd = obj.indexOf("\"", quoteStart + 1);
                        if (quoteEnd > quoteStart) {
                            String clubName = obj.substring(quoteStart + 1, quoteEnd);
                            // Empty names are dropped in both modes.
                            if (!clubName.isEmpty()) {
                                clubs.add(clubName);
                            }
                        }
                    }
                }

                pos = objEnd + 1;
            }
        } else {
            // Fallback: array van strings
            int pos = 0;
            // String mode example: ["Club A", "Club B"] gives both names in order.
            while (pos < arrayContent.length()) {
                int quoteStart = arrayContent.indexOf("\"", pos);
                if (quoteStart < 0) break;

                int quoteEnd = arrayContent.indexOf("\"", quoteStart + 1);
                if (quoteEnd < 0) break;

                String club = arrayContent.substring(quoteStart + 1, quoteEnd);
                if (!club.isEmpty()) {
                    clubs.add(club);
                }

                pos = quoteEnd + 1;
            }
        }

        return clubs;
    }

    /**
     * Controleer of een geëxtraheerde vereniging naam een geldige verenigingnaam is
     */
    static boolean isValidVereniging(String vereniging) {
        // Rejects null, blank and names over 100 characters; a too-long name is logged and skipped
        // rather than shortened.
        if (vereniging == null || vereniging.trim().isEmpty()) {
            return false;
        }
        if (vereniging.length() > 100) {
            logger.warning("Verenigingsnaam te lang: " + vereniging);
            return false;
        }
        return true;
    }

    // ==================== Donatie API Methoden ====================

    /**
     * Response van payment aanmaak
     */
    public static class PaymentResponse {
        /**
         * Mutable holder filled by parsePaymentResponse; a field stays null when its key is
         * missing from the response.
         */
        public String paymentId;
        public String checkoutUrl;
        public String provider;
    }

    /**
     * Badge informatie
     */
    public static class Badge {
        /**
         * Filled by parseBadgeResponse: missing strings stay null, a missing amount stays 0.0 and
         * missing flags stay false.
         */
        public String tier;
        public String type;
        public double amount;
        public String expiresAt;
        public boolean active;
        public boolean crown;
    }

    /**
     * Response van badge endpoint
     */
    public static class BadgeResponse {
        /**
         * Null when the response has no "badge" key or has "badge": null.
         */
        public Badge badge;
    }

    /**
     * Maak een betaling aan voor een donatie
     * POST /v1/donations/create-payment
     *
     * @param amount Donatiebedrag in euro
     * @param provider Betaalprovider
     * @param recurring Terugkerende donatie
     * @param interval Donatie-interval (alleen voor terugkerende donaties)
     * @return PaymentResponse met checkout URL
     */
    public static PaymentResponse createPayment(double amount, String provider, boolean recurring, String interval) {
        // Rate limiting
        if (delayMs > 0) {
            // An interrupt during the delay restores the flag and the payment is still sent.
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        // Bedrag altijd met punt als decimaalteken (JSON getal)
        String body = "{"
                + "\"amount\": " + String.format(Locale.ROOT, "%.2f", amount) + ","
                + "\"currency\": \"EUR\","
                + "\"provider\": \"" + provider + "\","
                + "\"recurring\": " + recurring;
        
        // The amount is written with two decimals and a dot whatever the default locale is, e.g.
        // 7.5 becomes 7.50. The interval is added only for recurring payments with a non-null
        // interval; provider and interval are inserted without escaping.
        if (recurring && interval != null) {
            body += ",\"interval\": \"" + interval + "\"";
        }
        
        body += "}";

        logger.info("Donatie aanmaken: €" + amount + " via " + provider + (recurring ? " (terugkerend)" : " (eenmalig)"));

        try {
            // Uses the cached token as it is, without ensureToken, with the 60-second timeout.
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(baseUrl + ENDPOINT_DONATIONS_CREATE))
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + cachedToken)
                    .header(APP_VERSION_HEADER, IJSCOController.getAppVersion())
                    .timeout(Duration.ofSeconds(REGISTRATION_TIMEOUT_SECONDS))
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();

            HttpResponse<String> response = sendApiRequest(request);

            // Non-200 throws. Because the throw is inside the try, the catch below wraps it a
            // second time, so the caller sees a RuntimeException whose message contains the inner
            // one.
            if (response.statusCode() == 200) {
                return parsePaymentResponse(response.body());
            } else {
                logger.severe("Betaling aanmaken mislukt: HTTP " + response.statusCode() + " - " + response.body());
                throw new RuntimeException("Betaling aanmaken mislukt: HTTP " + response.statusCode());
            }
        } catch (Exception e) {
            // Unlike most methods here, failures are thrown to the caller instead of being
            // returned as a result value.
            logger.log(Level.SEVERE, "Fout bij het aanmaken van betaling", e);
            throw new RuntimeException("Fout bij het aanmaken van betaling: " + e.getMessage(), e);
        }
    }

    /**
     * Parse payment response
     */
    static PaymentResponse parsePaymentResponse(String json) {
        // Each value is the text between the first two double quotes after its key; the offsets
        // 12, 14 and 10 are the lengths of the quoted keys.
        PaymentResponse response = new PaymentResponse();
        
        // Parse payment_id
        int idx = json.indexOf("\"payment_id\"");
        if (idx >= 0) {
            int quoteStart = json.indexOf("\"", idx + 12);
            if (quoteStart >= 0) {
                int quoteEnd = json.indexOf("\"", quoteStart + 1);
                if (quoteEnd > quoteStart) {
                    response.paymentId = json.substring(quoteStart + 1, quoteEnd);
                }
            }
        }

        // Parse checkout_url
        idx = json.indexOf("\"checkout_url\"");
        if (idx >= 0) {
            int quoteStart = json.indexOf("\"", idx + 14);
            if (quoteStart >= 0) {
                int quoteEnd = json.indexOf("\"", quoteStart + 1);
                if (quoteEnd > quoteStart) {
                    response.checkoutUrl = json.substring(quoteStart + 1, quoteEnd);
                }
            }
        }

        // Parse provider
        idx = json.indexOf("\"provider\"");
        if (idx >= 0) {
            int quoteStart = json.indexOf("\"", idx + 10);
            if (quoteStart >= 0) {
                int quoteEnd = json.indexOf("\"", quoteStart + 1);
                if (quoteEnd > quoteStart) {
                    response.provider = json.substring(quoteStart + 1, quoteEnd);
                }
            }
        }

        return response;
    }

    /**
     * Haal huidige badge op
     * GET /v1/donations/my-badge
     *
     * @return BadgeResponse met badge informatie
     */
    public static BadgeResponse getMyBadge() {
        // Rate limiting
        if (delayMs > 0) {
            // An interrupt during the delay restores the flag and the request is still made.
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        logger.info("Badge ophalen");

        try {
            // Uses the cached token as it is, without ensureToken.
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(baseUrl + ENDPOINT_DONATIONS_BADGE))
                    .header("Authorization", "Bearer " + cachedToken)
                    .header(APP_VERSION_HEADER, IJSCOController.getAppVersion())
                    .timeout(Duration.ofSeconds(PLAYER_TIMEOUT_SECONDS))
                    .GET()
                    .build();

            HttpResponse<String> response = sendApiRequest(request);

            // Non-200 returns null, the same as a network error, so null does not tell the caller
            // which one happened.
            if (response.statusCode() == 200) {
                return parseBadgeResponse(response.body());
            } else {
                logger.severe("Badge ophalen mislukt: HTTP " + response.statusCode());
                return null;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Fout bij het ophalen van badge", e);
            return null;
        }
    }

    /**
     * Parse badge response
     */
    static BadgeResponse parseBadgeResponse(String json) {
        // Returns an empty response with a null badge when "badge" is missing or null; otherwise a
        // Badge is created and its fields are looked up in the whole body.
        BadgeResponse response = new BadgeResponse();

        int badgeIdx = json.indexOf("\"badge\"");
        if (badgeIdx < 0) {
            return response;
        }

        int colonIdx = json.indexOf(":", badgeIdx + 7);
        if (colonIdx < 0) {
            return response;
        }

        String afterColon = json.substring(colonIdx + 1).trim();
        // Only the literal null after the colon is checked; any other value creates a Badge.
        if (afterColon.startsWith("null")) {
            response.badge = null;
            return response;
        }

        // Parse badge object
        response.badge = new Badge();

        // The offsets 6 for "tier" and "type", 8 for "amount", 12 for "expires_at", 8 for "active"
        // and 7 for "crown" are the lengths of the quoted keys.
        int tierIdx = json.indexOf("\"tier\"");
        if (tierIdx >= 0) {
            int quoteStart = json.indexOf("\"", tierIdx + 6);
            if (quoteStart >= 0) {
                int quoteEnd = json.indexOf("\"", quoteStart + 1);
                if (quoteEnd > quoteStart) {
                    response.badge.tier = json.substring(quoteStart + 1, quoteEnd);
                }
            }
        }

        int typeIdx = json.indexOf("\"type\"");
        if (typeIdx >= 0) {
            int quoteStart = json.indexOf("\"", typeIdx + 6);
            if (quoteStart >= 0) {
                int quoteEnd = json.indexOf("\"", quoteStart + 1);
                if (quoteEnd > quoteStart) {
                    response.badge.type = json.substring(quoteStart + 1, quoteEnd);
                }
            }
        }

        int amountIdx = json.indexOf("\"amount\"");
        if (amountIdx >= 0) {
            int colon = json.indexOf(":", amountIdx + 8);
            if (colon >= 0) {
                // A missing key or a value that does not parse leaves amount at 0.0.
                String val = extractNumber(json, colon + 1);
                if (val != null) {
                    try {
                        response.badge.amount = Double.parseDouble(val);
                    } catch (NumberFormatException e) {
                        // ignore
                    }
                }
            }
        }

        int expiresIdx = json.indexOf("\"expires_at\"");
        if (expiresIdx >= 0) {
            int colon = json.indexOf(":", expiresIdx + 12);
            if (colon >= 0) {
                String after = json.substring(colon + 1).trim();
                // A null or non-string expires_at leaves expiresAt null.
                if (!after.startsWith("null") && after.startsWith("\"")) {
                    int quoteEnd = after.indexOf("\"", 1);
                    if (quoteEnd > 1) {
                        response.badge.expiresAt = after.substring(1, quoteEnd);
                    }
                }
            }
        }

        int activeIdx = json.indexOf("\"active\"");
        if (activeIdx >= 0) {
            int colon = json.indexOf(":", activeIdx + 8);
            if (colon >= 0) {
                String after = json.substring(colon + 1).trim();
                // active and crown are true only when the value starts with true; a missing key or
                // any other value leaves them false.
                response.badge.active = after.startsWith("true");
            }
        }

        int crownIdx = json.indexOf("\"crown\"");
        if (crownIdx >= 0) {
            int colon = json.indexOf(":", crownIdx + 7);
            if (colon >= 0) {
                String after = json.substring(colon + 1).trim();
                response.badge.crown = after.startsWith("true");
            }
        }

        return response;
    }

    /**
     * Haal beschikbare betaalproviders op
     * GET /v1/donations/available-providers
     *
     * @return Lijst met beschikbare provider namen
     */
    public static List<String> getAvailableProviders() {
        // Rate limiting
        if (delayMs > 0) {
            // Same delay handling as the other donation calls; the cached token is used without
            // ensureToken.
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        logger.info("Beschikbare betaalproviders ophalen");

        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(baseUrl + ENDPOINT_DONATIONS_PROVIDERS))
                    .header("Authorization", "Bearer " + cachedToken)
                    .header(APP_VERSION_HEADER, IJSCOController.getAppVersion())
                    .timeout(Duration.ofSeconds(PLAYER_TIMEOUT_SECONDS))
                    .GET()
                    .build();

            HttpResponse<String> response = sendApiRequest(request);

            if (response.statusCode() == 200) {
                return parseProvidersResponse(response.body());
            } else {
                logger.warning("Providers ophalen mislukt: HTTP " + response.statusCode());
                // Failure gives an immutable empty list, while success gives a mutable ArrayList.
                return Collections.emptyList();
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Fout bij het ophalen van beschikbare providers", e);
            return Collections.emptyList();
        }
    }

    /**
     * Parse providers response (JSON array of strings)
     */
    static List<String> parseProvidersResponse(String json) {
        // Expects a flat JSON array of strings. Example: [ "a" , "b" ] gives a and b; [] gives an
        // empty list.
        List<String> providers = new ArrayList<>();

        // Trim whitespace
        json = json.trim();

        // Remove array brackets if present
        if (json.startsWith("[")) {
            // Only one leading "[" and one trailing "]" are removed.
            json = json.substring(1);
        }
        if (json.endsWith("]")) {
            json = json.substring(0, json.length() - 1);
        }

        // Trim again after bracket removal
        json = json.trim();

        // Handle empty array
        if (json.isEmpty()) {
            return providers;
        }

        // Split by comma and parse strings
        String[] parts = json.split(",");
        // Each comma-separated part yields the text between its first and last double quote; parts
        // without two quotes and empty names are skipped.
        for (String part : parts) {
            part = part.trim();
            // Remove quotes
            int firstQuote = part.indexOf('"');
            int lastQuote = part.lastIndexOf('"');
            if (firstQuote >= 0 && lastQuote > firstQuote) {
                String provider = part.substring(firstQuote + 1, lastQuote);
                if (!provider.isEmpty()) {
                    providers.add(provider);
                }
            }
        }

        return providers;
    }

    // ==================== Tournament Submission API Methoden ====================

    /**
     * Resultaat van toernooi uitslagen versturen
     */
    public static class SubmissionResult {
        /**
         * success and message are always set. The id fields are null and aantalSpelers is -1 when
         * a simpler constructor is used or the server gave nothing.
         */
        public final boolean success;
        public final String message;
        public final String toernooiId;
        public final String status;
        public final String deelnemerslijstId;
        public final int aantalSpelers;

        public SubmissionResult(boolean success, String message) {
            this.success = success;
            this.message = message;
            this.toernooiId = null;
            this.status = null;
            this.deelnemerslijstId = null;
            this.aantalSpelers = -1;
        }

        public SubmissionResult(boolean success, String message, String toernooiId, String status) {
            // Leaves the participant-list id null and the count at -1.
            this(success, message, toernooiId, status, null, -1);
        }

        public SubmissionResult(boolean success, String message, String toernooiId, String status,
                                String deelnemerslijstId, int aantalSpelers) {
            this.success = success;
            this.message = message;
            this.toernooiId = toernooiId;
            this.status = status;
            this.deelnemerslijstId = deelnemerslijstId;
            this.aantalSpelers = aantalSpelers;
        }
    }

    /**
     * Verstuur toernooi uitslagen naar API
     * POST /v1/tournaments/submit
     * Leest Uitslagen.json en stuurt de content naar de API
     *
     * @return SubmissionResult met success status en optioneel toernooi_id voor tracking
     */
    public static SubmissionResult submitTournamentResults() {
        // Rate limiting
        if (delayMs > 0) {
            // An interrupt during the delay restores the flag and the upload continues.
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        logger.info("Toernooi uitslagen versturen naar API");

        // Controleer geldig token
        if (!ensureToken()) {
            // Without a token no file is read and nothing is sent.
            logger.warning("Geen Bearer token beschikbaar");
            return new SubmissionResult(false, "Geen API authenticatie beschikbaar. Configureer de API key.");
        }

        // Lees Uitslagen.json
        String jsonFile = "Uitslagen.json";
        String jsonContent;
        try {
            // Uitslagen.json is read from the working directory with the platform default charset
            // and sent unchanged as the request body.
            jsonContent = new String(Files.readAllBytes(Paths.get(jsonFile)));
        } catch (NoSuchFileException e) {
            logger.severe("Uitslagen.json niet gevonden");
            return new SubmissionResult(false, "Uitslagen.json bestand niet gevonden");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Fout bij het versturen van uitslagen", e);
            return new SubmissionResult(false, "Versturen mislukt: " + e.getMessage());
        }

        try {
            // 30-second timeout; the request is built directly with the token ensureToken just
            // checked.
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(baseUrl + ENDPOINT_TOURNAMENT_SUBMIT))
                    .header("Authorization", "Bearer " + cachedToken)
                    .header("Content-Type", "application/json")
                    .header(APP_VERSION_HEADER, IJSCOController.getAppVersion())
                    .timeout(Duration.ofSeconds(30))
                    .POST(HttpRequest.BodyPublishers.ofString(jsonContent))
                    .build();

            HttpResponse<String> response = sendApiRequest(request);

            // 200, 201 and 202 all count as success; toernooi_id and status are returned so a
            // caller can later pass the id to checkTournamentStatus.
            if (response.statusCode() == 200 || response.statusCode() == 201 || response.statusCode() == 202) {
                String body = response.body();
                logger.info("Uitslagen succesvol verstuurd: " + body);
                String toernooiId = extractJsonString(body, "toernooi_id");
                String status = extractJsonString(body, "status");
                return new SubmissionResult(true, "Uitslagen verstuurd", toernooiId, status);
            } else if (response.statusCode() == 401) {
                logger.warning("API authenticatie mislukt, probeer token te vernieuwen");
                // One retry with a fresh token, since the rejected one is dropped first; a
                // retry that fails or throws falls through to the generic failure below.
                resetToken();
                if (ensureToken()) {
                    try {
                        HttpRequest retryRequest = HttpRequest.newBuilder()
                                .uri(URI.create(baseUrl + ENDPOINT_TOURNAMENT_SUBMIT))
                                .header("Authorization", "Bearer " + cachedToken)
                                .header("Content-Type", "application/json")
                                .header(APP_VERSION_HEADER, IJSCOController.getAppVersion())
                                .timeout(Duration.ofSeconds(30))
                                .POST(HttpRequest.BodyPublishers.ofString(jsonContent))
                                .build();
                        HttpResponse<String> retryResponse = sendApiRequest(retryRequest);
                        if (retryResponse.statusCode() == 200 || retryResponse.statusCode() == 201
                                || retryResponse.statusCode() == 202) {
                            String retryBody = retryResponse.body();
                            String toernooiId = extractJsonString(retryBody, "toernooi_id");
                            String status = extractJsonString(retryBody, "status");
                            return new SubmissionResult(true, "Uitslagen verstuurd na token vernieuwing", toernooiId, status);
                        }
                    } catch (Exception retryEx) {
                        logger.log(Level.WARNING, "Retry mislukt na token vernieuwing", retryEx);
                    }
                }
                // Any outcome after the 401 other than a successful retry ends with this message.
                return new SubmissionResult(false, "API authenticatie mislukt");
            } else {
                logger.severe("Uitslagen versturen mislukt: HTTP " + response.statusCode() + " - " + response.body());
                // Other statuses report only the code; the response body goes to the log.
                return new SubmissionResult(false, "Server fout: HTTP " + response.statusCode());
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Fout bij het versturen van uitslagen", e);
            return new SubmissionResult(false, "Versturen mislukt: " + e.getMessage());
        }
    }

    /**
     * Verstuur een deelnemerslijst naar de deelnemerslijsten API.
     * POST /v1/deelnemerslijsten/submit
     *
     * @param toernooi toernooi inclusief cyclus en locatie
     * @param spelers deelnemerslijst uit de UI
     * @return resultaat inclusief API-status indien beschikbaar
     */
    public static SubmissionResult submitDeelnemerslijst(Toernooi toernooi, Spelers spelers) {
        // Rate limiting
        if (delayMs > 0) {
            // An interrupt during the delay restores the flag and the upload continues.
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        logger.info("Deelnemerslijst versturen naar API");

        // Checks run in this order: inputs, the server's cycle list, the cycle name, the number of
        // present players, the description and finally the token; the first failure is returned.
        if (toernooi == null || spelers == null) {
            return new SubmissionResult(false, "Toernooi of deelnemers ontbreken");
        }

        // getCyclussen is a network call that needs no token; an empty list is read as a failed
        // fetch.
        List<CyclusInfo> cyclussen = getCyclussen();
        if (cyclussen.isEmpty()) {
            return new SubmissionResult(false,
                    "De beschikbare cycli konden niet worden opgehaald. "
                            + "Controleer de internetverbinding en probeer het later opnieuw.");
        }
        // The tournament's klassementnaam must match a server cycle exactly after trimming, letter
        // case included.
        if (!isCyclusAvailable(toernooi.getKlassementnaam(), cyclussen)) {
            return new SubmissionResult(false,
                    "De cyclus '" + toernooi.getKlassementnaam()
                            + "' staat niet in de lijst van beschikbare cycli. "
                            + "Kies een bestaande cyclus of vraag een nieuwe cyclus aan in de toernooi-instellingen.");
        }

        // Only present players count; this number is also the fallback when the server does not
        // return aantal_spelers.
        int count = countAanwezigeSpelers(spelers);
        if (count == 0) {
            return new SubmissionResult(false, "Er zijn geen aanwezige spelers om te versturen");
        }

        // The tournament name is preferred and the description is the fallback, the same choice
        // buildDeelnemerslijstJson makes for "_beschrijving".
        String beschrijving = toernooi.getToernooinaam();
        if (beschrijving == null || beschrijving.trim().isEmpty()) {
            beschrijving = toernooi.getBeschrijving();
        }
        if (beschrijving == null || beschrijving.trim().isEmpty()) {
            return new SubmissionResult(false, "De toernooinaam is verplicht voor de deelnemerslijst");
        }

        if (!ensureToken()) {
            logger.warning("Geen Bearer token beschikbaar voor deelnemerslijst upload");
            return new SubmissionResult(false, "Geen API authenticatie beschikbaar. Configureer de API key.");
        }

        // Built only after every check has passed, so the body always has a description and at
        // least one player.
        String json = buildDeelnemerslijstJson(toernooi, spelers);
        logger.info("Deelnemerslijst bevat " + count + " spelers");

        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(baseUrl + ENDPOINT_DEELNEMERSLIJSTEN_SUBMIT))
                    .header("Authorization", "Bearer " + cachedToken)
                    .header("Content-Type", "application/json")
                    .header(APP_VERSION_HEADER, IJSCOController.getAppVersion())
                    .timeout(Duration.ofSeconds(30))
                    .POST(HttpRequest.BodyPublishers.ofString(json))
                    .build();

            HttpResponse<String> response = sendApiRequest(request);

            // Success answers go through parseDeelnemerslijstResponse, so the message includes the
            // server's id, status and count.
            if (response.statusCode() == 200 || response.statusCode() == 201 || response.statusCode() == 202) {
                SubmissionResult result = parseDeelnemerslijstResponse(
                        response.statusCode(), response.body(), count);
                logger.info("Deelnemerslijst succesvol verstuurd: " + response.body());
                return result;
            } else if (response.statusCode() == 401) {
                logger.warning("API authenticatie mislukt, probeer token te vernieuwen");
                // One retry after the 401 with a fresh token, since the rejected one is dropped
                // first; it uses the same body and the same local count.
                resetToken();
                if (ensureToken()) {
                    try {
                        HttpRequest retryRequest = HttpRequest.newBuilder()
                                .uri(URI.create(baseUrl + ENDPOINT_DEELNEMERSLIJSTEN_SUBMIT))
                                .header("Authorization", "Bearer " + cachedToken)
                                .header("Content-Type", "application/json")
                                .header(APP_VERSION_HEADER, IJSCOController.getAppVersion())
                                .timeout(Duration.ofSeconds(30))
                                .POST(HttpRequest.BodyPublishers.ofString(json))
                                .build();
                        HttpResponse<String> retryResponse = sendApiRequest(retryRequest);
                        if (retryResponse.statusCode() == 200 || retryResponse.statusCode() == 201
                                || retryResponse.statusCode() == 202) {
                            logger.info("Deelnemerslijst succesvol verstuurd na token vernieuwing");
                            return parseDeelnemerslijstResponse(
                                    retryResponse.statusCode(), retryResponse.body(), count);
                        }
                    } catch (Exception retryEx) {
                        logger.log(Level.WARNING, "Retry mislukt na token vernieuwing", retryEx);
                    }
                }
                return new SubmissionResult(false, "API authenticatie mislukt");
            } else {
                logger.severe("Deelnemerslijst versturen mislukt: HTTP " + response.statusCode()
                        + " - " + response.body());
                // Error answers also go through the parser, which turns them into the formatted
                // Dutch message with any server detail.
                return parseDeelnemerslijstResponse(response.statusCode(), response.body(), count);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Fout bij het versturen van deelnemerslijst", e);
            return new SubmissionResult(false, "Versturen mislukt: " + e.getMessage());
        }
    }

    /**
     * Bouw de JSON payload voor POST /v1/deelnemerslijsten/submit.
     */
    static String buildDeelnemerslijstJson(Toernooi toernooi, Spelers spelers) {
        // Builds the body by hand: header keys start with an underscore, optional ones are left
        // out when empty, and only present players are listed. Example player:
        // {"knsbnummer":123456,"naam":"...","rating":1500,"geboortejaar":2010,"geslacht":"M","vereniging":"..."}.
        StringBuilder json = new StringBuilder();
        json.append("{");
        String toernooinaam = toernooi.getToernooinaam();
        String beschrijving = (toernooinaam != null && !toernooinaam.trim().isEmpty())
                ? toernooinaam
                : toernooi.getBeschrijving();
        json.append("\"_beschrijving\":\"").append(escapeJson(beschrijving)).append("\",");
        // A null date becomes an empty string; the date text is inserted as it is.
        json.append("\"_datum\":\"").append(toernooi.getDatum() == null ? "" : toernooi.getDatum()).append("\",");
        appendOptionalJsonString(json, "_vereniging", toernooi.getVereniging());
        appendOptionalJsonString(json, "_locatie", toernooi.getLocatie());
        appendOptionalJsonString(json, "_plaats", toernooi.getPlaats());
        // The optional header pairs each end with a comma, which is safe because "_spelers" always
        // follows.
        json.append("\"_spelers\":[");
        int count = 0;

        if (spelers != null) {
            for (Speler speler : spelers) {
                if (!speler.isAanwezig()) {
                    continue;
                }
                // A comma goes before each listed player after the first; count tracks listed
                // players only, so absent players leave no stray commas.
                if (count > 0) {
                    json.append(",");
                }

                json.append("{");
                // The number is sent only when it is at least 100000, so a player without one is
                // sent by name only.
                if (speler.getKnsbnummer() >= 100000) {
                    json.append("\"knsbnummer\":").append(speler.getKnsbnummer()).append(",");
                }
                json.append("\"naam\":\"").append(escapeJson(speler.getNaamNatuurlijk())).append("\",");
                // Rating and birth year are written as bare numbers, whatever their value.
                json.append("\"rating\":").append(speler.getRatingIJSCO()).append(",");
                json.append("\"geboortejaar\":").append(speler.getGeboortejaar()).append(",");
                // Gender is converted to M, F or O by toApiGeslacht.
                json.append("\"geslacht\":\"").append(toApiGeslacht(speler.getGeslacht())).append("\",");
                // A null club becomes an empty string through escapeJson.
                json.append("\"vereniging\":\"").append(escapeJson(speler.getVereniging())).append("\"");
                json.append("}");

                count++;
            }
        }

        json.append("]");
        json.append("}");
        return json.toString();
    }

    /**
     * Skips null and empty values, so such keys are left out of the body instead of being sent
     * empty.
     */
    private static void appendOptionalJsonString(StringBuilder json, String key, String value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        json.append("\"").append(key).append("\":\"")
                .append(escapeJson(value))
                .append("\",");
    }

    static SubmissionResult parseDeelnemerslijstResponse(int statusCode, String responseBody, int fallbackCount) {
        // Any status other than 200, 201 or 202 gives failure with the formatted error text.
        if (statusCode != 200 && statusCode != 201 && statusCode != 202) {
            return new SubmissionResult(false, formatHttpErrorMessage(statusCode, responseBody));
        }

        String deelnemerslijstId = extractJsonString(responseBody, "deelnemerslijst_id");
        String toernooiId = extractJsonString(responseBody, "toernooi_id");
        String status = extractJsonString(responseBody, "status");
        // A missing or non-integer aantal_spelers falls back to the local count. Example: 201 with
        // {"deelnemerslijst_id":"d1","status":"ontvangen"} and 12 present players gives
        // "Deelnemerslijst verstuurd (12 spelers). ID: d1. Status: ontvangen".
        int aantalSpelers = extractJsonInt(responseBody, "aantal_spelers", fallbackCount);

        StringBuilder message = new StringBuilder("Deelnemerslijst verstuurd (")
                .append(aantalSpelers)
                .append(" spelers)");
        if (deelnemerslijstId != null && !deelnemerslijstId.isEmpty()) {
            message.append(". ID: ").append(deelnemerslijstId);
        }
        if (status != null && !status.isEmpty()) {
            message.append(". Status: ").append(status);
        }
        return new SubmissionResult(true, message.toString(), toernooiId, status,
                deelnemerslijstId, aantalSpelers);
    }

    public static boolean isCyclusAvailable(String klassementnaam, List<CyclusInfo> cyclussen) {
        // Compares trimmed names exactly, letter case included; null entries and entries without a
        // name are skipped, and a null or blank name is never available.
        if (klassementnaam == null || klassementnaam.trim().isEmpty() || cyclussen == null) {
            return false;
        }
        String naam = klassementnaam.trim();
        for (CyclusInfo cyclus : cyclussen) {
            if (cyclus != null && cyclus.klassementnaam != null
                    && naam.equals(cyclus.klassementnaam.trim())) {
                return true;
            }
        }
        return false;
    }

    private static int countAanwezigeSpelers(Spelers spelers) {
        // Counts only players whose isAanwezig is true; the caller has already checked the list
        // for null.
        int count = 0;
        for (Speler speler : spelers) {
            if (speler.isAanwezig()) {
                count++;
            }
        }
        return count;
    }

    // ==================== Toernooi Status API ====================

    /**
     * Toernooi status informatie
     */
    public static class TournamentStatus {
        /**
         * Immutable snapshot built by checkTournamentStatus: strings are null and counts 0 when
         * missing, and standingsJson keeps the raw standings array text, or null.
         */
        public final String toernooiId;
        public final String beschrijving;
        public final String datum;
        public final String vereniging;
        public final String plaats;
        public final String klassementnaam;
        public final String seizoen;
        public final String status;
        public final int aantalPartijen;
        public final int aantalSpelers;
        public final int aantalPoules;
        public final String fout;
        public final String standingsJson;

        public TournamentStatus(String toernooiId, String beschrijving, String datum, String vereniging, String plaats,
                String klassementnaam, String seizoen, String status,
                int aantalPartijen, int aantalSpelers, int aantalPoules,
                String fout, String standingsJson) {
            this.toernooiId = toernooiId;
            this.beschrijving = beschrijving;
            this.datum = datum;
            this.vereniging = vereniging;
            this.plaats = plaats;
            this.klassementnaam = klassementnaam;
            this.seizoen = seizoen;
            this.status = status;
            this.aantalPartijen = aantalPartijen;
            this.aantalSpelers = aantalSpelers;
            this.aantalPoules = aantalPoules;
            this.fout = fout;
            this.standingsJson = standingsJson;
        }
    }

    /**
     * Klassement entry (één speler in een klassement)
     */
    public static class KlassementEntry {
        /**
         * Built by parseKlassementEntry: missing numbers are 0, missing strings null and
         * verenigingen an empty array when absent.
         */
        public final int positie;
        public final int knsbId;
        public final String naam;
        public final String[] verenigingen;
        public final double totaal;
        public final int geboortejaar;
        public final int startrating;
        public final String geslacht;
        public final String categorie;
        public final int huidigeRating;
        public final int aantalToernooien;
        public final int bolletjes;
        public final double ratingStijging;
        public final boolean isRatingStarter;

        public KlassementEntry(int positie, int knsbId, String naam, String[] verenigingen, double totaal,
                int geboortejaar, int startrating, String geslacht, String categorie,
                int huidigeRating, int aantalToernooien, int bolletjes,
                double ratingStijging, boolean isRatingStarter) {
            this.positie = positie;
            this.knsbId = knsbId;
            this.naam = naam;
            this.verenigingen = verenigingen;
            this.totaal = totaal;
            this.geboortejaar = geboortejaar;
            this.startrating = startrating;
            this.geslacht = geslacht;
            this.categorie = categorie;
            this.huidigeRating = huidigeRating;
            this.aantalToernooien = aantalToernooien;
            this.bolletjes = bolletjes;
            this.ratingStijging = ratingStijging;
            this.isRatingStarter = isRatingStarter;
        }
    }

    /**
     * Klassement met ranglijst
     */
    public static class Klassement {
        /**
         * Built by parseKlassementObject; ranglijst is never null and is empty when the object has
         * no ranking array.
         */
        public final String klassementnaam;
        public final String seizoen;
        public final String regio;
        public final String status;
        public final int aantalToernooien;
        public final List<KlassementEntry> ranglijst;

        public Klassement(String klassementnaam, String seizoen, String regio, String status,
                int aantalToernooien, List<KlassementEntry> ranglijst) {
            this.klassementnaam = klassementnaam;
            this.seizoen = seizoen;
            this.regio = regio;
            this.status = status;
            this.aantalToernooien = aantalToernooien;
            this.ranglijst = ranglijst;
        }
    }

    /**
     * Controleer de status van de geuploade toernooi uitslagen
     * GET /v1/tournaments/{toernooi_id}
     *
     * @param toernooiId ID van het toernooi
     * @return Toernooi status of null bij fout
     */
    public static TournamentStatus checkTournamentStatus(String toernooiId) {
        // Rate limiting
        if (delayMs > 0) {
            // An interrupt during the delay restores the flag and the request continues.
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        // The delay runs before this check, so even an empty id waits first.
        if (toernooiId == null || toernooiId.isEmpty()) {
            logger.warning("Ongeldig toernooi_id");
            return null;
        }

        // Controleer geldig token; a token fetched here is fresh, so a 401 on it is not retried.
        boolean nieuwToken = !isTokenValid();
        if (!ensureToken()) {
            logger.warning("Geen Bearer token beschikbaar");
            return null;
        }

        try {
            // The id is appended to the tournaments path as given.
            String url = baseUrl + ENDPOINT_TOURNAMENT_STATUS + toernooiId;
            logger.info("Status opvragen voor toernooi: " + toernooiId);

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("Authorization", "Bearer " + cachedToken)
                    .header(APP_VERSION_HEADER, IJSCOController.getAppVersion())
                    .timeout(Duration.ofSeconds(30))
                    .GET()
                    .build();

            HttpResponse<String> response = sendApiRequest(request);

            if (response.statusCode() == 200) {
                String body = response.body();
                logger.info("Status response: " + body);

                // Parse de statusinformatie
                String status = extractJsonString(body, "status");
                // Each field is the text of the first occurrence of its key in the body, or null.
                String beschrijving = extractJsonString(body, "beschrijving");
                String datum = extractJsonString(body, "datum");
                String vereniging = extractJsonString(body, "vereniging");
                String plaats = extractJsonString(body, "plaats");
                String klassementnaam = extractJsonString(body, "klassementnaam");
                String seizoen = extractJsonString(body, "seizoen");
                String fout = extractJsonString(body, "fout");

                // Counts default to 0 when missing or not integers.
                int aantalPartijen = extractJsonInt(body, "aantal_partijen", 0);
                int aantalSpelers = extractJsonInt(body, "aantal_spelers", 0);
                int aantalPoules = extractJsonInt(body, "aantal_poules", 0);

                // Parse standings array indien aanwezig
                String standingsJson = extractJsonArray(body, "standings");

                return new TournamentStatus(
                        toernooiId, beschrijving, datum, vereniging, plaats,
                        klassementnaam, seizoen, status,
                        aantalPartijen, aantalSpelers, aantalPoules,
                        fout, standingsJson
                );
            } else if (response.statusCode() == 401) {
                logger.warning("API authenticatie mislukt, probeer token te vernieuwen");
                if (!nieuwToken) {
                    // On 401 for a cached token that token is dropped and the whole method runs
                    // once more, delay included, with a fresh one.
                    resetToken();
                    return checkTournamentStatus(toernooiId);
                }
                return null;
            } else {
                logger.severe("Status opvragen mislukt: HTTP " + response.statusCode());
                return null;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Fout bij het opvragen van de status", e);
            return null;
        }
    }

    /**
     * Haal klassementen op
     * GET /v1/tournaments/klassementen
     *
     * @param klassementnaam Optionele filter op klassementnaam (null = alle)
     * @param seizoen Optionele filter op seizoen (null = alle)
     * @param regio Optionele filter op regio (null = alle)
     * @return Lijst van klassementen
     */
    public static List<Klassement> getKlassementen(String klassementnaam, String seizoen, String regio) {
        // Each public ranking method passes its own endpoint path and the same three optional
        // filters to getKlassementenEndpoint, which does the request and parsing.
        return getKlassementenEndpoint(ENDPOINT_KLASSEMENTEN, klassementnaam, seizoen, regio);
    }

    /**
     * Haal rating ontwikkeling klassement op
     * GET /v1/tournaments/klassementen/ratingontwikkeling
     *
     * @param klassementnaam Optionele filter op klassementnaam (null = alle)
     * @param seizoen Optionele filter op seizoen (null = alle)
     * @param regio Optionele filter op regio (null = alle)
     * @return Lijst van klassementen
     */
    public static List<Klassement> getRatingOntwikkeling(String klassementnaam, String seizoen, String regio) {
        return getKlassementenEndpoint(ENDPOINT_KLASSEMENTEN_RATING, klassementnaam, seizoen, regio);
    }

    /**
     * Haal jeugd klassement op
     * GET /v1/tournaments/klassementen/jeugd
     *
     * @param klassementnaam Optionele filter op klassementnaam (null = alle)
     * @param seizoen Optionele filter op seizoen (null = alle)
     * @param regio Optionele filter op regio (null = alle)
     * @return Lijst van klassementen
     */
    public static List<Klassement> getJeugdKlassementen(String klassementnaam, String seizoen, String regio) {
        return getKlassementenEndpoint(ENDPOINT_KLASSEMENTEN_JEUGD, klassementnaam, seizoen, regio);
    }

    /**
     * Haal jeugd meisjes klassement op
     * GET /v1/tournaments/klassementen/meisjes
     *
     * @param klassementnaam Optionele filter op klassementnaam (null = alle)
     * @param seizoen Optionele filter op seizoen (null = alle)
     * @param regio Optionele filter op regio (null = alle)
     * @return Lijst van klassementen
     */
    public static List<Klassement> getMeisjesKlassementen(String klassementnaam, String seizoen, String regio) {
        return getKlassementenEndpoint(ENDPOINT_KLASSEMENTEN_MEISJES, klassementnaam, seizoen, regio);
    }

    /**
     * Haal jeugd junioren klassement op
     * GET /v1/tournaments/klassementen/junioren
     *
     * @param klassementnaam Optionele filter op klassementnaam (null = alle)
     * @param seizoen Optionele filter op seizoen (null = alle)
     * @param regio Optionele filter op regio (null = alle)
     * @return Lijst van klassementen
     */
    public static List<Klassement> getJuniorenKlassementen(String klassementnaam, String seizoen, String regio) {
        return getKlassementenEndpoint(ENDPOINT_KLASSEMENTEN_JUNIOREN, klassementnaam, seizoen, regio);
    }

    /**
     * Haal jeugd bolletjes klassement op
     * GET /v1/tournaments/klassementen/bolletjes
     *
     * @param klassementnaam Optionele filter op klassementnaam (null = alle)
     * @param seizoen Optionele filter op seizoen (null = alle)
     * @param regio Optionele filter op regio (null = alle)
     * @return Lijst van klassementen
     */
    public static List<Klassement> getBolletjesKlassementen(String klassementnaam, String seizoen, String regio) {
        return getKlassementenEndpoint(ENDPOINT_KLASSEMENTEN_BOLLETJES, klassementnaam, seizoen, regio);
    }

    /**
     * Haal rating stijging klassement op
     * GET /v1/tournaments/klassementen/ratingstijging
     *
     * @param klassementnaam Optionele filter op klassementnaam (null = alle)
     * @param seizoen Optionele filter op seizoen (null = alle)
     * @param regio Optionele filter op regio (null = alle)
     * @return Lijst van klassementen
     */
    public static List<Klassement> getRatingStijgingKlassementen(String klassementnaam, String seizoen, String regio) {
        return getKlassementenEndpoint(ENDPOINT_KLASSEMENTEN_RATINGSTIJGING, klassementnaam, seizoen, regio);
    }

    /**
     * Haal rating starters klassement op
     * GET /v1/tournaments/klassementen/ratingstarters
     *
     * @param klassementnaam Optionele filter op klassementnaam (null = alle)
     * @param seizoen Optionele filter op seizoen (null = alle)
     * @param regio Optionele filter op regio (null = alle)
     * @return Lijst van klassementen
     */
    public static List<Klassement> getRatingStartersKlassementen(String klassementnaam, String seizoen, String regio) {
        return getKlassementenEndpoint(ENDPOINT_KLASSEMENTEN_RATINGSTARTERS, klassementnaam, seizoen, regio);
    }

    /**
     * Interne hulp methode voor het ophalen van klassementen vanaf een endpoint
     */
    private static List<Klassement> getKlassementenEndpoint(String endpoint, String klassementnaam,
            String seizoen, String regio) {
        // Rate limiting
        if (delayMs > 0) {
            // An interrupt during the delay restores the flag and the request continues.
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        // Controleer geldig token; a token fetched here is fresh, so a 401 on it is not retried.
        boolean nieuwToken = !isTokenValid();
        if (!ensureToken()) {
            // Without a token an empty list is returned, the same as for any other failure.
            logger.warning("Geen Bearer token beschikbaar");
            return new ArrayList<>();
        }

        try {
            // Bouw URL met query parameters
            StringBuilder urlBuilder = new StringBuilder(baseUrl + endpoint);
            // firstParam decides between ? and &. Example: seizoen "S1" and regio "Noord" without
            // a name give ?seizoen=S1&regio=Noord.
            boolean firstParam = true;

            // Null and empty filters are left out; values are URL-encoded as UTF-8.
            if (klassementnaam != null && !klassementnaam.isEmpty()) {
                urlBuilder.append("?klassementnaam=").append(URLEncoder.encode(klassementnaam, "UTF-8"));
                firstParam = false;
            }

            if (seizoen != null && !seizoen.isEmpty()) {
                urlBuilder.append(firstParam ? "?" : "&").append("seizoen=").append(URLEncoder.encode(seizoen, "UTF-8"));
                firstParam = false;
            }

            if (regio != null && !regio.isEmpty()) {
                urlBuilder.append(firstParam ? "?" : "&").append("regio=").append(URLEncoder.encode(regio, "UTF-8"));
            }

            String url = urlBuilder.toString();
            logger.info("Klassementen opvragen: " + url);

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("Authorization", "Bearer " + cachedToken)
                    .header(APP_VERSION_HEADER, IJSCOController.getAppVersion())
                    .timeout(Duration.ofSeconds(30))
                    .GET()
                    .build();

            HttpResponse<String> response = sendApiRequest(request);

            if (response.statusCode() == 200) {
                String body = response.body();
                logger.info("Klassementen response ontvangen: " + body.length() + " bytes");
                // The whole body goes to parseKlassementenArray; only its size is logged.
                return parseKlassementenArray(body);
            } else if (response.statusCode() == 401) {
                logger.warning("API authenticatie mislukt, probeer token te vernieuwen");
                if (!nieuwToken) {
                    // On 401 for a cached token that token is dropped and the whole method runs
                    // once more, delay included, with a fresh one.
                    resetToken();
                    return getKlassementenEndpoint(endpoint, klassementnaam, seizoen, regio);
                }
                return new ArrayList<>();
            } else {
                logger.severe("Klassementen opvragen mislukt: HTTP " + response.statusCode());
                return new ArrayList<>();
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Fout bij het ophalen van klassementen", e);
            return new ArrayList<>();
        }
    }

    /**
     * Parse array van klassementen
     */
    private static List<Klassement> parseKlassementenArray(String json) {
        // Takes the span from the first "[" to the last "]" and cuts it into top-level objects by
        // counting braces; nested objects such as ranking entries stay inside their parent.
        List<Klassement> klassementen = new ArrayList<>();

        // Vind de array [ ... ]
        int arrayStart = json.indexOf('[');
        // Using the last "]" keeps nested arrays inside the span.
        int arrayEnd = json.lastIndexOf(']');
        if (arrayStart < 0 || arrayEnd <= arrayStart) {
            return klassementen;
        }

        // Parse elk object in de array
        int depth = 0;
        int objectStart = -1;
        for (int i = arrayStart; i <= arrayEnd; i++) {
            char c = json.charAt(i);
            if (c == '{') {
                if (depth == 0) {
                    objectStart = i;
                }
                depth++;
            } else if (c == '}') {
                depth--;
                // objectStart >= 0 ignores a closing brace that had no matching opening brace in
                // the span.
                if (depth == 0 && objectStart >= 0) {
                    String objectJson = json.substring(objectStart, i + 1);
                    // A parse failure gives null and drops only that one ranking.
                    Klassement k = parseKlassementObject(objectJson);
                    if (k != null) {
                        klassementen.add(k);
                    }
                    objectStart = -1;
                }
            }
        }

        return klassementen;
    }

    /**
     * Parse één klassement object
     */
    private static Klassement parseKlassementObject(String json) {
        // Scalar fields come from the first occurrence of each key in the object; the ranglijst
        // array is cut out with bracket matching and parsed on its own.
        try {
            String klassementnaam = extractJsonString(json, "klassementnaam");
            String seizoen = extractJsonString(json, "seizoen");
            String regio = extractJsonString(json, "regio");
            String status = extractJsonString(json, "status");
            int aantalToernooien = extractJsonInt(json, "aantal_toernooien", 0);

            // Parse ranglijst array
            List<KlassementEntry> ranglijst = new ArrayList<>();
            int ranglijstIdx = json.indexOf("\"ranglijst\"");
            if (ranglijstIdx >= 0) {
                int arrayStart = json.indexOf('[', ranglijstIdx);
                // findMatchingBracket returns -1 for a missing "[", which the check below rejects,
                // leaving the ranking list empty.
                int arrayEnd = findMatchingBracket(json, arrayStart);
                if (arrayStart >= 0 && arrayEnd > arrayStart) {
                    String ranglijstJson = json.substring(arrayStart, arrayEnd + 1);
                    ranglijst = parseKlassementEntries(ranglijstJson);
                }
            }

            return new Klassement(klassementnaam, seizoen, regio, status, aantalToernooien, ranglijst);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Fout bij het parsen van klassement object", e);
            return null;
        }
    }

    /**
     * Parse array van klassement entries
     */
    private static List<KlassementEntry> parseKlassementEntries(String json) {
        // Cuts the ranking array into top-level entry objects with the same brace counting as
        // parseKlassementenArray.
        List<KlassementEntry> entries = new ArrayList<>();

        // Vind alle objecten in de array
        int depth = 0;
        int objectStart = -1;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '{') {
                if (depth == 0) {
                    objectStart = i;
                }
                depth++;
            } else if (c == '}') {
                depth--;
                if (depth == 0 && objectStart >= 0) {
                    String objectJson = json.substring(objectStart, i + 1);
                    KlassementEntry entry = parseKlassementEntry(objectJson);
                    if (entry != null) {
                        entries.add(entry);
                    }
                    objectStart = -1;
                }
            }
        }

        return entries;
    }

    /**
     * Parse één klassement entry
     */
    private static KlassementEntry parseKlassementEntry(String json) {
        try {
            // Each field falls back to its default when missing or unparsable; a failure thrown
            // while parsing drops only this entry.
            int positie = extractJsonInt(json, "positie", 0);
            int knsbId = extractJsonInt(json, "knsb_id", 0);
            String naam = extractJsonString(json, "naam");
            // totaal and rating_stijging are doubles, so half points survive; for example
            // "totaal": 4.5 gives 4.5.
            double totaal = extractJsonDouble(json, "totaal", 0);
            int geboortejaar = extractJsonInt(json, "geboortejaar", 0);
            int startrating = extractJsonInt(json, "startrating", 0);
            String geslacht = extractJsonString(json, "geslacht");
            String categorie = extractJsonString(json, "categorie");
            int huidigeRating = extractJsonInt(json, "huidige_rating", 0);
            int aantalToernooien = extractJsonInt(json, "aantal_toernooien", 0);
            int bolletjes = extractJsonInt(json, "bolletjes", 0);
            double ratingStijging = extractJsonDouble(json, "rating_stijging", 0);
            // true only for the literal true; see extractJsonBoolean.
            boolean isRatingStarter = extractJsonBoolean(json, "is_rating_starter", false);

            // Parse verenigingen array
            String[] verenigingen = new String[0];
            // Club names come from the verenigingen array, cut out with bracket matching; without
            // it the array stays empty.
            int verenigingenIdx = json.indexOf("\"verenigingen\"");
            if (verenigingenIdx >= 0) {
                int arrayStart = json.indexOf('[', verenigingenIdx);
                int arrayEnd = findMatchingBracket(json, arrayStart);
                if (arrayStart >= 0 && arrayEnd > arrayStart) {
                    String verenigingenJson = json.substring(arrayStart, arrayEnd + 1);
                    verenigingen = parseStringArray(verenigingenJson);
                }
            }

            return new KlassementEntry(positie, knsbId, naam, verenigingen, totaal,
                    geboortejaar, startrating, geslacht, categorie,
                    huidigeRating, aantalToernooien, bolletjes,
                    ratingStijging, isRatingStarter);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Fout bij het parsen van klassement entry", e);
            return null;
        }
    }

    /**
     * Parse een JSON array van strings
     */
    private static String[] parseStringArray(String json) {
        // Takes the text between each pair of double quotes after the outer brackets are removed.
        // Example: ["A", "B C"] gives A and B C.
        List<String> strings = new ArrayList<>();

        // Trim whitespace
        json = json.trim();

        // Remove array brackets if present
        if (json.startsWith("[")) {
            json = json.substring(1);
        }
        if (json.endsWith("]")) {
            json = json.substring(0, json.length() - 1);
        }

        // Trim again after bracket removal
        json = json.trim();

        // Handle empty array
        if (json.isEmpty()) {
            return new String[0];
        }

        // Neem de tekst tussen elk paar aanhalingstekens
        int i = 0;
        // Scanning resumes after each closing quote, so every two quotes form one value; a lone
        // last quote is ignored.
        while (i < json.length()) {
            int start = json.indexOf('"', i);
            if (start < 0) {
                break;
            }
            int end = json.indexOf('"', start + 1);
            if (end < 0) {
                break;
            }
            strings.add(json.substring(start + 1, end));
            i = end + 1;
        }

        return strings.toArray(new String[0]);
    }

    /**
     * Vind de overeenkomende sluitende bracket voor een opening bracket
     */
    private static int findMatchingBracket(String json, int start) {
        // An out-of-range start gives -1; the bracket type is taken from the character at start.
        if (start < 0 || start >= json.length()) {
            return -1;
        }
        char open = json.charAt(start);
        // Any character other than "[" is treated as an opening curly brace. Example: "[[1],[2]]"
        // from 0 returns 8.
        char close = (open == '[') ? ']' : '}';
        int depth = 0;
        for (int i = start; i < json.length(); i++) {
            if (json.charAt(i) == open) {
                depth++;
            } else if (json.charAt(i) == close) {
                depth--;
                if (depth == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Hulp: extract int waarde voor sleutel
     */
    private static int extractJsonInt(String json, String key, int defaultValue) {
        // Reads the raw value for the key; a missing key gives the default.
        String value = extractJsonValueRaw(json, key);
        if (value == null) {
            return defaultValue;
        }
        try {
            // Verwijder aanhalingstekens als aanwezig
            if (value.startsWith("\"") && value.endsWith("\"")) {
                // Quoted numbers are accepted once the quotes are removed; a decimal such as 4.5
                // fails parseInt and gives the default.
                value = value.substring(1, value.length() - 1);
            }
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Hulp: extract double waarde voor sleutel
     */
    private static double extractJsonDouble(String json, String key, double defaultValue) {
        // Same as extractJsonInt but parses a double, so 4.5 is kept.
        String value = extractJsonValueRaw(json, key);
        if (value == null) {
            return defaultValue;
        }
        try {
            // Verwijder aanhalingstekens als aanwezig
            if (value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Hulp: extract boolean waarde voor sleutel
     */
    private static boolean extractJsonBoolean(String json, String key, boolean defaultValue) {
        String value = extractJsonValueRaw(json, key);
        if (value == null) {
            return defaultValue;
        }
        // Only the exact literal true gives true; a present key with any other value, false
        // included, gives false rather than the default.
        return "true".equals(value.trim());
    }

    /**
     * Hulp: extract raw value voor sleutel
     */
    private static String extractJsonValueRaw(String json, String key) {
        // Returns a quoted value with its quotes, or the raw text up to the next comma, brace,
        // bracket or whitespace. Example: "positie": 3, gives 3, and "naam":"Jan" gives "Jan" with
        // quotes.
        String search = "\"" + key + "\"";
        int idx = json.indexOf(search);
        if (idx < 0) {
            return null;
        }
        int colonIdx = json.indexOf(":", idx + search.length());
        if (colonIdx < 0) {
            return null;
        }
        // Whitespace after the colon is trimmed, so "key" : 5 and "key":5 give the same result.
        String after = json.substring(colonIdx + 1).trim();
        // Als na de dubbele punt een aanhalingsteken staat, zoek het sluitende aanhalingsteken
        if (after.startsWith("\"")) {
            int endQuote = after.indexOf("\"", 1);
            if (endQuote > 0) {
                return after.substring(0, endQuote + 1);
            }
            return null;
        }
        // Without a stop character the rest of the text is returned.
        int end = after.length();
        for (int i = 0; i < after.length(); i++) {
            char c = after.charAt(i);
            if (c == ',' || c == '}' || c == ']' || c == ' ' || c == '\n' || c == '\r' || c == '\t') {
                end = i;
                break;
            }
        }
        return after.substring(0, end).trim();
    }

    /**
     * Hulp: extract array JSON voor sleutel
     */
    private static String extractJsonArray(String json, String key) {
        // Returns the array text including its brackets, matched with nesting; null when the key
        // or a balanced array is missing.
        int idx = json.indexOf("\"" + key + "\"");
        if (idx < 0) {
            return null;
        }
        // The first "[" after the key opens the array.
        int arrayStart = json.indexOf('[', idx);
        if (arrayStart < 0) {
            return null;
        }
        int arrayEnd = findMatchingBracket(json, arrayStart);
        if (arrayEnd < 0) {
            return null;
        }
        return json.substring(arrayStart, arrayEnd + 1);
    }

    /**
     * Haal de unieke klassementnamen op uit de beschikbare cycli
     */
    public static List<String> getKlassementnamen() {
        // Distinct names in server order, from one network call through getCyclussen; an empty
        // list on failure.
        List<CyclusInfo> cyclussen = getCyclussen();
        List<String> namen = new ArrayList<>();
        for (CyclusInfo ci : cyclussen) {
            // List.contains keeps only the first occurrence of each name.
            if (!namen.contains(ci.klassementnaam)) {
                namen.add(ci.klassementnaam);
            }
        }
        return namen;
    }

    /**
     * Cyclus met naam en seizoenen
     */
    public static class CyclusInfo {
        /**
         * seizoenen is empty when the cycle object has no seasons array.
         */
        public final String klassementnaam;
        public final List<String> seizoenen;

        public CyclusInfo(String klassementnaam, List<String> seizoenen) {
            this.klassementnaam = klassementnaam;
            this.seizoenen = seizoenen;
        }

        @Override
        public String toString() {
            // toString returns only the name.
            return klassementnaam;
        }
    }

    /**
     * Haal lijst van beschikbare cycli op met seizoenen
     * GET /v1/cyclussen/
     *
     * @return Lijst van cycli met seizoenen
     */
    public static List<CyclusInfo> getCyclussen() {
        // An interrupt during the delay restores the flag and the request continues.
        if (delayMs > 0) {
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        try {
            String url = baseUrl + ENDPOINT_CYCLUSSEN;
            logger.info("Cyclussen opvragen: " + url);
            // No token is sent: the cycle list is requested with only the Accept and version
            // headers, so it works before an API key exists.
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("Accept", "application/json")
                    .header(APP_VERSION_HEADER, IJSCOController.getAppVersion())
                    .timeout(Duration.ofSeconds(30))
                    .GET()
                    .build();
            HttpResponse<String> response = sendApiRequest(request);
            // Any non-200 answer gives an empty list, which submitDeelnemerslijst reads as a
            // failed fetch.
            if (response.statusCode() == 200) {
                String body = response.body();
                logger.info("Cyclussen response ontvangen: " + body);
                return parseCyclussenFull(body);
            } else {
                logger.severe("Cyclussen opvragen mislukt: HTTP " + response.statusCode());
                return new ArrayList<>();
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Fout bij het ophalen van cyclussen", e);
            return new ArrayList<>();
        }
    }

    /**
     * Parse JSON array van klassementnamen
     */
    private static List<String> parseCyclussenArray(String json) {
        List<String> namen = new ArrayList<>();
        json = json.trim();
        if (json.startsWith("[")) {
            json = json.substring(1);
        }
        if (json.endsWith("]")) {
            json = json.substring(0, json.length() - 1);
        }
        json = json.trim();
        if (json.isEmpty()) {
            return namen;
        }
        int depth = 0;
        int objectStart = -1;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '{') {
                if (depth == 0) {
                    objectStart = i;
                }
                depth++;
            } else if (c == '}') {
                depth--;
                if (depth == 0 && objectStart >= 0) {
                    String objectJson = json.substring(objectStart, i + 1);
                    String naam = extractJsonString(objectJson, "klassementnaam");
                    if (naam != null && !naam.isEmpty() && !namen.contains(naam)) {
                        namen.add(naam);
                    }
                    objectStart = -1;
                }
            }
        }
        return namen;
    }

    /**
     * Parse JSON array van cycli met seizoenen
     */
    private static List<CyclusInfo> parseCyclussenFull(String json) {
        // Strips the outer brackets, then cuts top-level objects by brace counting; objects
        // without a non-empty klassementnaam are skipped, and duplicate names are kept.
        List<CyclusInfo> cyclussen = new ArrayList<>();
        json = json.trim();
        if (json.startsWith("[")) {
            json = json.substring(1);
        }
        if (json.endsWith("]")) {
            json = json.substring(0, json.length() - 1);
        }
        json = json.trim();
        if (json.isEmpty()) {
            return cyclussen;
        }
        int depth = 0;
        int objectStart = -1;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '{') {
                if (depth == 0) {
                    objectStart = i;
                }
                depth++;
            } else if (c == '}') {
                depth--;
                if (depth == 0 && objectStart >= 0) {
                    String objectJson = json.substring(objectStart, i + 1);
                    String naam = extractJsonString(objectJson, "klassementnaam");
                    // Seasons are read from the same object text.
                    if (naam != null && !naam.isEmpty()) {
                        List<String> seizoenen = parseSeizoenenArray(objectJson);
                        cyclussen.add(new CyclusInfo(naam, seizoenen));
                    }
                    objectStart = -1;
                }
            }
        }
        return cyclussen;
    }

    /**
     * Parse seizoenen array uit cyclus object
     */
    private static List<String> parseSeizoenenArray(String objectJson) {
        // Reads the seasons array of one cycle object; a missing array gives an empty list.
        List<String> seizoenen = new ArrayList<>();
        String arrayStr = extractJsonArray(objectJson, "seizoenen");
        if (arrayStr == null) {
            return seizoenen;
        }
        // Parse string array
        arrayStr = arrayStr.trim();
        if (arrayStr.startsWith("[")) {
            arrayStr = arrayStr.substring(1);
        }
        if (arrayStr.endsWith("]")) {
            arrayStr = arrayStr.substring(0, arrayStr.length() - 1);
        }
        arrayStr = arrayStr.trim();
        if (arrayStr.isEmpty()) {
            return seizoenen;
        }
        // inString flips at each double quote, so values are the text between alternate quotes;
        // empty strings are dropped. Example: "seizoenen": ["S1", "S2"] gives S1 and S2.
        boolean inString = false;
        int start = -1;
        for (int i = 0; i < arrayStr.length(); i++) {
            char c = arrayStr.charAt(i);
            if (c == '"') {
                if (!inString) {
                    inString = true;
                    start = i + 1;
                } else {
                    inString = false;
                    String value = arrayStr.substring(start, i);
                    if (!value.isEmpty()) {
                        seizoenen.add(value);
                    }
                }
            }
        }
        return seizoenen;
    }

    /**
     * Resultaat van een klassementnaam verzoek
     */
    public static class KlassementnaamRequestResult {
        /**
         * success and message are always set; message holds either the server's text or a local
         * one.
         */
        public final boolean success;
        public final String message;

        public KlassementnaamRequestResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
    }

    /**
     * Vraag een nieuwe klassementnaam aan
     * POST /v1/cyclussen/request
     *
     * @param klassementnaam Gewenste klassementnaam
     * @param seizoen Gewenst seizoen
     * @param regio Regio
     * @return Resultaat met success status en bericht
     */
    public static KlassementnaamRequestResult requestKlassementnaam(String klassementnaam, String seizoen, String regio) {
        // Rate limiting
        if (delayMs > 0) {
            // An interrupt during the delay restores the flag and the request continues.
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        // Checks run after the delay: the name first, then a configured key, then the token.
        if (klassementnaam == null || klassementnaam.trim().isEmpty()) {
            return new KlassementnaamRequestResult(false, "Klassementnaam is verplicht");
        }

        // Controleer API key
        if (!isApiKeyConfigured()) {
            // Checked before ensureToken so a missing key gets a clear message instead of a
            // generic authentication failure.
            return new KlassementnaamRequestResult(false,
                    "API key is niet ingesteld. Registreer eerst de applicatie.");
        }

        if (!ensureToken()) {
            return new KlassementnaamRequestResult(false,
                    "Kon niet authenticeren bij de API");
        }

        try {
            String url = baseUrl + ENDPOINT_CYCLUSSEN_REQUEST;
            logger.info("Cyclus aanvragen: " + url);

            StringBuilder bodyBuilder = new StringBuilder("{");
            // Body example: name "Zomer", regio "Noord", seizoen "S1" gives
            // {"klassementnaam":"Zomer","regio":"Noord","seizoenen":["S1"]}; the single season is
            // sent as a one-element array.
            bodyBuilder.append("\"klassementnaam\":\"").append(escapeJson(klassementnaam)).append("\"");
            if (regio != null && !regio.isEmpty()) {
                bodyBuilder.append(",\"regio\":\"").append(escapeJson(regio)).append("\"");
            }
            if (seizoen != null && !seizoen.isEmpty()) {
                bodyBuilder.append(",\"seizoenen\":[\"").append(escapeJson(seizoen)).append("\"]");
            }
            bodyBuilder.append("}");
            String body = bodyBuilder.toString();

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("Authorization", "Bearer " + cachedToken)
                    .header("Content-Type", "application/json")
                    .header(APP_VERSION_HEADER, IJSCOController.getAppVersion())
                    .timeout(Duration.ofSeconds(REGISTRATION_TIMEOUT_SECONDS))
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();

            HttpResponse<String> response = sendApiRequest(request);

            // The server's message is preferred; a fixed Dutch text is used when it has none.
            if (response.statusCode() == 200 || response.statusCode() == 201 || response.statusCode() == 202) {
                String responseBody = response.body();
                String message = extractJsonString(responseBody, "message");
                if (message == null) {
                    message = "Verzoek succesvol ingediend. De admin moet het nog goedkeuren.";
                }
                logger.info("Cyclus verzoek succesvol: " + message);
                return new KlassementnaamRequestResult(true, message);
            } else if (response.statusCode() == 401) {
                logger.warning("API authenticatie mislukt bij cyclus verzoek");
                return new KlassementnaamRequestResult(false, "Authenticatie mislukt. Controleer de API key.");
            } else if (response.statusCode() == 409) {
                // 409 means the cycle already exists; the server's message is shown when present.
                String responseBody = response.body();
                String message = extractJsonString(responseBody, "message");
                if (message == null) {
                    message = "Deze cyclus bestaat al.";
                }
                return new KlassementnaamRequestResult(false, message);
            } else {
                String responseBody = response.body();
                String message = extractJsonString(responseBody, "message");
                if (message == null) {
                    message = "Verzoek mislukt: HTTP " + response.statusCode();
                }
                logger.severe("Cyclus verzoek mislukt: " + message);
                return new KlassementnaamRequestResult(false, message);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Fout bij het aanvragen van een cyclus", e);
            return new KlassementnaamRequestResult(false, "Fout bij het versturen van het verzoek: " + e.getMessage());
        }
    }

    /**
     * Zeg een terugkerende donatie op
     */
    public static boolean cancelRecurring() {
        // Rate limiting
        if (delayMs > 0) {
            // An interrupt during the delay restores the flag and the request continues.
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        logger.info("Terugkerende donatie opzeggen");

        try {
            // Uses the cached token as it is, without ensureToken, like the other donation calls.
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(baseUrl + ENDPOINT_DONATIONS_CANCEL))
                    .header("Authorization", "Bearer " + cachedToken)
                    .header(APP_VERSION_HEADER, IJSCOController.getAppVersion())
                    .timeout(Duration.ofSeconds(REGISTRATION_TIMEOUT_SECONDS))
                    .POST(HttpRequest.BodyPublishers.noBody())
                    .build();

            HttpResponse<String> response = sendApiRequest(request);

            // On 200 the result is the cancelled flag when present; a 200 without that field
            // counts as success.
            if (response.statusCode() == 200) {
                String body = response.body();
                // Parse cancelled field
                int idx = body.indexOf("\"cancelled\"");
                if (idx >= 0) {
                    int colon = body.indexOf(":", idx + 11);
                    if (colon >= 0) {
                        String after = body.substring(colon + 1).trim();
                        return after.startsWith("true");
                    }
                }
                return true;
            } else {
                logger.severe("Opzeggen mislukt: HTTP " + response.statusCode());
                return false;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Fout bij het opzeggen van terugkerende donatie", e);
            return false;
        }
    }

    /**
     * Verstuur het logbestand naar de API
     * POST /admin/public/upload-log
     *
     * @param uploadCode Optionele upload code
     * @return SubmissionResult met feedback over de upload
     */
    public static SubmissionResult submitLog(String uploadCode) {
        // Reads IJSCO_UI.log from the working directory; a missing or unreadable file throws and
        // ends as a failure result.
        logger.info("Logbestand versturen naar API");

        try {
            // Lees het logbestand
            String logFile = "IJSCO_UI.log";
            // The file is read line by line so whole lines can be dropped from the front when
            // trimming.
            Path logPath = Paths.get(logFile);

            // Lees met lijnen zodat we kunnen trimmen indien nodig
            List<String> allLines = Files.readAllLines(logPath);

            // Bepaal maximale grootte op basis of er een upload code is
            boolean hasCode = uploadCode != null && !uploadCode.trim().isEmpty();
            // The limit depends only on whether a non-blank upload code is given.
            int maxBytes = hasCode ? MAX_LOG_UPLOAD_BYTES_WITH_CODE : MAX_LOG_UPLOAD_BYTES;

            // Trim het log tot de maximale grootte
            List<String> recentLines = trimLogToSize(allLines, maxBytes);
            String logContent = String.join("\n", recentLines);

            // Bouw JSON body
            String jsonBody = "{"
                    + "\"app_name\":\"" + IJSCOController.getAppTitle() + "\", "
                    + "\"app_version\":\"" + IJSCOController.getAppVersion() + "\", "
                    + (hasCode ? "\"upload_code\":\"" + uploadCode.trim().replace("\\", "\\\\").replace("\"", "\\\"") + "\", " : "")
                    + "\"log_content\":\"" + escapeJson(logContent) + "\""
                    + "}";

            // Verstuur request
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(baseUrl + ENDPOINT_UPLOAD_LOG))
                    .header("Content-Type", "application/json")
                    .header(APP_VERSION_HEADER, IJSCOController.getAppVersion())
                    .timeout(Duration.ofSeconds(REGISTRATION_TIMEOUT_SECONDS))
                    .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
                    .build();

            // No token is sent; the app title and version go in the body alongside the log.
            HttpResponse<String> response = sendApiRequest(request);

            // The server's message is used on success and on failure when present; otherwise a
            // local text is used.
            if (response.statusCode() == 200 || response.statusCode() == 201 || response.statusCode() == 202) {
                String body = response.body();
                // Parse bericht uit response indien beschikbaar
                String message = extractJsonString(body, "message");
                if (message == null) {
                    message = "Logbestand verstuurd";
                }
                logger.info("Logbestand succesvol verstuurd: " + body);
                return new SubmissionResult(true, message);
            } else {
                String body = response.body();
                // Probeer foutbericht uit response te halen
                String message = extractJsonString(body, "message");
                if (message == null) {
                    message = "Logbestand versturen mislukt: HTTP " + response.statusCode();
                }
                logger.severe("Logbestand versturen mislukt: " + message);
                return new SubmissionResult(false, message);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Fout bij het versturen van het logbestand", e);
            return new SubmissionResult(false, "Fout bij het versturen van het logbestand: " + e.getMessage());
        }
    }

    /**
     * Beperk het logbestand tot de meest recente entries die passen binnen de opgegeven grootte
     * Met ruimte voor de JSON wrapper
     */
    private static List<String> trimLogToSize(List<String> allLines, int maxBytes) {
        // Keeps the newest lines that fit, walking back from the end and stopping at the first
        // line that does not fit; an empty log is returned as it is. Example: with 900000 bytes,
        // 899800 are available; if the last three lines escape to 500000, 300000 and 200000 bytes,
        // only the last two are kept and a notice replaces the rest.
        if (allLines.isEmpty()) {
            return allLines;
        }

        // Ruimte voor JSON overhead (veld naam, JSON syntax, app_name, app_version, etc.)
        int overhead = 200;
        // 200 bytes are set aside for the JSON fields around the log; the separators between lines
        // are not counted.
        int availableBytes = maxBytes - overhead;

        List<String> keptLines = new ArrayList<>();
        int usedBytes = 0;

        // Begin achteraan (meest recente entries staan aan het einde)
        for (int i = allLines.size() - 1; i >= 0; i--) {
            String line = allLines.get(i);
            // Schat de grootte na JSON-escaping
            int lineSize = line.replace("\\", "\\\\").replace("\"", "\\\"").replace("\t", "\\t")
                    .getBytes(StandardCharsets.UTF_8).length;

            // Stopping at the first line that does not fit keeps the kept block contiguous; if the
            // newest line alone exceeds the budget, only the notice is returned.
            if (usedBytes + lineSize > availableBytes) {
                break;
            }

            // Inserting at index 0 puts the kept lines back in file order.
            keptLines.add(0, line); // Voeg vooraan in om de originele volgorde te behouden
            usedBytes += lineSize;
        }

        // Als we lijnen hebben weggelaten, voeg een bericht aan het begin toe
        if (keptLines.size() < allLines.size()) {
            int skipped = allLines.size() - keptLines.size();
            // The notice counts the dropped lines and is itself not charged against the budget.
            keptLines.add(0, "[LOG TRIMMED: " + skipped + " oudere regels weggelaten om uploadgrootte te beperken]");
        }

        return keptLines;
    }
}
