/*
 * Rejects an edit to a text field unless the full text it would produce parses as an int within
 * the two bounds, taken in either order.
 */
package com.galnono.common;

import android.text.InputFilter;
import android.text.Spanned;

public class IntRangeInputFilter implements InputFilter {
	private int min, max;

	public IntRangeInputFilter(int min, int max) {
		this.min = min;
		this.max = max;
	}

	private boolean isInRange(int a, int b, int c) {
		// Bounds may come in either order: with a=10, b=1, c=5 the second branch checks 5 >= 1 and
		// 5 <= 10.
		return b > a ? c >= a && c <= b : c >= b && c <= a;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

		try {
			// Remove the string out of destination that is to be replaced
			String newVal = dest.toString().substring(0, dstart)
					+ dest.toString().substring(dend, dest.length());
			// Add the new string in
			newVal = newVal.substring(0, dstart) + source.toString()
					+ newVal.substring(dstart);
			int input = Integer.parseInt(newVal);
			if (isInRange(min, max, input))
				return null;
		} catch (NumberFormatException nfe) {
		}
		return "";
	}
}
