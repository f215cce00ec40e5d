/*
 * Adapts a Groep to a read-only Swing table with six columns and one row per slot of the group, or
 * an empty table when the group is null. For each cell, getValueAt looks up that slot's Speler and
 * shows "Bye" with blank detail columns for bye players. setGroep swaps the group and notifies
 * listeners, so attached tables reload.
 */
package nl.elvivik.ijsco.ui.model;

import javax.swing.table.AbstractTableModel;

import nl.elvivik.ijsco.data.Groep;
import nl.elvivik.ijsco.data.Speler;

/**
 * TableModel voor de indeling van een groep.
 * Kolommen: drag-handle ⠿ | # | Naam | Rating | Vereniging | Geboortejaar.
 * Bye-rijen tonen "Bye" als naam en lege overige kolommen.
 */
public class GroepIndelingModel extends AbstractTableModel {

    private static final long serialVersionUID = 1L;

    private static final String[] COLUMNS =
            { "⠿", "#", "Naam", "Rating", "Vereniging(en)", "Geboortejaar" };

    private Groep groep;

    public GroepIndelingModel(Groep groep) {
        this.groep = groep;
    }

    @Override
    public int getRowCount() {
        // Rows follow getGrootte, while getAantalEchteSpelers uses getAantal, so the two counts
        // can differ.
        return groep != null ? groep.getGrootte() : 0;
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
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (groep == null) {
            return null;
        }
        Speler s = groep.getSpeler(rowIndex);
        // A slot without a Speler gives an all-null row.
        if (s == null) {
            return null;
        }
        return switch (columnIndex) {
            case 0 -> "⠿";
            // Positions are shown 1-based, so row 0 displays 1.
            case 1 -> rowIndex + 1;
            case 2 -> s.isBye() ? "Bye" : s.getNaam();
            case 3 -> s.isBye() ? "" : s.getRating();
            case 4 -> s.isBye() ? "" : (s.getVereniging() != null ? s.getVereniging() : "");
            case 5 -> s.isBye() ? "" : s.getGeboortejaar();
            default -> null;
        };
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // Numeric classes for the number, rating and birth-year columns let JTable pick its number
        // renderer for them.
        return switch (columnIndex) {
            case 1 -> Integer.class;
            case 3 -> Integer.class;
            case 5 -> Integer.class;
            default -> String.class;
        };
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    /** Geeft true als rowIndex een bye-speler bevat. */
    public boolean isByeRow(int rowIndex) {
        if (groep == null) {
            return false;
        }
        Speler s = groep.getSpeler(rowIndex);
        return s != null && s.isBye();
    }

    public int getAantalEchteSpelers() {
        return groep != null ? groep.getAantal() : 0;
    }

    public Groep getGroep() {
        return groep;
    }

    public void setGroep(Groep groep) {
        this.groep = groep;
        // Without this event, attached tables would keep showing the rows of the previous group.
        fireTableDataChanged();
    }
}
