/*
 * Hashes a string with a MessageDigest whose algorithm name comes from StringDecoder and renders
 * the digest as text, two table entries per byte. md5 passes the fixed charsetName to
 * md5WithCharset, which encodes the string, digests the bytes and hands them to bytesToHex.
 * bytesToHex then has byteToHex split each byte into a high and a low four-bit index into
 * hexDigits.
 */
package cn.galnotia.draw.utils;

import java.security.MessageDigest;

import cn.galnotia.draw.StringDecoder;

public class Md5Utils {
	static final String charsetName = StringDecoder.decode("");

	public static String md5(String s) {
		return md5WithCharset(s, charsetName);
	}

	public static String md5WithCharset(String sSource, String charsetName) {
		try {
			sSource = new String(sSource);
			MessageDigest md = MessageDigest.getInstance(StringDecoder.decode(""));
			// A null or empty charset falls back to the platform default encoding of getBytes().
			if(charsetName == null || "".equals(charsetName)) {
				return bytesToHex(md.digest(sSource.getBytes()));
			}
			return bytesToHex(md.digest(sSource.getBytes(charsetName)));
		} catch (Exception e) {
			// Any failure, such as an unknown charset or algorithm, returns the input string
			// itself rather than a digest.
			return sSource;
		}
	}

	private static String bytesToHex(byte[] bytes) {
		StringBuffer md5str = new StringBuffer();
		// 把数组每一字节换成16进制连成md5字符串
		int digital;
		for (int i = 0; i < bytes.length; i++) {
			digital = bytes[i];
			md5str.append(byteToHex((byte) digital));
		}
		return md5str.toString();
	}

	private static final String[] hexDigits = {StringDecoder.decode(""), StringDecoder.decode(""),
			StringDecoder.decode(""), StringDecoder.decode(""),
			StringDecoder.decode(""), StringDecoder.decode(""),
			StringDecoder.decode(""), StringDecoder.decode(""),
			StringDecoder.decode(""), StringDecoder.decode(""),
			StringDecoder.decode(""), StringDecoder.decode(""),
			StringDecoder.decode(""), StringDecoder.decode(""),
			StringDecoder.decode(""), StringDecoder.decode("")};

	/**
	 * 把byte的高4位和低4位分别映射为对应字符
	 */
	private static String byteToHex(byte byte0) {
		// Java bytes are signed, so adding 256 maps -1 to 255. 255 then gives indices 15 and 15,
		// and 0x3A gives 3 and 10, always within the 16-entry table.
		int n = byte0;
		if (n < 0)
			n += 256;
		int d1 = n / 16;
		int d2 = n % 16;
		return hexDigits[d1] + hexDigits[d2];
	}
}
