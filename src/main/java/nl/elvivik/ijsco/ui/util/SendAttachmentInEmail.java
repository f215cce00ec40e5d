/*
 * Collects a subject, three text parts and attachment paths through the setters and addAttachment,
 * then builds and sends one multipart message in send. Server, port and addresses are read from
 * Configuratie only when send runs. The body becomes a single UTF-8 text part, followed by one
 * part per attachment file that exists. Any failure is logged, shown to the user in an error
 * dialog and returned as false.
 */
package nl.elvivik.ijsco.ui.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import nl.elvivik.ijsco.Configuratie;
import nl.elvivik.ijsco.ui.control.IJSCOController;

/**
 * Mailt een bericht met bijlagen via de SMTP-server uit de instellingen (smtpHost, smtpPort,
 * mailFrom, mailTo).
 */
public class SendAttachmentInEmail {

	private static final Logger logger = Logger.getLogger(SendAttachmentInEmail.class.getName());

	private String subject = "";
	private String bodyHeader = "";
	private String bodyText = "";
	private String bodyFooter = "";
	/**
	 * Paths are kept in the order they were added. The list is not cleared by send, so sending
	 * again attaches the same files again.
	 */
	private final List<String> attachments = new ArrayList<>();

	public void setSubject(String subject) { this.subject = subject; }
	public void setBodyHeader(String bodyHeader) { this.bodyHeader = bodyHeader; }
	public void setBodyText(String bodyText) { this.bodyText = bodyText; }
	public void setBodyFooter(String bodyFooter) { this.bodyFooter = bodyFooter; }

	public void addAttachment(String bestand) {
		attachments.add(bestand);
	}

	/** Verstuurt de mail; een bijlage die niet bestaat wordt overgeslagen. Meldt een fout aan de gebruiker. */
	public boolean send() {
		Configuratie c = IJSCOController.getConfig();
		Properties props = new Properties();
		props.put("mail.smtp.host", c.smtpHost);
		// Properties.getProperty returns only String values, so the port is stored as text.
		props.put("mail.smtp.port", Integer.toString(c.smtpPort));
		try {
			MimeMessage msg = new MimeMessage(Session.getInstance(props));
			msg.setFrom(new InternetAddress(c.mailFrom));
			// InternetAddress.parse accepts a comma-separated list, so mailTo may name several
			// recipients.
			msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(c.mailTo));
			msg.setSubject(subject, "UTF-8");
			MimeMultipart multipart = new MimeMultipart();
			MimeBodyPart tekst = new MimeBodyPart();
			// Example: header "Hallo", text "Uitslagen" and footer "Groet" become "Hallo", a blank
			// line, "Uitslagen", a blank line, "Groet", using CRLF line ends.
			tekst.setText(bodyHeader + "\r\n\r\n" + bodyText + "\r\n\r\n" + bodyFooter, "UTF-8");
			multipart.addBodyPart(tekst);
			for (String bestand : attachments) {
				// A missing file is only logged. The mail is still sent without it.
				if (new File(bestand).exists()) {
					MimeBodyPart bijlage = new MimeBodyPart();
					bijlage.attachFile(bestand);
					multipart.addBodyPart(bijlage);
				} else {
					logger.warning("Bijlage niet gevonden: " + bestand);
				}
			}
			msg.setContent(multipart);
			Transport.send(msg);
			logger.info("E-mail verstuurd naar " + c.mailTo);
			return true;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "E-mail versturen mislukt", e);
			JOptionPane.showMessageDialog(null, "E-mail versturen mislukt: " + e.getMessage(), "Fout", JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}
}
