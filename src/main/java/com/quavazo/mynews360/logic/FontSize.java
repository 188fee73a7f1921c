/*
 * Lists three font sizes, each with an index equal to its ordinal and a size of 12, 16 or 20 sp.
 */
package com.quavazo.mynews360.logic;

public enum FontSize {

	SMALL(0), MEDIUM(1), LARGE(2); // IDX Values, used to switch between font sizes

	private int _thisValue;

	private FontSize (int value) {
		this._thisValue = value;
	}

	public int toInt() {
		return this._thisValue;
	}

	public static FontSize from (int idx) {
		// An index outside 0 to 2 throws ArrayIndexOutOfBoundsException.
		return FontSize.values()[idx];
	}

	public static FontSize fromSP(int spValue) {
		for (FontSize fs : FontSize.values()) {
			if (fs.toSp() == spValue) return fs;
		}

		// Any other sp value, such as 14, falls back to MEDIUM.
		return MEDIUM;
	}
	public int toSp() {
		switch(this) {
		case SMALL:
			return 12;
		case MEDIUM:
			return 16;
		case LARGE:
			return 20;
		default:
			return 14;
		}
	}

	@Override
	public String toString() {
		switch(this) {
		case SMALL:
			return "Small";
		case MEDIUM:
			return "Medium";
		case LARGE:
			return "Large";
		default:
			return "Medium";
		}
	}

}
