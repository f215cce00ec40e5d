/*
 * Sets up java.util.logging from scratch. The root logger is set to INFO, and its handlers are
 * replaced by a file handler that appends to logFile and, if console is true, a console handler.
 * Both handlers use a one-line format.
 */
package nl.elvivik.ijsco.ui.util;

import java.io.IOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Zet java.util.logging op: alles vanaf INFO naar het logbestand en, als gevraagd, naar de console.
 */
public class LoggingConfig {

	public static void initialize(String logFile, boolean console) {
		// SimpleFormatter reads this property once, when the class is first loaded. Each line
		// holds the date, time, level and source, followed by the message and any exception.
		System.setProperty("java.util.logging.SimpleFormatter.format", "%1$tF %1$tT %4$s %2$s: %5$s%6$s%n");
		Logger root = Logger.getLogger("");
		// Removing the existing root handlers prevents the same message being printed twice by the
		// default console handler.
		for (Handler h : root.getHandlers()) {
			root.removeHandler(h);
		}
		root.setLevel(Level.INFO);
		try {
			// With append set to true, earlier runs stay in the file. If the file cannot be
			// opened, only stderr is told and logging goes on without a file.
			FileHandler fh = new FileHandler(logFile, true);
			fh.setFormatter(new SimpleFormatter());
			root.addHandler(fh);
		} catch (IOException e) {
			System.err.println("Kan logbestand " + logFile + " niet openen: " + e.getMessage());
		}
		if (console) {
			ConsoleHandler ch = new ConsoleHandler();
			ch.setFormatter(new SimpleFormatter());
			root.addHandler(ch);
		}
	}
}
