/*
 * Compares two ints, returning -1, 0 or 1 by order.
 */
package ys.util;

public class IntUtil {
	
	public static int compare(int valA, int valB) {
		return (valA == valB) ? 0 
				: ((valA > valB) ? 1 : -1) ;
	}
	
}
