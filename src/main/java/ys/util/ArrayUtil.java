/*
 * Joins strings with a separator, and a null array gives an empty string.
 */
package ys.util;

public class ArrayUtil {

	public static String join(String separator, String[] items) {
		return items == null ? "" : String.join(separator, items);
	}
}
