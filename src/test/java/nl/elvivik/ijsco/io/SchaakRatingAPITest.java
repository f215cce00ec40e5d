package nl.elvivik.ijsco.io;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** Tegen een server op deze machine die elk token weigert en een logbestand aanneemt. */
class SchaakRatingAPITest {

	private static HttpServer server;
	private static final List<String> ontvangen = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			ontvangen.add(ex.getRequestURI().getPath() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] antwoord = "{\"detail\":\"geweigerd\"}".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/admin/public/upload-log") ? 201 : 401, antwoord.length);
			ex.getResponseBody().write(antwoord);
			ex.close();
		});
		server.start();
		System.setProperty("ijsco.api.url", "http://localhost:" + server.getAddress().getPort());
		SchaakRatingAPI.setBaseUrl("prod");
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	@Test
	void geweigerdTokenWordtEenKeerVernieuwdEnDanOpgegeven() {
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
			SchaakRatingAPI.parseTokenResponse("{\"access_token\":\"oud\",\"expires_in\":3600}");
			assertNull(SchaakRatingAPI.checkTournamentStatus("T-1"));
			SchaakRatingAPI.parseTokenResponse("{\"access_token\":\"oud\",\"expires_in\":3600}");
			assertTrue(SchaakRatingAPI.getJeugdKlassementen(null, null, null).isEmpty());
		});
	}

	@Test
	void logWordtMetEchteRegelsVerstuurd() throws Exception {
		Path log = Path.of("IJSCO_UI.log");
		byte[] eerder = Files.exists(log) ? Files.readAllBytes(log) : null;
		try {
			Files.writeString(log, "regel een\nregel \"twee\"\n");
			assertTrue(SchaakRatingAPI.submitLog(null).success);
		} finally {
			if (eerder != null) {
				Files.write(log, eerder);
			} else {
				Files.deleteIfExists(log);
			}
		}
		String verzoek = ontvangen.stream().filter(v -> v.startsWith("/admin/public/upload-log")).findFirst().orElseThrow();
		assertTrue(verzoek.contains("\"log_content\":\"regel een\\nregel \\\"twee\\\"\""), verzoek);
	}
}
