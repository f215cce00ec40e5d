/*
 * Builds the tab in which the group assignment is shown and changed by dragging players between
 * per-group tables. build must run first, since it creates the top bar and the vertical
 * contentPanel that refresh fills. Each refresh discards the previous blocks and, for every
 * non-null group, creates a GroepIndelingModel, a JTable with fixed-width columns and bye-row
 * styling, and a titled block. All tables share one GroepTransferHandler and carry their group
 * index in the "groepIndex" client property that the handler reads. The top-bar label reflects
 * Mainscreen's manual key, and the reset button asks Mainscreen to restore the automatic
 * assignment.
 */
package nl.elvivik.ijsco.ui.builder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import nl.elvivik.ijsco.data.Groep;
import nl.elvivik.ijsco.data.Groepen;
import nl.elvivik.ijsco.ui.Mainscreen;
import nl.elvivik.ijsco.ui.model.GroepIndelingModel;

/**
 * Builds and manages the "Indeling" tab with draggable group tables.
 */
public class IndelingPanelBuilder {

	private final Mainscreen mainScreen;
	private JPanel contentPanel;
	/**
	 * These arrays are indexed by group number and reallocated on every refresh; the slots for a
	 * null group stay null.
	 */
	private JPanel[] groupBlocks;
	private JTable[] groupTables;
	private GroepIndelingModel[] groupModels;
	/**
	 * Set in build; refresh writes to it and to contentPanel, so build must have run first.
	 */
	private JLabel manualLabel;

	public IndelingPanelBuilder(Mainscreen mainScreen) {
		this.mainScreen = mainScreen;
	}

	public JPanel build() {
		JPanel panel = new JPanel(new BorderLayout(10, 10));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		// Top bar with manual status and reset button
		JPanel topBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 5));
		topBar.setOpaque(false);
		manualLabel = new JLabel("");
		manualLabel.setFont(new Font("Segoe UI", Font.ITALIC, 12));
		manualLabel.setForeground(new Color(180, 100, 0));
		topBar.add(manualLabel);
		topBar.add(Box.createHorizontalGlue());
		JButton resetBtn = new JButton("Automatische indeling herstellen");
		resetBtn.setFont(new Font("Segoe UI", Font.BOLD, 12));
		// The button only notifies Mainscreen; the tables here change only when refresh is called
		// again.
		resetBtn.addActionListener(e -> mainScreen.herstelAutomatischeIndeling());
		topBar.add(resetBtn);
		panel.add(topBar, BorderLayout.NORTH);

		// Scrollable content panel
		contentPanel = new JPanel();
		contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
		contentPanel.setOpaque(false);

		JScrollPane scrollPane = new JScrollPane(contentPanel);
		scrollPane.setBorder(null);
		panel.add(scrollPane, BorderLayout.CENTER);

		return panel;
	}

	/**
	 * Refreshes the tab with the current Groepen data.
	 * Creates a table per group with DnD enabled.
	 */
	public void refresh(Groepen groepen) {
		// A null Groepen leaves the previous tables and the label as they were.
		if (groepen == null)
			return;

		// Old blocks and struts are removed so that repeated refreshes do not stack tables.
		contentPanel.removeAll();

		int aantal = groepen.getAantal();
		groupBlocks = new JPanel[aantal];
		groupTables = new JTable[aantal];
		groupModels = new GroepIndelingModel[aantal];

		// One handler serves all tables and tells them apart only by the client property set
		// below.
		GroepTransferHandler transferHandler = new GroepTransferHandler(mainScreen);

		for (int i = 0; i < aantal; i++) {
			Groep groep = groepen.getGroep(i);
			// A null group gets no model, table or block.
			if (groep == null)
				continue;

			// Create model and table
			groupModels[i] = new GroepIndelingModel(groep);
			JTable table = new JTable(groupModels[i]);
			// Sorting stays off because the drag data uses the selected row as a model row, and
			// the renderers pass view rows to isByeRow.
			table.setAutoCreateRowSorter(false);
			table.setRowHeight(24);
			table.setFont(new Font("Segoe UI", Font.PLAIN, 12));
			table.getTableHeader().setFont(new Font("Segoe UI", Font.BOLD, 12));
			table.getTableHeader().setReorderingAllowed(false);
			// Columns 0, 1, 3 and 5 get their own renderers below, so this bye-row styling applies
			// only to the remaining columns that have no more specific default renderer.
			table.setDefaultRenderer(Object.class, new ByeRowRenderer());
			table.setTransferHandler(transferHandler);
			table.setDragEnabled(true);
			// INSERT_ROWS yields a drop point between rows; importData still maps it to a row
			// index through rowAtPoint.
			table.setDropMode(DropMode.INSERT_ROWS);

			// Store group index for drag-drop identification
			table.putClientProperty("groepIndex", i);

			// Column 0: drag handle (narrow)
			TableColumn dragCol = table.getColumnModel().getColumn(0);
			dragCol.setPreferredWidth(30);
			dragCol.setMinWidth(30);
			dragCol.setMaxWidth(30);
			dragCol.setResizable(false);
			dragCol.setHeaderRenderer((tbl, val, sel, foc, row, col) -> {
				JLabel label = new JLabel(String.valueOf(val));
				label.setHorizontalAlignment(SwingConstants.CENTER);
				return label;
			});
			dragCol.setCellRenderer(new DefaultTableCellRenderer() {
				private static final long serialVersionUID = 1L;

				@Override
				public Component getTableCellRendererComponent(JTable tbl, Object val, boolean sel, boolean foc,
						int row, int col) {
					super.getTableCellRendererComponent(tbl, val, sel, foc, row, col);
					setHorizontalAlignment(CENTER);
					// The large symbol font is used for the drag-handle glyph in this column.
					setFont(new Font("Segoe UI Symbol", Font.PLAIN, 16));
					GroepIndelingModel model = (GroepIndelingModel) tbl.getModel();
					// One renderer instance paints every row, so both branches must set the
					// foreground; bye rows, which cannot be dragged, are greyed.
					if (model.isByeRow(row)) {
						setForeground(new Color(180, 180, 180));
						setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					} else {
						setForeground(Color.BLACK);
						setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
					}
					return this;
				}
			});

			// Column 1: number (narrow, centered)
			TableColumn numCol = table.getColumnModel().getColumn(1);
			numCol.setPreferredWidth(35);
			numCol.setMinWidth(35);
			numCol.setMaxWidth(35);
			numCol.setResizable(false);
			numCol.setHeaderRenderer((tbl, val, sel, foc, row, col) -> {
				JLabel label = new JLabel(String.valueOf(val));
				label.setHorizontalAlignment(SwingConstants.CENTER);
				return label;
			});
			// Only alignment changes, so this column, like columns 3 and 5, does not get
			// ByeRowRenderer's grey italic bye styling.
			numCol.setCellRenderer(new DefaultTableCellRenderer() {
				private static final long serialVersionUID = 1L;

				@Override
				public Component getTableCellRendererComponent(JTable tbl, Object val, boolean sel, boolean foc,
						int row, int col) {
					super.getTableCellRendererComponent(tbl, val, sel, foc, row, col);
					setHorizontalAlignment(CENTER);
					return this;
				}
			});

			// Column 3: rating (narrow, right-aligned)
			TableColumn ratingCol = table.getColumnModel().getColumn(3);
			ratingCol.setPreferredWidth(65);
			ratingCol.setMinWidth(65);
			ratingCol.setMaxWidth(65);
			ratingCol.setResizable(false);
			ratingCol.setHeaderRenderer((tbl, val, sel, foc, row, col) -> {
				JLabel label = new JLabel(String.valueOf(val));
				label.setHorizontalAlignment(SwingConstants.RIGHT);
				return label;
			});
			ratingCol.setCellRenderer(new DefaultTableCellRenderer() {
				private static final long serialVersionUID = 1L;

				@Override
				public Component getTableCellRendererComponent(JTable tbl, Object val, boolean sel, boolean foc,
						int row, int col) {
					super.getTableCellRendererComponent(tbl, val, sel, foc, row, col);
					setHorizontalAlignment(RIGHT);
					return this;
				}
			});

			// Column 5: birth year (narrow, right-aligned)
			TableColumn geboortejaarCol = table.getColumnModel().getColumn(5);
			geboortejaarCol.setPreferredWidth(75);
			geboortejaarCol.setMinWidth(75);
			geboortejaarCol.setMaxWidth(75);
			geboortejaarCol.setResizable(false);
			geboortejaarCol.setHeaderRenderer((tbl, val, sel, foc, row, col) -> {
				JLabel label = new JLabel(String.valueOf(val));
				label.setHorizontalAlignment(SwingConstants.RIGHT);
				return label;
			});
			geboortejaarCol.setCellRenderer(new DefaultTableCellRenderer() {
				private static final long serialVersionUID = 1L;

				@Override
				public Component getTableCellRendererComponent(JTable tbl, Object val, boolean sel, boolean foc,
						int row, int col) {
					super.getTableCellRendererComponent(tbl, val, sel, foc, row, col);
					setHorizontalAlignment(RIGHT);
					return this;
				}
			});

			groupTables[i] = table;

			// Group block panel with title
			JPanel block = new JPanel(new BorderLayout());
			// For example, a group A with getAantal 6, getGrootte 8 and ratings 1200, 1450 and
			// 1700 gets the title "A  (6/8 spelers  |  1200–1450–1700)".
			String title = String.format("%s  (%d/%d spelers  |  %d\u2013%d\u2013%d)",
					groep.getNaam(),
					groep.getAantal(),
					groep.getGrootte(),
					groep.getMinRating(),
					groep.getGemmiddeldeRating(),
					groep.getMaxRating());
			block.setBorder(BorderFactory.createTitledBorder(
					BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(200, 200, 200)),
					title,
					TitledBorder.LEFT,
					TitledBorder.TOP,
					new Font("Segoe UI", Font.BOLD, 12),
					new Color(51, 102, 153)));

			JScrollPane tableScroll = new JScrollPane(table);
			tableScroll.setBorder(null);
			block.add(tableScroll, BorderLayout.CENTER);

			// Cap the block height
			block.setMaximumSize(new Dimension(Integer.MAX_VALUE, 200));
			// Giving every block the same alignment lets BoxLayout line them up along the left
			// edge.
			block.setAlignmentX(Component.LEFT_ALIGNMENT);

			contentPanel.add(block);
			// A 10-pixel gap follows every block except the block for the last group index.
			if (i < aantal - 1) {
				contentPanel.add(Box.createVerticalStrut(10));
			}

			groupBlocks[i] = block;
		}

		// Show or hide manual status
		if (mainScreen.getHandmatigeSleutel() != null && !mainScreen.getHandmatigeSleutel().isEmpty()) {
			manualLabel.setText("Handmatig aangepast");
		} else {
			manualLabel.setText("");
		}

		// revalidate makes the scroll pane lay out the new blocks after removeAll and add; repaint
		// clears what the removed blocks had drawn.
		contentPanel.revalidate();
		contentPanel.repaint();
	}

	/**
	 * Renderer for bye rows: gray and italic text.
	 */
	private class ByeRowRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			GroepIndelingModel model = (GroepIndelingModel) table.getModel();
			// The same renderer instance paints every cell, so both branches reset colour and
			// font; otherwise a bye row's grey italic would carry over to later rows.
			if (model.isByeRow(row)) {
				setForeground(new Color(180, 180, 180));
				setFont(getFont().deriveFont(Font.ITALIC));
			} else {
				setForeground(Color.BLACK);
				setFont(getFont().deriveFont(Font.PLAIN));
			}
			return this;
		}
	}
}
