/*
 * Shows a modal dialog announcing a new version, with the current and new version numbers and the
 * release notes taken from an UpdateInfo. The required flag decides the title, the header text, an
 * extra warning line, which buttons exist and whether the window close control does anything. The
 * update button disposes the dialog and then passes the UpdateInfo and the flag to
 * Mainscreen.startUpdateDownload. In optional mode, the Later button and the window close only
 * dispose the dialog. The two static helpers hold the mode-dependent choices and need no dialog
 * instance.
 */
package nl.elvivik.ijsco.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

import nl.elvivik.ijsco.io.UpdateInfo;
import nl.elvivik.ijsco.ui.control.IJSCOController;

public class UpdateDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private UpdateInfo updateInfo;
	private Mainscreen mainScreen;

	public UpdateDialog(JFrame parent, Mainscreen mainScreen, UpdateInfo updateInfo) {
		// Defaults to optional mode, which offers a Later button and lets the window close
		// normally.
		this(parent, mainScreen, updateInfo, false);
	}

	public UpdateDialog(JFrame parent, Mainscreen mainScreen, UpdateInfo updateInfo, boolean required) {
		// The third super argument makes the dialog modal, so while it is shown it blocks input to
		// the parent until disposed.
		super(parent, required ? "Update vereist" : "Nieuwe versie beschikbaar", true);
		this.updateInfo = updateInfo;
		this.mainScreen = mainScreen;

		// In required mode closing the window has no effect, and only the update button is
		// created.
		setDefaultCloseOperation(getCloseOperation(required));
		setResizable(true);

		String currentVersion = IJSCOController.getAppVersion();

		// Title label
		JLabel headerLabel = new JLabel(required ? "Een update is vereist!" : "Nieuwe versie beschikbaar!");
		Font baseFont = headerLabel.getFont();
		// The header is bold and two points larger than the default label font; the same base font
		// is reused for the release notes.
		headerLabel.setFont(baseFont.deriveFont(Font.BOLD, baseFont.getSize() + 2.0f));

		// Version info
		JLabel versionLabel = new JLabel("Huidige versie: " + currentVersion + "  \u2192  Nieuwe versie: " + updateInfo.getVersion());

		// Release notes
		JTextArea notesArea = new JTextArea(updateInfo.getReleaseNotes());
		notesArea.setEditable(false);
		notesArea.setLineWrap(true);
		notesArea.setWrapStyleWord(true);
		notesArea.setFont(baseFont);
		notesArea.setBackground(new Color(245, 245, 245));
		notesArea.setForeground(Color.BLACK);

		// The size is set on the scroll pane, not on the text area, so long notes scroll.
		JScrollPane notesScroll = new JScrollPane(notesArea);
		notesScroll.setPreferredSize(new Dimension(500, 150));
		notesScroll.setBorder(new EmptyBorder(5, 5, 5, 5));

		// Buttons
		String[] buttonLabels = getButtonLabels(required);
		JButton updateNowBtn = new JButton(buttonLabels[0]);
		// In required mode the labels array has one entry, so index 1 is read only when a Later
		// button is built.
		JButton laterBtn = required ? null : new JButton(buttonLabels[1]);

		updateNowBtn.addActionListener(e -> {
			// The dialog is disposed before the download starts, so it is off screen while
			// Mainscreen handles the download.
			dispose();
			mainScreen.startUpdateDownload(updateInfo, required);
		});

		if (laterBtn != null) {
			laterBtn.addActionListener(e -> dispose());
		}

		JPanel buttonPanel = new JPanel();
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(updateNowBtn);
		if (laterBtn != null) {
			buttonPanel.add(Box.createHorizontalStrut(10));
			buttonPanel.add(laterBtn);
		}
		buttonPanel.setBorder(new EmptyBorder(10, 15, 15, 15));

		// Layout
		Box contentBox = Box.createVerticalBox();
		contentBox.setBorder(new EmptyBorder(15, 15, 0, 15));

		contentBox.add(headerLabel);
		contentBox.add(Box.createVerticalStrut(10));
		contentBox.add(versionLabel);
		if (required) {
			contentBox.add(Box.createVerticalStrut(8));
			contentBox.add(new JLabel("U moet deze update installeren om IJSCO_UI verder te gebruiken."));
		}
		contentBox.add(Box.createVerticalStrut(15));
		contentBox.add(new JLabel("Wat is er nieuw:"));
		contentBox.add(Box.createVerticalStrut(5));
		contentBox.add(notesScroll);

		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(contentBox, BorderLayout.CENTER);
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);

		setContentPane(mainPanel);
		// The minimum is set before pack, so pack never makes the window smaller than 500 by 400.
		setMinimumSize(new Dimension(500, 400));
		pack();
		// Centering happens after pack because it needs the final window size.
		setLocationRelativeTo(parent);
	}

	/** Returns the button labels for the given mode. */
	static String[] getButtonLabels(boolean required) {
		return required ? new String[] { "Nu bijwerken" } : new String[] { "Update nu", "Later" };
	}

	/** Returns the close operation for the given mode. */
	static int getCloseOperation(boolean required) {
		// Optional mode disposes the dialog on close, the same result as pressing Later.
		return required ? JDialog.DO_NOTHING_ON_CLOSE : JDialog.DISPOSE_ON_CLOSE;
	}
}
