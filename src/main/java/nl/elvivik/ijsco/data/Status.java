package nl.elvivik.ijsco.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nl.elvivik.ijsco.Configuratie;

/**
 * Alles wat het programma bewaart in status.json: de KNSB-ratinglijst, de instellingen, de
 * toernooien met het actieve toernooi en een lopende API-registratie.
 */
public class Status {

	/** KNSB-spelers op KNSB-nummer; null zolang er geen ratinglijst is geladen. */
	public HashMap<Integer, Speler> knsbSpelers;
	public Configuratie config = new Configuratie();
	private List<ToernooiStatus> toernooien = new ArrayList<>();
	public int activeToernooiIndex;

	/** Registratie die nog geclaimd moet worden; stap 1 = registreren, stap 2 = claimen. */
	public int pendingRegistrationStep;
	public String pendingRegistrationId;
	public String pendingRegistrationEmail;
	public String pendingRegistrationClub;
	public String pendingRegistrationName;

	/** Het actieve toernooi; er is altijd minstens één. */
	public ToernooiStatus activeToernooi() {
		if (toernooien.isEmpty()) {
			createNewToernooi();
		}
		if (activeToernooiIndex < 0 || activeToernooiIndex >= toernooien.size()) {
			activeToernooiIndex = 0;
		}
		return toernooien.get(activeToernooiIndex);
	}

	public List<ToernooiStatus> getToernooien() {
		return toernooien;
	}

	public int getAantalToernooien() {
		return toernooien.size();
	}

	/** Voegt een leeg toernooi achteraan toe; het actieve toernooi blijft hetzelfde. */
	public void createNewToernooi() {
		toernooien.add(new ToernooiStatus());
	}

	public void switchToToernooi(int index) {
		activeToernooiIndex = index;
	}

	/** Verwijdert een toernooi; het actieve toernooi blijft actief, of de voorganger wordt het. */
	public void removeToernooi(int index) {
		toernooien.remove(index);
		if (index < activeToernooiIndex || activeToernooiIndex >= toernooien.size()) {
			activeToernooiIndex = Math.max(0, activeToernooiIndex - 1);
		}
	}
}
