/*
 * Builds the application's Swing menu bar, whose six top-level menus each forward item clicks to
 * the Mainscreen given to the constructor. build adds the menus in a fixed left-to-right order,
 * and each private create method returns a newly filled JMenu. The listeners hold no logic of
 * their own: each one only calls one or more Mainscreen methods, so behaviour changes belong
 * there. Building the tournament menu also has a side effect, because it registers its switch
 * submenu with the Mainscreen.
 */
package nl.elvivik.ijsco.ui.builder;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import nl.elvivik.ijsco.ui.Mainscreen;

public class MenuBuilder {

    /**
     * Every listener below calls methods on this object when its item is clicked, so it must be
     * non-null by the time any menu item is used.
     */
    private final Mainscreen mainScreen;

    public MenuBuilder(Mainscreen mainScreen) {
        this.mainScreen = mainScreen;
    }

    /**
     * Each call creates new JMenu and JMenuItem objects, so calling build twice yields two
     * independent bars and also registers a second switch submenu with the Mainscreen.
     */
    public JMenuBar build() {
        JMenuBar menubar = new JMenuBar();
        menubar.add(createFileMenu());
        menubar.add(createToernooiMenu());
        menubar.add(createSpelersDatabaseMenu());
        menubar.add(createDeelnemersMenu());
        menubar.add(createUitslagenMenu());
        menubar.add(createHelpMenu());
        return menubar;
    }

    private JMenu createFileMenu() {
        JMenu menu = new JMenu("Bestand");

        // Adding a separator before any item makes a divider the first entry of this menu.
        menu.addSeparator();

        JMenuItem item = new JMenuItem("Instellingen...");
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        item.addActionListener(e -> mainScreen.actieInstellingen());
        menu.add(item);

        menu.addSeparator();

        item = new JMenuItem("Afsluiten");
        // Quitting is bound to the menu modifier plus Q and delegates entirely to actieAfsluiten.
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        item.addActionListener(e -> mainScreen.actieAfsluiten());
        menu.add(item);

        return menu;
    }

    private JMenu createToernooiMenu() {
        JMenu menu = new JMenu("Toernooi");

        // The switch submenu is added here with no items.
        JMenu switchMenu = new JMenu("Toernooi wisselen");
        menu.add(switchMenu);
        // The Mainscreen keeps this reference, and any tournament entries must be added through
        // it, since this method adds none.
        mainScreen.setTournamentSwitchMenu(switchMenu);

        menu.addSeparator();

        JMenuItem item = new JMenuItem("Toernooiinformatie");
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        // The three calls run in sequence on the event thread, so the repaint and the info refresh
        // happen only after bewerkToernooi has returned.
        item.addActionListener(e -> {
            mainScreen.bewerkToernooi();
            mainScreen.repaintHoofdPanel();
            mainScreen.updateTournamentInfo();
        });
        menu.add(item);

        menu.addSeparator();

        item = new JMenuItem("Nieuw toernooi");
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        item.addActionListener(e -> mainScreen.createNewTournament());
        menu.add(item);

        // Deleting the active tournament has no accelerator, so it can only be reached through the
        // menu.
        item = new JMenuItem("Verwijder toernooi");
        item.addActionListener(e -> mainScreen.deleteActiveTournament());
        menu.add(item);

        menu.addSeparator();

        item = new JMenuItem("Exporteer toernooi...");
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        item.setToolTipText("Sla het toernooi op als .ijsco bestand om te delen met een andere club of als back-up te bewaren.");
        // Export and import below both carry tooltips describing the .ijsco file format they
        // share.
        item.addActionListener(e -> mainScreen.exporteerToernooi());
        menu.add(item);

        item = new JMenuItem("Importeer toernooi...");
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        item.setToolTipText("Lees een .ijsco bestand in van een andere club of een eerdere back-up.");
        item.addActionListener(e -> mainScreen.importeerToernooi());
        menu.add(item);

        return menu;
    }

    private JMenu createSpelersDatabaseMenu() {
        JMenu menu = new JMenu("Spelersdatabase");

        JMenuItem item = new JMenuItem("API spelerslijst ophalen (spelersdienst.example)");
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_K,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        // The online player-list fetch uses the K shortcut; reading a downloaded file uses L.
        item.addActionListener(e -> mainScreen.leesKNSBOnline());
        menu.add(item);

        item = new JMenuItem("KNSB compatible downloadlijst (vanaf 01-2023) inlezen (Bestand)");
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        item.addActionListener(e -> mainScreen.leesKNSBBestand());
        menu.add(item);

        item = new JMenuItem("Spelerslijst wissen");
        // Clearing the player list is followed by a repaint of the main panel so the emptied state
        // is shown at once.
        item.addActionListener(e -> {
            mainScreen.wisSpelersLijst();
            mainScreen.repaintHoofdPanel();
        });
        menu.add(item);

        return menu;
    }

    private JMenu createDeelnemersMenu() {
        JMenu menu = new JMenu("Deelnemers");

        JMenuItem item = new JMenuItem("Wis Deelnemerslijst");
        // As with the player list, the participant list is cleared first and the main panel
        // repainted afterwards.
        item.addActionListener(e -> {
            mainScreen.wisDeelnemers();
            mainScreen.repaintHoofdPanel();
        });
        menu.add(item);

        item = new JMenuItem("Importeren Deelnemerslijst CSV");
        // Each of the three import formats has its own Mainscreen method and its own accelerator
        // letter; I belongs to Instellingen, so CSV takes D.
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        item.addActionListener(e -> mainScreen.importeerDeelnemersCSV());
        menu.add(item);

        item = new JMenuItem("Importeren Deelnemerslijst JSON");
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_J,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        item.addActionListener(e -> mainScreen.importeerDeelnemersJSON());
        menu.add(item);

        item = new JMenuItem("Importeren Deelnemerslijst Excel");
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        item.addActionListener(e -> mainScreen.importeerDeelnemersExcel());
        menu.add(item);

        item = new JMenuItem("Export Deelnemerslijst (JSON)");
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        item.addActionListener(e -> mainScreen.exporteerDeelnemersJSON());
        menu.add(item);

        return menu;
    }

    private JMenu createUitslagenMenu() {
        JMenu menu = new JMenu("Uitslagen");

        JMenuItem item = new JMenuItem("Naar Uitslagen fase");
        item.setToolTipText("Ga naar Fase 5: Uitslagen voor verwerking met vooruitgangsbalk en API submit.");
        // navigateToPhase receives 4 while the tooltip calls this phase 5, so the argument and the
        // label use numbering that differs by one.
        item.addActionListener(e -> mainScreen.navigateToPhase(4));
        menu.add(item);

        return menu;
    }

    /**
     * Separators split the help menu into groups: help, registration and donation, updates, cache,
     * and logging with About.
     */
    private JMenu createHelpMenu() {
        JMenu menu = new JMenu("Help");

        JMenuItem item = new JMenuItem("Help...");
        item.setToolTipText("Toon de help met uitleg over het programma, toernooi delen en sneltoetsen.");
        item.addActionListener(e -> mainScreen.toonHelpDialog());
        menu.add(item);

        menu.addSeparator();

        item = new JMenuItem("Registreren");
        item.addActionListener(e -> mainScreen.toonRegistratieDialog());
        menu.add(item);

        item = new JMenuItem("Doneer...");
        item.setToolTipText("Doneer om het IJSCO-project en spelersdienst.example te steunen.");
        item.addActionListener(e -> mainScreen.toonDonatieDialog());
        menu.add(item);

        menu.addSeparator();

        item = new JMenuItem("Controleren op updates");
        // Update checking has no accelerator or tooltip and simply delegates to checkForUpdates.
        item.addActionListener(e -> mainScreen.checkForUpdates());
        menu.add(item);

        menu.addSeparator();

        item = new JMenuItem("Wis cache...");
        item.setToolTipText("Wis de cache van de API om verse spelerinformatie op te halen.");
        // The tooltip describes clearing the API cache so fresh player information is fetched next
        // time.
        item.addActionListener(e -> mainScreen.wisCache());
        menu.add(item);

        menu.addSeparator();

        item = new JMenuItem("Verstuur logging");
        item.addActionListener(e -> mainScreen.verstuurLogging());
        menu.add(item);

        item = new JMenuItem("Logbestand versturen met code...");
        item.setToolTipText("Voer een code in van de API admin om een groter logbestand te versturen (tot 10 MB).");
        // Unlike the plain logging item above, this goes through verstuurLogging's code variant,
        // whose tooltip describes an upload of up to 10 MB.
        item.addActionListener(e -> mainScreen.verstuurLoggingMetCode());
        menu.add(item);

        item = new JMenuItem("About");
        item.addActionListener(e -> mainScreen.toonAboutDialog());
        menu.add(item);

        return menu;
    }
}
