package nl.elvivik.ijsco.ui.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

import nl.elvivik.ijsco.data.Speler;
import nl.elvivik.ijsco.data.Spelers;
import nl.elvivik.ijsco.ui.Mainscreen;
import nl.elvivik.ijsco.ui.control.IJSCOController;

/**
 * TableModel van de deelnemerslijst van het actieve toernooi. Alleen de kolom Aanwezig is
 * bewerkbaar; elke wijziging van de lijst meldt het model aan Mainscreen (onTableChanged), zodat
 * schema's en groepen opnieuw bepaald worden.
 */
public class DeelnemersModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private static final String[] COLUMNS = { "Aanwezig", "KNSB nr", "Naam", "Rating", "KNSB rating", "Vereniging", "Geboortejaar" };

	/** KNSB-rating per KNSB-nummer uit de ratinglijst, gevuld bij het tonen. */
	private static final Map<Integer, Integer> apiRatingCache = new HashMap<>();

	/** Wat addSpelersMetRapport met de spelers uit een bestand deed. */
	public static class ImportResultaat {
		public int toegevoegd;
		public int samengevoegd;
		public int geannuleerd;
		public int vervangen;
		public List<String> alBestaandeNamen = new ArrayList<>();
	}

	private Spelers spelers;
	private Mainscreen parent;

	public DeelnemersModel(Object owner, Spelers spelers) {
		this.spelers = spelers;
	}

	public static void clearApiRatingCache() {
		apiRatingCache.clear();
	}

	public void setParentFrame(Mainscreen parent) {
		this.parent = parent;
	}

	public void setSpelers(Spelers spelers) {
		this.spelers = spelers;
		fireTableDataChanged();
	}

	public void refreshTable() {
		fireTableDataChanged();
	}

	public void wis() {
		spelers.clear();
		gewijzigd();
	}

	/**
	 * Voegt spelers toe. Een speler met een KNSB-nummer dat al in de lijst staat vervangt die
	 * stilzwijgend; bij een gelijke naam zonder gelijk nummer wordt gevraagd of de twee worden
	 * samengevoegd (ontbrekende gegevens aangevuld) of de nieuwe speler niet wordt toegevoegd.
	 */
	public ImportResultaat addSpelersMetRapport(Spelers nieuw) {
		ImportResultaat r = new ImportResultaat();
		for (Speler s : nieuw) {
			int index = zoek(s);
			if (index < 0) {
				spelers.add(s);
				r.toegevoegd++;
				continue;
			}
			Speler bestaand = spelers.get(index);
			r.alBestaandeNamen.add(bestaand.getNaam());
			if (s.getKnsbnummer() > 0 && s.getKnsbnummer() == bestaand.getKnsbnummer()) {
				spelers.set(index, s);
				r.vervangen++;
			} else if (JOptionPane.showConfirmDialog(parent, "Speler \"" + s.getNaam() + "\" staat al in de lijst.\n"
					+ "Samenvoegen met de bestaande speler?", "Speler bestaat al", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				if (bestaand.getKnsbnummer() <= 0) bestaand.setKnsbnummer(s.getKnsbnummer());
				if (bestaand.getRatingKNSB() <= 0) bestaand.setRatingKNSB(s.getRatingKNSB());
				if (bestaand.getVereniging() == null || bestaand.getVereniging().isEmpty()) bestaand.setVereniging(s.getVereniging());
				if (bestaand.getGeboortejaar() <= 0) bestaand.setGeboortejaar(s.getGeboortejaar());
				r.samengevoegd++;
			} else {
				r.geannuleerd++;
			}
		}
		gewijzigd();
		return r;
	}

	private int zoek(Speler s) {
		for (int i = 0; i < spelers.size(); i++) {
			Speler b = spelers.get(i);
			if ((s.getKnsbnummer() > 0 && s.getKnsbnummer() == b.getKnsbnummer())
					|| (!s.getNaam().isEmpty() && s.getNaam().equalsIgnoreCase(b.getNaam()))) {
				return i;
			}
		}
		return -1;
	}

	private void gewijzigd() {
		fireTableDataChanged();
		if (parent != null) {
			parent.onTableChanged();
		}
	}

	@Override
	public int getRowCount() {
		return spelers != null ? spelers.size() : 0;
	}

	@Override
	public int getColumnCount() {
		return COLUMNS.length;
	}

	@Override
	public String getColumnName(int column) {
		return COLUMNS[column];
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return switch (column) {
			case 0 -> Boolean.class;
			case 2, 5 -> String.class;
			default -> Integer.class;
		};
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return column == 0;
	}

	@Override
	public Object getValueAt(int row, int column) {
		Speler s = spelers.get(row);
		return switch (column) {
			case 0 -> s.isAanwezig();
			case 1 -> s.getKnsbnummer();
			case 2 -> s.getNaam();
			case 3 -> s.getRating();
			case 4 -> knsbRating(s.getKnsbnummer());
			case 5 -> s.getVereniging();
			default -> s.getGeboortejaar();
		};
	}

	private static Integer knsbRating(int knsbnummer) {
		HashMap<Integer, Speler> lijst = IJSCOController.getInstance().getStatus().knsbSpelers;
		return apiRatingCache.computeIfAbsent(knsbnummer,
				k -> lijst != null && lijst.get(k) != null ? lijst.get(k).getRatingKNSB() : 0);
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		spelers.get(row).setAanwezig(Boolean.TRUE.equals(value));
		gewijzigd();
	}
}
