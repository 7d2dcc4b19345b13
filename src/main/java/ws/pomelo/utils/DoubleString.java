/*
 * Holds two strings in an immutable Android Pair, returned by get.
 */
package ws.pomelo.utils;

import android.util.Pair;

public class DoubleString {
	private Pair<String, String> s;
	public DoubleString(String s1, String s2) {
		s = new Pair<String, String>(s1, s2);
	}
	public Pair<String,String> get() {
		return s;
	}
}
