package nl.elvivik.ijsco.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class UpdateDownloaderTest {

	/** Het gedownloade bestand is geen uitvoerbaar programma, dus de installer start niet. */
	@Test
	void installerDieNietStartIsGeenSucces() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/setup.exe", ex -> {
			byte[] inhoud = "geen installer".getBytes();
			ex.sendResponseHeaders(200, inhoud.length);
			ex.getResponseBody().write(inhoud);
			ex.close();
		});
		server.start();
		try {
			UpdateInfo info = new UpdateInfo("9.9.9", "http://localhost:" + server.getAddress().getPort() + "/setup.exe", "", "setup.exe");
			List<String> meldingen = new ArrayList<>();
			assertFalse(UpdateDownloader.downloadAndInstall(info, (tekst, procent) -> meldingen.add(tekst)));
			assertEquals("Fout: installer kan niet worden gestart", meldingen.get(meldingen.size() - 1));
		} finally {
			server.stop(0);
		}
	}
}
