package com.renvalor.diamondgc.reporter;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Rounds the figures that the reports print.
 */
public class DataFormatter {

	private static final int DEFAULT_SCALE = 2;

	public static float decimalFormat(float value) {
		return decimalFormat(value, DEFAULT_SCALE);
	}

	/**
	 * The value rounded half up to the given number of decimals; NaN and infinity give 0.
	 */
	public static float decimalFormat(float value, int scale) {
		if (Float.isNaN(value) || Float.isInfinite(value)) {
			return 0;
		}
		return new BigDecimal(Float.toString(value)).setScale(scale, RoundingMode.HALF_UP).floatValue();
	}

	/**
	 * The value with at most two decimals and no trailing zeros, e.g. 2.5f gives "2.5" and 3f "3".
	 */
	public static String decimalFormatAsString(float value) {
		BigDecimal rounded = new BigDecimal(Float.toString(decimalFormat(value))).stripTrailingZeros();
		return rounded.scale() < 0 ? rounded.setScale(0).toPlainString() : rounded.toPlainString();
	}
}
