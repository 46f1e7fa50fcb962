package com.renvalor.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * The enum Format used to store the constants 'b', 'kb', 'mb', 'gb' and 'tb', these enum constants
 * are used to format the heapSize into B, KB, MB, GB and TB respectively.
 */
public class BytesFormatterHack {

	/**
	 * Constant names are lowercase because toStringInputInBytes appends the constant itself as the
	 * unit suffix, e.g. "1.5kb".
	 */
	public enum Format {
		b,
		kb,
		mb,
		gb,
		tb;
		/**
		 * From string format.
		 *
		 * @param format the format
		 * @return the format
		 */
		public static Format fromString(String format) {
			// Returns null for input StringUtil.isValid rejects and for any unrecognised unit.
			// Matching ignores case, so "Mb" and "m" both give mb.
			if (!StringUtil.isValid(format)) {
				return null;
			}
			if (format.equalsIgnoreCase("B")) {
				return Format.b;
			}
			if (format.equalsIgnoreCase("K") || format.equalsIgnoreCase("KB")) {
				return Format.kb;
			}
			if (format.equalsIgnoreCase("M") || format.equalsIgnoreCase("MB")) {
				return Format.mb;
			}
			if (format.equalsIgnoreCase("G") || format.equalsIgnoreCase("GB")) {
				return Format.gb;
			}
			if (format.equalsIgnoreCase("T") || format.equalsIgnoreCase("TB")) {
				return Format.tb;
			}
			return null;
		}
	}

    /**
     * The constant NOT_AVAILABLE string used when the object size is 0 or unavailable.
     */
    public static final String NOT_AVAILABLE = "n/a";

    /**
     * Binary multiples: 1024^4, 1024^3, 1024^2 and 1024 bytes.
     */
    public static final double TB_DIVISOR = 1099511627776.0;
    public static final double GB_DIVISOR = 1073741824.0;
    public static final double MB_DIVISOR = 1048576.0;
    public static final double KB_DIVISOR = 1024.0;

    /**
     * To string string.
     *
     * @param objSizeInBytes the object size in bytes
     * @return the string
     */
    public static String toStringInputInBytes(long objSizeInBytes) {
        try {
            // Zero is shown as NOT_AVAILABLE rather than "0b". Any exception while formatting
            // gives the same result.
            if (objSizeInBytes == 0) {
                return NOT_AVAILABLE;
            }
            Format prefFormat = preferedFormatInputInBytes(objSizeInBytes);
            return toStringInputInBytes(objSizeInBytes, prefFormat);
        } catch (Exception e) {
            return NOT_AVAILABLE;
        }
    }

    /**
     * Preferred format in given heap size (in bytes).
     *
     * @param heapSizeInBytes the heap size in bytes
     * @return the format
     */
    public static Format preferedFormatInputInBytes(float heapSizeInBytes) {
        // Anything below 1024, including zero and negative sizes, stays in bytes. Otherwise the KB
        // value decides the unit, e.g. 1536 bytes -> 1.5 KB -> kb.
        if (heapSizeInBytes == 0) {
            return Format.b;
        } else if (heapSizeInBytes < 1024) {
            return Format.b;
        }
        float heapSizeInKB = heapSizeInBytes / 1024;
        return preferedFormat(heapSizeInKB);
    }

    /**
     * Preferred format in the given heap size (in KB).
     *
     * @param heapSizeInKB the heap size in KB
     * @return the format
     */
    public static Format preferedFormat(float heapSizeInKB) {
        // Each step divides by 1024 and picks the first unit whose value is below 1024. For
        // example, 2,097,152 KB is 2048 MB, then 2 GB, so gb.
        if (heapSizeInKB == 0) {
            return Format.kb;
        } else if (heapSizeInKB < 1024) {
            return Format.kb;
        }
        float heapSizeInMB = heapSizeInKB / 1024;
        if (heapSizeInMB < 1024) {
            return Format.mb;
        }

        float heapSizeInGB = heapSizeInMB / 1024;
        if (heapSizeInGB < 1024) {
            return Format.gb;
        }
        return Format.tb;
    }

    /**
     * To string input in bytes.
     *
     * @param heapSizeInBytes the heap size in bytes
     * @param format          the format
     * @return the string
     */
    public static String toStringInputInBytes(long heapSizeInBytes, Format format) {
        // At most two decimals, with DecimalFormat's default rounding and default-locale grouping.
        // For example, 1536 bytes with kb gives "1.5kb", and 1023 bytes with b gives "1,023b".
        float formatHeapSize = convertTo(heapSizeInBytes, Format.b, format);
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        return df.format(formatHeapSize) + format;
    }

    /**
     * Convert from the current format to the preferred format
     *
     * @param heapSize        the heap size
     * @param currentFormat   the current format
     * @param preferredFormat the preferred format
     * @return float
     */
    public static float convertTo(float heapSize, Format currentFormat, Format preferredFormat) {
        if (currentFormat == null || preferredFormat == null) {
            return heapSize;
        }
        // heapSize is always treated as bytes; currentFormat only takes part in the null check
        // above.
        double heapSizeInBytes = heapSize;
        switch (preferredFormat) {
            case tb:
                // The divisor is a power of two, so this division always terminates and never
                // needs a MathContext. The result is truncated, not rounded, so 1.999 TB becomes
                // 1.99.
                BigDecimal heapSizeInBD = new BigDecimal(heapSizeInBytes);
                BigDecimal result = heapSizeInBD.divide(new BigDecimal(TB_DIVISOR));
                result = result.setScale(2, RoundingMode.DOWN); //round to two decimal place.
                return result.floatValue();
            case gb:
                // These units are not rounded here; only the DecimalFormat in toStringInputInBytes
                // limits them to two decimals.
                return (float) heapSizeInBytes / ((float) GB_DIVISOR);
            case mb:
                return (float) heapSizeInBytes / ((float) MB_DIVISOR);
            case kb:
                return (float) heapSizeInBytes / ((float) KB_DIVISOR);
            case b:
                return (float) heapSizeInBytes;
            default:
                return 0;
        }
    }
}
