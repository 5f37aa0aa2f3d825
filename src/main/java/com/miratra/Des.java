package com.miratra;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES (ECB, PKCS5 padding) under a text key of at least 8 bytes; the cipher text is kept as hex
 * so that it can be written as text.
 */
public class Des {

	public static String enCrypto(String text, String key) throws InvalidKeyException,
			InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException,
			BadPaddingException {
		byte[] data = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8));
		return ByteConverter.byteArrToHexString(data);
	}

	public static String deCrypto(String text, String key) throws InvalidKeyException,
			InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException,
			BadPaddingException {
		byte[] data = cipher(Cipher.DECRYPT_MODE, key).doFinal(ByteConverter.hexStringToByte(text));
		return new String(data, StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, String key) throws InvalidKeyException,
			InvalidKeySpecException, NoSuchPaddingException {
		try {
			DESKeySpec spec = new DESKeySpec(key.getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(spec));
			return cipher;
		} catch (InvalidKeyException | InvalidKeySpecException | NoSuchPaddingException e) {
			throw e;
		} catch (GeneralSecurityException e) {
			// DES is part of every Java and Android runtime.
			throw new IllegalStateException(e);
		}
	}
}
