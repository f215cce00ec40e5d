/*
 * Builds the results-processing panel: a top section for choosing an Excel workbook and starting
 * processing, and a log of eight steps whose icon and status text can be updated afterwards.
 * Approving a file stores it, enables the process button and resets the log; clicking the button
 * disables it and hands the file to Mainscreen.verwerkUitslagenInFase. The step rows are created
 * in STEP_NAMES order during build, and updateStep addresses them by that same zero-based index
 * through two parallel label lists. Until build has run, updateStep, showEmailButton and
 * resetProcessingLog have no effect.
 */
package nl.elvivik.ijsco.ui.builder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import nl.elvivik.ijsco.ui.Mainscreen;

public class UitslagenPanelBuilder {

    private final Mainscreen mainScreen;

    /**
     * Each state pairs the icon text shown in a step row's first column with its colour;
     * updateStep copies both onto the icon label.
     */
    public enum StepState {
        PENDING("○", Color.GRAY),
        IN_PROGRESS("⏳", new Color(200, 150, 0)),
        DONE("✓", new Color(0, 150, 0)),
        ERROR("✗", Color.RED);

        final String icon;
        final Color color;

        StepState(String icon, Color color) {
            this.icon = icon;
            this.color = color;
        }
    }

    /**
     * Parallel lists: index i in both holds the labels of the row showing STEP_NAMES[i], and
     * createStepRow appends to both together, so their sizes stay equal.
     */
    private final List<JLabel> iconLabels = new ArrayList<>();
    private final List<JLabel> statusLabels = new ArrayList<>();
    /**
     * Assigned in buildTopSection and null before build runs, which showEmailButton and
     * resetProcessingLog check for.
     */
    private JButton emailButton;
    private JButton verwerkButton;
    /**
     * The workbook last approved in the chooser; it stays null until then, and the process button
     * checks it before starting.
     */
    private File selectedFile;

    /**
     * Position in this array is the stepIndex callers pass to updateStep, so reordering entries
     * changes which row each index updates; index 7, for example, is the send step.
     */
    private static final String[] STEP_NAMES = {
            "Spreadsheet importeren",
            "Uitslagen verwerken",
            "Uitslagen.txt aanmaken",
            "Uitslagen.json aanmaken",
            "Eindresultaten exporteren",
            "FIDE 2006 exporteren",
            "FIDE 2006 per groep exporteren",
            "Uitslagen versturen naar spelersdienst.example"
    };

    public UitslagenPanelBuilder(Mainscreen mainScreen) {
        this.mainScreen = mainScreen;
    }

    /**
     * The top section goes north and the log goes in the centre, so extra height on resize goes to
     * the log.
     */
    public JPanel build() {
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        panel.add(buildTopSection(), BorderLayout.NORTH);

        panel.add(buildBottomSection(), BorderLayout.CENTER);

        return panel;
    }

    private JPanel buildTopSection() {
        JPanel topSection = new JPanel(new BorderLayout(10, 10));
        topSection.setBorder(BorderFactory.createTitledBorder("Uitslagen verwerken"));

        JPanel fileRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 5));
        JButton fileButton = new JButton("Selecteer spreadsheet...");
        JLabel fileLabel = new JLabel("Geen bestand geselecteerd");
        fileLabel.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        fileLabel.setForeground(Color.GRAY);

        // This listener uses verwerkButton, which is assigned further down this method; that works
        // because the listener only runs after build has returned.
        fileButton.addActionListener(e -> {
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setFileFilter(new FileNameExtensionFilter("Excel bestanden", "xlsx", "xls", "xlsm"));
            fileChooser.setDialogTitle("Selecteer het spreadsheet met uitslagen");
            // A null parent means the dialog is not tied to any window; cancelling leaves the
            // previous selection and button state untouched.
            int result = fileChooser.showOpenDialog(null);
            if (result == JFileChooser.APPROVE_OPTION) {
                selectedFile = fileChooser.getSelectedFile();
                fileLabel.setText(selectedFile.getName());
                fileLabel.setForeground(Color.BLACK);
                verwerkButton.setEnabled(true);
                // Choosing a new file clears the previous run's step states and hides the e-mail
                // button, through a task queued on the event thread.
                resetProcessingLog();
            }
        });

        fileRow.add(fileButton);
        fileRow.add(fileLabel);

        JPanel actionRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 5));
        verwerkButton = new JButton("Verwerk Uitslagen");
        verwerkButton.setEnabled(false);
        verwerkButton.setFont(new Font("Segoe UI", Font.BOLD, 14));
        verwerkButton.setPreferredSize(new Dimension(200, 35));
        verwerkButton.addActionListener(e -> {
            if (selectedFile != null) {
                // Disabling first stops a second click from starting another run; in this class
                // the button is only re-enabled when a new file is approved.
                verwerkButton.setEnabled(false);
                mainScreen.verwerkUitslagenInFase(selectedFile);
            }
        });

        emailButton = new JButton("Verstuur per e-mail");
        // Hidden until showEmailButton(true) is called.
        emailButton.setVisible(false);
        emailButton.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        emailButton.setPreferredSize(new Dimension(180, 30));
        emailButton.addActionListener(e -> mainScreen.verstuurUitslagenPerEmail());

        actionRow.add(verwerkButton);
        actionRow.add(emailButton);

        topSection.add(fileRow, BorderLayout.NORTH);
        topSection.add(actionRow, BorderLayout.CENTER);

        return topSection;
    }

    private JPanel buildBottomSection() {
        JPanel bottomSection = new JPanel(new BorderLayout());
        bottomSection.setBorder(BorderFactory.createTitledBorder("Verwerkingslog"));

        JPanel logPanel = new JPanel();
        logPanel.setLayout(new BoxLayout(logPanel, BoxLayout.Y_AXIS));
        logPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        for (String stepName : STEP_NAMES) {
            logPanel.add(createStepRow(stepName));
        }

        JScrollPane scrollPane = new JScrollPane(logPanel);
        scrollPane.setBorder(BorderFactory.createLineBorder(Color.GRAY));
        // The scroll pane lets the step list stay reachable if the window is smaller than this
        // preferred size.
        scrollPane.setPreferredSize(new Dimension(600, 300));

        bottomSection.add(scrollPane, BorderLayout.CENTER);

        return bottomSection;
    }

    private JPanel createStepRow(String stepName) {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 2));
        row.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

        // Every row starts in PENDING with an empty status text.
        JLabel iconLabel = new JLabel(StepState.PENDING.icon);
        iconLabel.setFont(new Font("Segoe UI", Font.BOLD, 14));
        iconLabel.setForeground(StepState.PENDING.color);
        iconLabel.setPreferredSize(new Dimension(20, 20));
        iconLabels.add(iconLabel);

        JLabel nameLabel = new JLabel(stepName);
        nameLabel.setFont(new Font("Segoe UI", Font.PLAIN, 13));

        JLabel statusLabel = new JLabel("");
        statusLabel.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        statusLabel.setForeground(Color.GRAY);
        statusLabels.add(statusLabel);

        row.add(iconLabel);
        row.add(nameLabel);
        row.add(statusLabel);

        return row;
    }

    /**
     * An index outside 0..size-1, or any index before build, is silently ignored. Unlike the two
     * methods below, it changes the labels directly rather than through invokeLater. For example,
     * updateStep(2, "klaar", DONE) sets the "Uitslagen.txt aanmaken" row to a green check mark
     * with dark-green status text.
     */
    public void updateStep(int stepIndex, String status, StepState state) {
        if (stepIndex < 0 || stepIndex >= iconLabels.size()) {
            return;
        }

        JLabel iconLabel = iconLabels.get(stepIndex);
        JLabel statusLabel = statusLabels.get(stepIndex);

        iconLabel.setText(state.icon);
        iconLabel.setForeground(state.color);

        statusLabel.setText(status);
        // The status text uses its own colours: red for ERROR, a darker green (0,100,0) than the
        // DONE icon for DONE, and gray for PENDING and IN_PROGRESS.
        if (state == StepState.ERROR) {
            statusLabel.setForeground(Color.RED);
        } else if (state == StepState.DONE) {
            statusLabel.setForeground(new Color(0, 100, 0));
        } else {
            statusLabel.setForeground(Color.GRAY);
        }
    }

    public void showEmailButton(boolean show) {
        if (emailButton != null) {
            // The visibility change is queued with invokeLater rather than applied on the calling
            // thread.
            SwingUtilities.invokeLater(() -> emailButton.setVisible(show));
        }
    }

    public void resetProcessingLog() {
        // Runs as one queued task on the event thread, setting every row back to PENDING with
        // empty status and hiding the e-mail button; before build both the loop and the button
        // step do nothing.
        SwingUtilities.invokeLater(() -> {
            for (int i = 0; i < iconLabels.size(); i++) {
                updateStep(i, "", StepState.PENDING);
            }
            if (emailButton != null) {
                emailButton.setVisible(false);
            }
        });
    }

}
