/*
 * Hashes the UTF-8 bytes of str with MD5 and writes each byte as two hex digits; any exception,
 * including null input, yields "".
 */
package cn.com.galvevio.mv.util;

import java.security.MessageDigest;

/**
 * MD5工具
 */
public class MD5 {
	/**
	 * 取得字符串的MD5值（32位小写十六进制）
	 */
	public static String EncoderByMD5(String str) {
		StringBuilder sb = new StringBuilder();
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
}
