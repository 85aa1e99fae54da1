/*
 * Returns the MD5 digest of the string's UTF-8 bytes as 32 lowercase hex chars.
 */
package com.briritra.app.logic;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	public static String enCode(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
			StringBuffer sb = new StringBuffer();
			for (byte b : digest) {
				// %02x pads each byte to two digits and prints negative bytes as unsigned, so 0x0a
				// gives "0a" and -1 gives "ff".
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
