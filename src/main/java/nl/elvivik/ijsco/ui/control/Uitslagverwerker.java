package nl.elvivik.ijsco.ui.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nl.elvivik.ijsco.data.GroepsUitslagen;
import nl.elvivik.ijsco.data.GroepsUitslagen.GroepsUitslag;
import nl.elvivik.ijsco.data.GroepsUitslagen.Partij;

/**
 * Verwerkt de uitslagen: per speler de punten en de Sonneborn-Berger score (de punten van de
 * verslagen tegenstanders plus de helft van die van de remisetegenstanders) en de plaats in de
 * groep, op punten en daarna Sonneborn-Berger. Byes krijgen geen plaats. De partijen tegen een bye
 * zijn al gewist (ToernooiStatus.wisUitslagen); een andere partij zonder geldige uitslag is een fout.
 */
public class Uitslagverwerker {

	public GroepsUitslagen verwerkUitslag(GroepsUitslagen uitslagen) {
		for (GroepsUitslag g : uitslagen.groepen) {
			int n = g.spelers.size();
			double[] punten = new double[n];
			for (Partij p : g.partijen) {
				double w = p.scoreWit();
				if (w < 0) {
					throw new IllegalArgumentException("Geen geldige uitslag in " + g.naam + ", ronde " + p.ronde + " ("
							+ g.speler(p.wit).getNaam() + " - " + g.speler(p.zwart).getNaam() + "): '" + p.uitslag + "'");
				}
				punten[p.wit - 1] += w;
				punten[p.zwart - 1] += 1 - w;
			}
			double[] sb = new double[n];
			for (Partij p : g.partijen) {
				double w = p.scoreWit();
				sb[p.wit - 1] += w * punten[p.zwart - 1];
				sb[p.zwart - 1] += (1 - w) * punten[p.wit - 1];
			}
			List<Integer> volgorde = new ArrayList<>();
			g.punten.clear();
			g.sonnebornBerger.clear();
			for (int i = 0; i < n; i++) {
				g.punten.add(punten[i]);
				g.sonnebornBerger.add(sb[i]);
				if (!g.spelers.get(i).isBye()) {
					volgorde.add(i);
				}
			}
			volgorde.sort(Comparator.<Integer>comparingDouble(i -> punten[i]).thenComparingDouble(i -> sb[i]));
			Collections.reverse(volgorde);
			g.plaats = new ArrayList<>(Collections.nCopies(n, 0));
			for (int k = 0; k < volgorde.size(); k++) {
				g.plaats.set(volgorde.get(k), k + 1);
			}
		}
		return uitslagen;
	}
}
