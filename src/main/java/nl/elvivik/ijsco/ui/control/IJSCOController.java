package nl.elvivik.ijsco.ui.control;

import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import nl.elvivik.ijsco.Configuratie;
import nl.elvivik.ijsco.data.Status;
import nl.elvivik.ijsco.data.ToernooiStatus;
import nl.elvivik.ijsco.io.SchaakRatingAPI;
import nl.elvivik.ijsco.io.StatusIO;

/**
 * Houdt de programmastatus vast: laadt die bij de start en slaat die op.
 */
public class IJSCOController {

	private static final Logger logger = Logger.getLogger(IJSCOController.class.getName());
	private static final String APP_TITLE = "IJSCO-UI";
	private static final String APP_VERSION = "1.0.0.0";

	private static IJSCOController instance;

	private Status status = new Status();

	public static synchronized IJSCOController getInstance() {
		if (instance == null) {
			instance = new IJSCOController();
		}
		return instance;
	}

	/** De instellingen. */
	public static Configuratie getConfig() {
		return getInstance().status.config;
	}

	/** Het actieve toernooi. */
	public static ToernooiStatus getActiveToernooi() {
		return getInstance().status.activeToernooi();
	}

	public static String getAppVersion() {
		return APP_VERSION;
	}

	public static String getAppTitle() {
		return APP_TITLE;
	}

	/** Laadt de bewaarde status (of begint met een lege) en zet de API op het bewaarde endpoint. */
	public void start() {
		try {
			Status geladen = new StatusIO().read();
			if (geladen != null) {
				status = geladen;
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Kan " + StatusIO.STATUS_FILE + " niet lezen, begin met lege status", e);
		}
		if (status.config == null) {
			status.config = new Configuratie();
		}
		SchaakRatingAPI.setBaseUrl(status.config.apiEndpoint);
	}

	public Status getStatus() {
		return status;
	}

	/**
	 * Slaat de status op, in het opgegeven bestand of (bij null of leeg) in status.json. Met
	 * toonFout krijgt de gebruiker een melding als het opslaan mislukt.
	 */
	public void saveState(boolean toonFout, String bestand) {
		try {
			StatusIO io = (bestand == null || bestand.isEmpty()) ? new StatusIO() : new StatusIO(Paths.get(bestand));
			io.write(status);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Kan status niet opslaan", e);
			if (toonFout) {
				JOptionPane.showMessageDialog(null, "Status opslaan mislukt: " + e.getMessage());
			}
		}
	}
}
