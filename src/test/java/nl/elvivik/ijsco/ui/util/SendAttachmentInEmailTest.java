package nl.elvivik.ijsco.ui.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nl.elvivik.ijsco.ui.control.IJSCOController;

class SendAttachmentInEmailTest {

	@Test
	void mailMetBijlageKomtAanBijDeSmtpServerUitDeInstellingen(@TempDir Path dir) throws Exception {
		StringBuilder ontvangen = new StringBuilder();
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			server.setSoTimeout(10000);
			// Een minimale SMTP-server voor één bericht.
			Thread smtp = new Thread(() -> {
				try (Socket s = server.accept();
						BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
						PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
					out.print("220 test\r\n");
					out.flush();
					boolean data = false;
					for (String regel; (regel = in.readLine()) != null;) {
						ontvangen.append(regel).append('\n');
						if (data && !regel.equals(".")) {
							continue;
						}
						String antwoord = data ? "250 ok" : regel.startsWith("DATA") ? "354 ga door" : regel.startsWith("QUIT") ? "221 dag" : "250 ok";
						data = regel.startsWith("DATA");
						out.print(antwoord + "\r\n");
						out.flush();
					}
				} catch (Exception e) {
					ontvangen.append(e);
				}
			});
			smtp.start();
			IJSCOController.getConfig().smtpHost = "127.0.0.1";
			IJSCOController.getConfig().smtpPort = server.getLocalPort();
			Path bijlage = Files.writeString(dir.resolve("Uitslagen.txt"), "Ronde 1: Anna - Bram  1-0");

			SendAttachmentInEmail saim = new SendAttachmentInEmail();
			saim.setSubject("IJSCO Uitslag bestanden van Toernooi Test.");
			saim.setBodyHeader("Beste IJSCO uitslagverwerker,");
			saim.setBodyText("Hierbij de uitslagen.");
			saim.setBodyFooter("Met vriendelijke groet");
			saim.addAttachment(bijlage.toString());
			saim.addAttachment(dir.resolve("ontbreekt.json").toString());
			assertTrue(saim.send());
			smtp.join(10000);
		}
		String mail = ontvangen.toString();
		assertTrue(mail.contains("RCPT TO:<uitslagen@localhost>"), mail);
		assertTrue(mail.contains("Subject: IJSCO Uitslag bestanden van Toernooi Test."), mail);
		assertTrue(mail.contains("filename=Uitslagen.txt") && mail.contains("Beste IJSCO uitslagverwerker,"), mail);
	}
}
