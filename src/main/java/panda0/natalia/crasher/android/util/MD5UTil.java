/*
 * Hashes the string's UTF-8 bytes with MD5 into 32 lowercase hex characters, returning an empty
 * string if hashing fails.
 */
package panda0.natalia.crasher.android.util;

import java.security.MessageDigest;

import panda0.natalia.crasher.android.CrashExceptionHandler;

public class MD5UTil {
	public static String md5(String string) {
		String result = "";
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				// Bytes below 0x10 get a leading zero so that every byte yields two digits; for
				// example, 0x0a becomes "0a".
				if ((b & 0xFF) < 0x10)
					hex.append("0");
				hex.append(Integer.toHexString(b & 0xFF));
			}
			result = hex.toString();
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		}
		return result;
	}
}
