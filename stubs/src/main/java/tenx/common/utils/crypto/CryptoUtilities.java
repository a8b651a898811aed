// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.utils.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

import tenx.common.utils.config.AppConfig;

/**
 * Decrypts the secrets that users store in step JSON fields ending in ".xkcd": base64 text of
 * AES/ECB/PKCS5Padding, with the key (hex) from the setting common.crypto.key.
 */
public final class CryptoUtilities {
	public static final String KEY = "common.crypto.key";
	public static final String TRANSFORMATION = "common.crypto.transformation";

	private CryptoUtilities() {
	}

	public static Properties getCryptoProperties() {
		Properties p = new Properties();
		p.setProperty(KEY, AppConfig.getString(KEY));
		String transformation = AppConfig.getString(TRANSFORMATION);
		p.setProperty(TRANSFORMATION, transformation == null ? "AES/ECB/PKCS5Padding" : transformation);
		return p;
	}

	public static String decrypt(String base64Text, Properties cryptoProperties) {
		try {
			byte[] key = Hex.decodeHex(cryptoProperties.getProperty(KEY));
			Cipher cipher = Cipher.getInstance(cryptoProperties.getProperty(TRANSFORMATION));
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
			return new String(cipher.doFinal(Base64.getDecoder().decode(base64Text.trim())), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | DecoderException | IllegalArgumentException e) {
			throw new IllegalArgumentException("The encrypted value cannot be decrypted: " + e.getMessage(), e);
		}
	}
}
