/*
 * Hashes a file's bytes with MD5 in 8 KB reads and turns the 16-byte digest into hex through
 * ByteConverter; any failure prints a stack trace and gives null.
 */
package com.miratra;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CCMD5 {

	/**
	 * The file's MD5 as 32 lowercase hex digits, or null when it can't be read.
	 */
	public static String getFileMD5(File file) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					digest.update(buffer, 0, n);
				}
			} finally {
				// Runs even when a read throws, so the file is closed before null is returned.
				in.close();
			}
			return ByteConverter.byteArrToHexString(digest.digest());
		} catch (IOException | NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
	}
}
