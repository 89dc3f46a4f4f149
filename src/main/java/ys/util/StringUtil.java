/*
 * Static string helpers with no shared state apart from one precompiled pattern.
 */
package ys.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.regex.Pattern;

public class StringUtil {

	private static final Pattern CHS = Pattern.compile("[\u4e00-\u9fa5]");

	/**
	 * UTF-8字节的MD5，32位小写十六进制
	 */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff turns a signed byte into 0 to 255, so each one prints as two
				// hex digits: byte -1 gives "ff" and byte 5 gives "05".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static boolean isNullOrEmpty(String text) {
		return text == null || text.length() == 0;
	}

	/**
	 * 是否含有汉字
	 */
	public static boolean checkChs(String text) {
		// Matches code points U+4E00 to U+9FA5; one such character anywhere in the text makes this
		// true.
		return CHS.matcher(text).find();
	}

	/**
	 * 全角转半角
	 */
	public static String ToDBC(String text) {
		char[] c = text.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == '\u3000') {
				c[i] = ' ';
			} else if (c[i] > '\uff00' && c[i] < '\uff5f') {
				// Full-width forms U+FF01 to U+FF5E sit 65248 above ASCII U+0021 to U+007E; for
				// example U+FF21 (65313) minus 65248 gives 65, which is 'A'.
				c[i] = (char) (c[i] - 65248);
			}
		}
		return new String(c);
	}

	/**
	 * 半角转全角
	 */
	public static String ToSBC(String text) {
		char[] c = text.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == ' ') {
				c[i] = '\u3000';
			} else if (c[i] > ' ' && c[i] < '\u007f') {
				// The inverse of ToDBC on the same ranges; the ideographic space is handled
				// separately above.
				c[i] = (char) (c[i] + 65248);
			}
		}
		return new String(c);
	}

	/**
	 * 在地址后追加URL编码的参数
	 */
	public static String buildUrl(String baseUrl, Map<String, String> query) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder(baseUrl);
		// Example: base "a?x=1" with key "k" and value "v w" gives "a?x=1&k=v+w". An empty map
		// returns the base unchanged, and pairs follow the map's iteration order.
		char sep = baseUrl.indexOf('?') < 0 ? '?' : '&';
		for (Map.Entry<String, String> e : query.entrySet()) {
			sb.append(sep).append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(e.getValue(), "UTF-8"));
			sep = '&';
		}
		return sb.toString();
	}
}
