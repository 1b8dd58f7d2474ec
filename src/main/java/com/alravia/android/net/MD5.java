/*
 * Returns the 16-byte MD5 digest of the string's bytes in the platform default charset, or null
 * for a null string.
 */
package com.alravia.android.net;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
	public static byte[] md5(String st) throws NoSuchAlgorithmException {
		MessageDigest messageDigest = null;
		byte[] digest = null;

		if (st == null) {
			digest = null;
		} else {
			messageDigest = MessageDigest.getInstance("MD5");

			digest = messageDigest.digest(st.getBytes());
		}

		return digest;
	}
}
