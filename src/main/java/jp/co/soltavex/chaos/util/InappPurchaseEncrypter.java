package jp.co.soltavex.chaos.util;

import android.util.Base64;

import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of the cached purchase. Each encryption uses a fresh IV, left in iv for the
 * caller to store beside the ciphertext.
 */
public class InappPurchaseEncrypter {
	private static final String TAG = InappPurchaseEncrypter.class.getSimpleName();
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	/** IV of the last getAESEncodeString call. */
	public static byte[] iv;

	public static Key makeRandomKey() {
		try {
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(128, new SecureRandom());
			return generator.generateKey();
		} catch (Exception e) {
			Logger.e(TAG, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Returns the ciphertext in Base64 (URL_SAFE | NO_WRAP), or null on failure.
	 */
	public static String getAESEncodeString(String data, Key key) {
		try {
			byte[] newIv = new byte[16];
			new SecureRandom().nextBytes(newIv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(newIv));
			byte[] encrypted = cipher.doFinal(data.getBytes("UTF-8"));
			iv = newIv;
			return Base64.encodeToString(encrypted, Base64.URL_SAFE | Base64.NO_WRAP);
		} catch (Exception e) {
			Logger.e(TAG, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Returns the plain text, or null when the data does not decrypt with this key and IV.
	 */
	public static String getAESDecodeString(byte[] data, byte[] key, byte[] iv) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			return new String(cipher.doFinal(data), "UTF-8");
		} catch (Exception e) {
			Logger.e(TAG, e.getMessage(), e);
			return null;
		}
	}
}
