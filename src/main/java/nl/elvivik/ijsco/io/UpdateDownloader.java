/*
 * Downloads the installer named in an UpdateInfo into a fresh temporary directory, checks what
 * arrived, then starts it and ends the JVM. downloadAndInstall runs up to MAX_RETRIES attempts.
 * Each attempt creates its own temp directory and HTTP client, streams the body to disk while
 * reporting through the caller's ProgressListener, and on failure deletes the partial file via
 * cleanup before retrying or returning false. The listener is invoked synchronously on the thread
 * that calls downloadAndInstall.
 */
package nl.elvivik.ijsco.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Component voor het downloaden en installeren van updates.
 * Downloadt de setup.exe en start deze,
 * daarna sluit de JVM af om de installer de mogelijkheid te geven
 * de bestanden te vervangen.
 */
public class UpdateDownloader {

    private static final Logger logger = Logger.getLogger(UpdateDownloader.class.getName());

    // Timeouts en configuratie
    private static final int CONNECT_TIMEOUT_SECONDS = 30;
    private static final int READ_TIMEOUT_SECONDS = 60;
    private static final int REQUEST_TIMEOUT_MINUTES = 15;
    /**
     * Counts total attempts, not extra ones: 2 means one first try and at most one retry.
     */
    private static final int MAX_RETRIES = 2;
    private static final int RETRY_DELAY_SECONDS = 5;
    /**
     * 1024 * 1024 = 1,048,576 bytes; a log line is written each time at least this many new bytes
     * have arrived since the previous one.
     */
    private static final long PROGRESS_LOG_INTERVAL_BYTES = 1024 * 1024; // 1 MB
    private static final long HANG_DETECTION_SECONDS = 30;
    private static final int BUFFER_SIZE = 8192;

    /**
     * Functional interface voor voortgangsupdates tijdens het downloaden.
     */
    public interface ProgressListener {
        /**
         * Wordt aangeroepen bij voortgangsupdates.
         *
         * @param statusText beschrijving van huidige fase (bijv. "Downloaden... 42%")
         * @param percent    percentage 0-100
         */
        void updateProgress(String statusText, int percent);
    }

    /**
     * Downloadt de installer en start deze automatisch.
     * Ondersteunt retry-logica (max 2 pogingen, 5s tussenwachtijd).
     * Na een succesvolle download wordt de installer gestart en sluit de huidige JVM af.
     *
     * @param updateInfo    informatie over de te downloaden update
     * @param progressListener voortgangslistener
     */
    public static boolean downloadAndInstall(UpdateInfo updateInfo, ProgressListener progressListener) {
        logger.info("=== Update download gestart ===");
        logger.info("Versie: " + updateInfo.getVersion());
        logger.info("Download URL: " + updateInfo.getDownloadUrl());
        logger.info("Bestandsnaam: " + updateInfo.getInstallerFilename());

        // Declare outside retry loop so they're accessible in exception handlers
        File tempExe = null;
        // Reassigned at the start of each attempt, so the handlers below clean up the file of the
        // attempt that failed.
        Path tempDir = null;

        // Retry-logica (max 2 pogingen)
        for (int attempt = 1; attempt <= MAX_RETRIES; attempt++) {
            logger.info("Poging " + attempt + " van " + MAX_RETRIES);

            // Toon wachtmelding voor een nieuwe poging
            if (attempt > 1) {
                logger.info("Wacht " + RETRY_DELAY_SECONDS + " seconden voor opnieuw proberen...");
                // The listener gets percent 0 during the wait, which resets a progress bar before
                // the new attempt.
                progressListener.updateProgress("Opnieuw proberen over " + RETRY_DELAY_SECONDS + " seconden...", 0);
                try {
                    // 5 * 1000L = 5000 ms; the long literal keeps the product in long arithmetic.
                    Thread.sleep(RETRY_DELAY_SECONDS * 1000L);
                } catch (InterruptedException ie) {
                    logger.warning("Underbroken tijdens wachttijd voor retry");
                    // Restores the interrupt flag that sleep cleared, so callers can still see it;
                    // an interrupted wait is not retried.
                    Thread.currentThread().interrupt();
                    // tempExe still refers to the previous attempt's file, which is normally
                    // already gone; cleanup accepts a missing file.
                    cleanup(tempExe);
                    return false;
                }
            }

            // Stap 1: Aanmaken van tijdelijke directory
            try {
                // A new, uniquely named directory per attempt keeps the installer file name from
                // UpdateInfo from clashing with an earlier attempt's file or another run.
                tempDir = Files.createTempDirectory("ijsco-update-");
                tempExe = new File(tempDir.toFile(), updateInfo.getInstallerFilename());
                logger.info("Tijdelijke directory: " + tempDir.toAbsolutePath());
                logger.info("Tijdelijk bestand: " + tempExe.getAbsolutePath());
            } catch (IOException e) {
                logger.log(Level.SEVERE, "Kan tijdelijke directory niet maken: " + e.getMessage(), e);
                progressListener.updateProgress("Fout: kan tijdelijke directory niet maken", 0);
                if (attempt < MAX_RETRIES) {
                    continue; // Probeer opnieuw
                } else {
                    return false;
                }
            }

            // Stap 2: Maak HTTP-client met timeout-configuratie
            HttpClient client = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(CONNECT_TIMEOUT_SECONDS))
                    .build();

            // Every exception thrown here ends in one of the handlers below, and each handler
            // calls cleanup; only an interrupt skips the retry.
            try {
                logger.info("HTTP-verzoek bouwen met connect-timeout=30s, read-timeout=60s");

                progressListener.updateProgress("Verbinden met server...", 0);

                // Stap 3: Download-verzoek
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(updateInfo.getDownloadUrl()))
                        .timeout(Duration.ofMinutes(REQUEST_TIMEOUT_MINUTES))  // Absolute timeout voor hele request
                        .header("User-Agent", "IJSCO_UI-UpdateDownloader")
                        .GET()
                        .build();

                logger.info("HTTP-verzoek verzonden naar: " + updateInfo.getDownloadUrl());

                // With an InputStream body handler this call returns once the status and headers
                // are in; the bytes are read later in the copy loop.
                HttpResponse<InputStream> response =
                        client.send(request, HttpResponse.BodyHandlers.ofInputStream());

                logger.info("HTTP-antwoord ontvangen, status: " + response.statusCode());

                // Stap 5: Controle van respons
                if (response.statusCode() != 200) {
                    logger.severe("Download mislukt met HTTP-status: " + response.statusCode());
                    progressListener.updateProgress("Fout: server antwoordde met status " + response.statusCode(), 0);
                    // The body stream is never read on this path, so it is closed here to release
                    // the connection.
                    response.body().close();
                    cleanup(tempExe);
                    // Only 5xx statuses are retried: a 404 returns false at once, while a 503 on
                    // attempt 1 leads to attempt 2.
                    if (response.statusCode() >= 500 && attempt < MAX_RETRIES) {
                        logger.info("Serverfout (" + response.statusCode() + "), opnieuw proberen...");
                        continue; // Retry bij serverfouten
                    }
                    return false;
                }

                // Stap 6: Bestandsgrootte en Content-Length validatie
                String contentLength = response.headers().firstValue("Content-Length").orElse(null);
                // Stays 0 when the header is absent or not a number, and 0 then means an unknown
                // size, which switches progress and the size check to their fallbacks.
                long totalSize = 0;
                if (contentLength != null) {
                    try {
                        totalSize = Long.parseLong(contentLength);
                        logger.info("Verwachte bestandsgrootte: " + formatBytes(totalSize) +
                                  " (" + totalSize + " bytes)");
                    } catch (NumberFormatException e) {
                        logger.warning("Kan Content-Length niet parsen: " + contentLength);
                    }
                } else {
                    logger.warning("Geen Content-Length header ontvangen - voortgangsbalk niet beschikbaar");
                }

                // Stap 7: Download met voortgang
                long downloaded = 0;
                // Used only for the elapsed milliseconds in the progress log lines.
                long startTime = System.currentTimeMillis();
                long lastProgressLogBytes = 0;
                long lastDataTime = System.currentTimeMillis();

                logger.info("Beginnen met schrijven naar bestand...");
                progressListener.updateProgress("Downloaden...", 0);

                // Both streams are closed when the loop ends, before the file on disk is checked
                // below.
                try (InputStream in = response.body();
                     FileOutputStream out = new FileOutputStream(tempExe)) {

                    byte[] buffer = new byte[BUFFER_SIZE];
                    int bytesRead;

                    while ((bytesRead = in.read(buffer)) != -1) {
                        lastDataTime = System.currentTimeMillis();

                        downloaded += bytesRead;
                        out.write(buffer, 0, bytesRead);

                        // Log voortgang elke 1MB met verstreken tijd
                        if (downloaded - lastProgressLogBytes >= PROGRESS_LOG_INTERVAL_BYTES) {
                            logger.info("Download voortgang: " + formatBytes(downloaded) +
                                      (totalSize > 0 ? " / " + formatBytes(totalSize) : "") +
                                      " (" + (System.currentTimeMillis() - startTime) + "ms elapsed since start)");
                            // Set to downloaded rather than increased by the interval, so each log
                            // line marks at least 1 MB since the previous one even when reads
                            // overshoot.
                            lastProgressLogBytes = downloaded;
                        }

                        if (totalSize > 0) {
                            // Example: 5,242,880 of 10,485,760 bytes gives 524,288,000 /
                            // 10,485,760 = 50; integer division rounds down, so 100 appears only
                            // once downloaded reaches totalSize.
                            int percent = (int) ((downloaded * 100) / totalSize);
                            String statusText = "Downloaden... " + percent + "% (" +
                                    formatBytes(downloaded) + " / " + formatBytes(totalSize) + ")";
                            progressListener.updateProgress(statusText, percent);
                        } else {
                            // Without a known size the bar stays at a fixed 50 and only the byte
                            // count in the text changes.
                            progressListener.updateProgress("Downloaden... " + formatBytes(downloaded), 50);
                        }
                    }
                } catch (IOException e) {
                    // Read failures on the response stream and write failures to disk both land
                    // here, not in the outer IOException handler, and get one retry.
                    logger.log(Level.SEVERE, "Fout tijdens het schrijven van het bestand: " + e.getMessage(), e);
                    progressListener.updateProgress("Fout: " + e.getMessage(), 0);
                    cleanup(tempExe);
                    if (attempt < MAX_RETRIES) {
                        logger.info("I/O-fout, opnieuw proberen...");
                        continue; // Retry intermediate I/O errors
                    }
                    return false;
                }

                logger.info("Download voltooid: " + formatBytes(downloaded) + " (" + downloaded + " bytes)");

                // Stap 8: Bestandsgrootte-validatie
                if (downloaded == 0) {
                    // Also catches an empty body when no Content-Length was sent, a case that the
                    // mismatch check below skips.
                    logger.severe("Gedownloade bestand is leeg (0 bytes)");
                    progressListener.updateProgress("Fout: gedownloade bestand is leeg", 0);
                    cleanup(tempExe);
                    if (attempt < MAX_RETRIES) {
                        logger.info("Leeg bestand, opnieuw proberen...");
                        continue; // Retry bij lege bestanden
                    }
                    return false;
                }

                // Checked only when the server announced a size; a short body, such as 9 MB of an
                // announced 10 MB, is discarded and retried.
                if (totalSize > 0 && downloaded != totalSize) {
                    logger.severe("Bestandsgrootte mismatch: verwacht " + totalSize +
                                  " bytes, ontvangen " + downloaded + " bytes");
                    progressListener.updateProgress("Fout: bestandsgrootte komt niet overeen (verwacht " +
                            formatBytes(totalSize) + ", ontvangen " + formatBytes(downloaded) + ")", 0);
                    cleanup(tempExe);
                    if (attempt < MAX_RETRIES) {
                        logger.info("Grootte mismatch, opnieuw proberen...");
                        continue; // Retry bij grootte mismatch
                    }
                    return false;
                }

                // Stap 9: Bestandsbestaan en leesbaarheidsvalidatie
                if (!tempExe.exists() || !tempExe.canRead()) {
                    // Unlike the checks above, a missing or unreadable file is not retried.
                    logger.severe("Gedownloade bestand bestaat niet of is niet leesbaar: " +
                                  tempExe.getAbsolutePath());
                    progressListener.updateProgress("Fout: gedownloade bestand is niet beschikbaar", 0);
                    cleanup(tempExe);
                    return false;
                }

                long actualSize = tempExe.length();
                logger.info("Bestand validatie: bestaat=true, kanLezen=true, grootte=" +
                           formatBytes(actualSize));
                // A difference is only logged; the size checks above rely on the loop's byte
                // counter, not on the length on disk.
                if (actualSize != downloaded) {
                    logger.warning("Schijfgrootte (" + actualSize + ") verschilt van gedownloade bytes (" +
                                  downloaded + ")");
                }

                // 95 marks the hand-off to the installer; launchInstaller ends the JVM on success,
                // so the listener gets no later update.
                progressListener.updateProgress("Installer wordt gestart...", 95);
                logger.info("Alle controles geslaagd, installer starten...");

                // Stap 10: Start de installer en sluit deze instance af
                if (!launchInstaller(tempExe)) {
                    // Not retried, because the download itself already passed every check.
                    progressListener.updateProgress("Fout: installer kan niet worden gestart", 0);
                    cleanup(tempExe);
                    return false;
                }

                logger.info("=== Update download en installatie succesvol ===");
                return true;

            } catch (HttpTimeoutException e) {
                // Expliciete timeout-detectie
                logger.log(Level.SEVERE, "Download-timeout (poging " + attempt + "): " + e.getMessage(), e);
                // HttpTimeoutException extends IOException, so this handler has to come before the
                // general IOException one to give timeouts their own message.
                progressListener.updateProgress("Fout: download-timeout (poging " + attempt + ")", 0);
                cleanup(tempExe);
                if (attempt < MAX_RETRIES) {
                    logger.info("Timeout, opnieuw proberen...");
                    continue; // Retry bij timeout
                }
                return false;
            } catch (IOException e) {
                // Netwerkgebaseerde exceptions retryen
                logger.log(Level.SEVERE, "Netwerkfout tijdens download (poging " + attempt + "): " + e.getMessage(), e);
                progressListener.updateProgress("Fout: netwerkfout (poging " + attempt + ")", 0);
                cleanup(tempExe);
                if (attempt < MAX_RETRIES) {
                    logger.info("Netwerkfout, opnieuw proberen...");
                    continue; // Retry bij netwerkfouten
                }
                return false;
            } catch (InterruptedException e) {
                // Afhandeling van onderbroken thread
                logger.warning("Download onderbroken");
                // Restores the interrupt status and gives up without a retry, as during the retry
                // wait.
                Thread.currentThread().interrupt();
                cleanup(tempExe);
                return false;
            } catch (Exception e) {
                // Vang alle andere exceptions af en rapporteer deze
                logger.log(Level.SEVERE, "Onverwachte fout bij download (poging " + attempt + "): " + e.getMessage(), e);
                // Any other exception, such as the IllegalArgumentException from URI.create on a
                // malformed URL, also gets one retry.
                progressListener.updateProgress("Fout: " + e.getMessage(), 0);
                cleanup(tempExe);
                if (attempt < MAX_RETRIES) {
                    logger.info("Onverwachte fout, opnieuw proberen...");
                    continue; // Retry bij onverwachte fouten
                }
                return false;
            }
        }

        logger.severe("Download mislukt na " + MAX_RETRIES + " pogingen");
        return false;
    }

    /**
     * Start de gedownloade installer met ProcessBuilder.
     * Na het starten sluit de huidige JVM-instantie zichzelf af
     * zodat de installer de bestanden kan vervangen.
     *
     * @param installer de gedownloade installer executable
     * @return false als de installer niet kon worden gestart
     */
    private static boolean launchInstaller(File installer) {
        try {
            logger.info("ProcessBuilder instellen voor: " + installer.getAbsolutePath());

            // The absolute path is the whole command line, so the installer starts with no
            // arguments and in this JVM's working directory.
            ProcessBuilder pb = new ProcessBuilder(installer.getAbsolutePath());
            pb.redirectErrorStream(true);  // Stderr samenvoegen met stdout voor diagnostiek

            logger.info("Installer proces starten...");
            // Throws IOException when the file cannot be executed, which the catch below turns
            // into false.
            Process process = pb.start();

            logger.info("Installer gestart met PID (indien beschikbaar): " + installer.getName());

            // Log het process ID
            logger.info("Installer proces PID: " + process.pid());

            // Sluit de huidige JVM af zodat installer de bestanden kan vervangen
            logger.info("Huidige JVM afsluiten...");
            // Ends the JVM while the installer keeps running; the downloaded file and its
            // directory are left in place for the installer.
            System.exit(0);
            return true;

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Fout bij het starten van de installer: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Ruimt tijdelijke bestanden op, met de (dan lege) tijdelijke directory van de poging.
     *
     * @param tempFile het tijdelijke bestand om te verwijderen
     */
    private static void cleanup(File tempFile) {
        // Accepts null or a file that was never written or is already gone; in those cases nothing
        // is deleted here.
        if (tempFile != null && tempFile.exists()) {
            logger.info("Opschonen tijdelijk bestand: " + tempFile.getAbsolutePath());
            boolean deleted = tempFile.delete();
            if (!deleted) {
                logger.warning("Kon tijdelijk bestand niet verwijderen: " + tempFile.getAbsolutePath());
            }
        }
        if (tempFile != null) {
            // Removes the attempt's temp directory; File.delete on a directory succeeds only when
            // it is empty, and its result is ignored.
            tempFile.getParentFile().delete();
        }
    }

    /**
     * Formateer byte-aantal naar leesbare string.
     *
     * @param bytes het aantal bytes
     * @return een geformatteerde string (bijv. 5.2 MB)
     */
    private static String formatBytes(long bytes) {
        // Example: 1,536 bytes gives 1.5 KB and 5,452,595 / 1,048,576 gives 5.2 MB; String.format
        // uses the default locale, so the decimal separator may be a comma.
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024));
        return String.format("%.1f GB", bytes / (1024.0 * 1024 * 1024));
    }
}
