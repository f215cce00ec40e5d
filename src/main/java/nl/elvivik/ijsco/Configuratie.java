package nl.elvivik.ijsco;

import java.util.ArrayList;
import java.util.List;

/**
 * De instellingen van het programma, bewaard in status.json.
 */
public class Configuratie {

	/** Groepsgroottes die geen bye mogen krijgen. */
	public List<Integer> nobyes = new ArrayList<>();
	/** "ods" voor een ODS-export, anders Excel (xlsm). */
	public String exportFormat = "ods";
	/** "" voor de productie-API, "test" voor de test-API. */
	public String apiEndpoint = "";
	/** SMTP-server en adressen voor het mailen van de uitslagen. */
	public String smtpHost = "localhost";
	public int smtpPort = 1025;
	public String mailFrom = "ijsco@localhost";
	public String mailTo = "uitslagen@localhost";
}
