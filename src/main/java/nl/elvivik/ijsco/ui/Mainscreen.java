/*
 * Drives the main window of a tournament tool through five phases: participants, possible
 * schedules, group division, spreadsheet export of groups, and result processing. Both table
 * models are bound to the active ToernooiStatus in the shared Status. Panel builders get this
 * frame and call its public methods, and navigateToPhase runs each forward step's computation
 * before the CardLayout card switches. Slow work (API calls, enrichment, exports, results, update
 * checks, shutdown) runs in SwingWorkers whose UI updates go through the event thread. Two daemon
 * schedulers handle periodic update checks and participant uploads, and an API-triggered
 * required-update flow overrides normal update prompts.
 */
package nl.elvivik.ijsco.ui;

import com.formdev.flatlaf.FlatLightLaf;
import com.google.gson.Gson;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import nl.elvivik.ijsco.Configuratie;
import nl.elvivik.ijsco.data.Groepen;
import nl.elvivik.ijsco.data.GroepsUitslagen;
import nl.elvivik.ijsco.data.Schema;
import nl.elvivik.ijsco.data.Speler;
import nl.elvivik.ijsco.data.Spelers;
import nl.elvivik.ijsco.data.Status;
import nl.elvivik.ijsco.data.Toernooi;
import nl.elvivik.ijsco.data.ToernooiStatus;
import nl.elvivik.ijsco.io.DeelnemersLader;
import nl.elvivik.ijsco.io.ExcelExport;
import nl.elvivik.ijsco.io.ExcelImport;
import nl.elvivik.ijsco.io.KNSBLoader;
import nl.elvivik.ijsco.io.ODSExport;
import nl.elvivik.ijsco.io.OutputUitslagen;
import nl.elvivik.ijsco.io.SchaakRatingAPI;
import nl.elvivik.ijsco.io.SpreadsheetExport;
import nl.elvivik.ijsco.io.StatusIO;
import nl.elvivik.ijsco.io.ToernooiIO;
import nl.elvivik.ijsco.io.UpdateChecker;
import nl.elvivik.ijsco.io.UpdateDownloader;
import nl.elvivik.ijsco.io.UpdateInfo;
import nl.elvivik.ijsco.ui.builder.DeelnemersPanelBuilder;
import nl.elvivik.ijsco.ui.builder.GroepenPanelBuilder;
import nl.elvivik.ijsco.ui.builder.IndelingPanelBuilder;
import nl.elvivik.ijsco.ui.builder.MenuBuilder;
import nl.elvivik.ijsco.ui.builder.ScenariosPanelBuilder;
import nl.elvivik.ijsco.ui.builder.UitslagenPanelBuilder;
import nl.elvivik.ijsco.ui.control.GroepenHerschikker;
import nl.elvivik.ijsco.ui.control.IJSCOController;
import nl.elvivik.ijsco.ui.control.IJSCOIndeler;
import nl.elvivik.ijsco.ui.control.Suggesties;
import nl.elvivik.ijsco.ui.control.Uitslagverwerker;
import nl.elvivik.ijsco.ui.model.DeelnemersModel;
import nl.elvivik.ijsco.ui.model.SchemaModel;
import nl.elvivik.ijsco.ui.util.LoggingConfig;
import nl.elvivik.ijsco.ui.util.SendAttachmentInEmail;
import nl.elvivik.ijsco.ui.util.Utils;
import nl.elvivik.ijsco.view.ConfigurationDialog;
import nl.elvivik.ijsco.view.ToernooiDialog;

import org.apache.commons.io.FilenameUtils;

/**
 * The constructor builds the whole Swing UI, so a Mainscreen has to be created on the event
 * dispatch thread, as main does through EventQueue.invokeLater.
 */
public class Mainscreen extends JFrame {
	/**
	 * Table model over the active tournament's schema list; bepaalSchemas, switchToTournament and
	 * onTableChanged replace its contents through setSchemas rather than replacing the model, so
	 * builders holding this reference keep seeing the current data.
	 */
	private SchemaModel schemaModel;
	/**
	 * Table model over the active tournament's participant list; it is the target of every import
	 * and of the edit-player dialog, and switchToTournament rebinds it with setSpelers.
	 */
	private DeelnemersModel deelnemersModel;
	
	/**
	 * Stays null until the menu builder hands the menu over through setTournamentSwitchMenu;
	 * updateTournamentSwitchMenu skips its rebuild while it is null.
	 */
	private JMenu menuTournamentSwitch;

	/**
	 * Schedule table created by a panel builder and injected through setSchemaTabel; its selected
	 * row is the only record of which schema the user picked, and most readers check it for null
	 * first.
	 */
	private JTable schemaTabel;
	private JPanel hoofdPanel;
	private JPanel contentPanel;
	private JPanel navigationPanel; // Panel for phase navigation
	/**
	 * Injected by a builder; onTableChanged and switchToTournament refresh it with the number of
	 * present participants only when it has been set.
	 */
	private JLabel lblAanwezig;
	private Suggesties suggesties ;
	private JTextField deelnemerField ;
	private JLabel knsbStatusLabel;
	private JPanel statusBarPanel;
	private JLabel statusBarLabel;
	private JProgressBar statusBarProgress;
	/**
	 * Set on the event thread just before the shutdown worker starts, so a second close request
	 * from the window button or the menu returns at once instead of starting another
	 * save-and-upload run.
	 */
	private boolean shutdownInProgress;

	/**
	 * Injected by a builder; it receives the Groepen description after each recomputation or
	 * player move and is emptied when the schema selection or the participant list changes.
	 */
	private JTextArea groepenText;
	private IndelingPanelBuilder indelingPanelBuilder;
	private UitslagenPanelBuilder uitslagenPanelBuilder;
	
	// Phase navigation fields
	private int currentPhase = 0; // 0-based index
	/**
	 * Must equal the number of cards added in initialize and the length of PHASE_NAMES; navigation
	 * checks, label loops and the progress-bar geometry all iterate over or divide by this count.
	 */
	private static final int PHASE_COUNT = 5;
	/**
	 * Indexed by the 0-based phase number, which as a string is also the CardLayout card name:
	 * index 2 is card "2", shown as "3. Indeling".
	 */
	private static final String[] PHASE_NAMES = {"Deelnemers", "Scenarios", "Indeling", "Groepen", "Uitslagen"};
	private CardLayout cardLayout;
	private JPanel cards;
	private PhaseProgressBar phaseProgressBar;
	/**
	 * Engine used for possible schemas, group division and checking participants against the
	 * rating-list map; one instance serves every tournament.
	 */
	IJSCOIndeler indeler;
	/**
	 * Shared application state from the controller, holding the tournament list, the active index,
	 * the configuration and the rating-list map; most methods ask it for the active tournament on
	 * each call rather than caching one.
	 */
	private Status status;
	



	private static final Logger logger = Logger.getLogger(Mainscreen.class.getName());
	/**
	 * Single daemon thread that fires the periodic update check; performShutdown stops it through
	 * shutdownUpdateScheduler.
	 */
	private ScheduledExecutorService updateScheduler;
	/**
	 * Becomes true once the API reports that this version must be upgraded; nothing in this class
	 * sets it back, and while it is true ordinary update dialogs are suppressed.
	 */
	private boolean upgradeRequiredFlowActive;
	/**
	 * Keeps a second required-update check from starting while one is pending; cleared at the
	 * start of that check's done().
	 */
	private boolean requiredUpdateCheckRunning;
	/**
	 * The event that started the required-update flow; its server message, when present, is added
	 * to the failure dialog text.
	 */
	private SchaakRatingAPI.UpgradeRequiredEvent upgradeRequiredEvent;
	/**
	 * Update dialog currently on screen, if any, so the required-update flow can dispose an
	 * ordinary update dialog before showing its own.
	 */
	private UpdateDialog visibleUpdateDialog;
	/**
	 * Created by the constructor and shut down as the last step of the shutdown worker.
	 */
	private ScheduledExecutorService deelnemersUploadScheduler;
	private static final int DEELNEMERS_UPLOAD_INTERVAL_MINUTES = 30;
	
	/**
	 * Sets up logging and the look and feel before any Swing component exists, then builds the
	 * window on the event thread. A first argument counts as a tournament file only when it ends
	 * in .ijsco in any letter case, so "cup.ijsco" and "Cup.IJSCO" are both imported after the
	 * window appears; any other argument is ignored.
	 */
	public static void main(String[] args) {
	    LoggingConfig.initialize("IJSCO_UI.log", true);

	    // Set modern FlatLaf look and feel before creating any GUI components
	    try {
	        // If FlatLaf setup throws, startup continues with Swing's default look and feel and
	        // only a warning is logged.
	        FlatLightLaf.setup();
	    } catch (Exception e) {
	        Logger.getLogger(Mainscreen.class.getName()).log(
	            Level.WARNING, "FlatLaf not available, using default LookAndFeel", e);
	    }

	    // Bestand uit commandoregel ophalen
	    final String importFilePath;
	    if (args.length > 0 && args[0].toLowerCase().endsWith(".ijsco")) {
	        importFilePath = args[0];
	        Logger.getLogger(Mainscreen.class.getName()).log(
	            Level.INFO, "Opstarten met import bestand: " + importFilePath);
	    } else {
	        importFilePath = null;
	    }

	    // The import path is final so the anonymous Runnable can capture it; all frame
	    // construction happens inside this event-thread task.
	    EventQueue.invokeLater(new Runnable() {
	        public void run() {
	            try {
	                Mainscreen window = new Mainscreen();
	                window.setVisible(true);
	                // Na het opstarten het bestand importeren
	                if (importFilePath != null) {
	                    // The import runs after setVisible so its password and result dialogs have
	                    // a visible parent; it adds the file as a new tournament and switches to
	                    // it.
	                    window.importeerToernooiFromFile(importFilePath);
	                }
	            } catch (Exception e) {
	                // Any exception during construction is logged and swallowed, so a failed start
	                // leaves no window and shows no error dialog.
	                Logger.getLogger(Mainscreen.class.getName()).log(
	                    Level.SEVERE, "Fout bij opstarten", e);
	            }
	        }
	    });
	}

	
	/**
	 * Create the application.
	 */
	public Mainscreen() {
		// initialize must come first because it fetches status and builds every panel and label
		// that the checks and dialogs below use.
		initialize();
		// An empty tournament name opens the settings dialog before anything else; the
		// klassementnaam check that follows can open the same dialog again if that name is missing
		// or invalid.
		if(status.activeToernooi().toernooi.getToernooinaam().isEmpty()) {
			JOptionPane.showMessageDialog(null, "U moet eerst toernooi gegeven invoeren!");
			bewerkToernooi();
		}
		// Valideer klassementnaam uit opgeslagen toernooiinstellingen
		validateKlassementnaamAtStartup();
		// Periodieke update checks opstarten
		startUpdateChecks();
		// Periodieke deelnemerslijst uploads opstarten
		startDeelnemersUploadScheduler();
	}
	
	/**
	 * Valideert de klassementnaam uit de opgeslagen toernooiinstellingen
	 * tegen de API-namenlijst bij het opstarten. Als de naam niet geldig is,
	 * wordt de gebruiker gevraagd om een andere naam te kiezen of een
	 * nieuwe cyclus aan te vragen.
	 */
	private void validateKlassementnaamAtStartup() {
		// A null or blank name skips the API lookup and opens the settings dialog; otherwise the
		// trimmed name is compared with the API's list on a worker thread so startup is not
		// blocked by the network.
		String currentKlassementnaam = status.activeToernooi().toernooi.getKlassementnaam();
		if (currentKlassementnaam == null || currentKlassementnaam.trim().isEmpty()) {
			logger.warning("Klassementnaam is leeg. Gebruiker moet een waarde invoeren.");
			JOptionPane.showMessageDialog(this,
					"De klassementnaam is niet ingesteld.\n" +
					"U moet een geldige klassementnaam kiezen uit de beschikbare opties.",
					"Klassementnaam vereist",
					JOptionPane.WARNING_MESSAGE);
			bewerkToernooi();
			return;
		}
		// Entries from the API are trimmed as well, so a stored " Zomer " and an API entry "Zomer"
		// count as a match.
		final String klassementnaamToCheck = currentKlassementnaam.trim();
		SwingWorker<List<String>, Void> worker = new SwingWorker<List<String>, Void>() {
			@Override
			protected List<String> doInBackground() throws Exception {
				// Runs on the worker thread: initialising the API and fetching the names may block
				// on the network.
				SchaakRatingAPI.initialize();
				return SchaakRatingAPI.getKlassementnamen();
			}
			@Override
			protected void done() {
				try {
					// done() only runs after doInBackground has finished, so the five-second
					// timeout never actually waits; an exception thrown by the fetch surfaces here
					// and lands in the catch below, which shows the API-unreachable warning.
					List<String> namen = get(5, TimeUnit.SECONDS);
					// A null or empty list is treated as inconclusive: only a warning is logged
					// and the user is not asked anything.
					if (namen == null || namen.isEmpty()) {
						logger.log(Level.WARNING, "API retournde geen klassementnamen bij opstartcontrole.");
						return;
					}
					boolean found = false;
					for (String naam : namen) {
						if (naam != null && naam.trim().equals(klassementnaamToCheck)) {
							found = true;
							break;
						}
					}
					if (!found) {
						logger.warning("Klassementnaam '" + klassementnaamToCheck + "' staat niet in de lijst van geldige namen van de API.");
						// Posted with invokeLater so done() returns before the question appears;
						// the options shown depend on whether an API key is configured.
						SwingUtilities.invokeLater(() -> {
							// Bouw opties: "nieuwe cyclus aanvragen" alleen als API key geconfigureerd is
							Object[] options;
							if (SchaakRatingAPI.isApiKeyConfigured()) {
								options = new Object[] {"Nieuwe cyclus aanvragen", "Toernooi-instellingen"};
							} else {
								options = new Object[] {"Toernooi-instellingen"};
							}
							int choice = JOptionPane.showOptionDialog(Mainscreen.this,
									"De klassementnaam \"" + klassementnaamToCheck + "\" staat niet in de lijst van geldige namen.\n\n" +
									"Wat wilt u doen?",
									"Ongeldige klassementnaam",
									JOptionPane.DEFAULT_OPTION,
									JOptionPane.QUESTION_MESSAGE,
									null,
									options,
									options[0]);
							// Choice indices shift with the option list: with a key, 0 requests a
							// new cycle and 1 opens settings; without a key the only option,
							// settings, is 0. Closing the dialog returns -1, which matches neither
							// branch and does nothing.
							if (choice == 0 && SchaakRatingAPI.isApiKeyConfigured()) {
								// Nieuwe cyclus aanvragen
								requestNewKlassementnaamAtStartup(klassementnaamToCheck);
							} else if (choice == (SchaakRatingAPI.isApiKeyConfigured() ? 1 : 0)) {
								// Toernooi-instellingen
								bewerkToernooi();
							}
						});
					} else {
						logger.info("Klassementnaam '" + klassementnaamToCheck + "' is geldig.");
					}
				} catch (Exception e) {
					logger.log(Level.WARNING, "Kon klassementnaam niet verifiëren bij opstarten", e);
					SwingUtilities.invokeLater(() ->
						JOptionPane.showMessageDialog(Mainscreen.this,
								"De klassementnaam kon niet worden gecontroleerd omdat de API niet bereikbaar is.\n" +
								"Zorg ervoor dat de klassementnaam correct is ingesteld.",
								"API niet bereikbaar",
								JOptionPane.WARNING_MESSAGE));
				}
			}
		};
		worker.execute();
	}
	
	/**
	 * Toont een dialoog waarin de gebruiker een nieuwe klassementnaam kan
	 * aanvragen. Het verzoek wordt via de API aan de admin voorgelegd.
	 * 
	 * @param currentKlassementnaam de huidige ongeldige klassementnaam
	 */
	private void requestNewKlassementnaamAtStartup(String currentKlassementnaam) {
		// Checked again here because a request needs API access; without a key the user is pointed
		// to registration and nothing is sent.
		if (!SchaakRatingAPI.isApiKeyConfigured()) {
			JOptionPane.showMessageDialog(this,
					"Om een nieuwe cyclus aan te vragen moet u eerst de applicatie registreren.\n\n" +
					"Ga naar Instellingen en registreer de applicatie om een API key te krijgen.",
					"Registratie vereist",
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		String newName = JOptionPane.showInputDialog(this,
				"De huidige klassementnaam \"" + currentKlassementnaam + "\" staat niet in de lijst van geldige namen.\n\n" +
				"Voer de gewenste nieuwe klassementnaam in:\n" +
				"(Het verzoek moet door de admin goedgekeurd worden.)",
				"Nieuwe cyclus aanvragen",
				JOptionPane.QUESTION_MESSAGE);
		
		// Cancel (null) and blank input both abort silently; the entered name is trimmed again at
		// every later use.
		if (newName == null || newName.trim().isEmpty()) {
			return;
		}
		
		// Voer het verzoek uit in een SwingWorker
		SwingWorker<SchaakRatingAPI.KlassementnaamRequestResult, Void> worker = new SwingWorker<SchaakRatingAPI.KlassementnaamRequestResult, Void>() {
			@Override
			protected SchaakRatingAPI.KlassementnaamRequestResult doInBackground() throws Exception {
				SchaakRatingAPI.initialize();
				// A request needs an authenticated session, so initialisation and authentication
				// run first, on the worker thread.
				SchaakRatingAPI.authenticate();
				
				// Gebruik de plaats en seizoen uit het actieve toernooi
				ToernooiStatus activeTs = status.activeToernooi();
				// Season and place are read from whichever tournament is active when the worker
				// runs.
				return SchaakRatingAPI.requestKlassementnaam(
						newName.trim(),
						activeTs.toernooi.getSeizoen(),
						activeTs.toernooi.getPlaats());
			}
			@Override
			protected void done() {
				try {
					// Plain get() cannot block here because done() follows doInBackground; any
					// exception from the request ends in the generic error dialog below.
					SchaakRatingAPI.KlassementnaamRequestResult result = get();
					if (result.success) {
						JOptionPane.showMessageDialog(Mainscreen.this,
								"Verzoek voor cyclus \"" + newName.trim() + "\" is succesvol ingediend.\n\n" +
								result.message + "\n\n" +
								"De admin moet het verzoek nog goedkeuren.\n" +
								"Zodra goedgekeurd, zal de cyclus beschikbaar zijn in de lijst.",
								"Verzoek ingediend",
								JOptionPane.INFORMATION_MESSAGE);
					} else {
						JOptionPane.showMessageDialog(Mainscreen.this,
								"Verzoek mislukt:\n\n" + result.message,
								"Verzoek mislukt",
								JOptionPane.ERROR_MESSAGE);
					}
				} catch (Exception e) {
					JOptionPane.showMessageDialog(Mainscreen.this,
							"Fout bij het versturen van het verzoek: " + e.getMessage(),
							"Fout",
							JOptionPane.ERROR_MESSAGE);
				}
			}
		};
		worker.execute();
	}
	

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		// Registered first so an upgrade-required response from any later API call, including
		// those made while the controller starts, reaches beginRequiredUpdateFlow on the event
		// thread.
		SchaakRatingAPI.setUpgradeRequiredListener(event ->
				EventQueue.invokeLater(() -> beginRequiredUpdateFlow(event)));

		logger.log(Level.INFO,"IJSCO-UI version " + IJSCOController.getAppVersion());
		logger.log(Level.INFO,"Opstarten controller");
		// The controller is started before the window title and the Status object are read from
		// it.
		IJSCOController.getInstance().start();
		this.setTitle(IJSCOController.getAppTitle() + " - versie " + IJSCOController.getAppVersion());
		indeler = new IJSCOIndeler();
		status = IJSCOController.getInstance().getStatus();
		status.activeToernooi();
		// A missing configuration is replaced by defaults so later reads of status.config find an
		// object.
		if (status.config == null)
			status.config = new Configuratie();

		// Initialize models with shared data references from active tournament
		ToernooiStatus activeTs = status.activeToernooi();
		deelnemersModel = new DeelnemersModel(null, activeTs.deelnemers);
		deelnemersModel.setParentFrame(this);
		schemaModel = new SchemaModel(null, activeTs.schemas);
		deelnemerField = new JTextField(15);
		// The autocomplete dictionary is built from the rating-list map, which may still be null
		// at startup and then yields an empty list; loading or clearing the list later replaces
		// the dictionary.
		suggesties = new Suggesties(deelnemerField, this, maakSuggesties(), 2 );
		
		// Build menu
		setJMenuBar(new MenuBuilder(this).build());
		
		// Fixed start bounds plus a minimum size keep the five-phase header and the tables usable
		// when the window is shrunk.
		setBounds(25, 25, 1100, 800);
		setMinimumSize(new Dimension(800, 500));
		setResizable(true);
		// The frame never closes by itself; the window listener added at the end of this method
		// routes the close button into performShutdown so state is saved and schedulers are
		// stopped first.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout(0, 0));
				
		// Main panel
		hoofdPanel = new JPanel(new BorderLayout(0, 0));
		getContentPane().add(hoofdPanel);

		// Navigation panel (progress bar and phase labels) - fixed at top
		navigationPanel = createNavigationPanel();
		hoofdPanel.add(navigationPanel, BorderLayout.PAGE_START);

		// Content cards using CardLayout
		cardLayout = new CardLayout();
		// Cards are registered under the names "0" to "4" so showPhase can pick one with
		// String.valueOf(phase); adding a phase means adding a card here, a name in PHASE_NAMES
		// and raising PHASE_COUNT.
		cards = new JPanel(cardLayout);
		
		// Ask panel builders for each phase
		JPanel deelnemersPanel = new DeelnemersPanelBuilder(this).build();
		JPanel scenariosPanel = new ScenariosPanelBuilder(this).build();
		// The indeling and uitslagen builders are kept as fields because later methods refresh the
		// group view and report result steps through them.
		indelingPanelBuilder = new IndelingPanelBuilder(this);
		JPanel indelingPanel = indelingPanelBuilder.build();
		JPanel groepenPanel = new GroepenPanelBuilder(this).build();
		
		cards.add(deelnemersPanel, "0");
		cards.add(scenariosPanel, "1");
		cards.add(indelingPanel, "2");
		cards.add(groepenPanel, "3");
		
		uitslagenPanelBuilder = new UitslagenPanelBuilder(this);
		cards.add(uitslagenPanelBuilder.build(), "4");
		
		hoofdPanel.add(cards, BorderLayout.CENTER);

		// Status bar at bottom with progress bar
		statusBarPanel = new JPanel(new BorderLayout(10, 0));
		// The status bar holds a message label on the left and a progress bar on the right that
		// stays hidden until a background task shows or configures it.
		statusBarPanel.setBackground(new Color(240, 240, 245));
		statusBarPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(200, 200, 210)));
		statusBarPanel.setPreferredSize(new Dimension(1100, 32));
		
		statusBarLabel = new JLabel("No background tasks running yet");
		statusBarLabel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
		statusBarPanel.add(statusBarLabel, BorderLayout.LINE_START);
		
		statusBarProgress = new JProgressBar();
		statusBarProgress.setStringPainted(true);
		statusBarProgress.setPreferredSize(new Dimension(300, 20));
		statusBarProgress.setMinimumSize(new Dimension(300, 20));
		statusBarProgress.setMaximumSize(new Dimension(300, 20));
		statusBarProgress.setVisible(false);
		statusBarPanel.add(statusBarProgress, BorderLayout.LINE_END);
		
		hoofdPanel.add(statusBarPanel, BorderLayout.PAGE_END);
		
		// Start at phase 0
		showPhase(0);
		
		// Fasen vergrendelen als het toernooi al verwerkt was
		if (status.activeToernooi().uitslagenVerwerkt) {
			// Restores the lock from persisted state, so a tournament whose results were processed
			// in an earlier session opens with phases 1 to 4 locked.
			phasesLocked = true;
			lockPreviousPhasesUI();
			logger.info("Fasen vergrendeld bij opstarten - toernooi was al verwerkt");
		}

		// Add a window listener to handle the close button
		this.addWindowListener(new WindowAdapter() {
		    @Override
			public void windowClosing(WindowEvent e) {
		        // Call the same method as the menu item
		        performShutdown();
		    }
		});

	}
	
    public void bewerkToernooi() {
    	// The settings dialog gets a fresh, invisible JFrame as owner; the sidebar is refreshed
    	// only in windowClosed, once the dialog has been disposed.
    	hoofdPanel.repaint();
		ToernooiDialog dialoog = new ToernooiDialog(new JFrame(), "Toernooiinstellingen");
	    dialoog.addWindowListener( new WindowAdapter()
	    {
	        @Override
			public void windowClosed( WindowEvent e )
	        {
	            logger.log(Level.FINE,"closing...");
	            // After tournament details update, refresh tournament info panel
	            updateTournamentSwitchMenu();
	            updateTournamentInfo();
				hoofdPanel.repaint();
	        }
	    } );
	    dialoog.setVisible( true );
    }


    /**
     * Rebuilds the rating-list map from scratch, keyed by KNSB number, then checks the active
     * tournament's participants against it and reports the count. A later player with the same
     * number replaces an earlier one, and a player whose put throws is skipped silently, so the
     * reported input size can exceed the map size. The method always returns true.
     */
    public Boolean verwerkSpelers(Spelers spelers) {
    	// Initialize or clear the knsbSpelers map
    	status.knsbSpelers = new HashMap<>();
    	
		for ( Speler speler : spelers ) {
			try {	
				status.knsbSpelers.put(speler.getKnsbnummer(), speler);	// make map based on KNSBnummer for faster search								
			} catch (Exception e) {				
			}
		}     
		// Controleer de deelnemers tegen de spelerslijst
		indeler.controleerSpelers(status.activeToernooi().deelnemers, status.knsbSpelers);
		JOptionPane.showMessageDialog(null, spelers.size() + " spelers ingelezen uit KNSB spelerslijst");
		// Update the KNSB status label
		updateKNSBStatusLabel();
		return true;
	}
	
	/**
	 * Shows a modal warning with one OK button; whatever the user does, the method just returns.
	 */
	public void showWarning(String warning) {
		Object[] options = { "OK" };

		int option = JOptionPane.showOptionDialog(null, warning, "Warning", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);

		if (option == 0) {
			return;
		}
	}

	/**
	 * Picks a loader by file extension, compared case-sensitively, so "lijst.ZIP" falls to the
	 * default branch and is reported as unsupported. On success the players go to verwerkSpelers;
	 * every failure returns false after logging the error and showing a dialog.
	 */
	public Boolean leeslijstBestand(String filepath) {
		Spelers spelers = null;
		try {
			String ext = FilenameUtils.getExtension(filepath);
			switch (ext) {
			case "zip":
				try {
					spelers = new KNSBLoader().laadKNSBRAPIDOffline_CSVinZIP(filepath);
					logger.log(Level.INFO,"KNSB RapidOffline CSV in ZIP loaded");
				} catch (Exception e) {
					logger.log(Level.SEVERE,"Probleem met inlezen ZIP bestand", e);
					JOptionPane.showMessageDialog(null, "Fout met inlezen ZIP bestand: " + e.getMessage());
					return false;
				}
				break;
			case "html": case "htm":
				try {	// fallback to old HTM files if they are still around	
					spelers = new KNSBLoader().laadBestand(filepath);
					logger.log(Level.INFO,"KNSB list loaded from HTML file");
				} catch (IOException e) {
					logger.log(Level.SEVERE,"Probleem met inlezen HTML bestand", e);
					JOptionPane.showMessageDialog(null, "Fout met inlezen HTML bestand: " + e.getMessage());
					return false;
				}
				break;
			case "json":
				try {
					spelers = new KNSBLoader().laadJSONfromFile(filepath);
					logger.log(Level.INFO,"KNSB list loaded from JSON file");
				} catch (Exception e) {
					logger.log(Level.SEVERE,"Probleem met inlezen JSON bestand", e);
					JOptionPane.showMessageDialog(null, "Fout met inlezen JSON bestand: " + e.getMessage());
					return false;
				}
				break;
			case "csv":
				try {
					spelers = new KNSBLoader().laadCSV(filepath);
					logger.log(Level.INFO,"KNSB list loaded from CSV file");
				} catch (Exception e) {
					logger.log(Level.SEVERE,"Fout bij inlezen CSV bestand",e);
					JOptionPane.showMessageDialog(null, "Fout met inlezen CSV bestand: " + e.getMessage());
					return false;
				}
				break;
			default:
				break;
			}
			// spelers is still null only for an unknown extension or a loader that returned null; both
			// cases get the same unsupported-type message.
			if (spelers == null) {
				logger.log(Level.WARNING,"KNSB lijst niet ingelezen: Bestandstype niet ondersteerd of bestand niet gevonden!");
				JOptionPane.showMessageDialog(null, "Fout met inlezen KNSB bestand: bestandstype niet ondersteerd");
				return false;
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Onverwachte fout bij inlezen KNSB bestand", e);
			JOptionPane.showMessageDialog(null, "Onverwachte fout bij inlezen KNSB bestand");
			return false;
		}
		if (verwerkSpelers(spelers)) return true;
		return false;
	}
	
    public void wisDeelnemers() {
		// Clears the participant list through the table model so table and data change together.
		deelnemersModel.wis();
    	JOptionPane.showMessageDialog(null, "Spelers uit deelnemerslijst verwijderd.");
	}

/**
 * Serialises the active tournament's participant list with Gson and writes it to the given path,
 * overwriting an existing file; any failure is logged with its message and shown as a generic
 * export error.
 */
public void schrijfDeelnemers(String bestandsnaam) {
    	try {
        	logger.log(Level.INFO,"Sla deelnemers op in bestand " + bestandsnaam);
    		// ===========================================
    		// Exporteer deelnemers naar JSON
    		// ===========================================
			// Create a Gson instance to hand the JSON
			Gson gson = new Gson();

			// Convert the object to a JSON string
			String jsonString = gson.toJson(status.activeToernooi().deelnemers);

			// Write the JSON string to the file
			try (FileWriter writer = new FileWriter(bestandsnaam)) {
				writer.write(jsonString);
			}    				
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Fout met exporteren.");
			logger.log(Level.SEVERE,"An " + e.getMessage() + " occured ");
		}
    }
    
    /**
	 * Lees deelnemers uit bestand met ondersteuning voor vervangen of toevoegen
	 * @param file pad naar bestand
	 * @param type bestandsformaat (csv, json, xlsx, xls)
	 */
	public void leesDeelnemers(String file, String type) {
		// Loads players with DeelnemersLader for the given type; a type other than csv, json, xlsx
		// or xls leaves spelers null and ends in the no-players message. A read error shows a dialog
		// and returns before the list is touched.
		Spelers spelers = null;
		
		// Lees spelers uit bestand
		switch (type) {
		case "csv":
			try {
				spelers = new DeelnemersLader().importeerSpelers(file);
			} catch (IOException e) {
				JOptionPane.showMessageDialog(null, "Fout met inlezen CSV bestand: " + e.getMessage());
				logger.log(Level.WARNING, "Fout met CSV bestand", e);
				return;
			}
			break;
		case "json":
			try {
				spelers = new DeelnemersLader().importeerSpelersJSON(file);
			} catch (IOException e) {
				JOptionPane.showMessageDialog(null, "Fout met inlezen JSON bestand: " + e.getMessage());
				logger.log(Level.WARNING, "Fout met JSON bestand", e);
				return;
			}
			break;
		case "xlsx", "xls":
			try {
				spelers = new DeelnemersLader().importeerSpelersExcel(file);
			} catch (IOException e) {
				JOptionPane.showMessageDialog(null, "Fout met inlezen Excel bestand: " + e.getMessage());
				logger.log(Level.WARNING, "Fout met Excel bestand", e);
				return;
			}
			break;
		}
		
		if (spelers == null || spelers.isEmpty()) {
			JOptionPane.showMessageDialog(null, "Geen spelers gevonden in bestand");
			logger.log(Level.WARNING, "Geen spelers gevonden in bestand: " + file);
			return;
		}
		
		// Check of er al spelers zijn
		int currentCount = deelnemersModel.getRowCount();
		// The question is asked only when the list already has players. Yes, Enter or closing the
		// dialog appends; only No clears first. Example: with 12 players present and 20 in the
		// file, No removes the 12 before the 20 are added.
		boolean replaceAll = false;
		if (currentCount > 0) {
			int choice = JOptionPane.showConfirmDialog(null,
					String.format("U staat op het punt %d spelers toe te voegen.\n" +
							"Wilt u deze aan de huidige lijst van %d spelers toevoegen (standaard, Enter volstaat)?\n" +
							"Zo niet, verwijder ik eerst de huidige spelerslijst.", spelers.size(), currentCount),
					"Spelers importeren",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE);
			replaceAll = (choice == JOptionPane.NO_OPTION);
		}
		
		// Controleer en voeg spelers toe (met KNSB ratinglijst als beschikbaar)
		int nieuwToegevoegd = 0;
		// Both branches do the same import; the first checks the new players against the rating
		// list first and the report's last flag tells which branch ran. A failing clear is only
		// logged, and the import then continues into the existing list.
		if (status.knsbSpelers != null) {
			logger.log(Level.INFO, "Check knsbSpelers");
			indeler.controleerSpelers(spelers, status.knsbSpelers);
			logger.log(Level.INFO, "Deelnemers ingelezen : " + spelers.size() + " spelers in lijst");
			if (replaceAll) {
				try {
					deelnemersModel.wis();
				} catch (Exception ex) {
					logger.log(Level.INFO, "DeelnemersModel kan niet gewist worden : " + ex.getMessage());
					// Niets doen
				}
			}
			// The result counts added, merged, cancelled and silently replaced players; only the
			// added count decides below whether enrichment is offered.
			DeelnemersModel.ImportResultaat resultaat = deelnemersModel.addSpelersMetRapport(spelers);
			deelnemersModel.refreshTable();
			toonImportRapport(resultaat, spelers.size(), replaceAll, false);
			nieuwToegevoegd = resultaat.toegevoegd;
			logger.log(Level.INFO,"Deelnemers inlezen uit bestand afgerond.");
		} else {
			logger.log(Level.INFO, "knsbSpelers niet beschikbaar, importeer zonder KNSB ratinglijst");
			// Spelerslijst niet beschikbaar, importeer zonder controle
			if (replaceAll) {
				try {
					deelnemersModel.wis();
				} catch (Exception ex) {
					logger.log(Level.INFO, "DeelnemersModel kan niet gewist worden : " + ex.getMessage());
					// Niets doen
				}
			}
			DeelnemersModel.ImportResultaat resultaat = deelnemersModel.addSpelersMetRapport(spelers);
			deelnemersModel.refreshTable();
			toonImportRapport(resultaat, spelers.size(), replaceAll, true);
			nieuwToegevoegd = resultaat.toegevoegd;
			logger.log(Level.INFO, "Deelnemers inlezen uit bestand afgerond.");
		}
		
		// Toon samenvatting in statusbalk en vraag om enrichment
		int totaal = deelnemersModel.getRowCount();
		// The total is read from the model after the import, so it includes players that were
		// already in the list.
		setStatusBarMessage("Import voltooid: " + totaal + " spelers in lijst");
		
		// Vraag gebruiker of ze extra informatie willen
		if (nieuwToegevoegd > 0) {
			// Enrichment is offered for every player read from the file, including those merged
			// into existing entries, as long as at least one was newly added.
			vraagEnrichment(spelers, totaal);
		}
	}
	
	/**
	 * Vraagt de gebruiker of ze extra informatie willen ophalen voor nieuwe spelers
	 * @param nieuweSpelers de spelers die net geïmporteerd zijn
	 * @param totaal het totaal aantal spelers in de lijst
	 */
	private void vraagEnrichment(Spelers nieuweSpelers, int totaal) {
		// Kijk of de API key beschikbaar is
		String apiKey = System.getenv("IJSCO_API_KEY");
		// The key is read straight from the IJSCO_API_KEY environment variable; without it the
		// method returns without asking, so imports also work offline. After a Yes, the API gets
		// the tournament's rating type and players are enriched one by one on a worker.
		if (apiKey == null || apiKey.trim().isEmpty()) {
			logger.info("API key niet ingesteld - geen enrichment mogelijk");
			return;
		}
		
		// Vraag gebruiker of ze extra informatie willen
		int response = JOptionPane.showConfirmDialog(this,
			String.format("Er zijn %d nieuwe spelers geïmporteerd.\n\n" +
				"Wil je extra informatie (vereniging, geslacht, geboortejaar, rating) ophalen van api.toernooidienst.example voor deze spelers?\n" +
				"Dit kan even duren.",
				nieuweSpelers.size()),
			"Spelers verrijken met API data",
			JOptionPane.YES_NO_OPTION,
			JOptionPane.QUESTION_MESSAGE);
		
		if (response != JOptionPane.YES_OPTION) {
			return;
		}
		
		// Initialiseer API
		try {
			// A failure here returns before the progress bar is configured, so only the status
			// text reports the error.
			SchaakRatingAPI.initialize();
			// Stel rating type in voor enrichment
			Toernooi toernooi = status.activeToernooi().toernooi;
			if (toernooi != null) {
				SchaakRatingAPI.setRatingType(toernooi.getRatingType());
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Fout bij initialiseren van API voor enrichment", e);
			setStatusBarMessage("Fout bij initialiseren van API: " + e.getMessage());
			return;
		}
		
		// The bar becomes determinate with the player count as maximum, so each published index
		// moves it one step: 40 players run from 0/40 to 40/40.
		final int total = nieuweSpelers.size();
		configureStatusBarProgress(total);
		setStatusBarMessage("Spelers verrijken... 0/" + total);
		
		// Run enrichment in background thread
		SwingWorker<ResultStats, Integer> worker = new SwingWorker<>() {
			// Counter owned by the worker thread; every published value is the number of players
			// handled so far, skipped ones included.
			private int index = 0;
			
			@Override
			protected ResultStats doInBackground() throws Exception {
				int succes = 0;
				int fout = 0;
				int overgeslagen = 0;
				
				for (Speler speler : nieuweSpelers) {
					// Controleer eerst of de spelersnummer 6 cijfers of meer heeft
					if (speler.getKnsbnummer() < 100000) {
						// Numbers below 100000 (fewer than six digits) skip the API call: 12345 is
						// counted as skipped, 123456 is looked up. Skipped players still publish
						// so the bar reaches the total.
						overgeslagen++;
						index++;
						publish(index);
						continue;
					}
					
					// A false return and an exception both count as a failure; one bad player does
					// not stop the loop.
					try {
						boolean ok = SchaakRatingAPI.enrichPlayer(speler);
						if (ok) {
							succes++;
						} else {
							fout++;
						}
					} catch (Exception e) {
						logger.log(Level.WARNING, "Fout bij speler " + speler.getNaam(), e);
						fout++;
					}
					
					index++;
					publish(index);
				}
				
				return new ResultStats(succes, fout, overgeslagen, nieuweSpelers.size());
			}
			
			@Override
			protected void process(java.util.List<Integer> chunks) {
				// publish may merge several values into one chunk list; only the last, highest
				// index matters for the display.
				int latest = chunks.get(chunks.size() - 1);
				setStatusBarProgressValue(latest);
				setStatusBarMessage("Spelers verrijken... " + latest + "/" + total);
			}
			
			@Override
			protected void done() {
				// Refreshed before get() so enriched fields appear even when get() throws.
				deelnemersModel.refreshTable();
				try {
					ResultStats stats = get();
					// Controleer of er een rate limit fout was
					String rateLimitMsg = SchaakRatingAPI.getLastHttpErrorMessage();
					// A non-null last HTTP error message is treated as a rate-limit report and
					// replaces the normal completion text; the succes count shows how far
					// enrichment got before that.
					if (rateLimitMsg != null) {
						// Toon de concrete foutmelding van de API
						setStatusBarMessage("Rate limit bereikt: " + rateLimitMsg + 
							" (" + stats.succes + " van " + total + " verrijkt).");
					} else {
						setStatusBarMessage("Import en verrijking voltooid: " + 
							totaal + " spelers in lijst (" + stats.succes + " verrijkt).");
					}
					showStatusBarProgress(false);
					updateKNSBStatusLabel();
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Fout bij verrijken van spelers", e);
					setStatusBarMessage("Fout bij verrijken van spelers: " + e.getMessage());
					showStatusBarProgress(false);
				}
			}
		};
		worker.execute();
	}
	
	/**
	 * Houd statistieken bij voor enrichment-resultaat
	 */
	private static class ResultStats {
		/**
		 * Tally returned by the enrichment worker: every player increments exactly one of succes,
		 * fout or overgeslagen, so their sum equals totaal, the input size.
		 */
		final int succes;
		final int fout;
		final int overgeslagen;
		final int totaal;
		
		ResultStats(int succes, int fout, int overgeslagen, int totaal) {
			this.succes = succes;
			this.fout = fout;
			this.overgeslagen = overgeslagen;
			this.totaal = totaal;
		}
	}
	
	/**
	 * Toont een samenvatting van het import-resultaat aan de gebruiker.
	 * @param resultaat het import-resultaat
	 * @param bestandAantal het totaal aantal spelers in het bestand
	 * @param replaceAll of de bestaande lijst vervangen is
	 * @param zonderKNSB of de import zonder KNSB ratinglijst is uitgevoerd
	 */
	private void toonImportRapport(DeelnemersModel.ImportResultaat resultaat, int bestandAantal, 
			boolean replaceAll, boolean zonderKNSB) {
		// Lines for merged, cancelled and replaced players appear only when their count is above
		// zero, and names of players already present are listed one per line. The closing total is
		// read from the model after the import, so it includes players that were there before.
		StringBuilder msg = new StringBuilder();
		
		if (replaceAll) {
			msg.append("Bestaande lijst vervangen.\n");
		}
		msg.append(String.format("Uit bestand: %d spelers ingelezen.\n", bestandAantal));
		msg.append(String.format("Nieuw toegevoegd: %d spelers.\n", resultaat.toegevoegd));
		
		if (resultaat.samengevoegd > 0) {
			msg.append(String.format("Samengevoegd: %d spelers.\n", resultaat.samengevoegd));
		}
		if (resultaat.geannuleerd > 0) {
			msg.append(String.format("Geannuleerd: %d spelers.\n", resultaat.geannuleerd));
		}
		if (resultaat.vervangen > 0) {
			msg.append(String.format("Al aanwezig (stilzwijgend vervangen): %d spelers.\n", resultaat.vervangen));
		}
		
		// Toon namen van al bestaande spelers als die er zijn
		if (!resultaat.alBestaandeNamen.isEmpty()) {
			msg.append("\nDeze spelers zaten al in de lijst:\n");
			for (String naam : resultaat.alBestaandeNamen) {
				msg.append("  - ").append(naam).append("\n");
			}
		}
		
		int totaal = deelnemersModel.getRowCount();
		msg.append(String.format("\nTotaal in lijst: %d spelers.", totaal));
		
		if (zonderKNSB) {
			msg.append(" (zonder KNSB ratinglijst)");
		}
		
		JOptionPane.showMessageDialog(null, msg.toString().trim(), 
				"Import resultaat", JOptionPane.INFORMATION_MESSAGE);
	}
	
	/**
	 * Builds the autocomplete word list without storing it: each rating-list player adds its
	 * trimmed name and its number as text, so 500 players give 1000 entries. A null map yields an
	 * empty list.
	 */
	public ArrayList<String> maakSuggesties() {
		ArrayList<String> words = new ArrayList<String>();
		if (status.knsbSpelers != null) {
			for (Speler s : status.knsbSpelers.values()) {
				words.add(s.getNaam().trim());
				words.add(Integer.toString(s.getKnsbnummer()));
			}
		}
		return words;
	}

	/**
	 * Turns the typed text into a Speler and opens the edit dialog for it. Text parsing as a
	 * positive number is looked up as a KNSB number; anything else is matched exactly against
	 * names. Without a match a new Speler is made from the name, or from the number with empty
	 * strings and -1 for both numeric fields. Example: "0" parses but is not positive, so it is
	 * handled as the name "0".
	 */
	public void actieVoegSpelerToe(String invoer) {
		int knsbnr = 0;
		try {
			knsbnr = Integer.parseInt(invoer);
		} catch (NumberFormatException e) {
			knsbnr = -1;
		}
		Speler nieuw = null;
		if (knsbnr <= 0) {
			if (status.knsbSpelers != null) {
				for (Speler s : status.knsbSpelers.values()) {
					if (s.getNaam().equals(invoer)) {
						nieuw = s;
						break;
					}
				}
			}
			nieuw = (nieuw != null) ? nieuw : new Speler(invoer);
		} else {
			nieuw = (status.knsbSpelers != null) ? status.knsbSpelers.get(knsbnr) : null;
			nieuw = (nieuw != null) ? nieuw : new Speler(knsbnr, "", "", -1, -1);
		}
		// When the dialog closes only a FINE log entry is written; any change to the participant
		// list happens through the model the dialog is given.
		BewerkSpelerDialoog dialoog = new BewerkSpelerDialoog(new JFrame(), "Bewerk Speler", nieuw, deelnemersModel);
		dialoog.addWindowListener(new WindowAdapter() {
		    @Override
			public void windowClosed(WindowEvent e) {
				logger.log(Level.FINE,"closing...");
			} });
		dialoog.setVisible(true);
	}

	/**
	 * Recomputes every possible schema for the present participants, sorts them and loads them
	 * into the schema model. With none possible it warns and returns false; ts.schemas then holds
	 * the empty result while the model still shows the old list, and navigateToPhase stays in
	 * phase 1. On success the chosen schema is reset to null.
	 */
	public boolean bepaalSchemas() {
		ToernooiStatus ts = status.activeToernooi();
		
		int ndeelnemers = ts.deelnemers.aantalAanwezig();
		logger.log(Level.INFO,"Bepaal mogelijkheden voor n=" + ndeelnemers);
		ts.schemas = indeler.mogelijkeSchemas(status);
		ts.schemas.sort();
		logger.log(Level.INFO,"Aantal mogelijkheden is " + ts.schemas.size());
		if (ts.schemas.size() < 1) {
			JOptionPane.showMessageDialog(null, "Geen schema's mogelijk!");
			return false;
		}
		// reset schema
		ts.schema=null;
		schemaModel.setSchemas(ts.schemas);
		return true;
	}

	
	/**
	 * Stores the schema of the given table row as the active tournament's schema before any check,
	 * so even a failed call changes it. It then divides the participants under the no-bye mask;
	 * success shows the description scrolled to the top and returns true, while a null schema or a
	 * rejected division shows a dialog and returns false.
	 */
	public boolean bepaalGroepen(int row, int nobyesmask) {
		ToernooiStatus ts = status.activeToernooi();
		ts.schema = schemaModel.getSchema(row);
		logger.log(Level.INFO,"Bepaal groepen voor schema " + ts.schema);
		if (ts.schema != null) {
			ts.groepen = indeler.bepaalGroep(ts.schema, ts.deelnemers, nobyesmask);
			if (ts.groepen != null) {
				logger.log(Level.INFO,ts.groepen.getDescription());
				groepenText.setText(ts.groepen.getDescription());
				groepenText.setCaretPosition(0); // scroll naar top zodat begin van indeling zichtbaar is...
				return true;
			} else {
				// The message quotes the schema's bye count and the configured no-bye groups so
				// the user can see which setting blocks the division.
				JOptionPane.showMessageDialog(null, "Het geselecteerde schema (" + ts.schema + 
					        ") levert geen goede groepsindeling op.\n\rEr zijn " +
					        ts.schema.getByes() + " byes nodig, maar de groepen " + 
					        Utils.listToString(IJSCOController.getConfig().nobyes) + 
					        " mogen volgens de instellingen geen bye hebben.\n\r" +
					        "Pas de instelling 'No byes for groep' of het aantal toegestane byes aan.");
				return false;
			}
		} else {
			JOptionPane.showMessageDialog(null, "Geen schema geselecteerd om te gebruiken. \n\r"
					+ "Bepaal eerst de mogelijkheden en selecteer er één.");
			return false;
		}
	}

	public void actieInstellingen() {
		hoofdPanel.repaint();
		// After a saved change the reaction depends on the phase: phase 1 changes nothing now,
		// phase 5 only saves and explains that the settings apply to later tournaments, and phases
		// 2 to 4 ask for confirmation before the active tournament is recomputed and saved.
		ConfigurationDialog dialoog = new ConfigurationDialog(new JFrame(), "Configuratie");
		dialoog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				logger.log(Level.FINE, "closing...");
				hoofdPanel.repaint();
				// Update de badge als de endpoint is gewisseld
				if (apiEnvBadge != null) {
					apiEnvBadge.updateBadge();
				}
			}
		});
		dialoog.setVisible(true);
		
		// Wacht totdat de dialoog wordt gesloten voordat we verdergaan
		if (dialoog.isSettingsSaved()) {
			if (currentPhase == 0) {
				// In fase 1 (Deelnemers) worden de instellingen pas toegepast bij overgang naar fase 2.
				logger.info("Instellingen bijgewerkt in fase 1 - worden toegepast bij overgang naar fase 2");
			}
			else if (currentPhase == 4) {
				// In fase 5 (Uitslagen) - informeer de gebruiker dat instellingen pas
				// van toepassing zijn op nieuwe toernooien
				JOptionPane.showMessageDialog(this,
					"Let op: u bevindt zich in fase 5 (Uitslagen). \n\n" +
					"Instellingen kunnen niet meer gewijzigd worden voor het huidige toernooi, \n" +
					" omdat de uitslagen al verwerkt zijn. \n\n" +
					"De nieuwe instellingen worden opgeslagen en zullen pas van kracht zijn \n" +
					"voor toekomstige toernooien.",
					"Instellingen wijzigen in fase 5",
					JOptionPane.INFORMATION_MESSAGE);
				// Phase 5 saves here because it does not go through the recompute branch below,
				// which saves on its own.
				IJSCOController.getInstance().saveState(false, "");
				logger.info("Instellingen bijgewerkt in fase 5 - worden pas toegepast bij nieuw toernooi");
			}
			else {
				// Toon bevestiging voordat we instellingen direct toepassen
				int response = JOptionPane.showConfirmDialog(this,
					"Let op: het wijzigen van instellingen kan de huidige indeling be\u00efnvloeden.\n\n" +
					"Weet u zeker dat u de instellingen wilt wijzigen?\n" +
					"Het huidige toernooi wordt herberekend met de nieuwe instellingen.",
					"Instellingen wijzigen",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE);
				
				if (response == JOptionPane.YES_OPTION) {
					// Instellingen direct toepassen in fase 2 of later
					applySettingsDirectly();
					// Herlaad het UI
					cards.revalidate();
					cards.repaint();
					repaintHoofdPanel();
					// Sla automatisch op
					IJSCOController.getInstance().saveState(false, "");
					logger.info("Instellingen direct toegepast in fase " + (currentPhase + 1));
				} else {
					logger.info("Gebruiker annuleerde wijzigen van instellingen in fase " + (currentPhase + 1));
				}
			}
		}
	}
	
	/**
	 * Past instellingen direct toe op de huidige toernooigegevens.
	 * Dit is alleen beschikbaar voor toernooien in fase 2 of later.
	 */
	private void applySettingsDirectly() {
		// Recomputes and re-sorts the schema list first, then repairs what depends on it by phase.
		// Phase 2 always drops the chosen schema and groups. From phase 3 on, a chosen schema
		// missing from the new list resets the division, and from phase 4 also the manual edits; a
		// schema still present gets fresh groups, and in phases 4 and 5 manual edits survive only
		// if their key still matches.
		ToernooiStatus ts = status.activeToernooi();
		
		// Herbereken mogelijke schema's met nieuwe instellingen
		ts.schemas = indeler.mogelijkeSchemas(status);
		ts.schemas.sort();
		schemaModel.setSchemas(ts.schemas);
		
		// Pas de gevolgen toe afhankelijk van de huidige fase
		if (currentPhase == 1) { // Fase 2: Scenarios
			// Reset indeling en groepen omdat mogelijke schema's veranderd zijn
			ts.schema = null;
			ts.groepen = null;
			// mogelijkheden becomes an empty list, not null, whenever the schema is dropped.
			ts.mogelijkheden = new ArrayList<>();
			
			// Update de tabel
			if (schemaTabel != null) {
				schemaTabel.getSelectionModel().clearSelection();
			}
			
			logger.info("Schemas herberekend in fase 2 - " + ts.schemas.size() + " mogelijkheden");
		} 
		else if (currentPhase == 2) { // Fase 3: Indeling
			// Controleer of het geselecteerde schema nog een mogelijk schema is
			if (ts.schema != null && !ts.schemas.contains(ts.schema)) {
				// Geselecteerd schema is niet meer geldig, reset indeling
				ts.schema = null;
				ts.groepen = null;
				ts.mogelijkheden = new ArrayList<>();
				
				if (schemaTabel != null) {
					schemaTabel.getSelectionModel().clearSelection();
				}
				
				JOptionPane.showMessageDialog(this,
					"Het geselecteerde schema is niet meer geldig met de nieuwe instellingen.\n" +
					"Selecteer een nieuw schema uit de bijgewerkte lijst.",
					"Schema niet meer geldig",
					JOptionPane.INFORMATION_MESSAGE);
				
				logger.info("Geselecteerd schema niet meer geldig in fase 3");
			} else if (ts.schema != null) {
				// Schema is nog geldig, herbereken groepen
				List<Integer> nobyeslist = IJSCOController.getConfig().nobyes;
				// The configured no-bye group list is converted with Utils.toMask, as everywhere
				// else groups are computed, so the fresh groups follow the new settings.
				int nobyesmask = Utils.toMask(nobyeslist);
				// Phase 3 simply replaces the groups; stored manual edits are left as they are in
				// this branch.
				ts.groepen = indeler.bepaalGroep(ts.schema, ts.deelnemers, nobyesmask);
				
				if (ts.groepen != null) {
					logger.info("Groepen herberekend in fase 3 - schema nog geldig");
				}
			}
		}
		else if (currentPhase == 3) { // Fase 4: Groepen
			// Controleer of het geselecteerde schema nog een mogelijk schema is
			if (ts.schema != null && !ts.schemas.contains(ts.schema)) {
				// Geselecteerd schema is niet meer geldig, reset indeling
				ts.schema = null;
				ts.groepen = null;
				ts.mogelijkheden = new ArrayList<>();
				// Phase 4 also drops the manual groups and their key, since they belong to a
				// schema that is gone.
				ts.handmatigeGroepen = null;
				ts.handmatigeSleutel = null;
				
				if (schemaTabel != null) {
					schemaTabel.getSelectionModel().clearSelection();
				}
				
				JOptionPane.showMessageDialog(this,
					"Het geselecteerde schema is niet meer geldig met de nieuwe instellingen.\n" +
					"De handmatige aanpassingen zijn verwijderd.\n" +
					"Selecteer een nieuw schema uit de bijgewerkte lijst.",
					"Schema niet meer geldig",
					JOptionPane.INFORMATION_MESSAGE);
				
				logger.info("Geselecteerd schema niet meer geldig in fase 4 - handmatige aanpassingen verwijderd");
			} else if (ts.schema != null) {
				// Schema is nog geldig, herbereken groepen
				List<Integer> nobyeslist = IJSCOController.getConfig().nobyes;
				int nobyesmask = Utils.toMask(nobyeslist);
				ts.groepen = indeler.bepaalGroep(ts.schema, ts.deelnemers, nobyesmask);
				
				if (ts.groepen != null) {
					// Controleer of handmatige aanpassingen nog geldig zijn
					String nieuweSleutel = GroepenHerschikker.maakSleutel(
						ts.schema, nobyesmask, ts.deelnemers.getAanwezigen());
					
					// The key is built from schema, no-bye mask and the present participants. If
					// it differs from the key stored at the first manual move, the edits no longer
					// fit and are discarded; if no key is stored, any stored manual groups are
					// kept and replace the fresh computation.
					if (ts.handmatigeSleutel != null && !ts.handmatigeSleutel.equals(nieuweSleutel)) {
						// Handmatige aanpassingen zijn niet meer geldig
						ts.handmatigeGroepen = null;
						ts.handmatigeSleutel = null;
						
						JOptionPane.showMessageDialog(this,
							"De handmatige aanpassingen zijn niet meer geldig met de nieuwe instellingen.\n" +
							"De groepen zijn herberekend.",
							"Handmatige aanpassingen niet meer geldig",
							JOptionPane.INFORMATION_MESSAGE);
						
						logger.info("Handmatige aanpassingen niet meer geldig in fase 4");
					} else if (ts.handmatigeGroepen != null) {
						// Handmatige aanpassingen zijn nog geldig
						ts.groepen = ts.handmatigeGroepen;
						logger.info("Handmatige aanpassingen behouden in fase 4");
					}
				}
			}
		}
		else if (currentPhase == 4) { // Fase 5: Uitslagen
			// Controleer of het geselecteerde schema nog een mogelijk schema is
			if (ts.schema != null && !ts.schemas.contains(ts.schema)) {
				// Geselecteerd schema is niet meer geldig, reset alles
				ts.schema = null;
				// Phase 5 mirrors phase 4, with a message that also mentions removed results.
				ts.groepen = null;
				ts.mogelijkheden = new ArrayList<>();
				ts.handmatigeGroepen = null;
				ts.handmatigeSleutel = null;
				
				if (schemaTabel != null) {
					schemaTabel.getSelectionModel().clearSelection();
				}
				
				JOptionPane.showMessageDialog(this,
					"Het geselecteerde schema is niet meer geldig met de nieuwe instellingen.\n" +
					"De indeling en uitslagen zijn verwijderd.\n" +
					"Selecteer een nieuw schema uit de bijgewerkte lijst.",
					"Schema niet meer geldig",
					JOptionPane.INFORMATION_MESSAGE);
				
				logger.info("Geselecteerd schema niet meer geldig in fase 5 - uitslagen verwijderd");
			} else if (ts.schema != null) {
				// Schema is nog geldig, herbereken groepen
				List<Integer> nobyeslist = IJSCOController.getConfig().nobyes;
				int nobyesmask = Utils.toMask(nobyeslist);
				ts.groepen = indeler.bepaalGroep(ts.schema, ts.deelnemers, nobyesmask);
				
				if (ts.groepen != null) {
					// Controleer of handmatige aanpassingen nog geldig zijn
					String nieuweSleutel = GroepenHerschikker.maakSleutel(
						ts.schema, nobyesmask, ts.deelnemers.getAanwezigen());
					
					// Same key comparison as in phase 4: a mismatch discards the manual groups,
					// otherwise stored manual groups replace the recomputed ones.
					if (ts.handmatigeSleutel != null && !ts.handmatigeSleutel.equals(nieuweSleutel)) {
						// Handmatige aanpassingen zijn niet meer geldig
						ts.handmatigeGroepen = null;
						ts.handmatigeSleutel = null;
						
						JOptionPane.showMessageDialog(this,
							"De handmatige aanpassingen zijn niet meer geldig met de nieuwe instellingen.\n" +
							"De groepen zijn herberekend.",
							"Handmatige aanpassingen niet meer geldig",
							JOptionPane.INFORMATION_MESSAGE);
						
						logger.info("Handmatige aanpassingen niet meer geldig in fase 5");
					} else if (ts.handmatigeGroepen != null) {
						// Handmatige aanpassingen zijn nog geldig
						ts.groepen = ts.handmatigeGroepen;
						logger.info("Handmatige aanpassingen behouden in fase 5");
					}
				}
			}
		}
	}
	

	/**
	 * revalidate comes before repaint so components added or replaced by the builders are laid out
	 * before drawing.
	 */
	public void repaintHoofdPanel() {
		hoofdPanel.revalidate();
		hoofdPanel.repaint();
	}

	public void actieAfsluiten() {
		// The menu exit uses the same guarded shutdown as the window close button.
		performShutdown();
	}

	/**
	 * Sluit de applicatie netjes af: status opslaan, update scheduler
	 * afsluiten en deelnemerslijst versturen, allemaal op de achtergrond.
	 */
	private void performShutdown() {
		// Saves state, stops the update scheduler, uploads the participant list one last time and
		// stops the upload scheduler, in that order on a worker, collecting failures instead of
		// aborting. done() then shows one combined dialog if anything failed and always exits with
		// status 3.
		if (shutdownInProgress) {
			return;
		}
		// Filled on the worker thread and read in done(), which only runs after doInBackground has
		// finished, so the list is complete when shown.
		List<String> errors = new ArrayList<>();
		SwingWorker<Void, String> worker = new SwingWorker<>() {
			@Override
			protected Void doInBackground() throws Exception {
				publish("Status opslaan...");
				try {
					new StatusIO().write(status);
				} catch (Exception e) {
					errors.add("Status opslaan: " + e.getMessage());
					logger.log(Level.WARNING, "Fout bij opslaan van status", e);
				}
				publish("Update scheduler afsluiten...");
				// Stopping the update scheduler first means no new periodic check starts during
				// the final upload.
				shutdownUpdateScheduler();
				publish("Deelnemerslijst uploaden...");
				try {
					SchaakRatingAPI.initialize();
					// The final upload is skipped when no key is configured or the active
					// tournament lacks data; a failed result and an exception both end up in the
					// error list.
					if (SchaakRatingAPI.isApiKeyConfigured()) {
						Toernooi toernooi = status.activeToernooi().toernooi;
						Spelers spelers = status.activeToernooi().deelnemers;
						if (toernooi != null && spelers != null) {
							SchaakRatingAPI.SubmissionResult result = SchaakRatingAPI.submitDeelnemerslijst(toernooi, spelers);
							if (!result.success) {
								errors.add("Deelnemerslijst upload: " + result.message);
								logger.warning("Deelnemerslijst upload mislukt: " + result.message);
							} else {
								logger.info("Deelnemerslijst upload succesvol: " + result.message);
							}
						}
					}
				} catch (Exception e) {
					errors.add("Deelnemerslijst upload: " + e.getMessage());
					logger.log(Level.WARNING, "Onverwachte fout bij deelnemerslijst upload", e);
				}
				publish("Upload scheduler afsluiten...");
				shutdownDeelnemersUploadScheduler();
				return null;
			}

			@Override
			protected void process(List<String> chunks) {
				for (String message : chunks) {
					// Every published step text is shown in turn, so the status bar ends on the
					// latest one.
					setStatusBarMessage(message);
				}
			}

			@Override
			protected void done() {
				showStatusBarProgress(false);
				setStatusBarMessage("Klaar");
				// Toon een SINGLE bericht met alle fouten als er fouten zijn
				if (!errors.isEmpty()) {
					StringBuilder sb = new StringBuilder();
					sb.append("Een of meer taken bij het afsluiten zijn mislukt:\n\n");
					for (String error : errors) {
						sb.append("- ").append(error).append("\n");
					}
					sb.append("\nDe applicatie wordt nu afgesloten.");
					javax.swing.JOptionPane.showMessageDialog(
							Mainscreen.this,
							sb.toString(),
							"Afsluiten - fouten opgetreden",
							javax.swing.JOptionPane.WARNING_MESSAGE);
				}
				System.exit(3);
			}
		};
		setStatusBarMessage("Afsluiten...");
		showStatusBarProgress(true);
		// The flag is set on the event thread before execute, so a second close request arriving
		// while the worker runs is stopped by the guard at the top.
		shutdownInProgress = true;
		worker.execute();
	}

	public void leesKNSBOnline() {
		// Without an API key the user is offered registration and nothing is fetched; otherwise
		// the full player list is fetched on a worker.
		if (!SchaakRatingAPI.isApiKeyConfigured()) {
			int choice = JOptionPane.showConfirmDialog(this,
					"De omgevingsvariabele IJSCO_API_KEY is niet ingesteld.\n"
							+ "Wil je nu een API key aanvragen via de registratie?",
					"API key ontbreekt",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE);
			if (choice == JOptionPane.YES_OPTION) {
				toonRegistratieDialog();
			}
			return;
		}
		setStatusBarMessage("Spelerslijst ophalen van api.toernooidienst.example...");
		showStatusBarProgress(true);

		SwingWorker<Spelers, Void> worker = new SwingWorker<>() {
			@Override
			protected Spelers doInBackground() {
				logger.info("Spelerslijst ophalen van api.toernooidienst.example");
				return SchaakRatingAPI.fetchPlayerList();
			}

			@Override
			protected void done() {
				try {
					Spelers spelers = get();
					if (spelers != null && !spelers.isEmpty()) {
						// A non-empty result replaces the whole map; players with number 0 or less
						// are left out, and an empty or null result keeps the old map.
						status.knsbSpelers = new HashMap<>();
						for (Speler speler : spelers) {
							if (speler.getKnsbnummer() > 0) {
								status.knsbSpelers.put(speler.getKnsbnummer(), speler);
							}
						}
						// After the map changes, the model's API rating cache is cleared, the
						// participants are checked against the new map and the autocomplete
						// dictionary is rebuilt, so all three follow the new list.
						DeelnemersModel.clearApiRatingCache();
						indeler.controleerSpelers(status.activeToernooi().deelnemers,  status.knsbSpelers);								
						suggesties.setDictionary(maakSuggesties());

						setStatusBarMessage(spelers.size() + " spelers ingelezen uit api.toernooidienst.example");
						logger.info("Spelerslijst succesvol opgehaald: " + spelers.size() + " spelers");
					} else {
						setStatusBarMessage("De API retournde een lege spelerslijst.");
						logger.warning("API retournde een lege spelerslijst");
					}
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Fout bij het ophalen van de spelerslijst", e);
					setStatusBarMessage("Fout bij het ophalen van de spelerslijst: " + e.getMessage());
				}
				// These final steps run whether the fetch succeeded, came back empty or failed.
				showStatusBarProgress(false);
				hoofdPanel.repaint();
				updateKNSBStatusLabel();
			}
		};
		worker.execute();
	}

	public void leesKNSBBestand() {
		JFileChooser fc = new JFileChooser();
		fc.setCurrentDirectory(new File( System.getProperty( "user.dir" ) ));
		int returnVal = fc.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
		    File file = fc.getSelectedFile();
	    	logger.log(Level.INFO,"Opening: " + file.getAbsolutePath() + ".");
	    	// Read the file
	    	leeslijstBestand(file.getAbsolutePath());
		}
		// Autocomplete, repaint and status label are refreshed even when the chooser is cancelled
		// or the load fails, since they only reread the current map.
		suggesties.setDictionary(maakSuggesties());
		hoofdPanel.repaint();
		updateKNSBStatusLabel();
	}


	public void wisSpelersLijst() {
		// The map becomes empty rather than null, so leesDeelnemers still takes its checking
		// branch, now against no players, while the status label treats the empty map like a
		// missing one.
		status.knsbSpelers = new HashMap<>();
		DeelnemersModel.clearApiRatingCache();
		suggesties.setDictionary(maakSuggesties()); // Update autocomplete
		updateKNSBStatusLabel();
	}
    
    /**
	 * Toon een dialoog waarin de gebruiker het bestandsformaat kan kiezen.
	 */
	public void toonImportKeuzeDialog() {
		String[] opties = {"CSV", "JSON", "Excel"};
		int keuze = JOptionPane.showOptionDialog(this,
			"Kies het formaat van het bestand met deelnemers:",
			"Import deelnemers",
			JOptionPane.DEFAULT_OPTION,
			JOptionPane.QUESTION_MESSAGE,
			null,
			opties,
			opties[0]);
		
		// Options 0, 1 and 2 map to CSV, JSON and Excel; closing the dialog returns -1 and imports
		// nothing.
		if (keuze == 0) {
			importeerDeelnemersCSV();
		} else if (keuze == 1) {
			importeerDeelnemersJSON();
		} else if (keuze == 2) {
			importeerDeelnemersExcel();
		}
	}
	
	/**
	 * The CSV and JSON import methods differ only in the type handed to leesDeelnemers; their
	 * choosers have no filter, so the chosen file's extension is not checked.
	 */
	public void importeerDeelnemersCSV() {
	    JFileChooser fc = new JFileChooser();
		fc.setCurrentDirectory(new File( System.getProperty( "user.dir" ) ));
		int returnVal = fc.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
		    File file = fc.getSelectedFile();
	    	logger.log(Level.INFO,"Opening: " + file.getAbsolutePath() + ".");
	    	leesDeelnemers(file.getAbsolutePath(),"csv");
		}
		hoofdPanel.repaint();
	}
	
	public void importeerDeelnemersJSON() {
	    JFileChooser fc = new JFileChooser();
		fc.setCurrentDirectory(new File( System.getProperty( "user.dir" ) ));
		int returnVal = fc.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
		    File file = fc.getSelectedFile();
	    	logger.log(Level.INFO,"Opening: " + file.getAbsolutePath() + ".");
	    	leesDeelnemers(file.getAbsolutePath(),"json");
		}
		hoofdPanel.repaint();
	}

	public void importeerDeelnemersExcel() { 
	    JFileChooser fc = new JFileChooser();
    	FileNameExtensionFilter filter = new FileNameExtensionFilter("Excel", "xlsx", "xls");
    	fc.setFileFilter(filter);
		fc.setCurrentDirectory(new File( System.getProperty( "user.dir" ) ));
		int returnVal = fc.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
		    File file = fc.getSelectedFile();
	    	logger.log(Level.INFO,"Opening: " + file.getAbsolutePath() + ".");
	    	// The chosen file's own extension becomes the type, so "spelers.xlsx" is read as xlsx;
	    	// leesDeelnemers matches only lower-case xlsx or xls.
	    	String ext = FilenameUtils.getExtension(file.getName());
	    	leesDeelnemers(file.getAbsolutePath(), ext);
		}
		hoofdPanel.repaint();
	}

	public void exporteerDeelnemersJSON() {
	    JFileChooser fc = new JFileChooser();
    	FileNameExtensionFilter filter = new FileNameExtensionFilter("json", "JSON");
    	fc.setFileFilter(filter);
		fc.setCurrentDirectory(new File( System.getProperty( "user.dir" ) ));		
		int returnVal = fc.showSaveDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
		    File file = fc.getSelectedFile();
	    	logger.log(Level.INFO,"Exporting: " + file.getAbsolutePath() + ".");
    		// A name without the .json extension gets it appended: choosing "deelnemers" writes
    		// "deelnemers.json", and "deelnemers.json" is kept as it is.
    		String pad = file.getAbsolutePath();
    		schrijfDeelnemers( pad.toLowerCase().endsWith(".json") ? pad : pad + ".json" );	    		
		} 
		hoofdPanel.repaint();
	}
	
	
	/**
	 * Verwerkt de geïmporteerde Excel met uitslagen en accumuleert alle output
	 * in de fase 5 panel. Elke stap geeft feedback aan de gebruiker.
	 */
	public void verwerkUitslagenInFase(File file) {
		// Runs the whole result pipeline on one worker thread and reports each step to the phase 5
		// panel through invokeLater. Execution order is import (step 0), text export (2),
		// wisUitslagen plus JSON export (3), processing (1), final results (4), the two FIDE
		// exports (5, 6) and API submission (7); the step numbers are display slots, not the order
		// of execution.
		javax.swing.SwingWorker<Void, Void> worker = new javax.swing.SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				// A one-element array so the lambdas and the catch block can read the step that
				// was running when an exception struck; that step is the one marked as an error.
				int[] currentStep = {0};
				
				try {
					// Stap 1: Importeer uitslagen
					currentStep[0] = 0;
					javax.swing.SwingUtilities.invokeLater(() -> 
						uitslagenPanelBuilder.updateStep(0, "Bezig...", UitslagenPanelBuilder.StepState.IN_PROGRESS));
					
					status.activeToernooi().groepenuitslagen = new ExcelImport().importeerUitslagen(file);
					
					javax.swing.SwingUtilities.invokeLater(() -> 
						uitslagenPanelBuilder.updateStep(0, "Import voltooid", UitslagenPanelBuilder.StepState.DONE));
					
					// Stap 3: Uitslagen.txt aanmaken (wordt vóór het wissen gegenereerd)
					currentStep[0] = 2;
					javax.swing.SwingUtilities.invokeLater(() -> 
						uitslagenPanelBuilder.updateStep(2, "Bezig...", UitslagenPanelBuilder.StepState.IN_PROGRESS));
					
					OutputUitslagen output = new OutputUitslagen();
					output.exportuitslagen(status.activeToernooi().groepenuitslagen);
					
					javax.swing.SwingUtilities.invokeLater(() -> 
						uitslagenPanelBuilder.updateStep(2, "Uitslagen.txt aangemaakt", UitslagenPanelBuilder.StepState.DONE));
					
					// Stap 4: Uitslagen.json aanmaken en groepuitslagen wissen
					currentStep[0] = 3;
					javax.swing.SwingUtilities.invokeLater(() -> 
						uitslagenPanelBuilder.updateStep(3, "Bezig...", UitslagenPanelBuilder.StepState.IN_PROGRESS));
					
					// The text export above runs before IJSCOController.getActiveToernooi().wisUitslagen() and the
					// JSON export right after it; keep that order when moving steps around.
					IJSCOController.getActiveToernooi().wisUitslagen();
					output.exportJSON(status.activeToernooi().groepenuitslagen);
					
					javax.swing.SwingUtilities.invokeLater(() -> 
						uitslagenPanelBuilder.updateStep(3, "Uitslagen.json aangemaakt", UitslagenPanelBuilder.StepState.DONE));
					
					// Stap 2: Verwerk uitslagen
					currentStep[0] = 1;
					javax.swing.SwingUtilities.invokeLater(() -> 
						uitslagenPanelBuilder.updateStep(1, "Bezig...", UitslagenPanelBuilder.StepState.IN_PROGRESS));
					
					// Processing works on the imported results, and its output feeds the
					// final-result and both FIDE exports below.
					GroepsUitslagen verwerkteUitslag = new Uitslagverwerker().verwerkUitslag(status.activeToernooi().groepenuitslagen);
					
					javax.swing.SwingUtilities.invokeLater(() -> 
						uitslagenPanelBuilder.updateStep(1, "Uitslagen verwerkt", UitslagenPanelBuilder.StepState.DONE));
					
					// Stap 5: Exporteer eindresultaten
					currentStep[0] = 4;
					javax.swing.SwingUtilities.invokeLater(() -> 
						uitslagenPanelBuilder.updateStep(4, "Bezig...", UitslagenPanelBuilder.StepState.IN_PROGRESS));
					
					output.exporteindresultaten(verwerkteUitslag);
					
					javax.swing.SwingUtilities.invokeLater(() -> 
						uitslagenPanelBuilder.updateStep(4, "Eindresultaten geëxporteerd", UitslagenPanelBuilder.StepState.DONE));
					
					// Stap 6: Exporteer FIDE 2006
					currentStep[0] = 5;
					javax.swing.SwingUtilities.invokeLater(() -> 
						uitslagenPanelBuilder.updateStep(5, "Bezig...", UitslagenPanelBuilder.StepState.IN_PROGRESS));
					
					output.exportfide2006(verwerkteUitslag);
					
					javax.swing.SwingUtilities.invokeLater(() -> 
						uitslagenPanelBuilder.updateStep(5, "FIDE 2006 geëxporteerd", UitslagenPanelBuilder.StepState.DONE));
					
					// Stap 7: FIDE 2006 per groep
					currentStep[0] = 6;
					javax.swing.SwingUtilities.invokeLater(() -> 
						uitslagenPanelBuilder.updateStep(6, "Bezig...", UitslagenPanelBuilder.StepState.IN_PROGRESS));
					
					output.exportfide2006pergroep(verwerkteUitslag);
					
					javax.swing.SwingUtilities.invokeLater(() -> 
						uitslagenPanelBuilder.updateStep(6, "FIDE 2006 per groep geëxporteerd", UitslagenPanelBuilder.StepState.DONE));
					
					// Stap 8: Verstuur uitslagen naar API
					currentStep[0] = 7;
					javax.swing.SwingUtilities.invokeLater(() -> 
						uitslagenPanelBuilder.updateStep(7, "Bezig...", UitslagenPanelBuilder.StepState.IN_PROGRESS));
					
					SchaakRatingAPI.SubmissionResult apiResult = SchaakRatingAPI.submitTournamentResults();
					
					// A failed API submission marks step 7 as an error but does not abort: the
					// email button still appears and the phases are still locked, leaving email as
					// the way to deliver the results.
					if (apiResult.success) {
						javax.swing.SwingUtilities.invokeLater(() -> 
							uitslagenPanelBuilder.updateStep(7, "Verstuurd: " + apiResult.message, UitslagenPanelBuilder.StepState.DONE));
					} else {
						javax.swing.SwingUtilities.invokeLater(() -> 
							uitslagenPanelBuilder.updateStep(7, "Mislukt: " + apiResult.message + " (e-mail als fallback)", UitslagenPanelBuilder.StepState.ERROR));
					}
					
					// Toon email knop en vergrendel vorige fasen direct na succesvolle verwerking
					javax.swing.SwingUtilities.invokeLater(() -> {
						uitslagenPanelBuilder.showEmailButton(true);
						lockPreviousPhases();
						JOptionPane.showMessageDialog(Mainscreen.this, 
							"Uitslagen succesvol verwerkt!\n\nVorige fasen zijn nu vergrendeld.", 
							"Klaar", 
							JOptionPane.INFORMATION_MESSAGE);
					});
					
				} catch (Exception e) {
					// Any exception skips all remaining steps, so the email button is not shown
					// and the phases stay unlocked.
					logger.log(Level.SEVERE, "Fout bij verwerken uitslagen", e);
					javax.swing.SwingUtilities.invokeLater(() -> {
						uitslagenPanelBuilder.updateStep(currentStep[0], "Fout: " + e.getMessage(), 
							UitslagenPanelBuilder.StepState.ERROR);
						JOptionPane.showMessageDialog(Mainscreen.this, 
							"Fout bij verwerken: " + e.getMessage(), 
							"Fout", 
							JOptionPane.ERROR_MESSAGE);
					});
				}
				
				return null;
			}
		};
		worker.execute();
	}
	
	/**
	 * Verstuurt uitslagen per email (fallback wanneer API niet werkt)
	 */
	public void verstuurUitslagenPerEmail() {
		// The subject and body use the active tournament's name, date and place; the four
		// attachments are given by bare file name.
		SendAttachmentInEmail mail = new SendAttachmentInEmail();
		try {
			mail.setSubject("IJSCO Uitslag bestanden van Toernooi "+IJSCOController.getActiveToernooi().getToernooinaam()+".");
			mail.setBodyHeader("Beste IJSCO uitslagverwerker,");
			mail.setBodyText("Hierbij de uitslagen van het toernooi "+IJSCOController.getActiveToernooi().getToernooinaam()+" van "+IJSCOController.getActiveToernooi().getDatum()+" te "+IJSCOController.getActiveToernooi().getPlaats()+"."
					+ "\r\n\r\nAangemaakt met " + IJSCOController.getAppTitle() + " " + IJSCOController.getAppVersion());
			mail.setBodyFooter("Met vriendelijke groet,\r\n\r\nOrganisatie van "+IJSCOController.getActiveToernooi().getToernooinaam());
			// Voeg bestanden toe: Uitslagen.json, Uitslagen.txt, exportbestand (xlsm of ods) en status.json
			mail.addAttachment("Uitslagen.json");
			mail.addAttachment("Uitslagen.txt");
			// "ods" in any letter case attaches the .ods export; every other configured value
			// attaches the .xlsm export.
			String exportExt = "ods".equalsIgnoreCase(IJSCOController.getConfig().exportFormat) ? "ods" : "xlsm";
			mail.addAttachment("Indeling resultaat." + exportExt);
			mail.addAttachment("status.json");
		} catch (Exception e1) {
			logger.log(Level.WARNING,"Fout bij e-mail voorbereiden",e1);
			JOptionPane.showMessageDialog(this, "Kon e-mail niet voorbereiden: " + e1.getMessage(), "Fout", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// send() is outside the try, so only preparation errors are caught and shown here.
		mail.send();
		hoofdPanel.repaint();
	}

	/**
	 * Verstuurt de logging naar de server.
	 */
	public void verstuurLogging() {
		// An empty code sends the default log submission; the call runs synchronously on the
		// caller's thread before the result dialog appears.
		SchaakRatingAPI.SubmissionResult result = SchaakRatingAPI.submitLog("");
		if (result.success) {
			JOptionPane.showMessageDialog(this, "Logbestand succesvol verstuurd.", "Succes", JOptionPane.INFORMATION_MESSAGE);
		} else {
			JOptionPane.showMessageDialog(this, "Logbestand versturen mislukt: " + result.message, "Fout", JOptionPane.ERROR_MESSAGE);
		}
		hoofdPanel.repaint();
	}

	/**
	 * Verstuurt de logging met een code naar de server.
	 * De code geeft aan dat een groter logbestand versturen is geautoriseerd.
	 */
	public void verstuurLoggingMetCode() {
		Object input = JOptionPane.showInputDialog(this,
			"Voer de code in die u van de API admin hebt ontvangen.\n" +
			"Met deze code kunt u een groter logbestand versturen (tot 10 MB).\n" +
			"Zonder code wordt alleen het laatste deel van het logbestand verstuurd (max 1 MB).",
			"Logbestand versturen met code",
			JOptionPane.QUESTION_MESSAGE, null, null, "");

		// Only Cancel returns null; an empty entry is still submitted and gives the same request
		// as verstuurLogging.
		if (input == null) {
			return; // geannuleerd
		}
		String code = (String) input;
		SchaakRatingAPI.SubmissionResult result = SchaakRatingAPI.submitLog(code);
		if (result.success) {
			JOptionPane.showMessageDialog(this, "Logbestand succesvol verstuurd.", "Succes", JOptionPane.INFORMATION_MESSAGE);
		} else {
			JOptionPane.showMessageDialog(this, "Logbestand versturen mislukt: " + result.message, "Fout", JOptionPane.ERROR_MESSAGE);
		}
		hoofdPanel.repaint();
	}

	/**
	 * Toont de about-dialoog.
	 */
	public void toonAboutDialog() {
		AboutDialog ad = new AboutDialog(this);
		ad.setVisible(true);
		hoofdPanel.repaint();
	}
	
	/**
	 * Toont help-informatie in een nieuwe dialoog.
	 */
	public void toonHelpDialog() {
		HelpDialog hd = new HelpDialog(this);		
		hd.setVisible(true);
	}
	
	/**
	 * Toont de registratie-dialog.
	 */
	public void toonRegistratieDialog() {
		RegistrationDialog rd = new RegistrationDialog(this);
		rd.setVisible(true);
	}
	
	/**
	 * Toont de donatie-dialog.
	 */
	public void toonDonatieDialog() {
		DonationDialog dd = new DonationDialog(this);
		dd.setVisible(true);
	}
	
	/**
	 * Bereidt de indeling voor op basis van het geselecteerde schema.
	 * Voert de indeling-logica van phase 3 uit.
	 * De UI wordt aangepast door de caller.
	 */
	public void bereidIndelingVoor() {
		// Prepares the phase 3 groups for the selected schema row. Stored manual groups are
		// restored when both manual fields are set and their key equals the key for the current
		// schema, no-bye mask and participant list; otherwise groups are computed afresh and
		// manual edits are dropped. Nothing happens while the schema table has not been injected.
		logger.info("=== Fase 3: Indeling voorbereiden ===");
		
		if (schemaTabel != null) {
			List<Integer> nobyeslist = IJSCOController.getConfig().nobyes;
			int row = schemaTabel.getSelectedRow();
			logger.info("Geselecteerd schema rij: " + row);
			
			ToernooiStatus ts = status.activeToernooi();
			
			// Controleer of handmatige indeling nog geldig is
			Schema selectedSchema = schemaModel.getSchema(row);
			int nobyesmask = Utils.toMask(nobyeslist);
			
			// The key is computed even when no manual groups exist; it is only compared when both
			// stored fields are set.
			String nieuweSleutel = GroepenHerschikker.maakSleutel(selectedSchema, nobyesmask, ts.deelnemers);
			
			if (ts.handmatigeGroepen != null && ts.handmatigeSleutel != null 
					&& nieuweSleutel.equals(ts.handmatigeSleutel)) {
				// Handmatige indeling is nog geldig
				logger.info("Handmatige indeling is nog geldig - herstellen uit opslag");
				ts.groepen = new Groepen(ts.handmatigeGroepen);
			} else {
				// Nieuwe of gewijzigde configuratie - bereken automatisch
				logger.info("Handmatige indeling niet geldig - nieuwe automatische berekening");
				// A failed computation returns before the refresh, leaving the manual fields
				// untouched and the previous groups on screen.
				if (!bepaalGroepen(row, nobyesmask)) {
					logger.warning("Groepen berekening mislukt");
					return;
				}
				// Wis handmatige overrides
				ts.handmatigeGroepen = null;
				ts.handmatigeSleutel = null;
			}
			
			logger.info("Groepen voorbereid: " + ts.groepen.getDescription());
			
			// Update de UI met de nieuwe groepen
			refreshIndelingPanel();
		}
	}
	
	/**
	 * Exporteert de groepen naar een spreadsheet (Excel of ODS).
	 * Kan worden aangeroepen vanuit fase 3 (Indeling) of fase 4 (Groepen).
	 * Als er meerdere toernooien zijn, kan de gebruiker er een kiezen.
	 * @return true als de export succesvol is gestart
	 */
	public boolean exporteerGroepen() {
		// Exports one tournament's groups with the configured spreadsheet exporter on a worker,
		// behind a non-modal progress dialog. When several tournaments have groups the user picks
		// one, preselected on the active one. Returns false only when the active tournament has no
		// groups; a cancelled choice still returns true, so navigation continues.
		logger.info("=== Fase 4: Groepen exporteren ===");

		ToernooiStatus ts = status.activeToernooi();
		if (ts.groepen == null) {
			logger.warning("Geen groepen beschikbaar voor export");
			JOptionPane.showMessageDialog(this,
				"Er zijn nog geen groepen berekend. Ga eerst naar fase 3 (Indeling).",
				"Geen groepen", JOptionPane.WARNING_MESSAGE);
			return false;
		}

		// Zoek alle toernooien met groepen en laat de gebruiker er een kiezen als er meerdere zijn
		java.util.List<ToernooiStatus> tournamentsWithGroups = new java.util.ArrayList<>();
		// Position of the active tournament inside the filtered list: tournaments A (groups), B
		// (none) and C (groups, active) give the list [A, C] and selectedIndex 1.
		int selectedIndex = 0;
		for (int i = 0; i < status.getAantalToernooien(); i++) {
			ToernooiStatus t = status.getToernooien().get(i);
			if (t.groepen != null) {
				tournamentsWithGroups.add(t);
				if (i == status.activeToernooiIndex) {
					selectedIndex = tournamentsWithGroups.size() - 1;
				}
			}
		}

		ToernooiStatus tournamentToExport;
		if (tournamentsWithGroups.size() > 1) {
			String[] names = new String[tournamentsWithGroups.size()];
			for (int i = 0; i < tournamentsWithGroups.size(); i++) {
				names[i] = tournamentsWithGroups.get(i).displayName();
			}
			JComboBox<String> combo = new JComboBox<>(names);
			// Math.min keeps the preselection inside the combo box even if the index ran past the
			// end.
			combo.setSelectedIndex(Math.min(selectedIndex, names.length - 1));
			int result = JOptionPane.showConfirmDialog(this, combo,
				"Selecteer toernooi om te exporteren",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (result != JOptionPane.OK_OPTION) {
				logger.info("Export geannuleerd door gebruiker");
				return true;
			}
			int chosenIndex = combo.getSelectedIndex();
			tournamentToExport = tournamentsWithGroups.get(chosenIndex);
			logger.info("Gebruiker koos toernooi: " + tournamentToExport.displayName());
		} else {
			// With a single entry no question is asked and that entry is exported.
			tournamentToExport = tournamentsWithGroups.get(0);
		}

		String format = IJSCOController.getConfig().exportFormat;
		logger.info("Export formaat: " + format);

		SpreadsheetExport exporter;
		// "ods" in any letter case selects ODSExport; any other value, including null, selects
		// ExcelExport.
		if ("ods".equalsIgnoreCase(format)) {
			exporter = new ODSExport();
		} else {
			exporter = new ExcelExport();
		}

		// Maak groepen beschikbaar voor de SwingWorker
		final nl.elvivik.ijsco.data.Groepen groepenToExport = tournamentToExport.groepen;

		// Maak een voortgangsdialoog
		JDialog progressDialog = new JDialog(this, "Exporteren", false);
		progressDialog.setLayout(new BorderLayout(10, 10));
		JLabel progressLabel = new JLabel("Spreadsheet wordt gemaakt, even geduld...");
		progressDialog.add(progressLabel, BorderLayout.CENTER);
		JProgressBar progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);
		progressDialog.add(progressBar, BorderLayout.SOUTH);
		progressDialog.pack();
		progressDialog.setLocationRelativeTo(this);
		progressDialog.setResizable(false);
		progressDialog.setMinimumSize(new Dimension(300, 100));

		// Gebruik SwingWorker om export op achtergrond uit te voeren
		SwingWorker<Boolean, String> worker = new SwingWorker<Boolean, String>() {
			@Override
			protected Boolean doInBackground() throws Exception {
				publish("Template laden...");
				logger.info("Start spreadsheet export op achtergrond...");
				// Only the exporter runs on the worker thread, so the window stays responsive
				// while the spreadsheet is written.
				return exporter.exportGroepen(groepenToExport);
			}

			@Override
			protected void process(List<String> chunks) {
				for (String msg : chunks) {
					progressLabel.setText(msg);
				}
			}

			@Override
			protected void done() {
				// The progress dialog is disposed before get(), so it closes on success and
				// failure alike; a false result is only logged, while an exception is shown in a
				// dialog.
				progressDialog.dispose();
				try {
					boolean success = get();
					if (success) {
						logger.info("Spreadsheet export voltooid");
					} else {
						logger.warning("Spreadsheet export mislukt");
					}
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Fout bij spreadsheet export: " + e.getMessage(), e);
					JOptionPane.showMessageDialog(Mainscreen.this,
						"Er is een fout opgetreden bij het maken van de indeling.\n\n" + e.getMessage(),
						"Export fout", JOptionPane.ERROR_MESSAGE);
				}
			}
		};
		worker.execute();
		// The dialog is non-modal, so this call returns at once and the method finishes before the
		// export does; true here means started, not finished.
		progressDialog.setVisible(true);

		// Update tekst weergave
		if (groepenText != null) {
			// Shows the description of the exported tournament, which differs from the active one
			// when the user picked another.
			groepenText.setText(tournamentToExport.groepen.getDescription());
		}

		hoofdPanel.repaint();
		return true;
	}

	/**
	 * Verplaatst een speler tussen groepen en slaat het resultaat op als handmatige indeling.
	 */
	public void verplaatsSpeler(int vanGroep, int vanRij, int naarGroep, int naarRij) {
		// Moves one player through GroepenHerschikker and stores the result as the active
		// tournament's manual groups. Invalid positions are logged and change nothing.
		ToernooiStatus ts = status.activeToernooi();
		if (ts.groepen == null) return;
		
		if (!GroepenHerschikker.verplaats(ts.groepen, vanGroep, vanRij, naarGroep, naarRij)) {
			logger.warning("Verplaatsen mislukt: ongeldige posities");
			return;
		}
		
		// Sla op als handmatige override
		ts.handmatigeGroepen = new Groepen(ts.groepen);
		// The key is created only on the first move, from the schema row selected at that moment
		// and the full participant list; later moves keep that original key.
		if (ts.handmatigeSleutel == null) {
			Schema selectedSchema = schemaModel.getSchema(schemaTabel.getSelectedRow());
			List<Integer> nobyeslist = IJSCOController.getConfig().nobyes;
			ts.handmatigeSleutel = GroepenHerschikker.maakSleutel(selectedSchema, Utils.toMask(nobyeslist), ts.deelnemers);
		}
		
		logger.info("Speler verplaatst: groep " + vanGroep + " rij " + vanRij + " -> groep " + naarGroep + " rij " + naarRij);
		
		// Refresh UI
		refreshIndelingPanel();
		// The text view is updated again after refreshIndelingPanel, so both views show the moved
		// player.
		if (groepenText != null) {
			groepenText.setText(ts.groepen.getDescription());
		}
		hoofdPanel.repaint();
	}
	
	/**
	 * Herstelt de automatische groepsindeling (wist handmatige aanpassingen).
	 */
	public void herstelAutomatischeIndeling() {
		// Manual edits are dropped first; groups are recomputed only when a schema row is
		// selected, otherwise the current groups are just redrawn.
		ToernooiStatus ts = status.activeToernooi();
		ts.handmatigeGroepen = null;
		ts.handmatigeSleutel = null;
		
		if (schemaTabel != null) {
			List<Integer> nobyeslist = IJSCOController.getConfig().nobyes;
			int row = schemaTabel.getSelectedRow();
			if (row >= 0) {
				bepaalGroepen(row, Utils.toMask(nobyeslist));
				logger.info("Automatische indeling hersteld");
			}
		}
		
		refreshIndelingPanel();
		hoofdPanel.repaint();
	}
	
	/**
	 * Haalt de huidige handmatige sleutel op (voor persistentie).
	 */
	public String getHandmatigeSleutel() {
		// Reads the key of whichever tournament is active at call time, so the value changes after
		// a tournament switch.
		return status.activeToernooi().handmatigeSleutel;
	}
	
	/**
	 * Ververs het indeling panel met de huidige groepsgegevens.
	 */
	private void refreshIndelingPanel() {
		ToernooiStatus ts = status.activeToernooi();
		// Both views are skipped when there are no groups, so code that clears the groups must
		// empty the text view itself, as clearSchemaSelection does.
		if (ts.groepen == null) return;
		
		if (indelingPanelBuilder != null) {
			indelingPanelBuilder.refresh(ts.groepen);
		}
		if (groepenText != null) {
			groepenText.setText(ts.groepen.getDescription());
		}
	}
	
	/**
	 * Berekent de groepen voor het geselecteerde schema en exporteert ze naar een spreadsheet.
	 * Kan worden aangeroepen vanuit fase 3 (Indeling).
	 * @return true als de export succesvol is gestart
	 */
	public boolean bepaalGroepenEnExport() {
		// Combines bepaalGroepen for the selected row with the same tournament choice and
		// background export as exporteerGroepen. A failed computation returns false; a missing
		// schema table skips everything and returns true, as does cancelling the choice.
		logger.info("=== Fase 3: Groepen berekenen en exporteren ===");
		
		// Bereken eerst de groepen voor het geselecteerde schema
		if (schemaTabel != null) {
			List<Integer> nobyeslist = IJSCOController.getConfig().nobyes;
			int row = schemaTabel.getSelectedRow();
			logger.info("Geselecteerd schema rij: " + row);
			
			// Bereken groepen
			if (!bepaalGroepen(row, Utils.toMask(nobyeslist))) {
				logger.warning("Groepen berekening mislukt - export afgebroken");
				return false;
			}
			// From here the flow matches exporteerGroepen, with the groups just computed for the
			// active tournament.
			logger.info("Groepen succesvol berekend: " + status.activeToernooi().groepen.getDescription());
			
			// Zoek alle toernooien met groepen en laat de gebruiker er een kiezen als er meerdere zijn
			java.util.List<ToernooiStatus> tournamentsWithGroups = new java.util.ArrayList<>();
			int selectedIndex = 0;
			for (int i = 0; i < status.getAantalToernooien(); i++) {
				ToernooiStatus ts = status.getToernooien().get(i);
				if (ts.groepen != null) {
					tournamentsWithGroups.add(ts);
					if (i == status.activeToernooiIndex) {
						selectedIndex = tournamentsWithGroups.size() - 1;
					}
				}
			}
			
			ToernooiStatus tournamentToExport;
			if (tournamentsWithGroups.size() > 1) {
				String[] names = new String[tournamentsWithGroups.size()];
				for (int i = 0; i < tournamentsWithGroups.size(); i++) {
					names[i] = tournamentsWithGroups.get(i).displayName();
				}
				JComboBox<String> combo = new JComboBox<>(names);
				combo.setSelectedIndex(Math.min(selectedIndex, names.length - 1));
				int result = JOptionPane.showConfirmDialog(this, combo, 
					"Selecteer toernooi om te exporteren", 
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
				if (result != JOptionPane.OK_OPTION) {
					logger.info("Export geannuleerd door gebruiker");
					return true;
				}
				int chosenIndex = combo.getSelectedIndex();
				tournamentToExport = tournamentsWithGroups.get(chosenIndex);
				logger.info("Gebruiker koos toernooi: " + tournamentToExport.displayName());
			} else {
				// With a single entry no question is asked and that entry is exported.
				tournamentToExport = tournamentsWithGroups.get(0);
			}
			
			String format = IJSCOController.getConfig().exportFormat;
			logger.info("Export formaat: " + format);
			
			// Maak de juiste exporter op basis van het formaat
			SpreadsheetExport exporter;
			if ("ods".equalsIgnoreCase(format)) {
				exporter = new ODSExport();
			} else {
				exporter = new ExcelExport();
			}
			
			// Maak groepen beschikbaar voor de SwingWorker
			final nl.elvivik.ijsco.data.Groepen groepenToExport = tournamentToExport.groepen;
			
			// Maak een voortgangsdialoog
			JDialog progressDialog = new JDialog(this, "Exporteren", false);
			progressDialog.setLayout(new BorderLayout(10, 10));
			JLabel progressLabel = new JLabel("Spreadsheet wordt gemaakt, even geduld...");
			progressDialog.add(progressLabel, BorderLayout.CENTER);
			JProgressBar progressBar = new JProgressBar();
			progressBar.setIndeterminate(true);
			progressDialog.add(progressBar, BorderLayout.SOUTH);
			progressDialog.pack();
			progressDialog.setLocationRelativeTo(this);
			progressDialog.setResizable(false);
			progressDialog.setMinimumSize(new Dimension(300, 100));
			
			// Gebruik SwingWorker om export op achtergrond uit te voeren
			SwingWorker<Boolean, String> worker = new SwingWorker<Boolean, String>() {
				@Override
				protected Boolean doInBackground() throws Exception {
					publish("Template laden...");
					logger.info("Start spreadsheet export op achtergrond...");
					return exporter.exportGroepen(groepenToExport);
				}

				@Override
				protected void process(java.util.List<String> chunks) {
					for (String msg : chunks) {
						progressLabel.setText(msg);
					}
				}

				@Override
				protected void done() {
					progressDialog.dispose();
					try {
						boolean success = get();
						if (success) {
							logger.info("Spreadsheet export voltooid");
						} else {
							logger.warning("Spreadsheet export mislukt");
						}
					} catch (Exception e) {
						logger.log(Level.SEVERE, "Fout bij spreadsheet export: " + e.getMessage(), e);
						JOptionPane.showMessageDialog(Mainscreen.this,
							"Er is een fout opgetreden bij het maken van de indeling.\n\n" + e.getMessage(),
							"Export fout", JOptionPane.ERROR_MESSAGE);
					}
				}
			};
			worker.execute();
			// Non-modal dialog: the method returns while the export may still be running.
			progressDialog.setVisible(true);
		}
		hoofdPanel.repaint();
		return true;
	}
	

	/**
	 * Wist de schemaselectie en de berekende groepen.
	 */
	public void clearSchemaSelection() {
		// Drops groups and manual edits but keeps the schema list and ts.schema; on screen only
		// the table selection and the text view are cleared.
		ToernooiStatus ts = status.activeToernooi();
		
		ts.groepen = null;
		ts.handmatigeGroepen = null;
		ts.handmatigeSleutel = null;
		
		if (schemaTabel != null) {
			schemaTabel.getSelectionModel().clearSelection();
		}
		if (groepenText != null) {
			groepenText.setText("");
		}
	}
	
	/**
	 * Wist de mogelijke schema's en groepen wanneer de spelerslijst wijzigt.
	 * Dit voorkomt dat gebruikers met verouderde data werken.
	 */
	public void onTableChanged() {
		// Resets everything derived from the participant list, including the schema list, so the
		// next forward move from phase 1 recomputes schemas.
		ToernooiStatus ts = status.activeToernooi();
		
		ts.groepen = null;
		ts.handmatigeGroepen = null;
		ts.handmatigeSleutel = null;
		ts.schemas = null;
		ts.schema = null;
		
		if (groepenText != null) {
			groepenText.setText("");
		}
		// The model is emptied and told to redraw, so no stale schema row can be selected.
		schemaModel.setSchemas(null);
		schemaModel.fireTableDataChanged();
		
		// The present-participant label is refreshed only when both the label and the participant
		// list exist.
		if (ts.deelnemers != null && lblAanwezig != null) {
			lblAanwezig.setText(Integer.toString(ts.deelnemers.aantalAanwezig()));
		}
		hoofdPanel.repaint();
	}
	
	// ==================== Getters and Setters for Builders ====================
	
	public DeelnemersModel getDeelnemersModel() {
		return deelnemersModel;
	}
	
	public Spelers getDeelnemers() {
		return status.activeToernooi().deelnemers;
	}
	
	/**
	 * Counts the present participants of whichever tournament is active at call time.
	 */
	public int getAantalAanwezig() {
		return status.activeToernooi().deelnemers.aantalAanwezig();
	}
	
	public SchemaModel getSchemaModel() {
		return schemaModel;
	}
	
	public JTable getSchemaTabel() {
		return schemaTabel;
	}
	
	public void setSchemaTabel(JTable table) {
		this.schemaTabel = table;
	}
	
	public void setAanwezigLabel(JLabel label) {
		this.lblAanwezig = label;
	}
	
	public void setGroepenText(JTextArea text) {
		this.groepenText = text;
	}
	
	/**
	 * Returns null while no groups have been computed for the active tournament.
	 */
	public String getGroepenDescription() {
		return status.activeToernooi().groepen != null ? status.activeToernooi().groepen.getDescription() : null;
	}
	
	public void setKNSBStatusLabel(JLabel label) {
		// Setting the label paints its current state at once, which may ask SchaakRatingAPI for a
		// health status.
		this.knsbStatusLabel = label;
		updateKNSBStatusLabel();
	}
	
	/**
	 * Static, so the health cache is shared by every Mainscreen instance and lives for the whole
	 * process.
	 */
	private static long lastHealthCheckTimestamp = 0;
	/**
	 * Within 30 000 ms of the last check the stored status is reused.
	 */
	private static final long HEALTH_CHECK_TTL_MS = 30_000; // 30 seconden
	private static String cachedHealthStatus = null;
	
	/**
	 * Haalt de health status op, gecachet voor HEALTH_CHECK_TTL_MS.
	 */
	private static String getCachedHealthStatus() {
		// Returns the cached status when the last check is under 30 seconds old and gave a
		// non-null value; otherwise it asks the API again and restarts the timer. Example: checks
		// at 0 s and 20 s share one request, a call at 31 s makes a new one. A null result is
		// stored but never served from cache, so it is retried on the next call.
		long now = System.currentTimeMillis();
		if (now - lastHealthCheckTimestamp < HEALTH_CHECK_TTL_MS && cachedHealthStatus != null) {
			return cachedHealthStatus;
		}
		cachedHealthStatus = SchaakRatingAPI.getHealthStatus();
		lastHealthCheckTimestamp = now;
		return cachedHealthStatus;
	}
	
	/**
	 * Updates the KNSB status label based on the current API / KNSB rating list status.
	 * Shows the number of players if the list has been downloaded, otherwise shows
	 * an API key warning or a connection warning.
	 * Uses a cached health check.
	 */
	public void updateKNSBStatusLabel() {
		// Decides in a fixed order: no label means nothing to do, no API key gives a red warning,
		// then the cached health status picks text and colour, adding the rating-list size when
		// the map is not empty. An unknown or null status falls to the last branch and is shown in
		// green.
		if (knsbStatusLabel == null) return;
		
		// Check for configuration errors first
		if (!SchaakRatingAPI.isApiKeyConfigured()) {
			knsbStatusLabel.setText("API: IJSCO_API_KEY niet ingesteld");
			knsbStatusLabel.setForeground(new Color(180, 0, 0)); // dark red
			return;
		}
		
		// Use cached health status
		String healthStatus = getCachedHealthStatus();
		if ("connected".equals(healthStatus)) {
			if (status.knsbSpelers != null && !status.knsbSpelers.isEmpty()) {
				knsbStatusLabel.setText("API: " + status.knsbSpelers.size() + " spelers (verbonden)");
			} else {
				knsbStatusLabel.setText("API: verbonden");
			}
			knsbStatusLabel.setForeground(new Color(0, 128, 0)); // green
		} else if ("unauthorized".equals(healthStatus)) {
			// Authenticatie mislukt
			if (status.knsbSpelers != null && !status.knsbSpelers.isEmpty()) {
				knsbStatusLabel.setText("API: auth fout (" + status.knsbSpelers.size() + " spelers gecached)");
			} else {
				knsbStatusLabel.setText("API: auth fout");
			}
			knsbStatusLabel.setForeground(new Color(180, 120, 0)); // amber
		} else if ("rate_limited".equals(healthStatus)) {
			// Rate limit bereikt
			String rateLimitMsg = SchaakRatingAPI.getLastHttpErrorMessage();
			// The API's last error message replaces the generic rate-limit text when present; the
			// player count is appended afterwards, giving for instance "API: rate limit bereikt
			// (1200 spelers gecached)".
			if (rateLimitMsg != null) {
				knsbStatusLabel.setText("API: rate limit — " + rateLimitMsg);
			} else {
				knsbStatusLabel.setText("API: rate limit bereikt");
			}
			if (status.knsbSpelers != null && !status.knsbSpelers.isEmpty()) {
				knsbStatusLabel.setText(knsbStatusLabel.getText() + " (" + status.knsbSpelers.size() + " spelers gecached)");
			}
			knsbStatusLabel.setForeground(new Color(200, 50, 0)); // dark orange
		} else if ("unreachable".equals(healthStatus)) {
			if (status.knsbSpelers != null && !status.knsbSpelers.isEmpty()) {
				knsbStatusLabel.setText("API: niet bereikbaar (" + status.knsbSpelers.size() + " spelers gecached)");
			} else {
				knsbStatusLabel.setText("API: niet bereikbaar");
			}
			knsbStatusLabel.setForeground(new Color(180, 120, 0)); // amber
		} else {
			if (status.knsbSpelers != null && !status.knsbSpelers.isEmpty()) {
				knsbStatusLabel.setText("API: " + status.knsbSpelers.size() + " spelers");
			} else {
				knsbStatusLabel.setText("API: spelerslijst niet geladen");
			}
			knsbStatusLabel.setForeground(new Color(0, 128, 0)); // green
		}
	}
	
	/**
	 * Updates the KNSB rating list by fetching from the online API.
	 */
	public void updateKNSBRatingList() {
		leesKNSBOnline();
	}
	
	public Suggesties getSuggesties() {
		return suggesties;
	}
	
	public JTextField getDeelnemerField() {
		return deelnemerField;
	}

	public JLabel getStatusBarLabel() {
		return statusBarLabel;
	}

	public JProgressBar getStatusBarProgress() {
		return statusBarProgress;
	}

	/**
	 * Callable from any thread: on the event thread the text is set at once, elsewhere the update
	 * is queued with invokeLater. Before the status bar exists the call does nothing.
	 */
	public void setStatusBarMessage(String message) {
		if (statusBarLabel == null) return;
		if (SwingUtilities.isEventDispatchThread()) {
			statusBarLabel.setText(message);
		} else {
			SwingUtilities.invokeLater(() -> statusBarLabel.setText(message));
		}
	}

	/**
	 * Showing makes the bar indeterminate, a busy animation without a value; hiding also resets
	 * the value to 0 so the next determinate run starts empty. The panel is revalidated because
	 * visibility changes the layout.
	 */
	public void showStatusBarProgress(boolean show) {
		if (statusBarProgress == null) return;
		if (SwingUtilities.isEventDispatchThread()) {
			statusBarProgress.setVisible(show);
			statusBarProgress.setIndeterminate(show);
			if (!show) {
				statusBarProgress.setValue(0);
			}
			statusBarPanel.revalidate();
			statusBarPanel.repaint();
		} else {
			SwingUtilities.invokeLater(() -> {
				statusBarProgress.setVisible(show);
				statusBarProgress.setIndeterminate(show);
				if (!show) {
					statusBarProgress.setValue(0);
				}
				statusBarPanel.revalidate();
				statusBarPanel.repaint();
			});
		}
	}

	/**
	 * Switches the bar to determinate mode with range 0..max and value 0; with max 40,
	 * setStatusBarProgressValue(10) shows 25%.
	 */
	public void configureStatusBarProgress(int max) {
		if (statusBarProgress == null) return;
		if (SwingUtilities.isEventDispatchThread()) {
			statusBarProgress.setVisible(true);
			statusBarProgress.setIndeterminate(false);
			statusBarProgress.setMaximum(max);
			statusBarProgress.setMinimum(0);
			statusBarProgress.setValue(0);
			statusBarPanel.revalidate();
			statusBarPanel.repaint();
		} else {
			SwingUtilities.invokeLater(() -> {
				statusBarProgress.setVisible(true);
				statusBarProgress.setIndeterminate(false);
				statusBarProgress.setMaximum(max);
				statusBarProgress.setMinimum(0);
				statusBarProgress.setValue(0);
				statusBarPanel.revalidate();
				statusBarPanel.repaint();
			});
		}
	}

	/**
	 * Can be called from worker threads like the other status-bar helpers; JProgressBar's model
	 * keeps the value inside the configured range.
	 */
	public void setStatusBarProgressValue(int value) {
		if (statusBarProgress == null) return;
		if (SwingUtilities.isEventDispatchThread()) {
			statusBarProgress.setValue(value);
		} else {
			SwingUtilities.invokeLater(() -> statusBarProgress.setValue(value));
		}
	}

	public void resetStatusBar() {
		// Restores the startup text and hides the progress bar.
		setStatusBarMessage("No background tasks running yet");
		showStatusBarProgress(false);
	}
	
	// ==================== Navigation Helpers ====================
	
	/**
	 * Creates the phase navigation panel with a progress indicator and phase labels.
	 * This panel has a fixed height and never scrolls.
	 */
	private JPanel createNavigationPanel() {
		// Builds the header: clickable phase names and the PhaseProgressBar in the centre,
		// tournament details on the left, and the donation and API-environment badges on the
		// right. It creates phaseLabels, infoLabel and the sidebar labels, so it must run before
		// showPhase or updateTournamentInfo use them, and it starts the badge fetch in the
		// background.
		JPanel panel = new JPanel(new BorderLayout(10, 5));
		panel.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(200, 200, 200)),
			BorderFactory.createEmptyBorder(8, 15, 8, 15)
		));
		panel.setBackground(new Color(245, 245, 245));
		
		// Center panel with phase labels and progress bar
		JPanel centerPanel = new JPanel();
		centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.Y_AXIS));
		centerPanel.setBackground(new Color(245, 245, 245));

		// Phase labels panel
		JPanel labelsRow = new JPanel(new GridLayout(1, PHASE_COUNT, 10, 5));
		labelsRow.setBackground(new Color(245, 245, 245));
		phaseLabels = new JLabel[PHASE_COUNT];
		for (int i = 0; i < PHASE_COUNT; i++) {
			// A per-iteration final copy lets each label's listener navigate to its own phase,
			// since the changing loop variable cannot be captured.
			final int phaseIndex = i;
			// Labels read "1. Deelnemers" to "5. Uitslagen": the shown number is the index plus
			// one.
			phaseLabels[i] = new JLabel((i + 1) + ". " + PHASE_NAMES[i], SwingConstants.CENTER);
			phaseLabels[i].setFont(new Font("Segoe UI", Font.PLAIN, 17));
			phaseLabels[i].setForeground(Color.GRAY);
			phaseLabels[i].setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			phaseLabels[i].setToolTipText("Ga naar fase " + (i + 1) + ": " + PHASE_NAMES[i]);
			phaseLabels[i].addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent evt) {
					navigateToPhase(phaseIndex);
				}
			});
			labelsRow.add(phaseLabels[i]);
		}
		centerPanel.add(labelsRow);

		// Phase progress bar (visual)
		phaseProgressBar = new PhaseProgressBar();
		phaseProgressBar.setPreferredSize(new Dimension(400, 20));
		phaseProgressBar.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		centerPanel.add(phaseProgressBar);
		
		// Info label below progress bar
		infoLabel = new JLabel();
		infoLabel.setFont(new Font("Segoe UI", Font.ITALIC, 12));
		infoLabel.setForeground(new Color(80, 80, 80));
		infoLabel.setHorizontalAlignment(SwingConstants.CENTER);
		infoLabel.setBorder(BorderFactory.createEmptyBorder(5, 10, 0, 10));
		centerPanel.add(infoLabel);
		
		panel.add(centerPanel, BorderLayout.CENTER);
		
		// Left side panel with tournament info
		JPanel tournamentInfoPanel = new JPanel();
		tournamentInfoPanel.setLayout(new BoxLayout(tournamentInfoPanel, BoxLayout.Y_AXIS));
		tournamentInfoPanel.setBackground(new Color(245, 245, 245));
		tournamentInfoPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		// Tournament name
		lblTournamentBeschrijving = new JLabel();
		lblTournamentBeschrijving.setFont(new Font("Segoe UI", Font.BOLD, 14));
		lblTournamentBeschrijving.setForeground(new Color(51, 102, 153));

		// Date
		lblTournamentDatum = new JLabel();
		lblTournamentDatum.setFont(new Font("Segoe UI", Font.PLAIN, 12));
		lblTournamentDatum.setForeground(new Color(80, 80, 80));
		
		// Association
		lblTournamentVereniging = new JLabel();
		lblTournamentVereniging.setFont(new Font("Segoe UI", Font.PLAIN, 12));
		lblTournamentVereniging.setForeground(new Color(80, 80, 80));
		
		// Location
		lblTournamentLocatie = new JLabel();
		lblTournamentLocatie.setFont(new Font("Segoe UI", Font.PLAIN, 12));
		lblTournamentLocatie.setForeground(new Color(80, 80, 80));
		
		// Place
		lblTournamentPlaats = new JLabel();
		lblTournamentPlaats.setFont(new Font("Segoe UI", Font.PLAIN, 12));
		lblTournamentPlaats.setForeground(new Color(80, 80, 80));
		
		tournamentInfoPanel.add(lblTournamentBeschrijving);
		tournamentInfoPanel.add(Box.createVerticalStrut(4));
		tournamentInfoPanel.add(lblTournamentDatum);
		tournamentInfoPanel.add(Box.createVerticalStrut(2));
		tournamentInfoPanel.add(lblTournamentVereniging);
		tournamentInfoPanel.add(Box.createVerticalStrut(2));
		tournamentInfoPanel.add(lblTournamentLocatie);
		tournamentInfoPanel.add(Box.createVerticalStrut(2));
		tournamentInfoPanel.add(lblTournamentPlaats);
		
		// Initialize tournament info
		updateTournamentInfo();
		panel.add(tournamentInfoPanel, BorderLayout.WEST);
		
		// Right side panel: donation badge + API environment badge
		JPanel badgePanel = new JPanel();
		badgePanel.setLayout(new BoxLayout(badgePanel, BoxLayout.Y_AXIS));
		badgePanel.setBackground(new Color(245, 245, 245));
		badgePanel.setBorder(new EmptyBorder(10, 0, 0, 10));

		// Donation badge with margin and background for contrast
		JPanel badgeIconRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		badgeIconRow.setBackground(new Color(245, 245, 245));
		badgeIconRow.setOpaque(true);
		lblDonationBadge = new JLabel();
		lblDonationBadge.setPreferredSize(new Dimension(48, 48));
		lblDonationBadge.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		lblDonationBadge.setToolTipText("Klik voor donatie-informatie");
		lblDonationBadge.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				toonDonatieDialog();
			}
		});
		badgeIconRow.add(lblDonationBadge);
		badgePanel.add(badgeIconRow);

		// API environment badge - compact design
		badgePanel.add(Box.createVerticalStrut(8));
		JPanel envBadgeRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		envBadgeRow.setBackground(new Color(245, 245, 245));
		envBadgeRow.setOpaque(true);
		apiEnvBadge = new EnvBadge();
		// Filled right away so the endpoint label is visible before any badge fetch finishes.
		apiEnvBadge.updateBadge();
		envBadgeRow.add(apiEnvBadge);
		badgePanel.add(envBadgeRow);

		panel.add(badgePanel, BorderLayout.EAST);

		// Fetch and display badge status in background
		fetchBadgeStatus();
		
		return panel;
	}
	
	/**
	 * Compact badge panel that shows the current API environment with a
	 * green (#4CAF50) circle, or green and orange (#FF9800) quarters for the test endpoint.
	 * Clicking the badge switches between Productie and Test endpoints.
	 */
	private class EnvBadge extends JPanel {
		/**
		 * Diameter in pixels of the endpoint circle; also the circle label's preferred width and
		 * height.
		 */
		private static final int CIRCLE_SIZE = 12;
		private static final Color GREEN = new Color(0x4C, 0xAF, 0x50);
		private static final Color ORANGE = new Color(0xFF, 0x98, 0x00);

		private JLabel circleLabel;
		private JLabel textLabel;

		public EnvBadge() {
			setBorder(new CompoundBorder(
				new LineBorder(new Color(204, 204, 204), 1, true),
				new EmptyBorder(4, 8, 4, 8)
			));
			setBackground(new Color(245, 245, 245, 204)); // 0xCC alpha = 80%
			setOpaque(true);
			setLayout(new FlowLayout(FlowLayout.LEFT, 6, 0));

			// Circle label: green full circle or alternating green/orange quarters
			circleLabel = new JLabel() {
				@Override
				protected void paintComponent(Graphics g) {
					// Paints on a copy of the Graphics so the antialiasing hint does not carry
					// over to other components; the copy is disposed at the end.
					Graphics2D g2 = (Graphics2D) g.create();
					g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					int size = CIRCLE_SIZE;
					int x = 0;
					// x is 0 and y centres the circle vertically: in a 20-pixel-high label y is
					// (20 - 12) / 2 = 4.
					int y = (getHeight() - size) / 2;
					if (SchaakRatingAPI.isTestEndpoint()) {
						// Test endpoint: alternating green and orange quarters
						g2.setColor(GREEN);
						// Arc angles are in degrees counter-clockwise from three o'clock, so the
						// arcs starting at 0 and 180 fill opposite quarters green, and those
						// starting at 90 and 270 fill the other two orange.
						g2.fillArc(x, y, size, size, 0, 90);   // top-right
						g2.fillArc(x, y, size, size, 180, 90); // bottom-left
						g2.setColor(ORANGE);
						g2.fillArc(x, y, size, size, 90, 90);  // top-left
						g2.fillArc(x, y, size, size, 270, 90); // bottom-right
					} else {
						// Production endpoint: full green circle
						g2.setColor(GREEN);
						g2.fillOval(x, y, size, size);
					}
					g2.dispose();
				}
				@Override
				public Dimension getPreferredSize() {
					// An empty JLabel has no text to size itself by, so a fixed preferred size
					// reserves room for the circle.
					return new Dimension(CIRCLE_SIZE, CIRCLE_SIZE);
				}
			};
			circleLabel.setOpaque(false);
			add(circleLabel);

			textLabel = new JLabel();
			textLabel.setFont(new Font("Segoe UI", Font.PLAIN, 13));
			textLabel.setForeground(new Color(51, 51, 51));
			add(textLabel);

			// Make the whole badge clickable
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			setToolTipText("Klik om te wisselen tussen Productie en Test API");

			// A click anywhere on the badge goes to toggleApiEndpoint, which checks permission
			// itself.
			addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent evt) {
					toggleApiEndpoint();
				}
			});
		}

		/**
		 * The circle's colours come from SchaakRatingAPI.isTestEndpoint at paint time, so after
		 * any endpoint change this rereads the label and repaints.
		 */
		public void updateBadge() {
			textLabel.setText(SchaakRatingAPI.getEndpointLabel());
			circleLabel.repaint();
			revalidate();
			repaint();
		}
	}
	
	/**
	 * Store for cached badge status
	 */
	private DonatieStatus cachedDonatieStatus = null;
	
	/**
	 * EnvBadge reference for API environment display
	 */
	private EnvBadge apiEnvBadge;
	
	/**
	 * Fetches badge status from the API in background
	 */
	private void fetchBadgeStatus() {
		// Fetches this installation's donation badge on a worker, caches it in cachedDonatieStatus
		// and updates the badge icon and tooltip. Without a key or a successful authentication an
		// empty DonatieStatus is cached, which toggleApiEndpoint then treats as no founder rights.
		new SwingWorker<DonatieStatus, Void>() {
			@Override
			protected DonatieStatus doInBackground() throws Exception {
				// This local named status shadows the Status field, both here and in done(), so
				// inside the worker status means the DonatieStatus.
				DonatieStatus status = new DonatieStatus();
				if (SchaakRatingAPI.isApiKeyConfigured()) {
					SchaakRatingAPI.initialize();
					if (SchaakRatingAPI.authenticate()) {
						try {
							SchaakRatingAPI.BadgeResponse response = SchaakRatingAPI.getMyBadge();
							if (response != null && response.badge != null) {
								status.badgeTier = response.badge.tier;
								status.badgeType = response.badge.type;
								status.badgeAmount = response.badge.amount;
								status.badgeExpiresAt = response.badge.expiresAt;
								status.badgeActive = response.badge.active;
								status.badgeCrown = response.badge.crown;
								// The last-updated value is the local time of this fetch, not a
								// value from the API.
								status.badgeLastUpdated = Instant.now().toString();
							}
						} catch (Exception e) {
							logger.warning("Kon badge status niet ophalen: " + e.getMessage());
						}
					}
				}
				return status;
			}
			
			@Override
			protected void done() {
				try {
					DonatieStatus status = get();
					cachedDonatieStatus = status;
					
					// Update badge icon if we have valid badge status
					if (status.badgeTier != null && status.isActive()) {
						// The icon is requested at 48 pixels to match the label's preferred size;
						// a null icon leaves the previous icon in place.
						ImageIcon icon = status.getTierImageIcon(48);
						if (icon != null) {
							lblDonationBadge.setIcon(icon);
						}
						lblDonationBadge.setToolTipText(
							status.getDescription() + " - Klik voor details");
					} else {
						// An inactive or missing badge clears the icon and turns the label into a
						// donation prompt.
						lblDonationBadge.setIcon(null);
						lblDonationBadge.setToolTipText("Klik om te doneren");
					}
				} catch (Exception e) {
					logger.log(Level.WARNING, "Fout bij het weergeven van de badge", e);
				}
				// Update the API environment badge after every badge fetch
				if (apiEnvBadge != null) {
					apiEnvBadge.updateBadge();
				}
			}
		}.execute();
	}
	
	/**
	 * The phase navigation label panel
	 */
	private JLabel[] phaseLabels;
	

	/**
	 * Info label under the progress bar
	 */
	private JLabel infoLabel;
	
	/**
	 * Tournament beschrijving label in sidebar
	 */
	private JLabel lblTournamentBeschrijving;
	
	/**
	 * Donation badge label
	 */
	private JLabel lblDonationBadge;
	
	/**
	 * Tournament info labels in sidebar
	 */
	private JLabel lblTournamentDatum;
	private JLabel lblTournamentVereniging;
	private JLabel lblTournamentLocatie;
	private JLabel lblTournamentPlaats;
	
	/**
	 * Toggles the API endpoint between Productie and Test.
	 * Only the founder (Oprichter) can change the API endpoint.
	 */
	private void toggleApiEndpoint() {
		// Check if user is founder
		boolean isFounder = false;
		// Permission comes only from the cached badge tier, so before the first badge fetch
		// finishes, or without a badge, the toggle is refused.
		if (cachedDonatieStatus != null && cachedDonatieStatus.badgeTier != null) {
			isFounder = "founder".equals(cachedDonatieStatus.badgeTier);
		}
		
		if (!isFounder) {
			JOptionPane.showMessageDialog(this,
				"<html>Alleen de Oprichter (founder) kan het API endpoint wijzigen.</html>",
				"Geen toegang",
				JOptionPane.WARNING_MESSAGE);
			return;
		}

		// Determine target endpoint
		boolean currentlyTest = SchaakRatingAPI.isTestEndpoint();
		// An empty endpoint string selects production and "test" selects the test endpoint; the
		// environment variable holding the key for the target endpoint must be set before anything
		// changes.
		String newEndpoint = currentlyTest ? "" : "test";
		String endpointName = currentlyTest ? "Productie" : "Test";
		String envVarName = currentlyTest ? "IJSCO_API_KEY" : "IJSCO_API_KEY_TEST";

		// Check for API key for the target endpoint
		String apiKey = System.getenv(envVarName);
		if (apiKey == null || apiKey.isEmpty()) {
			JOptionPane.showMessageDialog(this,
				"<html>De API-sleutel voor de " + endpointName + " endpoint is niet ingesteld.<br>" +
				"Stel de omgevingsvariabele <b>" + envVarName +
				"</b> in en start de applicatie opnieuw.<br><br>" +
				"Zonder deze sleutel kan de applicatie niet verbinden met de " + endpointName + " API.</html>",
				"API-sleutel ontbreekt",
				JOptionPane.WARNING_MESSAGE);
			return;
		}

		// Toggle endpoint
		Configuratie config = IJSCOController.getConfig();
		// The choice is stored in configuration and saved, and applied to the running client
		// through setBaseUrl; the badge is then repainted to show it.
		config.apiEndpoint = newEndpoint;
		SchaakRatingAPI.setBaseUrl(newEndpoint);
		IJSCOController.getInstance().saveState(false, "");
		if (apiEnvBadge != null) {
			apiEnvBadge.updateBadge();
		}
		logger.info("API endpoint gewijzigd naar: " + SchaakRatingAPI.getEndpointLabel());
	}
	
	/**
	 * Flag to track if previous phases are locked (after tournament processing)
	 */
	private boolean phasesLocked = false;

	/**
	 * Navigates to the specified phase if allowed.
	 * Previous phases can only be revisited if the tournament hasn't been processed yet.
	 * @param targetPhase the 0-based phase index to navigate to
	 */
	public void navigateToPhase(int targetPhase) {
		// Validates the target, refuses locked earlier phases, and when moving forward runs every
		// preparation the jump crosses. From index 0 to 4, for example: schemas are computed and
		// the selection cleared, groups are prepared, groups are exported, and only then card 4 is
		// shown. Moving backward runs nothing and just shows the card.
		if (targetPhase < 0 || targetPhase >= PHASE_COUNT) {
			return;
		}
		
		// Can always stay on the same phase
		if (targetPhase == currentPhase) {
			return;
		}
		
		// Can't go to previous phases if they're locked (after processing)
		if (phasesLocked && targetPhase < PHASE_COUNT - 1) {
			// While locked only index 4, Uitslagen, is accepted as a target.
			JOptionPane.showMessageDialog(this, 
				"Deze fase is vergrendeld omdat de uitslagen zijn verwerkt.", 
				"Fase vergrendeld", 
				JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		// Going forward - require previous phase completion
		if (targetPhase > currentPhase) {
			// Fase 2: Bepaal schemas zodra we naar fase 2+ gaan
			if (currentPhase < 1 && targetPhase >= 1) {
				// A failed schema computation cancels the move; clearing the selection drops old
				// groups and manual edits so phase 3 starts from fresh data.
				if (!bepaalSchemas()) return;
				clearSchemaSelection();
			}
			
			// Fase 3: Bereid indeling voor zodra we naar fase 3+ gaan
			if (currentPhase < 2 && targetPhase >= 2) {
				// Its outcome is not checked: a move to phase 3 continues even without groups,
				// while a move to phase 4 or 5 is stopped by exporteerGroepen when no groups
				// exist.
				bereidIndelingVoor();
			}
			
			// Fase 4: Exporteer groepen zodra we naar fase 4+ gaan
			if (currentPhase < 3 && targetPhase >= 3) {
				// Runs only when the move crosses into index 3, so 3 to 4 does not export again
				// over a spreadsheet that may hold results; cancelling the tournament choice still
				// lets the move proceed.
				if (!exporteerGroepen()) return;
			}
		}
		
		// Allow back/forth navigation (for viewing tables, exports etc.)
		showPhase(targetPhase);
	}
	
	/**
	 * Shows the specified phase and hides all others.
	 * @param phase the 0-based phase index to show
	 */
	public void showPhase(int phase) {
		// Shows a card without checks or preparation; navigateToPhase is the guarded path. It
		// updates currentPhase, the info text, the label styles (current bold blue, earlier green,
		// later grey) and the progress bar.
		if (phase < 0 || phase >= PHASE_COUNT) {
			return;
		}
		
		currentPhase = phase;
		// The card name is the phase number as a string, matching the names given in initialize.
		cardLayout.show(cards, String.valueOf(phase));
		
		// Update the info text
		infoLabel.setText(getPhaseInfoText(phase));
		
		// Update phase labels
		for (int i = 0; i < PHASE_COUNT; i++) {
			if (i == phase) {
				phaseLabels[i].setFont(new Font("Segoe UI", Font.BOLD, 17));
				phaseLabels[i].setForeground(new Color(51, 102, 153));
			} else if (i < phase) {
				phaseLabels[i].setFont(new Font("Segoe UI", Font.PLAIN, 17));
				phaseLabels[i].setForeground(new Color(100, 160, 80));
			} else {
				phaseLabels[i].setFont(new Font("Segoe UI", Font.PLAIN, 17));
				phaseLabels[i].setForeground(Color.GRAY);
			}
		}
		
		// Update phase progress bar for visual progress (gradient)
		phaseProgressBar.setPhase(phase);
		phaseProgressBar.repaint();

		logger.log(Level.INFO, "Phase changed to: " + PHASE_NAMES[phase]);
	}
	
	/**
	 * Geeft de infotekst voor de opgegeven fase.
	 */
	private String getPhaseInfoText(int phase) {
		// Texts are indexed like PHASE_NAMES; an index outside 0..4 gives an empty text.
		switch (phase) {
			case 0: return "Voeg alle deelnemers toe aan de lijst voordat u doorgaat naar de scenario's.";
			case 1: return "Selecteer een of meer scenarios om de groepen te genereren.";
			case 2: return "Pas de indeling handmatig aan door spelers te verplaatsen tussen groepen.";
			case 3: return "De groepen zijn gegenereerd. Exporteer de indeling of verstuur de uitslagen.";
			case 4: return "Importeer de spreadsheet en verwerk de uitslagen.";
			default: return "";
		}
	}
			
	/**
	 * A progress bar that shows phase progress visually with colors.
	 * Current phase and completed phases are highlighted.
	 */
	private class PhaseProgressBar extends JPanel {
		private static final long serialVersionUID = 1L;
		/**
		 * Separate copy of the phase, set by showPhase through setPhase; inside this class it
		 * shadows the frame's own currentPhase.
		 */
		private int currentPhase = 0;
		
		public PhaseProgressBar() {
			// Add click handler for phase navigation
			addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent evt) {
					// Maps the click to one of five equal sections: on a 500-pixel bar, x = 250
					// gives 250 / 500 × 5 = 2.5, truncated to index 2. A zero width, before
					// layout, returns before any division.
					int w = getWidth();
					if (w == 0) return;
					int x = evt.getX();
					// Calculate which phase section was clicked
					int clickedPhase = (int)(((double)x / w) * PHASE_COUNT);
					// Clamping keeps a click on the right edge (x equal to the width gives 5)
					// inside the last section.
					if (clickedPhase < 0) clickedPhase = 0;
					if (clickedPhase >= PHASE_COUNT) clickedPhase = PHASE_COUNT - 1;
					navigateToPhase(clickedPhase);
				}
			});
		}
		
		public void setPhase(int phase) {
			this.currentPhase = phase;
		}
		
		@Override
		protected void paintComponent(Graphics g) {
			// super.paintComponent fills the panel background before the rounded bar is drawn over
			// it.
			super.paintComponent(g);
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			
			int w = getWidth();
			int h = getHeight();
			
			// Background
			g2.setColor(new Color(220, 220, 220));
			// Arc width and height equal the bar height, so both ends are fully rounded.
			g2.fillRoundRect(0, 0, w, h, h, h);
			
			// Progress fill - gradient based on current phase
			int fillWidth = (int) (((double) (currentPhase + 1) / PHASE_COUNT) * w);
			// Modern gradient from blue to light blue
			GradientPaint gradient = new GradientPaint(0, 0, new Color(51, 102, 153), fillWidth, 0, new Color(85, 153, 204));
			g2.setPaint(gradient);
			// The fill covers everything up to the current phase's section: index 1 on a 500-pixel
			// bar fills (1 + 1) / 5 × 500 = 200 pixels, and the last phase fills the whole bar.
			g2.fillRoundRect(0, 0, fillWidth, h, h, h);
			
			// Draw phase indicators
			int circleSize = Math.min(h - 4, 10);
			// Circles are at most 10 pixels and at least 4 pixels smaller than the bar height,
			// centred vertically.
			int circleY = (h - circleSize) / 2;
			
			for (int i = 0; i < PHASE_COUNT; i++) {
				// Each marker sits in the middle of its section: on a 500-pixel bar index 0 is at
				// x 50 and index 4 at x 450.
				int cx = (int) ((i + 0.5) / PHASE_COUNT * w);
				
				if (i == currentPhase) {
					// Current phase - blue circle
					g2.setColor(new Color(51, 102, 153));
				} else if (i < currentPhase) {
					// Completed phase - green circle
					g2.setColor(new Color(100, 160, 80));
				} else {
					// Future phase - gray circle
					g2.setColor(new Color(180, 180, 180));
				}
				
				// The white outline keeps the marker visible where it sits on the blue fill.
				g2.fillOval(cx - circleSize / 2, circleY, circleSize, circleSize);
				g2.setColor(Color.WHITE);
				g2.drawOval(cx - circleSize / 2, circleY, circleSize, circleSize);
			}
			
			g2.dispose();
		}
	}
	
	/**
	 * Sets the reference to the tournament switch menu so it can be updated
	 * when tournaments are added or removed.
	 */
	public void setTournamentSwitchMenu(JMenu menu) {
		// Stores the menu and fills it at once with the current tournaments.
		this.menuTournamentSwitch = menu;
		updateTournamentSwitchMenu();
	}
	
	/**
	 * Rebuilds the tournament switch menu items based on the current list
	 * of tournaments in the Status.
	 */
	private void updateTournamentSwitchMenu() {
		if (menuTournamentSwitch == null) return;
		// Rebuilt from scratch on every call; the active tournament's item is disabled so it
		// cannot be chosen again, and each item captures its own index.
		menuTournamentSwitch.removeAll();
		for (int i = 0; i < status.getAantalToernooien(); i++) {
			ToernooiStatus ts = status.getToernooien().get(i);
			JMenuItem item = new JMenuItem(ts.displayName());
			if (i == status.activeToernooiIndex) {
				item.setEnabled(false);
			}
			final int idx = i;
			item.addActionListener(e -> switchToTournament(idx));
			menuTournamentSwitch.add(item);
		}
	}
	
	/**
	 * Switches the active tournament to the specified index and updates
	 * all data models and UI references.
	 */
	private void switchToTournament(int index) {
		// Out-of-range indices are ignored. After the switch both models are rebound to the new
		// tournament's lists, its groups are cleared so phase 3 computes them again, views, menu
		// and sidebar are refreshed, and the lock follows that tournament's uitslagenVerwerkt
		// flag.
		if (index < 0 || index >= status.getAantalToernooien()) return;
		status.switchToToernooi(index);
		ToernooiStatus ts = status.activeToernooi();

		// Update models with new tournament data
		deelnemersModel.setSpelers(ts.deelnemers);
		// The new tournament's schema list may be null, as it is after onTableChanged.
		schemaModel.setSchemas(ts.schemas);

		// Clear results
		ts.groepen = null;
		// Clearing the text view and the selection here keeps the previous tournament's division
		// from showing under the new one.
		if (groepenText != null) {
			groepenText.setText("");
		}
		if (schemaTabel != null) {
			schemaTabel.getSelectionModel().clearSelection();
		}
		if (lblAanwezig != null) {
			lblAanwezig.setText(Integer.toString(ts.deelnemers.aantalAanwezig()));
		}

		deelnemersModel.refreshTable();
		schemaModel.fireTableDataChanged();
		updateTournamentSwitchMenu();
		updateTournamentInfo(); // Update sidebar tournament info

		// Restore locked state from tournament data
		if (ts.uitslagenVerwerkt) {
			phasesLocked = true;
			lockPreviousPhasesUI();
			logger.info("Fasen vergrendeld hersteld - toernooi was al verwerkt");
		} else {
			// Unlocking resets the labels to black with hand cursors; showPhase gives them their
			// phase colours again on the next phase change.
			phasesLocked = false;
			restorePhaseLabelsUI();
		}

		logger.log(Level.INFO, "Switched to tournament: " + ts.displayName());
	}
	
	/**
	 * Updates the tournament information in the sidebar panel.
	 * Shows tournament beschrijving, datum, vereniging, locatie, and place.
	 */
	public void updateTournamentInfo() {
		// Returns early while createNavigationPanel has not made the labels yet. Each field gets a
		// Dutch prefix or stays blank when missing; the name falls back to the tournament's
		// display name, and the date is shown as two-digit day, two-digit month and four-digit
		// year separated by dashes.
		if (lblTournamentBeschrijving == null) return;

		ToernooiStatus ts = status.activeToernooi();
		Toernooi toernooi = ts.toernooi;

		// Tournament name
		if (toernooi != null && !toernooi.getToernooinaam().isEmpty()) {
			lblTournamentBeschrijving.setText(toernooi.getToernooinaam());
		} else {
			lblTournamentBeschrijving.setText(ts.displayName());
		}
		
		// Date
		if (toernooi != null && toernooi.getDatum() != null) {
			lblTournamentDatum.setText("Datum: " + 
				toernooi.getDatum().format(DateTimeFormatter.ofPattern("dd-MM-yyyy")));
		} else {
			lblTournamentDatum.setText("");
		}

		// Association
		if (toernooi != null && !toernooi.getVereniging().isEmpty()) {
			lblTournamentVereniging.setText("Vereniging: " + toernooi.getVereniging());
		} else {
			lblTournamentVereniging.setText("");
		}
		
		// Location
		if (toernooi != null && !toernooi.getLocatie().isEmpty()) {
			lblTournamentLocatie.setText("Locatie: " + toernooi.getLocatie());
		} else {
			lblTournamentLocatie.setText("");
		}
		
		// Place
		if (toernooi != null && !toernooi.getPlaats().isEmpty()) {
			lblTournamentPlaats.setText("Plaats: " + toernooi.getPlaats());
		} else {
			lblTournamentPlaats.setText("");
		}
	}
	
	
	/**
	 * Start update checks op de achtergrond (bij opstarten en periodiek).
	 */
	private void startUpdateChecks() {
		// Check bij opstarten (achtergrond, met details)
		new SwingWorker<UpdateInfo, String>() {
			// One check starts at once on a worker; the scheduler below then fires every 24 hours
			// after a first 24-hour delay. The string passed to checkForUpdates differs per
			// occasion: startup, periodic, manual or required update.
			@Override
			protected UpdateInfo doInBackground() throws Exception {
				publish("Controleren op updates...");
				return UpdateChecker.checkForUpdates("opstarten");
			}

			@Override
			protected void done() {
				try {
					UpdateInfo info = get();
					if (info != null) {
						onUpdateAvailable(info);
					}
				} catch (Exception e) {
					// Failures of background checks are logged at FINE only, so the user sees
					// nothing.
					logger.log(Level.FINE, "Achtergrond update check mislukt: " + e.getMessage());
				}
			}
		}.execute();
		
		// Periodieke check elke 24 uur
		updateScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "UpdateChecker-Periodic");
			// Daemon threads do not keep the JVM alive, so this scheduler cannot hold up exit.
			t.setDaemon(true);
			return t;
		});
		updateScheduler.scheduleAtFixedRate(() -> {
			// Each tick starts a check only when UpdateChecker.shouldCheckNow allows it.
			if (UpdateChecker.shouldCheckNow()) {
				new SwingWorker<UpdateInfo, String>() {
					@Override
					protected UpdateInfo doInBackground() throws Exception {
						return UpdateChecker.checkForUpdates("periodiek");
					}

					@Override
					protected void done() {
						try {
							UpdateInfo info = get();
							if (info != null) {
								onUpdateAvailable(info);
							}
						} catch (Exception e) {
							logger.log(Level.FINE, "Periodieke update check mislukt: " + e.getMessage());
						}
					}
				}.execute();
			}
		}, 24, 24, TimeUnit.HOURS);
		
		logger.info("Update checks gestart (periodiek elke 24 uur)");
	}
	
	/**
	 * Handmatige update check (toont voortgang en details).
	 */
	public void checkForUpdates() {
		// Toon voortgangsdialoog
		JDialog progressDialog = new JDialog(this, "Updates controleren", false);
		// Manual check: a non-modal progress dialog is shown before the worker starts, and unlike
		// the background checks both "no update" and errors are reported to the user.
		progressDialog.setLayout(new BorderLayout(10, 10));
		JLabel progressLabel = new JLabel("Controleren op nieuwe versie...");
		progressDialog.add(progressLabel, BorderLayout.CENTER);
		JProgressBar progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);
		progressDialog.add(progressBar, BorderLayout.SOUTH);
		progressDialog.pack();
		progressDialog.setLocationRelativeTo(this);
		progressDialog.setResizable(false);
		progressDialog.setMinimumSize(new Dimension(300, 100));
		progressDialog.setVisible(true);
		
		new SwingWorker<UpdateInfo, String>() {
			@Override
			protected UpdateInfo doInBackground() throws Exception {
				publish("Verbinding maken met update server...");
				return UpdateChecker.checkForUpdates("handmatig");
			}

			@Override
			protected void process(List<String> chunks) {
				for (String msg : chunks) {
					progressLabel.setText(msg);
				}
			}

			@Override
			protected void done() {
				progressDialog.dispose();
				try {
					UpdateInfo info = get();
					if (info != null) {
						onUpdateAvailable(info);
					} else {
						JOptionPane.showMessageDialog(Mainscreen.this,
								"U heeft de nieuwste versie van IJSCO-UI.",
								"Geen updates beschikbaar",
								JOptionPane.INFORMATION_MESSAGE);
					}
				} catch (Exception e) {
					logger.log(Level.WARNING, "Fout bij het controleren op updates: " + e.getMessage(), e);
					JOptionPane.showMessageDialog(Mainscreen.this,
							"Er is een fout opgetreden bij het controleren op updates.\n\n" + e.getMessage(),
							"Update fout",
							JOptionPane.ERROR_MESSAGE);
				}
			}
		}.execute();
	}
	
	/**
	 * Callback die wordt aangeroepen wanneer een update beschikbaar is.
	 * Toont de update-dialog.
	 */
	private void onUpdateAvailable(UpdateInfo updateInfo) {
		// Always hops to the event thread because it is called from worker callbacks. No dialog
		// appears during a required-update flow or when the update info is not usable.
		EventQueue.invokeLater(() -> {
			if (upgradeRequiredFlowActive || SchaakRatingAPI.isUpgradeRequired()) {
				return;
			}
			if (!UpdateChecker.isUpdateInfoUsable(updateInfo)) {
				return;
			}
			UpdateDialog dialog = new UpdateDialog(this, this, updateInfo);
			// Recorded so beginRequiredUpdateFlow can dispose it; after setVisible returns, the
			// field is cleared only if it still points to this dialog, so a dialog registered
			// meanwhile is kept.
			visibleUpdateDialog = dialog;
			dialog.setVisible(true);
			if (visibleUpdateDialog == dialog) {
				visibleUpdateDialog = null;
			}
		});
	}

	private void beginRequiredUpdateFlow(SchaakRatingAPI.UpgradeRequiredEvent event) {
		// Re-posts itself to the event thread when called elsewhere, then runs only once: the flag
		// blocks repeats, the event is kept for its message, any ordinary update dialog is closed
		// and the required check starts.
		if (!EventQueue.isDispatchThread()) {
			EventQueue.invokeLater(() -> beginRequiredUpdateFlow(event));
			return;
		}
		if (upgradeRequiredFlowActive) {
			return;
		}
		upgradeRequiredFlowActive = true;
		upgradeRequiredEvent = event;
		if (visibleUpdateDialog != null) {
			visibleUpdateDialog.dispose();
			visibleUpdateDialog = null;
		}
		startRequiredUpdateCheck();
	}

	private void startRequiredUpdateCheck() {
		// Refuses to run outside the required flow or while a check is pending.
		if (!upgradeRequiredFlowActive || requiredUpdateCheckRunning) {
			return;
		}
		requiredUpdateCheckRunning = true;
		// Modal and not closable by the user; setVisible at the end blocks after the worker has
		// been started until done() disposes the dialog.
		JDialog progressDialog = new JDialog(this, "Verplichte update controleren", true);
		progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		progressDialog.setLayout(new BorderLayout(10, 10));
		progressDialog.add(new JLabel("Controleren op updategegevens..."), BorderLayout.CENTER);
		JProgressBar progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);
		progressDialog.add(progressBar, BorderLayout.SOUTH);
		progressDialog.pack();
		progressDialog.setLocationRelativeTo(this);
		progressDialog.setResizable(false);

		new SwingWorker<UpdateInfo, Void>() {
			@Override
			protected UpdateInfo doInBackground() {
				return UpdateChecker.checkForUpdates("verplichte update");
			}

			@Override
			protected void done() {
				// The running flag is cleared before any follow-up dialog, so a retry from the
				// failure dialog can start a new check.
				requiredUpdateCheckRunning = false;
				progressDialog.dispose();
				try {
					UpdateInfo info = get();
					// A usable update opens the required update dialog; anything else, including
					// null info, goes to the failure dialog with nothing to re-download.
					if (UpdateChecker.isUpdateInfoUsable(info)) {
						showRequiredUpdateDialog(info);
					} else {
						showRequiredUpdateFailure(
								"Updategegevens konden niet worden opgehaald of bevatten geen bruikbare installer.",
								null);
					}
				} catch (Exception e) {
					logger.log(Level.WARNING, "Verplichte updatecontrole mislukt", e);
					showRequiredUpdateFailure(
							"Updategegevens konden niet worden opgehaald: " + e.getMessage(),
							null);
				}
			}
		}.execute();
		progressDialog.setVisible(true);
	}

	private void showRequiredUpdateDialog(UpdateInfo updateInfo) {
		if (!UpdateChecker.isUpdateInfoUsable(updateInfo)) {
			showRequiredUpdateFailure("De updategegevens bevatten geen bruikbare installer.", null);
			return;
		}
		// The trailing true opens UpdateDialog in its required mode; the visibleUpdateDialog
		// bookkeeping matches onUpdateAvailable.
		UpdateDialog dialog = new UpdateDialog(this, this, updateInfo, true);
		visibleUpdateDialog = dialog;
		dialog.setVisible(true);
		if (visibleUpdateDialog == dialog) {
			visibleUpdateDialog = null;
		}
	}

	private void showRequiredUpdateFailure(String details, UpdateInfo retryInfo) {
		// Shows a blocking error with three choices and reopens itself after any answer other than
		// retry or exit, including closing the dialog, so the user cannot dismiss it. retryInfo
		// decides what retry means: null repeats the check, otherwise the same download starts
		// again in required mode.
		if (!EventQueue.isDispatchThread()) {
			EventQueue.invokeLater(() -> showRequiredUpdateFailure(details, retryInfo));
			return;
		}
		// The server message is added only when the triggering event carries one.
		String serverMessage = upgradeRequiredEvent != null && upgradeRequiredEvent.getMessage() != null
				? "\n\nServermelding: " + upgradeRequiredEvent.getMessage()
				: "";
		String message = "Deze versie van IJSCO_UI is door de API geblokkeerd en moet worden bijgewerkt."
				+ serverMessage
				+ "\n\n" + details
				+ "\n\nProbeer opnieuw of open de updatepagina om de nieuwste installer handmatig te downloaden:"
				+ "\nhttps://www.toernooidienst.example/indelingssoftware/"
				+ "\n\nZonder update kunt u de API niet gebruiken.";
		Object[] options = {retryInfo == null ? "Opnieuw controleren" : "Opnieuw downloaden",
			"Open updatepagina", "Applicatie afsluiten"};
		int choice = JOptionPane.showOptionDialog(this, message, "Update vereist",
			JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[0]);
		if (choice == 0) {
			if (retryInfo == null) {
				startRequiredUpdateCheck();
			} else {
				startUpdateDownload(retryInfo, true);
			}
		} else if (choice == 1) {
			// After trying to open the browser the dialog appears again, with the browser error
			// added to the details when it failed.
			String updatedDetails = details;
			try {
				if (!Desktop.isDesktopSupported()
						|| !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
					throw new UnsupportedOperationException("Deze omgeving kan geen browser openen.");
				}
				Desktop.getDesktop().browse(URI.create("https://www.toernooidienst.example/indelingssoftware/"));
			} catch (Exception e) {
				logger.log(Level.WARNING, "Kon updatepagina niet openen", e);
				updatedDetails += "\n\nDe updatepagina kon niet automatisch worden geopend: " + e.getMessage();
			}
			String finalDetails = updatedDetails;
			// Re-posted with invokeLater so the current option dialog call unwinds before the next
			// one opens.
			EventQueue.invokeLater(() -> showRequiredUpdateFailure(finalDetails, retryInfo));
		} else if (choice == 2) {
			// Exits with code 0 at once; nothing is saved on this path.
			System.exit(0);
		} else {
			EventQueue.invokeLater(() -> showRequiredUpdateFailure(details, retryInfo));
		}
	}

	/**
	 * Start de update download en installatie na bevestiging door de gebruiker.
	 */
	public void startUpdateDownload(UpdateInfo updateInfo) {
		// Entry for an optional update, which asks for confirmation before downloading.
		startUpdateDownload(updateInfo, false);
	}

	void startUpdateDownload(UpdateInfo updateInfo, boolean required) {
		// Unusable info is reported only in required mode; an optional update just returns.
		if (!UpdateChecker.isUpdateInfoUsable(updateInfo)) {
			if (required) {
				showRequiredUpdateFailure("De updategegevens bevatten geen bruikbare installer.", null);
			}
			return;
		}
		int reply;
		// Required mode skips the confirmation, and below makes the progress dialog modal and not
		// closable.
		if (required) {
			reply = JOptionPane.YES_OPTION;
		} else {
			reply = JOptionPane.showConfirmDialog(this,
					"De applicatie zal herstarten om de update te installeren.\n"
							+ "Weet u zeker dat u wilt updaten?",
					"Update bevestigen",
					JOptionPane.YES_NO_OPTION);
		}
		if (reply == JOptionPane.YES_OPTION) {
			// Toon tussenscherm met voortgang
			JDialog progressDialog = new JDialog(this, "Update installeren", required);
			if (required) {
				progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			}
			progressDialog.setLayout(new BorderLayout(10, 10));
			JLabel progressLabel = new JLabel("Downloaden van update...");
			progressDialog.add(progressLabel, BorderLayout.CENTER);
			JProgressBar progressBar = new JProgressBar();
			progressBar.setStringPainted(true);
			progressDialog.add(progressBar, BorderLayout.SOUTH);
			progressDialog.pack();
			progressDialog.setLocationRelativeTo(this);
			progressDialog.setResizable(false);
			progressDialog.setMinimumSize(new Dimension(400, 120));
			// Holds the latest progress text from the downloader so a failure can be explained
			// with it; an exception message overwrites it in done().
			AtomicReference<String> lastProgressMessage = new AtomicReference<>();

			new SwingWorker<Boolean, String>() {
				@Override
				protected Boolean doInBackground() throws Exception {
					// The progress callback runs on the download thread, so label and bar updates
					// are posted to the event thread and skipped once the dialog has been
					// disposed.
					return UpdateDownloader.downloadAndInstall(updateInfo, (msg, percent) -> {
						lastProgressMessage.set(msg);
						EventQueue.invokeLater(() -> {
							if (progressDialog.isDisplayable()) {
								progressLabel.setText(msg);
								progressBar.setValue(percent);
							}
						});
					});
				}

				@Override
				protected void process(List<String> chunks) {
					// Voortgang wordt al afgehandeld in doInBackground
				}

				@Override
				protected void done() {
					progressDialog.dispose();
					// Only required mode looks at the result; a failed optional update just closes
					// the dialog. A required failure uses a generic text when the last message is
					// blank and offers a new download with the same info.
					if (required) {
						boolean success = false;
						try {
							success = get();
						} catch (Exception e) {
							logger.log(Level.WARNING, "Verplichte update kon niet worden geinstalleerd", e);
							lastProgressMessage.set(e.getMessage());
						}
						if (!success) {
							String failureMessage = lastProgressMessage.get();
							if (failureMessage == null || failureMessage.trim().isEmpty()) {
								failureMessage = "De installer kon niet worden gedownload of gestart.";
							}
							showRequiredUpdateFailure(failureMessage, updateInfo);
						}
					}
				}
			}.execute();
			// In required mode this blocks until done() disposes the dialog; otherwise it returns
			// at once.
			progressDialog.setVisible(true);
		}
	}
	
	/**
	 * Sluit de update scheduler af (wordt aangeroepen bij afsluiten).
	 */
	public void shutdownUpdateScheduler() {
		if (updateScheduler != null) {
			// shutdown lets a running task finish but starts no new one.
			updateScheduler.shutdown();
			logger.info("Update scheduler afgesloten");
		}
	}

	/**
	 * Start de periodieke deelnemerslijst upload (elke 30 minuten).
	 */
	private void startDeelnemersUploadScheduler() {
		// The first upload runs 30 minutes after startup and then every 30 minutes, on a daemon
		// thread separate from the update checks.
		deelnemersUploadScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "DeelnemersUpload-Periodic");
			t.setDaemon(true);
			return t;
		});
		// Uses the silent variant: failures are logged but never shown, as no user action started
		// the upload.
		deelnemersUploadScheduler.scheduleAtFixedRate(() -> {
			uploadDeelnemerslijst();
		}, DEELNEMERS_UPLOAD_INTERVAL_MINUTES, DEELNEMERS_UPLOAD_INTERVAL_MINUTES, TimeUnit.MINUTES);
		logger.info("Deelnemerslijst upload scheduler gestart (elke " + DEELNEMERS_UPLOAD_INTERVAL_MINUTES + " minuten)");
	}

	/**
	 * Sluit de deelnemerslijst upload scheduler af (wordt aangeroepen bij afsluiten).
	 */
	public void shutdownDeelnemersUploadScheduler() {
		if (deelnemersUploadScheduler != null) {
			deelnemersUploadScheduler.shutdown();
			logger.info("Deelnemerslijst upload scheduler afgesloten");
		}
	}

	/**
	 * Uploadt de deelnemerslijst van het actieve toernooi naar de API.
	 */
	private void uploadDeelnemerslijst(boolean showWarningIfFailed) {
		// Runs on the scheduler thread, so every dialog is queued with invokeLater. Missing key,
		// missing tournament data, a failed submission and an exception all end without an upload;
		// when warnings are requested, all but the missing-data case tell the user.
		try {
			// Initialiseer API en controleer API key
			SchaakRatingAPI.initialize();
			if (!SchaakRatingAPI.isApiKeyConfigured()) {
				logger.fine("Geen API key geconfigureerd - deelnemerslijst upload overgeslagen");
				if (showWarningIfFailed) {
					SwingUtilities.invokeLater(() -> {
						JOptionPane.showMessageDialog(this,
								"De deelnemerslijst kan niet worden opgestuurd omdat er geen API key is geconfigureerd.\n"
										+ "Configureer de API key in de instellingen om de deelnemerslijst automatisch te uploaden.",
								"Deelnemerslijst upload niet beschikbaar",
								JOptionPane.WARNING_MESSAGE);
					});
				}
				return;
			}

			// Haal toernooi en spelers op
			Toernooi toernooi = status.activeToernooi().toernooi;
			Spelers spelers = status.activeToernooi().deelnemers;

			if (toernooi == null || spelers == null) {
				logger.fine("Geen toernooi of spelers beschikbaar - deelnemerslijst upload overgeslagen");
				return;
			}

			// Verstuur deelnemerslijst
			SchaakRatingAPI.SubmissionResult result = SchaakRatingAPI.submitDeelnemerslijst(
					toernooi, spelers);

			if (result.success) {
				logger.info("Deelnemerslijst upload succesvol: " + result.message);
			} else {
				logger.warning("Deelnemerslijst upload mislukt: " + result.message);
				if (showWarningIfFailed) {
					SwingUtilities.invokeLater(() -> {
						JOptionPane.showMessageDialog(this,
								"De deelnemerslijst kon niet worden opgestuurd:\n" + result.message,
								"Deelnemerslijst upload mislukt",
								JOptionPane.WARNING_MESSAGE);
					});
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Onverwachte fout bij deelnemerslijst upload", e);
			if (showWarningIfFailed) {
				SwingUtilities.invokeLater(() -> {
					JOptionPane.showMessageDialog(this,
							"Er is een onverwachte fout opgetreden bij het uploaden van de deelnemerslijst:\n"
									+ e.getMessage(),
							"Deelnemerslijst upload mislukt",
							JOptionPane.ERROR_MESSAGE);
				});
			}
		}
	}

	/**
	 * Silent form used by the scheduler.
	 */
	private void uploadDeelnemerslijst() {
		uploadDeelnemerslijst(false);
	}

	/**
	 * Creates a new empty tournament and switches to it.
	 */
	public void createNewTournament() {
		// The new tournament is appended, so the last index is the one switched to before its
		// settings dialog opens.
		status.createNewToernooi();
		// Switch to the newly created tournament
		switchToTournament(status.getAantalToernooien() - 1);
		hoofdPanel.repaint();
		ToernooiDialog dialoog = new ToernooiDialog(new JFrame(), "Nieuw toernooi");
		dialoog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				logger.log(Level.FINE, "closing...");
				updateTournamentSwitchMenu();
				updateTournamentInfo();
				hoofdPanel.repaint();
			}
		});
		dialoog.setVisible(true);
	}
	
	/**
	 * Deletes the currently active tournament from the list.
	 * At least one tournament must remain.
	 */
	public void deleteActiveTournament() {
		// At least one tournament must remain. After removal, switchToTournament uses whatever
		// active index Status now holds and refreshes models, menu, sidebar and lock state.
		if (status.getAantalToernooien() <= 1) {
			JOptionPane.showMessageDialog(this,
					"Er moet minimaal één toernooi zijn.",
					"Toernooi verwijderen",
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		int selectedIndex = status.activeToernooiIndex;
		ToernooiStatus ts = status.getToernooien().get(selectedIndex);
		String name = ts.toernooi != null && !ts.toernooi.getToernooinaam().isEmpty()
				? ts.toernooi.getToernooinaam() : "Nieuw toernooi";
		int reply = JOptionPane.showConfirmDialog(this,
				"Weet u zeker dat u toernooi \"" + name + "\" wilt verwijderen?",
				"Toernooi verwijderen",
				JOptionPane.YES_NO_OPTION);
		if (reply == JOptionPane.YES_OPTION) {
			status.removeToernooi(selectedIndex);
			switchToTournament(status.activeToernooiIndex);
		}
	}

	/**
	 * Exporteert het actieve toernooi naar een .ijsco bestand.
	 * De gebruiker krijgt een dialoog om een bestandsnaam te kiezen.
	 */
	public void exporteerToernooi() {
		JFileChooser fc = new JFileChooser();
		fc.setCurrentDirectory(new File(System.getProperty("user.dir")));
		FileNameExtensionFilter filter = new FileNameExtensionFilter(
			"IJSCO Toernooi", "ijsco");
		fc.setFileFilter(filter);

		// Stel standaard bestandsnaam in
		ToernooiStatus ts = status.activeToernooi();
		String defaultName = "toernooi";
		if (ts.toernooi != null && !ts.toernooi.getToernooinaam().isEmpty()) {
			// Characters other than ASCII letters, digits and spaces are removed: "IJS-cup (A)"
			// becomes "IJScup A"; a name left empty falls back to "toernooi".
			defaultName = ts.toernooi.getToernooinaam().replaceAll("[^a-zA-Z0-9 ]", "").trim();
			if (defaultName.isEmpty()) defaultName = "toernooi";
		}
		fc.setSelectedFile(new File(defaultName + ".ijsco"));

		int returnVal = fc.showSaveDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			java.io.File file = fc.getSelectedFile();
			String filePath = file.getAbsolutePath();
			// The extension is added only when missing, compared case-insensitively, so "x.IJSCO"
			// is kept as it is.
			if (!filePath.toLowerCase().endsWith(".ijsco")) {
				filePath += ".ijsco";
			}

			// Vraag om wachtwoord
			ToernooiPasswordDialog passwordDialog = new ToernooiPasswordDialog(this);
			passwordDialog.showDialog();

			if (passwordDialog.isCancelled()) {
				logger.log(Level.INFO, "Export geannuleerd");
				return;
			}

			// Mismatching entries abort the export; a null password from the dialog means the file
			// is written unencrypted.
			if (passwordDialog.isPasswordMismatch()) {
				JOptionPane.showMessageDialog(this,
					"De ingevoerde wachtwoorden komen niet overeen.",
					"Wachtwoord fout",
					JOptionPane.ERROR_MESSAGE);
				return;
			}

			String password = passwordDialog.getPassword();
			logger.log(Level.INFO, "Exporteren toernooi naar: " + filePath +
				(password != null ? " (versleuteld)" : ""));

			ToernooiIO toernooiIO = new ToernooiIO();
			// ToernooiIO.write reports failure through its return value; the success message
			// mentions encryption only when a password was used.
			if (toernooiIO.write(ts, filePath, password)) {
				String message = "Toernooi is geëxporteerd naar:\n" + filePath;
				if (password != null) {
					message += "\n\nHet bestand is versleuteld met een wachtwoord.";
				}
				JOptionPane.showMessageDialog(this,
					message,
					"Toernooi geëxporteerd",
					JOptionPane.INFORMATION_MESSAGE);
			} else {
				JOptionPane.showMessageDialog(this,
					"Er is een fout opgetreden bij het exporteren van het toernooi.",
					"Export fout",
					JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	/**
	 * Importeert een toernooi uit een .ijsco bestand via een bestandsdialoog.
	 * Als het bestand versleuteld is, wordt een wachtwoord gevraagd.
	 */
	public void importeerToernooi() {
		JFileChooser fc = new JFileChooser();
		fc.setCurrentDirectory(new File(System.getProperty("user.dir")));
		FileNameExtensionFilter filter = new FileNameExtensionFilter(
			"IJSCO Toernooi", "ijsco");
		fc.setFileFilter(filter);

		int returnVal = fc.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			java.io.File file = fc.getSelectedFile();
			// Uses the same path as a file passed on the command line.
			importeerToernooiFromFile(file.getAbsolutePath());
		}
	}
	
	/**
	 * Importeert een toernooi definitie uit een .ijsco bestand op het opgegeven pad.
	 * Als het bestand versleuteld is, wordt automatisch een wachtwoord dialoog getoond.
	 * Wordt ook gebruikt bij het openen van een bestand vanaf de commandoregel.
	 * @param filePath het volledige pad naar het .ijsco bestand
	 */
	public void importeerToernooiFromFile(String filePath) {
		logger.log(Level.INFO, "Importeren toernooi vanuit: " + filePath);

		ToernooiIO toernooiIO = new ToernooiIO();
		// Stays null for unencrypted files; it also decides which error text appears when reading
		// fails.
		String password = null;

		// Controleer of het bestand versleuteld is
		if (toernooiIO.isEncrypted(filePath)) {
			// The dialog gets the file name so the user knows which file the password is for;
			// cancelling aborts the import.
			ToernooiPasswordDialog passwordDialog = new ToernooiPasswordDialog(this,
					new java.io.File(filePath).getName());
			passwordDialog.showDialog();

			if (passwordDialog.isCancelled()) {
				logger.log(Level.INFO, "Import geannuleerd — geen wachtwoord ingevoerd");
				return;
			}
			password = passwordDialog.getPassword();
		}

		ToernooiStatus imported = toernooiIO.read(filePath, password);

		// A null result with a password is reported as a wrong password or damaged file, without
		// one as an unreadable file.
		if (imported == null) {
			if (password != null) {
				JOptionPane.showMessageDialog(this,
					"Het wachtwoord is onjuist of het bestand is beschadigd.",
					"Import fout", JOptionPane.ERROR_MESSAGE);
			} else {
				JOptionPane.showMessageDialog(this,
					"Het toernooi-bestand kon niet worden ingelezen.",
					"Import fout", JOptionPane.ERROR_MESSAGE);
			}
			return;
		}
		
		// Voeg het geïmporteerde toernooi toe aan de status
		status.getToernooien().add(imported);
		
		// Schakel naar het nieuwe toernooi
		int newIndex = status.getAantalToernooien() - 1;
		// The imported tournament is appended as a new entry and made active, so existing
		// tournaments are kept; switchToTournament restores its lock flag.
		switchToTournament(newIndex);
		
		hoofdPanel.repaint();
		
		String name = (imported.toernooi != null && !imported.toernooi.getToernooinaam().isEmpty())
			? imported.toernooi.getToernooinaam() : "Geïmporteerd toernooi";
		
		// The reported count is the number of present participants, not every listed participant.
		JOptionPane.showMessageDialog(this,
			"Toernooi \"" + name + "\" is geïmporteerd met " + 
			imported.deelnemers.aantalAanwezig() + " deelnemers.",
			"Toernooi geïmporteerd",
			JOptionPane.INFORMATION_MESSAGE);
	}
	
	/**
	 * Vergrendelt de vorige fasen na het importeren van uitslagen (fase 5).
	 * Dit voorkomt dat gebruikers terug navigeren naar eerdere fasen nadat de uitslagen zijn verwerkt.
	 * De vergrendeling wordt opgeslagen in het toernooi zodat het bij het laden wordt teruggezet.
	 */
	public void lockPreviousPhases() {
		// Acts once per lock: the tournament is marked processed and state is saved, so
		// switchToTournament and the next start restore the lock.
		if (phasesLocked) return;
		
		phasesLocked = true;
		
		// Markeer het toernooi als verwerkt en sla op
		status.activeToernooi().uitslagenVerwerkt = true;
		IJSCOController.getInstance().saveState(false, null);
		
		logger.info("Vorige fasen vergrendeld - toernooi is verwerkt");
		
		lockPreviousPhasesUI();
	}
	
	/**
	 * Past de UI aan om aan te geven dat de vorige fasen vergrendeld zijn.
	 */
	private void lockPreviousPhasesUI() {
		// Grijs alleen de vorige fasen (0-3) uit, fase 5 (index 4) blijft actief
		SwingUtilities.invokeLater(() -> {
			// Queued with invokeLater so it runs after the current event; only indices 0 to 3 are
			// greyed, with default cursor and an explanatory tooltip, while index 4 stays
			// clickable.
			for (int i = 0; i < PHASE_COUNT - 1; i++) { // Alleen fase 1-4 (index 0-3)
				phaseLabels[i].setForeground(new Color(150, 150, 150));
				phaseLabels[i].setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				phaseLabels[i].setToolTipText("Deze fase is vergrendeld omdat de uitslagen zijn verwerkt.");
			}
		});
	}
	
	/**
	 * Geeft aan of de vorige fasen vergrendeld zijn.
	 * 
	 * @return true als de vorige fasen vergrendeld zijn
	 */
	public boolean isPhasesLocked() {
		return phasesLocked;
	}

	/**
	 * Herstelt de fase-label UI naar normaal (ontgrendeld).
	 */
	private void restorePhaseLabelsUI() {
		// Also queued on the event thread; resets every label, the last one included, to black
		// with the hand cursor and no tooltip.
		SwingUtilities.invokeLater(() -> {
			for (int i = 0; i < PHASE_COUNT; i++) {
				phaseLabels[i].setForeground(Color.BLACK);
				phaseLabels[i].setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				phaseLabels[i].setToolTipText(null);
			}
		});
	}

	/**
	 * Wist de API token en de cache van opgehaalde ratingnummers en ververst de badge.
	 */
	public void wisCache() {
		// Wis de API token
		SchaakRatingAPI.resetToken();
		// Wis de fetched rating numbers cache
		SchaakRatingAPI.resetFetchedNumbers();
		// Ververs de badge status
		fetchBadgeStatus();
		// By now the API token and the fetched-numbers cache are cleared and a new badge fetch has
		// started, which authenticates again in the background when a key is set.
		JOptionPane.showMessageDialog(this,
			"De cache is gewist. De volgende keer dat u spelerinformatie ophaalt, " +
			"wordt er verse data van de server opgehaald.",
			"Cache gewist",
			JOptionPane.INFORMATION_MESSAGE);
		logger.info("Cache gewist door gebruiker");
	}

}
