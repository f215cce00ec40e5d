package nl.elvivik.ijsco.ui.model;

import java.util.List;

import javax.swing.table.AbstractTableModel;

import nl.elvivik.ijsco.data.Schema;
import nl.elvivik.ijsco.data.Schemas;

/**
 * TableModel met de mogelijke schema's: één rij per schema.
 */
public class SchemaModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private static final String[] COLUMNS = { "#", "Groepen", "Groepsgroottes", "Byes" };

	private List<Schema> schemas;

	public SchemaModel(Object parent, Schemas schemas) {
		this.schemas = schemas;
	}

	/** Vervangt de lijst; null geeft een lege tabel. */
	public void setSchemas(Schemas schemas) {
		this.schemas = schemas;
		fireTableDataChanged();
	}

	/** Het schema van een rij, of null voor een rij buiten de tabel (zoals -1). */
	public Schema getSchema(int row) {
		return schemas != null && row >= 0 && row < schemas.size() ? schemas.get(row) : null;
	}

	@Override
	public int getRowCount() {
		return schemas != null ? schemas.size() : 0;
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
	public Object getValueAt(int row, int column) {
		Schema s = getSchema(row);
		if (s == null) {
			return null;
		}
		return switch (column) {
			case 0 -> row + 1;
			case 1 -> s.getGroepen();
			case 2 -> java.util.Arrays.toString(s.getGroepsgroottes());
			default -> s.getByes();
		};
	}
}
