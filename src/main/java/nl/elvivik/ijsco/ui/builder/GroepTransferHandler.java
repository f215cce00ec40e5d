/*
 * Moves a player row from one group table to a row in another or the same group table by drag and
 * drop. createTransferable packs the source table's group index and selected row into an int pair
 * under a private DataFlavor. importData reads that pair back, derives a target row from the drop
 * point and clamps it to the target group's real players. It then asks Mainscreen.verplaatsSpeler
 * to make the move. Only moves are offered, and bye rows cannot start a drag.
 */
package nl.elvivik.ijsco.ui.builder;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;

import nl.elvivik.ijsco.ui.Mainscreen;
import nl.elvivik.ijsco.ui.model.GroepIndelingModel;

/**
 * Enables drag-and-drop of player rows between group tables.
 * Each table stores its group index as a client property ("groepIndex").
 */
class GroepTransferHandler extends TransferHandler {

	private static final long serialVersionUID = 1L;
	/**
	 * The transferable compares flavors by identity, so this one static instance must be used on
	 * both the drag and the drop side.
	 */
	private static final DataFlavor FLAVOR = new DataFlavor(int[].class, "GroepIndex:Rij");
	private final Mainscreen mainScreen;

	GroepTransferHandler(Mainscreen mainScreen) {
		this.mainScreen = mainScreen;
	}

	@Override
	public int getSourceActions(JComponent c) {
		return MOVE;
	}

	@Override
	protected Transferable createTransferable(JComponent c) {
		JTable table = (JTable) c;
		int row = table.getSelectedRow();
		// No selection, a bye row or a table without the group index property yields null, which
		// cancels the drag.
		if (row < 0)
			return null;
		GroepIndelingModel model = (GroepIndelingModel) table.getModel();
		if (model.isByeRow(row))
			return null;
		Integer groepIndex = (Integer) table.getClientProperty("groepIndex");
		if (groepIndex == null)
			return null;
		// Element 0 is the source group index and element 1 the selected row in that table.
		final int[] data = { groepIndex, row };
		return new Transferable() {
			@Override
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { FLAVOR };
			}

			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return flavor == FLAVOR;
			}

			@Override
			public Object getTransferData(DataFlavor flavor) {
				if (flavor == FLAVOR)
					return data;
				// This override declares no checked exceptions, so the flavor error is wrapped in
				// a RuntimeException.
				throw new RuntimeException(new UnsupportedFlavorException(flavor));
			}
		};
	}

	@Override
	public boolean canImport(TransferSupport support) {
		// Only real drops carrying this handler's own flavor are accepted; clipboard pastes are
		// refused.
		if (!support.isDrop())
			return false;
		if (!support.isDataFlavorSupported(FLAVOR))
			return false;
		return true;
	}

	@Override
	public boolean importData(TransferSupport support) {
		if (!canImport(support))
			return false;
		JTable targetTable = (JTable) support.getComponent();
		GroepIndelingModel targetModel = (GroepIndelingModel) targetTable.getModel();
		Integer targetGroep = (Integer) targetTable.getClientProperty("groepIndex");
		if (targetGroep == null)
			return false;
		try {
			int[] data = (int[]) support.getTransferable().getTransferData(FLAVOR);
			int sourceGroep = data[0];
			int sourceRij = data[1];
			Point p = support.getDropLocation().getDropPoint();
			// rowAtPoint returns -1 when the point is on no row, which is mapped to the first row.
			int targetRij = targetTable.rowAtPoint(p);
			if (targetRij < 0)
				targetRij = 0;
			int realCount = targetModel.getAantalEchteSpelers();
			// Drops on or below the bye rows go to the last real player: with 6 real players a
			// drop at row 8 becomes row 5, and with none it becomes 0.
			if (targetRij >= realCount)
				targetRij = Math.max(0, realCount - 1);
			// The handler itself changes no model; the groups are updated through Mainscreen.
			mainScreen.verplaatsSpeler(sourceGroep, sourceRij, targetGroep, targetRij);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
