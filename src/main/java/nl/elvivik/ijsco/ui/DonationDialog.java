/*
 * Modal dialog in which the user picks an amount, a one-time or monthly type and a payment
 * provider, then asks SchaakRatingAPI to create a payment and opens the returned checkout page in
 * the browser. The constructor fetches the badge into the shared DonatieStatus and loads the
 * provider list before buildUI, because building reads both. The build methods create the
 * component fields that updateBadgeDisplay, the listeners and doDonate use later. selectedAmount
 * is shared by the preset buttons, the custom field's Enter handler, doDonate and the background
 * DonationWorker. Only payment creation runs in a SwingWorker; the other API calls run on the
 * calling thread.
 */
package nl.elvivik.ijsco.ui;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Font;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Instant;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import nl.elvivik.ijsco.io.SchaakRatingAPI;

public class DonationDialog extends JDialog {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(DonationDialog.class.getName());

	// Donation amounts
	private static final double[] PRESET_AMOUNTS = {5, 10, 25};
	/**
	 * Lower bound checked both by the custom field's Enter handler and by doDonate; every preset
	 * meets it.
	 */
	private static final double MIN_AMOUNT = 5.0;

	// UI Components
	private JButton[] btAmounts;
	private JTextField tfCustomAmount;
	private JRadioButton rbOneTime;
	private JRadioButton rbRecurring;
	private JRadioButton rbMollie;
	private JRadioButton rbBunq;
	private JButton btDonate;
	private JButton btRefresh;
	private JLabel lblBadgeStatus;
	private JLabel lblStaleNotice;

	/**
	 * Filled by refreshBadgeStatus and read by updateBadgeDisplay. It starts with all fields
	 * unset, so the dialog shows no donation until a fetch succeeds.
	 */
	private DonatieStatus badgeStatus;
	/**
	 * Provider ids; buildProviderPanel enables a radio button only when its id is in this list.
	 */
	private List<String> availableProviders;
	/**
	 * Euro amount passed to createPayment; buildAmountPanel sets it to 10 again to match the
	 * preselected second preset.
	 */
	private double selectedAmount = 10.0; // Default selection

	/**
	 * Order matters: the badge and providers must be loaded before buildUI, because
	 * buildBadgePanel and buildProviderPanel read them while creating components. pack must come
	 * after buildUI so the size fits the content.
	 */
	public DonationDialog(JFrame parent) {
		super(parent, "Doneer - Steun het project", true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setResizable(false);

		badgeStatus = new DonatieStatus();
		refreshBadgeStatus();
		fetchAvailableProviders();

		buildUI();
		pack();
		setLocationByPlatform(true);
		// Called after setLocationByPlatform, so it overrides the platform position and centres on
		// the parent, or on the screen when parent is null.
		setLocationRelativeTo(parent);
	}

	/**
	 * Starts from both ids, so payment is still offered when no key is configured or the server is
	 * unreachable. The server list replaces them only when a key is configured, authentication
	 * succeeds and a non-empty list comes back; any exception keeps the fallback.
	 */
	private void fetchAvailableProviders() {
		// Default to both providers as fallback
		availableProviders = List.of("mollie", "bunq");

		// Try to fetch from API if configured, but don't fail if we can't reach it
		if (SchaakRatingAPI.isApiKeyConfigured()) {
			SchaakRatingAPI.initialize();
			if (SchaakRatingAPI.authenticate()) {
				try {
					List<String> providers = SchaakRatingAPI.getAvailableProviders();
					if (providers != null && !providers.isEmpty()) {
						availableProviders = providers;
						logger.info("Beschikbare providers: " + availableProviders);
					}
				} catch (Exception e) {
					logger.warning("Kon beschikbare providers niet ophalen: " + e.getMessage());
					// Keep using fallback providers
				}
			}
		}
	}

	/**
	 * Copies the server badge into badgeStatus field by field and stamps badgeLastUpdated with
	 * now, so isStale is false right after a successful fetch. A missing key, failed
	 * authentication, null response or exception leaves the previous values in place, so a refresh
	 * never clears a badge already shown.
	 */
	private void refreshBadgeStatus() {
		if (SchaakRatingAPI.isApiKeyConfigured()) {
			SchaakRatingAPI.initialize();
			if (SchaakRatingAPI.authenticate()) {
				try {
					var response = SchaakRatingAPI.getMyBadge();
					if (response != null && response.badge != null) {
						badgeStatus.badgeTier = response.badge.tier;
						badgeStatus.badgeType = response.badge.type;
						badgeStatus.badgeAmount = response.badge.amount;
						badgeStatus.badgeExpiresAt = response.badge.expiresAt;
						badgeStatus.badgeActive = response.badge.active;
						badgeStatus.badgeCrown = response.badge.crown;
						badgeStatus.badgeLastUpdated = Instant.now().toString();
					}
				} catch (Exception e) {
					logger.warning("Kon badge status niet ophalen: " + e.getMessage());
				}
			}
		}
	}

	private void buildUI() {
		Box mainBox = Box.createVerticalBox();
		mainBox.setBorder(new EmptyBorder(20, 20, 20, 20));

		// Header
		mainBox.add(buildHeaderPanel());
		mainBox.add(Box.createVerticalStrut(15));

		// Current badge status
		mainBox.add(buildBadgePanel());
		mainBox.add(Box.createVerticalStrut(15));

		// Amount selection
		mainBox.add(buildAmountPanel());
		mainBox.add(Box.createVerticalStrut(15));

		// Donation type (one-time vs recurring)
		mainBox.add(buildTypePanel());
		mainBox.add(Box.createVerticalStrut(15));

		// Provider selection
		mainBox.add(buildProviderPanel());
		mainBox.add(Box.createVerticalStrut(15));

		// Button panel
		mainBox.add(buildButtonPanel());

		this.setContentPane(mainBox);
	}

	private JPanel buildHeaderPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());

		// Fonts are derived from a fresh label, so the title follows the look and feel's default
		// size plus two points.
		Font baseFont = new JLabel().getFont();
		Font titleFont = baseFont.deriveFont(Font.BOLD, baseFont.getSize() + 2f);

		JLabel titleLabel = new JLabel("Steun het IJSCO project");
		titleLabel.setFont(titleFont);
		titleLabel.setHorizontalAlignment(SwingConstants.LEFT);
		panel.add(titleLabel, BorderLayout.NORTH);

		JLabel infoLabel = new JLabel("<html>Uw donatie helpt het IJSCO-programma en api.schaakrating.nl in stand te houden.<br/>"
			+ "Als dank ontvangt u een badge die zichtbaar is in het programma.</html>");
		infoLabel.setFont(baseFont);
		infoLabel.setHorizontalAlignment(SwingConstants.LEFT);
		panel.add(infoLabel, BorderLayout.CENTER);

		return panel;
	}

	private JPanel buildBadgePanel() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(new TitledBorder("Uw huidige badge"));

		lblBadgeStatus = new JLabel();
		lblBadgeStatus.setFont(lblBadgeStatus.getFont().deriveFont(Font.BOLD));
		lblBadgeStatus.setHorizontalAlignment(SwingConstants.CENTER);
		panel.add(lblBadgeStatus, BorderLayout.CENTER);

		lblStaleNotice = new JLabel();
		lblStaleNotice.setHorizontalAlignment(SwingConstants.CENTER);
		lblStaleNotice.setVisible(false);
		panel.add(lblStaleNotice, BorderLayout.SOUTH);

		// Called here because both labels exist only once this panel is built; the refresh button
		// calls it again later.
		updateBadgeDisplay();
		return panel;
	}

	/**
	 * Covers three states. A tier that isActive shows the description, plus the stale notice when
	 * the data is over seven days old. A tier that is not active shows an expired text. No tier
	 * shows a no-donation text. The stale notice is hidden in the last two states.
	 */
	private void updateBadgeDisplay() {
		if (badgeStatus.badgeTier != null && badgeStatus.isActive()) {
			lblBadgeStatus.setText(badgeStatus.getDescription());

			if (badgeStatus.isStale()) {
				lblStaleNotice.setText("<html><i>Laatste update: meer dan 7 dagen geleden. "
					+ "Klik op 'Vernieuwen' voor actuele status.</i></html>");
				lblStaleNotice.setVisible(true);
			} else {
				lblStaleNotice.setVisible(false);
			}
		} else if (badgeStatus.badgeTier != null && !badgeStatus.isActive()) {
			lblBadgeStatus.setText("Uw badge is verlopen");
			lblStaleNotice.setVisible(false);
		} else {
			lblBadgeStatus.setText("Nog geen donatie gedaan");
			lblStaleNotice.setVisible(false);
		}
	}

	private JPanel buildAmountPanel() {
		JPanel panel = new JPanel();
		panel.setBorder(new TitledBorder("Donatiebedrag"));
		panel.setLayout(new BorderLayout());

		Box panelBox = Box.createVerticalBox();

		// Preset amounts
		JPanel presetPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 5));
		btAmounts = new JButton[PRESET_AMOUNTS.length];
		ButtonGroup amountGroup = new ButtonGroup();

		for (int i = 0; i < PRESET_AMOUNTS.length; i++) {
			// A final copy of the loop index lets each listener capture its own preset.
			final int index = i;
			btAmounts[i] = new JButton("€" + (int) PRESET_AMOUNTS[i]);
			btAmounts[i].setMaximumSize(btAmounts[i].getPreferredSize());
			// Choosing a preset also clears the custom field, because doDonate prefers any
			// non-empty custom text over selectedAmount.
			btAmounts[i].addActionListener(e -> {
				selectedAmount = PRESET_AMOUNTS[index];
				tfCustomAmount.setText("");
				for (JButton bt : btAmounts) {
					bt.setSelected(false);
				}
				btAmounts[index].setSelected(true);
			});
			presetPanel.add(btAmounts[i]);
			amountGroup.add(btAmounts[i]);
		}
		// Select default (second option = 10)
		btAmounts[1].setSelected(true);
		selectedAmount = 10.0;

		panelBox.add(presetPanel);
		panelBox.add(Box.createVerticalStrut(10));

		// Custom amount
		JPanel customPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
		customPanel.add(new JLabel("Custom bedrag (€):"));
		tfCustomAmount = new JTextField(8);
		tfCustomAmount.setToolTipText("Minimaal €" + MIN_AMOUNT);
		// Runs only when Enter is pressed; typing alone leaves selectedAmount unchanged, which is
		// why doDonate parses the field again. Text below MIN_AMOUNT or unparseable text shows a
		// warning and keeps the old amount. Double.parseDouble takes a dot as decimal separator,
		// so 7.50 is accepted and 7,50 is rejected.
		tfCustomAmount.addActionListener(e -> {
			try {
				double amount = Double.parseDouble(tfCustomAmount.getText());
				if (amount >= MIN_AMOUNT) {
					selectedAmount = amount;
					for (JButton bt : btAmounts) {
						bt.setSelected(false);
					}
				} else {
					JOptionPane.showMessageDialog(this,
						"Het bedrag moet minimaal €" + MIN_AMOUNT + " zijn.",
						"Bedrag te laag", JOptionPane.WARNING_MESSAGE);
				}
			} catch (NumberFormatException ex) {
				JOptionPane.showMessageDialog(this,
					"Voer een geldig bedrag in.",
					"Ongeldig bedrag", JOptionPane.WARNING_MESSAGE);
			}
		});
		customPanel.add(tfCustomAmount);
		panelBox.add(customPanel);

		panel.add(panelBox, BorderLayout.CENTER);
		return panel;
	}

	private JPanel buildTypePanel() {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 5));
		panel.setBorder(new TitledBorder("Type donatie"));

		ButtonGroup typeGroup = new ButtonGroup();

		rbOneTime = new JRadioButton("Eenmalig");
		// One-time is preselected, so rbRecurring.isSelected() stays false unless the user
		// switches.
		rbOneTime.setSelected(true);
		rbOneTime.setToolTipText("Eenmalige donatie. Badge verloopt na 1 jaar.");
		panel.add(rbOneTime);
		typeGroup.add(rbOneTime);

		rbRecurring = new JRadioButton("Terugkerend");
		rbRecurring.setToolTipText("Maandelijkse terugkerende donatie. Badge blijft actief zolang u doneert.");
		panel.add(rbRecurring);
		typeGroup.add(rbRecurring);

		return panel;
	}

	private JPanel buildProviderPanel() {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 5));
		panel.setBorder(new TitledBorder("Betaalprovider"));

		ButtonGroup providerGroup = new ButtonGroup();

		boolean mollieAvailable = availableProviders.contains("mollie");
		boolean bunqAvailable = availableProviders.contains("bunq");

		// An unavailable provider stays visible but is disabled, with a note in both its label and
		// its tooltip.
		rbMollie = new JRadioButton("Mollie (iDEAL)" + (mollieAvailable ? "" : " (niet beschikbaar)"));
		rbMollie.setEnabled(mollieAvailable);
		if (mollieAvailable) {
			rbMollie.setToolTipText("Betaal via iDEAL, Bancontact, of creditcard via Mollie.");
		} else {
			rbMollie.setToolTipText("Mollie is momenteel niet beschikbaar.");
		}
		panel.add(rbMollie);
		providerGroup.add(rbMollie);

		rbBunq = new JRadioButton("bunq" + (bunqAvailable ? "" : " (niet beschikbaar)"));
		rbBunq.setEnabled(bunqAvailable);
		if (bunqAvailable) {
			rbBunq.setToolTipText("Betaal via bunq. Lagere kosten voor bunq-gebruikers.");
		} else {
			rbBunq.setToolTipText("bunq is momenteel niet beschikbaar.");
		}
		panel.add(rbBunq);
		providerGroup.add(rbBunq);

		// Select the first available provider by default
		if (mollieAvailable) {
			rbMollie.setSelected(true);
		} else if (bunqAvailable) {
			rbBunq.setSelected(true);
		}

		// Show a warning if no providers are available
		if (!mollieAvailable && !bunqAvailable) {
			JLabel noProvidersLabel = new JLabel(
				"<html>Er zijn momenteel geen betaalproviders beschikbaar.<br/>"
				+ "Probeer het later opnieuw.</html>");
			noProvidersLabel.setHorizontalAlignment(SwingConstants.CENTER);
			panel.add(noProvidersLabel);
		}

		return panel;
	}

	private JPanel buildButtonPanel() {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));

		btDonate = new JButton("Doneer");
		btDonate.addActionListener(e -> doDonate());
		panel.add(btDonate);

		btRefresh = new JButton("Vernieuwen");
		// The refresh runs its API calls on the event thread, so the dialog does not respond until
		// they return. The display then shows the fetched badge, or the previous one if the fetch
		// failed.
		btRefresh.addActionListener(e -> {
			refreshBadgeStatus();
			updateBadgeDisplay();
		});
		panel.add(btRefresh);

		JButton btCancel = new JButton("Sluiten");
		btCancel.addActionListener(e -> dispose());
		panel.add(btCancel);

		return panel;
	}

	/**
	 * Checks run in this order: some provider enabled, an API key configured, authentication, a
	 * valid amount, then user confirmation. Any failure or a No answer returns before the button
	 * is disabled and the worker is started.
	 */
	private void doDonate() {
		// Check if providers are available
		if (!rbMollie.isEnabled() && !rbBunq.isEnabled()) {
			JOptionPane.showMessageDialog(this,
				"Er zijn momenteel geen betaalproviders beschikbaar.\n"
				+ "Probeer het later opnieuw.",
				"Geen providers beschikbaar", JOptionPane.WARNING_MESSAGE);
			return;
		}

		if (!SchaakRatingAPI.isApiKeyConfigured()) {
			int result = JOptionPane.showConfirmDialog(this,
					"<html>Om te doneren moet u eerst de applicatie registreren.<br/>"
				+ "Wilt u nu doorgaan met registreren?</html>",
				"Registratie nodig", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (result == JOptionPane.YES_OPTION) {
				// The cast requires the dialog's owner to be a Mainscreen; any other JFrame makes
				// this throw ClassCastException.
				Mainscreen mainScreen = (Mainscreen) getOwner();
				mainScreen.toonRegistratieDialog();
			}
			return;
		}

		SchaakRatingAPI.initialize();
		if (!SchaakRatingAPI.authenticate()) {
			JOptionPane.showMessageDialog(this,
				"Authenticatie mislukt. Controleer uw API key.",
				"Fout", JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Validate amount
		if (!tfCustomAmount.getText().trim().isEmpty()) {
			try {
				double amount = Double.parseDouble(tfCustomAmount.getText());
				if (amount < MIN_AMOUNT) {
					JOptionPane.showMessageDialog(this,
						"Het bedrag moet minimaal €" + MIN_AMOUNT + " zijn.",
						"Bedrag te laag", JOptionPane.WARNING_MESSAGE);
					return;
				}
				selectedAmount = amount;
			} catch (NumberFormatException e) {
				JOptionPane.showMessageDialog(this,
					"Voer een geldig bedrag in.",
					"Ongeldig bedrag", JOptionPane.WARNING_MESSAGE);
				return;
			}
		}

		// Build confirmation dialog
		boolean isRecurring = rbRecurring.isSelected();
		// The first provider id is used when the first radio button is selected and the second id
		// otherwise; DonationWorker keeps the choice confirmed here.
		String provider = rbMollie.isSelected() ? "mollie" : "bunq";

		String typeLabel = isRecurring ? "maandelijkse terugkerende" : "eenmalige";
		String providerLabel = rbMollie.isSelected() ? "Mollie" : "bunq";

		// String.format with %.2f uses the default locale, so 10 may show as 10.00 or 10,00.
		int confirm = JOptionPane.showConfirmDialog(this,
			"<html>U gaat een <b>" + typeLabel + " donatie van €" + String.format("%.2f", selectedAmount)
				+ "</b> doen via <b>" + providerLabel + "</b>.<br/><br/>"
				+ "U wordt doorgestuurd naar de betaalpagina.<br/>"
				+ "Na succesvolle betaling ontvangt u een badge.</html>",
			"Bevestig donatie", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

		if (confirm != JOptionPane.YES_OPTION) {
			return;
		}

		// Disabled so a second click cannot start another payment at the same time; done enables
		// it again whatever the outcome.
		btDonate.setEnabled(false);
		new DonationWorker().execute();
	}

	/**
	 * Amount, type and provider are read on the event thread when the worker is made, right after
	 * the confirmation, so later clicks cannot change them. doInBackground calls createPayment
	 * with them, plus interval monthly for recurring or null for one-time. done runs on the event
	 * thread and handles the result.
	 */
	private class DonationWorker extends SwingWorker<SchaakRatingAPI.PaymentResponse, Void> {
		private final double amount = selectedAmount;
		private final boolean isRecurring = rbRecurring.isSelected();
		private final String provider = rbMollie.isSelected() ? "mollie" : "bunq";

		@Override
		protected SchaakRatingAPI.PaymentResponse doInBackground() throws Exception {
			String interval = isRecurring ? "monthly" : null;

			return SchaakRatingAPI.createPayment(amount, provider, isRecurring, interval);
		}

		@Override
		protected void done() {
			btDonate.setEnabled(true);
			try {
				// get rethrows any failure from doInBackground wrapped in an ExecutionException,
				// and the outer catch reports its message. A null response or a null checkoutUrl
				// ends without any dialog.
				SchaakRatingAPI.PaymentResponse response = get();
				if (response != null && response.checkoutUrl != null) {
					// Open checkout URL in browser
					try {
						URI uri = new URI(response.checkoutUrl);
						// When the desktop cannot browse, the URL is shown so the user can copy
						// it; the started notice follows in both cases.
						if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
							Desktop.getDesktop().browse(uri);
						} else {
							JOptionPane.showMessageDialog(DonationDialog.this,
								"Kon de browser niet openen. Kopieer deze URL:\n"
									+ response.checkoutUrl,
								"Betaalpagina", JOptionPane.INFORMATION_MESSAGE);
						}

						JOptionPane.showMessageDialog(DonationDialog.this,
							"<html>U wordt doorgestuurd naar de betaalpagina.<br/>"
								+ "Na succesvolle betaling ontvangt u een badge.<br/><br/>"
								+ "De badge wordt zichtbaar na herstart van het programma.</html>",
							"Donatie gestart", JOptionPane.INFORMATION_MESSAGE);

					} catch (URISyntaxException e) {
						// Only a malformed URL lands here. An IOException from browse goes to the
						// outer catch and is reported as a failed payment.
						logger.log(Level.SEVERE, "Ongeldige URL: " + response.checkoutUrl, e);
						JOptionPane.showMessageDialog(DonationDialog.this,
							"Er ging iets mis met de betaalpagina.",
							"Fout", JOptionPane.ERROR_MESSAGE);
					}
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Donatie mislukt", e);
				JOptionPane.showMessageDialog(DonationDialog.this,
					"Er ging iets mis bij het aanmaken van de betaling.\n"
						+ e.getMessage(),
					"Donatie mislukt", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
}
