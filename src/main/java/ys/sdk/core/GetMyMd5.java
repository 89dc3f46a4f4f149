/*
 * Builds an MD5 signature over a parameter map. Keys are sorted, each pair is written as
 * key=value& with the value URL-encoded as UTF-8, a fixed suffix is appended, and StringUtil.md5
 * hashes the whole string. Both methods run the same steps, so they give the same digest for the
 * same map. On an encoding failure they return an empty string.
 */
package ys.sdk.core;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Map;

import ys.util.StringUtil;

/**
 * 
 * md5加密 
 */
public class GetMyMd5 {
	/**
	 * 生成md5
	 */
	public static String createMD5(Map<String, Object> params) {
		try {
			Object[] array = params.keySet().toArray();
			
			// Sorting makes the digest independent of map order; the keys must be mutually
			// comparable, for example all Strings, or sort throws ClassCastException.
			Arrays.sort(array);
			
			StringBuilder result = new StringBuilder();
			
			// 获取value值
			for (int i = 0; i < array.length; i++) {
				result.append(array[i]);
				result.append("=");
				result.append(params.get(array[i]));
				result.append("&");
			}
			
			result.toString();
			
			StringBuilder result_builder = new StringBuilder();
			
			for (int i = 0; i < array.length; i++) {
				result_builder.append(array[i]);
				result_builder.append("=");
				// When StringUtil.checkChs flags a value, or the value contains | or ~, its
				// encoded form is lower-cased, so "A|b" becomes "a%7cb". Other values keep
				// upper-case escapes. Every value must be non-null because toString is called on
				// it.
				if (StringUtil.checkChs(params.get(array[i]).toString())
						|| (params.get(array[i]).toString().contains("|"))|| (params.get(array[i]).toString().contains("~"))){
					result_builder.append(URLEncoder.encode(params.get(array[i]).toString(),
							"UTF-8").toLowerCase());
				} else {
					result_builder.append(URLEncoder.encode(params.get(array[i]).toString(),
							"UTF-8"));
				}
				result_builder.append("&");
			}
			
			// The suffix follows the trailing & of the last pair, so the hashed string ends like
			// b=2& followed by the suffix.
			result_builder.append("YOUR_SIGN_SALT");
			
			String md5str = result_builder.toString();
			
			String md5Value = StringUtil.md5(md5str);
			Log.v("md5", md5Value);
			
			return md5Value;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Reached only if UTF-8 encoding is reported unsupported; callers then get an empty
		// signature instead of an exception.
		return "";
	}
	
	/**
	 * 生成md5
	 */
	public static String createInnerpayMD5(Map<String, Object> params) {
		try {
			Object[] array = params.keySet().toArray();
			
			Arrays.sort(array);
			
			StringBuilder result = new StringBuilder();
			
			// 获取value值
			for (int i = 0; i < array.length; i++) {
				result.append(array[i]);
				result.append("=");
				result.append(params.get(array[i]));
				result.append("&");
			}
			
			result.toString();
			
			StringBuilder result_builder = new StringBuilder();
			
			for (int i = 0; i < array.length; i++) {
				result_builder.append(array[i]);
				result_builder.append("=");
				if (StringUtil.checkChs(params.get(array[i]).toString())
						|| (params.get(array[i]).toString().contains("|"))|| (params.get(array[i]).toString().contains("~"))){
					result_builder.append(URLEncoder.encode(params.get(array[i]).toString(),
							"UTF-8").toLowerCase());
				} else {
					result_builder.append(URLEncoder.encode(params.get(array[i]).toString(),
							"UTF-8"));
				}
				result_builder.append("&");
			}
			
			// The same fixed suffix as in createMD5, which keeps the two digests identical.
			result_builder.append("YOUR_SIGN_SALT");
			
			String md5str = result_builder.toString();
			
			String md5Value = StringUtil.md5(md5str);
			Log.v("md5", md5Value);
			
			return md5Value;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}
}
