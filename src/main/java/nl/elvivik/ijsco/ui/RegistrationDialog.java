/*
 * Runs a modal two-step flow that obtains an API key. The user submits name, email and club, the
 * server mails a retrieval code, and the user trades the registration id plus that code for a key
 * shown on a result panel. A single forward button drives the whole flow: doRegister branches on
 * currentStep, and each network call runs on a SwingWorker whose done() switches which of the
 * three stacked panels is visible. Progress is mirrored into the controller's shared Status
 * object, so a later instance can resume at the claim step through restorePendingRegistration. The
 * constructor first tests an already configured key and may dispose itself before building any UI.
 */
package nl.elvivik.ijsco.ui;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import nl.elvivik.ijsco.data.Status;
import nl.elvivik.ijsco.io.SchaakRatingAPI;
import nl.elvivik.ijsco.ui.control.IJSCOController;

/**
 * Dialog for registering with the API and claiming an API key.
 * 
 * Step 1: Register app (name, email, club/vereniging)
 * Step 2: User receives retrieval code via email
 * Step 3: User enters retrieval_code to receive API key
 * 
 * The dialog persists the registration state so it can be resumed if interrupted.
 */
public class RegistrationDialog extends JDialog
{
	private static final long	serialVersionUID	= 1L;

	/**
	 * Step 1 inputs; their trimmed text is sent to the registration call and also copied into the
	 * pending state.
	 */
	private JTextField			tfName;
	private JTextField			tfEmail;
	private JTextField			tfClub;
	private JPanel				step1Panel;

	/**
	 * Step 2 inputs; the registration id is filled in automatically after a successful step 1 or a
	 * resume, but it stays editable.
	 */
	private JTextField			tfRegistrationId;
	private JTextField			tfRetrievalCode;
	/**
	 * Holds the claimed API key after step 2; copyApiKey reads its text back from here.
	 */
	private JTextArea			taResult;

	/**
	 * Only moves forward (1 to 2, 2 to 3) after a successful server reply, and goes back to 1 only
	 * through doStartNewRegistration.
	 */
	private int					currentStep			= 1; // 1 = register, 2 = enter codes, 3 = done
	private JPanel				step2Panel;
	private JPanel				resultPanel;
	/**
	 * The one forward button; its label is changed together with currentStep, while its listener
	 * stays doRegister.
	 */
	private JButton				btNext;
	private JLabel				step2InfoLabel;
	/**
	 * The email accepted by the server in step 1; savePendingRegistration stores it in preference
	 * to the current field text and falls back to the field while it is null.
	 */
	private String				registeredEmail;

	/**
	 * When a key is already configured, it is authenticated before any UI exists. On success the
	 * dialog clears pending state, disposes itself and shows an info box instead, so the caller is
	 * left holding a disposed dialog. On failure the user chooses whether to register anyway.
	 */
	public RegistrationDialog(JFrame parent)
	{
		super(parent, "API registratie - api.schaakrating.nl", true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setResizable(false);

		// Check if API is already configured and authenticated
		if (SchaakRatingAPI.isApiKeyConfigured())
		{
			// Initialize API to test authentication
			SchaakRatingAPI.initialize();
			// The check runs synchronously on the calling thread, so constructing the dialog waits
			// until it returns.
			if (SchaakRatingAPI.authenticate())
			{
				// API is working - clear any pending registration and show info dialog
				clearPendingRegistration();
				// Disposed before the info box; that box is parented to getOwner() rather than to
				// this dialog.
				dispose();
				showAlreadyRegisteredMessage();
				return;
			}
			else
			{
				// API key is configured but authentication failed
				// Ask user if they want to proceed with registration
				if (!promptToProceedWithRegistration())
				{
					dispose();
					return;
				}
			}
		}

		// Order matters: buildUI creates the fields and panels that restorePendingRegistration
		// writes into, and pack comes after so the restored panel visibility sets the size.
		buildUI();
		restorePendingRegistration();
		pack();
		setLocationByPlatform(true);
		// Runs last, so it overrides the platform-chosen position from the line before.
		setLocationRelativeTo(parent);
	}

	/**
	 * Restore pending registration state from settings.
	 * If a registration was in progress, resume from where it left off.
	 */
	private void restorePendingRegistration()
	{
		// pendingRegistrationStep picks the resume point: 2 jumps straight to the claim panel with
		// its fields refilled, 1 only refills the step 1 fields and asks, and any other value,
		// such as 0 after clearing, leaves a blank step 1 form.
		Status status = IJSCOController.getInstance().getStatus();
		if (status == null)
			return;

		// The retrieval code is never stored, so after a resume the user has to type it in again
		// from the email.
		if (status.pendingRegistrationStep == 2)
		{
			// Resume at step 2 - user already has an email
			currentStep = 2;
			// Restored so that a later savePendingRegistration keeps the same address.
			registeredEmail = status.pendingRegistrationEmail;

			// Fill in the fields
			tfName.setText(status.pendingRegistrationName != null ? status.pendingRegistrationName : "");
			tfEmail.setText(status.pendingRegistrationEmail != null ? status.pendingRegistrationEmail : "");
			tfClub.setText(status.pendingRegistrationClub != null ? status.pendingRegistrationClub : "");
			// Stored values that are absent become empty fields.
			tfRegistrationId.setText(status.pendingRegistrationId != null ? status.pendingRegistrationId : "");

			// Show step 2 instead of step 1
			step1Panel.setVisible(false);
			step2Panel.setVisible(true);
			btNext.setText("Claim API key");

			// Update info label
			if (status.pendingRegistrationEmail != null)
			{
				// The email is escaped because it is inserted into label markup; for example "a<b"
				// becomes "a&lt;b".
				step2InfoLabel.setText(
						"<html><div style='width: 450px;'>" +
						"De retrieval code is verstuurd naar: <b>" + escapeHtml(status.pendingRegistrationEmail) + "</b>.<br/>" +
						"Vul de registration_id en retrieval_code in om uw API key te claimen." +
						"</div></html>");
			}

			// Revalidate
			this.revalidate();

			// Show message to user
			JOptionPane.showMessageDialog(this,
					"U had een onderbroken registratie. U kunt doorgaan met stap 2: claim uw API key.\n" +
							"Vul de retrieval_code uit de email in om door te gaan.",
					"Onderbroken registratie hervat",
					JOptionPane.INFORMATION_MESSAGE);
		}
		else if (status.pendingRegistrationStep == 1)
		{
			// Resume at step 1 - user has partial data
			if (status.pendingRegistrationName != null && !status.pendingRegistrationName.isEmpty())
			{
				tfName.setText(status.pendingRegistrationName);
			}
			if (status.pendingRegistrationEmail != null && !status.pendingRegistrationEmail.isEmpty())
			{
				tfEmail.setText(status.pendingRegistrationEmail);
			}
			if (status.pendingRegistrationClub != null && !status.pendingRegistrationClub.isEmpty())
			{
				tfClub.setText(status.pendingRegistrationClub);
			}

			// Ask whether to start over or continue with the restored data
			int choice = JOptionPane.showConfirmDialog(this,
					"U had een onderbroken registratie. Uw gegevens zijn ingevuld.\n" +
							"Wilt u een nieuwe registratie starten (nieuwe email ontvangen)?\n" +
							"Of wilt u doorgaan met de bestaande gegevens?",
					"Onderbroken registratie",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE);

			// YES clears the stored state but leaves the refilled fields as they are, so the same
			// data can be submitted as a new registration. NO keeps both the stored state and the
			// fields.
			if (choice == JOptionPane.YES_OPTION)
			{
				// Clear and start fresh
				clearPendingRegistration();
			}
		}
	}

	/**
	 * Save current registration state as pending.
	 */
	private void savePendingRegistration()
	{
		// Copies the dialog's step and trimmed field values into the shared Status and persists
		// them. When Status is null, both saving and clearing do nothing.
		Status status = IJSCOController.getInstance().getStatus();
		if (status == null)
			return;

		// In this class the only caller runs right after currentStep becomes 2, so the stored step
		// is always 2.
		status.pendingRegistrationStep = currentStep;
		status.pendingRegistrationId = tfRegistrationId.getText().trim();
		status.pendingRegistrationEmail = registeredEmail != null ? registeredEmail : tfEmail.getText().trim();
		status.pendingRegistrationClub = tfClub.getText().trim();
		status.pendingRegistrationName = tfName.getText().trim();

		// Writes the updated Status through the controller, so the pending state outlives this
		// dialog.
		IJSCOController.getInstance().saveState(false, null);
	}

	/**
	 * Clear pending registration state.
	 */
	private void clearPendingRegistration()
	{
		Status status = IJSCOController.getInstance().getStatus();
		if (status == null)
			return;

		// Step 0 matches neither resume branch, so the next dialog starts at an empty step 1.
		status.pendingRegistrationStep = 0;
		status.pendingRegistrationId = null;
		status.pendingRegistrationEmail = null;
		status.pendingRegistrationClub = null;
		status.pendingRegistrationName = null;

		IJSCOController.getInstance().saveState(false, null);
	}

	/**
	 * Show a message when API is already correctly set up using JPanel for HTML content.
	 */
	private void showAlreadyRegisteredMessage()
	{
		// The HTML label is wrapped in a panel; its div sets a fixed width of 450px, which the
		// label's HTML rendering uses for line wrapping.
		JPanel infoPanel = new JPanel(new GridLayout(1, 1));
		infoPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

		String htmlMessage = "<html><div style='width: 450px;'>" +
				"<h3>Registratie al voltooid</h3>" +
				"<p>U heeft al een geldige API key ingesteld als omgevingsvariabele <code>IJSCO_API_KEY</code>.</p>" +
				"<p>De applicatie kan verbinding maken met api.schaakrating.nl.</p>" +
				"<p>Een nieuwe registratie is niet nodig.</p>" +
				"</div></html>";

		JLabel infoLabel = new JLabel(htmlMessage);
		infoLabel.setHorizontalAlignment(SwingConstants.LEFT);

		infoPanel.add(infoLabel);

		// Uses getOwner() because, on the constructor path that leads here, this dialog has
		// already been disposed.
		JOptionPane.showMessageDialog(
				getOwner(),
				infoPanel,
				"Registratie al voltooid",
				JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Prompt user if they want to proceed with registration when API key is invalid using JPanel for HTML content.
	 */
	private boolean promptToProceedWithRegistration()
	{
		JPanel infoPanel = new JPanel(new GridLayout(1, 1));
		infoPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

		String htmlMessage = "<html><div style='width: 450px;'>" +
				"<h3>Ongeldige API key</h3>" +
				"<p>De omgevingsvariabele <code>IJSCO_API_KEY</code> is ingesteld, maar de authenticatie mislukt.</p>" +
				"<p>Mogelijke oorzaken:</p>" +
				"<ul>" +
				"<li>De API key is ongeldig of verlopen</li>" +
				"<li>De API server is tijdelijk niet bereikbaar</li>" +
				"</ul>" +
				"<p>Controleer of de API key correct is ingesteld, of start een nieuwe registratie.</p>" +
				"</div></html>";

		JLabel infoLabel = new JLabel(htmlMessage);
		infoLabel.setHorizontalAlignment(SwingConstants.LEFT);

		infoPanel.add(infoLabel);

		// Shown while this dialog is still under construction and not yet visible.
		int result = JOptionPane.showConfirmDialog(
				this,
				infoPanel,
				"Ongeldige API key",
				JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.WARNING_MESSAGE);

		// Both Cancel and closing the box give false, and the constructor then disposes the
		// dialog.
		return result == JOptionPane.OK_OPTION;
	}

	/**
	 * Stacks a header, the three step panels and the button row in one vertical Box. All panels
	 * stay in the layout; switching steps only toggles their visibility, so pack sizes the dialog
	 * to the visible ones.
	 */
	private void buildUI()
	{
		Box box = Box.createVerticalBox();
		box.setBorder(new EmptyBorder(10, 10, 10, 10));

		// Info header
		Box infoBox = Box.createVerticalBox();
		// The base font is taken from a default label in plain style; the title uses the same
		// font, bold and one point larger.
		Font f = new JLabel().getFont().deriveFont(Font.PLAIN);
		Font dialogTitleFont = f.deriveFont(Font.BOLD, f.getSize() + 1);
		JLabel titleLabel = new JLabel("API registratie voor api.schaakrating.nl");
		titleLabel.setFont(dialogTitleFont);
		titleLabel.setHorizontalAlignment(SwingConstants.LEFT);
		infoBox.add(titleLabel);
		infoBox.add(Box.createVerticalStrut(5));
		JLabel introLabel = new JLabel("<html>Om de applicatie te gebruiken, moet u eerst een API key aanvragen.<br/>Dit gebeurt in twee stappen: registreren en claimen.</html>");
		introLabel.setFont(f);
		introLabel.setHorizontalAlignment(SwingConstants.LEFT);
		infoBox.add(introLabel);

		box.add(infoBox);
		box.add(Box.createVerticalStrut(10));

		// Step 1: Registration form
		step1Panel = buildStep1Panel();
		box.add(step1Panel);
		box.add(Box.createVerticalStrut(10));

		// Step 2: Claim API key (initially hidden)
		step2Panel = buildStep2Panel();
		step2Panel.setVisible(false);
		box.add(step2Panel);
		box.add(Box.createVerticalStrut(10));

		// Result panel (initially hidden)
		resultPanel = buildResultPanel();
		resultPanel.setVisible(false);
		box.add(resultPanel);
		box.add(Box.createVerticalStrut(10));

		// Buttons
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
		btNext = new JButton("Registreren");
		// The listener is never replaced; what a press does depends on currentStep at that moment.
		btNext.addActionListener(e -> doRegister());
		JButton btCancel = new JButton("Annuleren");
		// Cancel discards the pending registration, so the flow cannot be resumed afterwards.
		// Closing the window only disposes it and leaves the stored state in place.
		btCancel.addActionListener(e -> {
			clearPendingRegistration();
			dispose();
		});
		buttonPanel.add(btNext);
		buttonPanel.add(btCancel);
		box.add(buttonPanel);

		setContentPane(box);
	}

	/**
	 * A two-column GridBag form: labels anchored EAST with weightx 0, fields anchored WEST with
	 * weightx 1, so only the field column takes extra width.
	 */
	private JPanel buildStep1Panel()
	{
		JPanel p = new JPanel();
		p.setBorder(new TitledBorder("Stap 1: Registreer uw app"));
		p.setLayout(new BorderLayout());

		Box box = Box.createVerticalBox();

		// Form fields
		JPanel formPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(5, 5, 5, 5);

		// Name
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.EAST;
		formPanel.add(new JLabel("Naam:"), gbc);
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1.0;
		tfName = new JTextField();
		tfName.setColumns(25);
		formPanel.add(tfName, gbc);

		// Email
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.EAST;
		// weightx is reset because the same constraints object is reused for every row; add copies
		// its values at that moment.
		gbc.weightx = 0.0;
		formPanel.add(new JLabel("Email:"), gbc);
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1.0;
		tfEmail = new JTextField();
		tfEmail.setColumns(25);
		formPanel.add(tfEmail, gbc);

		// Club
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.weightx = 0.0;
		formPanel.add(new JLabel("Vereniging:"), gbc);
		gbc.gridx = 1;
		gbc.gridy = 2;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1.0;
		tfClub = new JTextField();
		tfClub.setColumns(25);
		formPanel.add(tfClub, gbc);

		// Application (fixed value) - not editable
		gbc.gridx = 0;
		gbc.gridy = 3;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.weightx = 0.0;
		formPanel.add(new JLabel("Applicatie:"), gbc);
		gbc.gridx = 1;
		gbc.gridy = 3;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1.0;
		// A read-only display; the same literal is hard-coded in doInBackground, and nothing reads
		// this field.
		JTextField tfApp = new JTextField("IJSCO_UI");
		tfApp.setEditable(false);
		tfApp.setColumns(25);
		formPanel.add(tfApp, gbc);

		box.add(formPanel);
		box.add(Box.createVerticalStrut(10));

		// Warning about potential registration issues
		JLabel warningLabel = new JLabel(
				"<html><div style=\"width: 350px;\">" +
						"<b>Let op:</b> als u al een openstaande registratie heeft voor dit emailadres, " +
						"kan de registratie mislukken. In dat geval kunt u de retrieval code uit de eerder " +
						"verstuurde email gebruiken." +
						"</div></html>");
		warningLabel.setBorder(new EmptyBorder(5, 5, 5, 5));
		warningLabel.setHorizontalAlignment(SwingConstants.LEFT);
		box.add(warningLabel);

		p.add(box, BorderLayout.CENTER);
		return p;
	}

	/**
	 * step2InfoLabel starts empty and gets its text when step 1 succeeds or a step 2 resume runs.
	 */
	private JPanel buildStep2Panel()
	{
		Box box = Box.createVerticalBox();
		JPanel p = new JPanel();
		p.setBorder(new TitledBorder("Stap 2: Claim uw API key"));
		p.setLayout(new BorderLayout());

		// Info text about email
		step2InfoLabel = new JLabel();
		step2InfoLabel.setBorder(new EmptyBorder(5, 5, 5, 5));
		step2InfoLabel.setHorizontalAlignment(SwingConstants.LEFT);
		box.add(step2InfoLabel);
		box.add(Box.createVerticalStrut(10));

		// Form fields
		JPanel formPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(5, 5, 5, 5);

		// Registration ID
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.weightx = 0.0;
		formPanel.add(new JLabel("Registration ID:"), gbc);
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1.0;
		tfRegistrationId = new JTextField();
		tfRegistrationId.setColumns(25);
		formPanel.add(tfRegistrationId, gbc);

		// Retrieval Code
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.weightx = 0.0;
		formPanel.add(new JLabel("Retrieval Code:"), gbc);
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1.0;
		tfRetrievalCode = new JTextField();
		tfRetrievalCode.setColumns(25);
		formPanel.add(tfRetrievalCode, gbc);

		box.add(formPanel);
		box.add(Box.createVerticalStrut(10));

		// Option to start new registration
		JButton btNewRegistration = new JButton("Registratie opnieuw starten");
		// Asks for confirmation first, then drops back to an empty step 1.
		btNewRegistration.addActionListener(e -> doStartNewRegistration());
		JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		btnPanel.add(btNewRegistration);
		box.add(btnPanel);

		p.add(box, BorderLayout.CENTER);
		return p;
	}

	private JPanel buildResultPanel()
	{
		JPanel p = new JPanel(new BorderLayout());
		p.setBorder(new TitledBorder("Resultaat"));

		JPanel contentPanel = new JPanel(new BorderLayout());

		JLabel l = new JLabel("Uw API key:");
		l.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPanel.add(l, BorderLayout.NORTH);

		taResult = new JTextArea();
		taResult.setEditable(false);
		taResult.setLineWrap(true);
		taResult.setWrapStyleWord(true);
		taResult.setFont(taResult.getFont().deriveFont(Font.BOLD));
		taResult.setBorder(new EmptyBorder(5, 5, 5, 5));
		// A preferred width of 0 and a height of 40 keep a long key from widening the packed
		// dialog; line wrapping shows the key over more than one line instead.
		taResult.setPreferredSize(new Dimension(0, 40));
		taResult.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
		contentPanel.add(taResult, BorderLayout.CENTER);

		// Add buttons panel
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 5));

		JButton btCopy = new JButton("Kopieer API key");
		btCopy.addActionListener(e -> copyApiKey());
		buttonPanel.add(btCopy);

		JButton btEnvInfo = new JButton("Waarom omgevingsvariabele?");
		btEnvInfo.addActionListener(e -> showEnvironmentVariableInfo());
		buttonPanel.add(btEnvInfo);

		contentPanel.add(buttonPanel, BorderLayout.SOUTH);

		p.add(contentPanel, BorderLayout.CENTER);
		return p;
	}

	/**
	 * Copy the API key to clipboard.
	 */
	private void copyApiKey()
	{
		// An empty or whitespace-only result copies nothing and shows no message.
		String apiKey = taResult.getText().trim();
		if (!apiKey.isEmpty())
		{
			StringSelection selection = new StringSelection(apiKey);
			// A null owner means no callback runs when another program takes over the clipboard.
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, null);
			JOptionPane.showMessageDialog(this, "API key is gekopieerd naar het klembord.", "Gekopieerd", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Show comprehensive information about why the environment variable is needed.
	 */
	private void showEnvironmentVariableInfo()
	{
		// The long HTML text sits in a scroll pane of fixed size, 540 by 400, with no horizontal
		// bar, so it scrolls vertically.
		JPanel infoPanel = new JPanel(new GridLayout(1, 1));
		infoPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		
		String htmlMessage = "<html><div style='width: 100%;'>" +
				"<h3>Waarom is de IJSCO_API_KEY omgevingsvariabele nodig?</h3>" +
				"<p>De applicatie gebruikt een API key om verbinding te maken met <b>api.schaakrating.nl</b> " +
				"voor het ophalen van KNSB-gegevens (rangen, deelnemers, uitslagen).</p>" +
				"<p>De API key wordt opgeslagen als <b>omgevingsvariabele</b> (environment variable) in plaats van in het programma zelf, om de volgende redenen:</p>" +
				"<ul>" +
				"<li><b>Veiligheid:</b> Uw API key blijft gescheiden van de applicatiecode en wordt niet per ongeluk gedeeld.</li>" +
				"<li><b>Flexibiliteit:</b> U kunt de key wijzigen zonder de applicatie opnieuw te installeren.</li>" +
				"<li><b>Best practice:</b> Gevoelige gegevens zoals API keys worden standaard als omgevingsvariabelen opgeslagen.</li>" +
				"</ul>" +
				"<p><b>Hoe stelt u de omgevingsvariabele in op Windows?</b></p>" +
				"<ol>" +
				"<li>Open <b>Systeem</b> (Windows-toets + Pause, of Rechtsklik op <i>Deze computer</i> → <i>Eigenschappen</i>)</li>" +
				"<li>Klik op <b>Geavanceerde systeeminstellingen</b></li>" +
				"<li>Klik op <b>Omgevingsvariabelen</b></li>" +
				"<li>Onder <b>Gebruikersvariabelen</b> klikt u op <b>Nieuw...</b></li>" +
				"<li>Vul in:</li>" +
				"<ul>" +
				"<li><b>Variabelenaam:</b> <code>IJSCO_API_KEY</code></li>" +
				"<li><b>Variabelewaarde:</b> (plak hier uw API key)</li>" +
				"</ul>" +
				"<li>Klik op <b>OK</b> en sluit alle vensters</li>" +
				"<li>Start de applicatie opnieuw</li>" +
				"</ol>" +
				"<p>Gebruik de knop <b>'Kopieer API key'</b> hierboven om uw key naar het klembord te kopiëren, en plak deze dan bij het instellen van de omgevingsvariabele.</p>" +
				"</div></html>";
		
		JLabel infoLabel = new JLabel(htmlMessage);
		infoLabel.setVerticalAlignment(SwingConstants.TOP);
		infoPanel.add(infoLabel);
		
		JScrollPane scrollPane = new JScrollPane(infoPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setPreferredSize(new Dimension(540, 400));
		scrollPane.setMaximumSize(new Dimension(540, 400));
		scrollPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		
		JOptionPane.showMessageDialog(
				this,
				scrollPane,
				"Omgevingsvariabele instellen",
				JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Escape HTML special characters to prevent rendering issues.
	 */
	private static String escapeHtml(String text)
	{
		// Null becomes an empty string, so an exception with no message shows an empty paragraph.
		// Example: Tom & "Jo" turns into Tom &amp; &quot;Jo&quot;.
		if (text == null)
			return "";
		// The ampersand must be replaced first; otherwise the entities made by the later
		// replacements would be escaped again, so "<" would end up as "&amp;lt;".
		return text.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;");
	}

	/**
	 * Start a new registration - clear existing data and go back to step 1.
	 */
	private void doStartNewRegistration()
	{
		// Only YES resets anything. The reset clears the stored state and every field, including
		// the registration id and the code, restores the button label and packs the dialog again.
		int result = JOptionPane.showConfirmDialog(this,
				"Registratie opnieuw starten betekent:\n\n" +
						"- De huidige registratie (met de al verstuurd email) wordt genegeerd.\n" +
						"- U gaat terug naar stap 1 om een nieuwe registratie in te vullen.\n" +
						"- Er wordt een nieuwe email met een nieuwe retrieval code verstuurd.\n\n" +
						"Wilt u doorgaan?",
				"Registratie opnieuw starten",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE);

		if (result == JOptionPane.YES_OPTION)
		{
			clearPendingRegistration();
			currentStep = 1;
			tfName.setText("");
			tfEmail.setText("");
			tfClub.setText("");
			tfRegistrationId.setText("");
			tfRetrievalCode.setText("");

			step1Panel.setEnabled(true);
			step1Panel.setVisible(true);
			step2Panel.setVisible(false);
			resultPanel.setVisible(false);
			btNext.setText("Registreren");

			revalidate();
			pack();
		}
	}

	/**
	 * A single handler for all three states: step 1 registers, step 2 claims, and any later step
	 * closes the dialog.
	 */
	private void doRegister()
	{
		if (currentStep == 1)
		{
			// Step 1: Register
			final String name = tfName.getText().trim();
			final String email = tfEmail.getText().trim();
			final String vereniging = tfClub.getText().trim();

			// All three fields are required, checked after trimming; a whitespace-only name counts
			// as missing.
			if (name.isEmpty() || email.isEmpty() || vereniging.isEmpty())
			{
				JOptionPane.showMessageDialog(RegistrationDialog.this, "Vul naam, email en vereniging in.", "Ontbrekende gegevens", JOptionPane.WARNING_MESSAGE);
				return;
			}

			// Initialize API for registration
			SchaakRatingAPI.initialize();

			// The wait cursor and the disabled dialog block a second submit while the worker runs.
			// done() restores both before it looks at the result, so they come back on success,
			// failure and exception alike.
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			setEnabled(false);

			SwingWorker<SchaakRatingAPI.RegistrationResult, Void> worker = new SwingWorker<>()
			{
				@Override
				protected SchaakRatingAPI.RegistrationResult doInBackground()
				{
					String app = "IJSCO_UI";
					return SchaakRatingAPI.registerApp(name, email, app, vereniging.isEmpty() ? null : vereniging);
				}

				@Override
				protected void done()
				{
					// done() runs on the event dispatch thread, so it can change Swing components
					// directly.
					setCursor(Cursor.getDefaultCursor());
					setEnabled(true);

					try
					{
						// get() throws an ExecutionException if doInBackground threw; the catch
						// below shows its message.
						SchaakRatingAPI.RegistrationResult result = get();
						if (result.success)
						{
							// Show step 2 with info about the email
							registeredEmail = email;
							currentStep = 2;
							// The id assigned by the server prefills the claim form.
							tfRegistrationId.setText(result.registrationId);

							// Update info label (use HTML escaping for special characters)
							step2InfoLabel.setText(
									"<html><div style='width: 450px;'>" +
											"De retrieval code is verstuurd naar: <b>" + escapeHtml(email) + "</b>.<br/>" +
											"Vul de registration_id en retrieval_code in om uw API key te claimen." +
											"</div></html>");

							// Hide step 1, show step 2
							step1Panel.setVisible(false);
							step2Panel.setVisible(true);
							btNext.setText("Claim API key");

							// Revalidate to recalculate layout
							revalidate();
							// Packs again because the visible panel has changed.
							pack();

							// Save pending registration state
							savePendingRegistration();

							JOptionPane.showMessageDialog(RegistrationDialog.this,
									"Registratie succesvol!\n\n" +
											"Een email met de retrieval code is verstuurd naar: " + email + "\n\n" +
											"Vul de retrieval code uit de email in op stap 2 om uw API key te claimen.\n\n" +
											"Heeft u de email niet ontvangen? Controleer uw spammap of start een nieuwe registratie.",
									"Registratie succesvol", JOptionPane.INFORMATION_MESSAGE);
						}
						else
						{
							// A plain-text message box, so the server's error text is shown
							// without HTML escaping.
							JOptionPane.showMessageDialog(RegistrationDialog.this,
									"Registratie mislukt:\n" + result.errorMessage,
									"Fout bij registratie", JOptionPane.ERROR_MESSAGE);
						}
					}
					catch (Exception ex)
					{
						JOptionPane.showMessageDialog(RegistrationDialog.this,
								"Fout bij registratie: " + ex.getMessage(),
								"Fout", JOptionPane.ERROR_MESSAGE);
					}
				}
			};
			worker.execute();
		}
		else if (currentStep == 2)
		{
			// Step 2: Claim API key
			final String regId = tfRegistrationId.getText().trim();
			final String retrievalCode = tfRetrievalCode.getText().trim();

			if (regId.isEmpty() || retrievalCode.isEmpty())
			{
				JOptionPane.showMessageDialog(RegistrationDialog.this, "Vul zowel registration_id als retrieval_code in.", "Ontbrekende gegevens", JOptionPane.WARNING_MESSAGE);
				return;
			}

			// Same locking as step 1; the claim's done() undoes it the same way.
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			setEnabled(false);

			SwingWorker<SchaakRatingAPI.ClaimResult, Void> worker = new SwingWorker<>()
			{
				@Override
				protected SchaakRatingAPI.ClaimResult doInBackground()
				{
					// The claim runs off the event thread with the trimmed id and code.
					return SchaakRatingAPI.claimApiKey(regId, retrievalCode);
				}

				@Override
				protected void done()
				{
					setCursor(Cursor.getDefaultCursor());
					setEnabled(true);

					try
					{
						SchaakRatingAPI.ClaimResult result = get();
						if (result.success)
						{
							// Clear pending registration on success
							clearPendingRegistration();

							currentStep = 3;
							taResult.setText(result.apiKey);

							// Show step 3 (result)
							step1Panel.setVisible(false);
							step2Panel.setVisible(false);
							resultPanel.setVisible(true);
							// The next press finds currentStep 3 and disposes the dialog.
							btNext.setText("Klaar");

							// Revalidate to recalculate layout
							revalidate();
							pack();

							// Show follow-up instructions
							JOptionPane.showMessageDialog(RegistrationDialog.this,
									"API key succesvol geclaimd!\n\n" +
											"Stel deze key in als omgevingsvariabele IJSCO_API_KEY.\n\n" +
											"Klik op de knop 'Waarom omgevingsvariabele?' voor een uitgebreide uitleg en instructies, " +
											"of vraag gedetailleerde instructies per e-mail aan.\n\n" +
											"Gebruik de knop 'Kopieer API key' om de key naar het klembord te kopiëren.",
									"API key geclaimd!", JOptionPane.INFORMATION_MESSAGE);
						}
						else
						{
							// Show error message in a JPanel to ensure HTML is rendered
							JPanel errorPanel = new JPanel(new GridLayout(1, 1));
							errorPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
							
							String htmlMessage = "<html><div style='width: 350px;'>" +
									"<h3>Claim mislukt</h3>" +
									"<p>" + escapeHtml(result.errorMessage) + "</p>" +
									"<p>Controleer of de registration_id en retrieval_code correct zijn, en probeer opnieuw.</p>" +
									"</div></html>";
							
							JLabel errorLabel = new JLabel(htmlMessage);
							errorLabel.setHorizontalAlignment(SwingConstants.LEFT);
							
							errorPanel.add(errorLabel);
							
							JOptionPane.showMessageDialog(
									RegistrationDialog.this,
									errorPanel,
									"Fout bij claim",
									JOptionPane.ERROR_MESSAGE);
						}
					}
					catch (Exception ex)
					{
						JPanel errorPanel = new JPanel(new GridLayout(1, 1));
						errorPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
						
						String htmlMessage = "<html><div style='width: 350px;'>" +
								"<h3>Fout bij claim</h3>" +
								"<p>" + escapeHtml(ex.getMessage()) + "</p>" +
								"</div></html>";
						
						JLabel errorLabel = new JLabel(htmlMessage);
						errorLabel.setHorizontalAlignment(SwingConstants.LEFT);
						
						errorPanel.add(errorLabel);
						
						JOptionPane.showMessageDialog(
								RegistrationDialog.this,
								errorPanel,
								"Fout",
								JOptionPane.ERROR_MESSAGE);
					}
				}
			};
			worker.execute();
		}
		else
		{
			// Done
			dispose();
		}
	}
}
