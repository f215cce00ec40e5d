package nl.elvivik.ijsco.io;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import nl.elvivik.ijsco.data.ToernooiStatus;

/**
 * Leest en schrijft één toernooi als .ijsco bestand. Zonder wachtwoord is het bestand de JSON van
 * de toernooistatus; met wachtwoord begint het met {@link #MAGIC}, gevolgd door salt, iv en de met
 * AES-GCM versleutelde JSON. De sleutel wordt met PBKDF2 uit het wachtwoord afgeleid.
 */
public class ToernooiIO {

	private static final Logger logger = Logger.getLogger(ToernooiIO.class.getName());

	private static final byte[] MAGIC = "IJSCOENC1".getBytes(StandardCharsets.US_ASCII);
	private static final int SALT_LENGTE = 16;
	private static final int IV_LENGTE = 12;
	private static final int ITERATIES = 65536;

	/**
	 * Schrijft het toernooi naar het bestand, versleuteld als er een (niet leeg) wachtwoord is.
	 * @return true als het schrijven gelukt is, false bij een fout
	 */
	public boolean write(ToernooiStatus ts, String path, String password) {
		try {
			byte[] json = StatusIO.gson().toJson(ts).getBytes(StandardCharsets.UTF_8);
			if (password == null || password.isEmpty()) {
				Files.write(Paths.get(path), json);
				return true;
			}
			SecureRandom random = new SecureRandom();
			byte[] salt = new byte[SALT_LENGTE];
			byte[] iv = new byte[IV_LENGTE];
			random.nextBytes(salt);
			random.nextBytes(iv);
			byte[] versleuteld = cipher(Cipher.ENCRYPT_MODE, password, salt, iv).doFinal(json);
			Files.write(Paths.get(path), ByteBuffer.allocate(MAGIC.length + salt.length + iv.length + versleuteld.length)
					.put(MAGIC).put(salt).put(iv).put(versleuteld).array());
			return true;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Kan toernooi niet exporteren naar " + path, e);
			return false;
		}
	}

	/**
	 * Leest een toernooi uit het bestand.
	 * @return het toernooi, of null als het bestand niet gelezen of (met dit wachtwoord) niet
	 *         ontsleuteld kan worden
	 */
	public ToernooiStatus read(String path, String password) {
		try {
			byte[] data = Files.readAllBytes(Paths.get(path));
			if (isEncrypted(data)) {
				if (password == null || password.isEmpty()) {
					return null;
				}
				int start = MAGIC.length;
				byte[] salt = Arrays.copyOfRange(data, start, start + SALT_LENGTE);
				byte[] iv = Arrays.copyOfRange(data, start + SALT_LENGTE, start + SALT_LENGTE + IV_LENGTE);
				data = cipher(Cipher.DECRYPT_MODE, password, salt, iv)
						.doFinal(data, start + SALT_LENGTE + IV_LENGTE, data.length - start - SALT_LENGTE - IV_LENGTE);
			}
			return StatusIO.gson().fromJson(new String(data, StandardCharsets.UTF_8), ToernooiStatus.class);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Kan toernooi niet importeren uit " + path, e);
			return null;
		}
	}

	/** Of het bestand met een wachtwoord is versleuteld; false als het niet gelezen kan worden. */
	public boolean isEncrypted(String path) {
		try {
			return isEncrypted(Files.readAllBytes(Paths.get(path)));
		} catch (Exception e) {
			return false;
		}
	}

	private static boolean isEncrypted(byte[] data) {
		return data.length > MAGIC.length + SALT_LENGTE + IV_LENGTE
				&& Arrays.equals(Arrays.copyOf(data, MAGIC.length), MAGIC);
	}

	private static Cipher cipher(int mode, String password, byte[] salt, byte[] iv) throws Exception {
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIES, 256);
		byte[] sleutel = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		spec.clearPassword();
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(sleutel, "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}
}
