/*
 * Hashes a byte array with SHA-256 and returns the 32-byte result as 64 lower-case hex characters,
 * two per byte.
 */
package unnamed;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtil {

	/**
	 * The SHA-256 digest of the bytes as lower-case hex.
	 */
	public static String digest(byte[] bytes) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
				// %02x keeps the leading zero and treats the byte as unsigned, so 0x0a becomes
				// "0a" and -1 becomes "ff".
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
