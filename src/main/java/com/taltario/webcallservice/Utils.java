/*
 * Joins any number of values into one string by appending the text of each value in order.
 */
package com.taltario.webcallservice;

public class Utils {
	public static String getString(Object ... args) {
		return getStringBuilder(args).toString();
	}

	public static StringBuilder getStringBuilder(Object ... args) {
		StringBuilder sb = new StringBuilder();

		for (Object arg : args) {
			sb.append(arg);
		}

		return sb;
	}
}
