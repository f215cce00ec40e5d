package nl.elvivik.ijsco.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.swing.JFrame;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import nl.elvivik.ijsco.io.StatusIO;
import nl.elvivik.ijsco.ui.control.IJSCOController;

class ConfigurationDialogTest {

	@Test
	void okNeemtInstellingenOverEnSlaatOp() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "geen beeldscherm");
		Path statusFile = Paths.get(StatusIO.STATUS_FILE);
		byte[] eerder = Files.exists(statusFile) ? Files.readAllBytes(statusFile) : null;
		try {
			ConfigurationDialog dialoog = new ConfigurationDialog(new JFrame(), "Configuratie");
			assertFalse(dialoog.isSettingsSaved());
			dialoog.tfNobyes.setText("4, 6");
			dialoog.cbExportFormat.setSelectedItem("xlsm");
			dialoog.okButton.doClick();

			assertTrue(dialoog.isSettingsSaved());
			assertEquals(List.of(4, 6), IJSCOController.getConfig().nobyes);
			assertEquals("xlsm", IJSCOController.getConfig().exportFormat);
			assertEquals(List.of(4, 6), new StatusIO().read().config.nobyes);
		} finally {
			if (eerder != null) {
				Files.write(statusFile, eerder);
			} else {
				Files.deleteIfExists(statusFile);
			}
		}
	}
}
