/*
 * Stores the full program status as pretty-printed JSON in a single file, status.json by default
 * or any path given to the constructor. read returns null when that file does not exist yet.
 */
package nl.elvivik.ijsco.io;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import nl.elvivik.ijsco.data.Status;

/**
 * Leest en schrijft de complete programmastatus als JSON, standaard in status.json in de
 * werkmap.
 */
public class StatusIO {

	public static final String STATUS_FILE = "status.json";

	private final Path pad;

	public StatusIO() {
		this(Paths.get(STATUS_FILE));
	}

	public StatusIO(Path pad) {
		this.pad = pad;
	}

	/** Gson voor de status en toernooibestanden; LocalDate als "yyyy-MM-dd". */
	public static Gson gson() {
		// A new Gson is built on every call. The LocalDate adapter writes dates as ISO
		// year-month-day text, and this format also applies to the result exports and to the
		// .ijsco tournament files, which use the same gson().
		return new GsonBuilder().setPrettyPrinting().registerTypeAdapter(LocalDate.class, new TypeAdapter<LocalDate>() {
			@Override
			public void write(JsonWriter out, LocalDate value) throws IOException {
				if (value == null) out.nullValue(); else out.value(value.toString());
			}

			@Override
			public LocalDate read(JsonReader in) throws IOException {
				if (in.peek() == JsonToken.NULL) {
					in.nextNull();
					return null;
				}
				// Text in any other format makes LocalDate.parse throw, and that aborts the whole
				// read.
				return LocalDate.parse(in.nextString());
			}
		}.nullSafe()).create();
	}

	public void write(Status status) throws IOException {
		// newBufferedWriter creates the file, or truncates an existing one, before Gson writes to
		// it.
		try (Writer w = Files.newBufferedWriter(pad, StandardCharsets.UTF_8)) {
			gson().toJson(status, w);
		}
	}

	/** De bewaarde status, of null als er nog geen statusbestand is. */
	public Status read() throws IOException {
		// Only a missing file gives null. A file that exists but cannot be read or parsed throws
		// instead.
		if (!Files.exists(pad)) {
			return null;
		}
		try (Reader r = Files.newBufferedReader(pad, StandardCharsets.UTF_8)) {
			return gson().fromJson(r, Status.class);
		}
	}
}
