/*
 * Shows a modal dialog of fixed size. It contains the application title in bold, a one-line
 * description, the version taken from IJSCOController, and a close button.
 */
package nl.elvivik.ijsco.ui;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import nl.elvivik.ijsco.ui.control.IJSCOController;

/**
 * Modale dialoog met de titel en de versie van het programma.
 */
public class AboutDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	public AboutDialog(JFrame parent) {
		// The dialog is modal, so setVisible(true) blocks the caller until the dialog is disposed.
		super(parent, "About", true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setResizable(false);

		JLabel titleLabel = new JLabel(IJSCOController.getAppTitle());
		Font baseFont = titleLabel.getFont();
		// The title uses the label's own font, made bold and two points larger.
		titleLabel.setFont(baseFont.deriveFont(Font.BOLD, baseFont.getSize() + 2.0f));

		Box contentBox = Box.createVerticalBox();
		contentBox.setBorder(new EmptyBorder(15, 15, 10, 15));
		contentBox.add(titleLabel);
		contentBox.add(Box.createVerticalStrut(10));
		contentBox.add(new JLabel("Indeling van jeugdschaaktoernooien"));
		contentBox.add(new JLabel("Versie: " + IJSCOController.getAppVersion()));

		JButton closeBtn = new JButton("Sluiten");
		closeBtn.addActionListener(e -> dispose());
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(closeBtn);

		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(contentBox, BorderLayout.CENTER);
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
		setContentPane(mainPanel);
		// Pressing Enter closes the dialog.
		getRootPane().setDefaultButton(closeBtn);
		// pack runs before setLocationRelativeTo, so the dialog is centred on the parent using its
		// final size.
		pack();
		setLocationRelativeTo(parent);
	}
}
