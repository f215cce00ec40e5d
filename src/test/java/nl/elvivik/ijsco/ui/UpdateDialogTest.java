package nl.elvivik.ijsco.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.util.Arrays;

import javax.swing.JScrollPane;
import javax.swing.JViewport;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import nl.elvivik.ijsco.io.UpdateInfo;

class UpdateDialogTest {

	@Test
	void langeReleaseNotesZijnTeScrollen() {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "geen beeldscherm");
		UpdateInfo info = new UpdateInfo("9.9.9", "https://localhost/setup.exe", "Nieuw in deze versie.\n".repeat(40), "setup.exe");
		UpdateDialog dialoog = new UpdateDialog(null, null, info);
		Container inhoud = (Container) dialoog.getContentPane().getComponent(0);
		JScrollPane notes = (JScrollPane) Arrays.stream(inhoud.getComponents()).filter(c -> c instanceof JScrollPane).findFirst().orElseThrow();
		JViewport venster = notes.getViewport();
		assertTrue(venster.getView().getPreferredSize().height > venster.getExtentSize().height);
		dialoog.dispose();
	}
}
