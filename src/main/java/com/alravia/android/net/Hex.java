/*
 * Renders bytes as lowercase hex, two digits each, so {10, -1} becomes "0aff".
 */
package com.alravia.android.net;

public class Hex {
    public static String toHexadecimal(byte[] b) {
		StringBuilder result = new StringBuilder();
		for (byte c : b) {
			String tmp = Integer.toHexString(c & 0xFF);
			if (tmp.length() < 2) {
				result.append("0");
			}
			result.append(tmp);
		}

		return result.toString();
	}
}
