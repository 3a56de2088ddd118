// Fixed-point arithmetic with 12 fraction bits.
public class Scale {
    // sin of 0..90 degrees, scaled by 4096
    private static final int[] sinTable = {
        0, 71, 142, 214, 285, 357, 428, 499, 570, 641, 
        711, 781, 851, 921, 990, 1060, 1128, 1197, 1265, 1333, 
        1400, 1468, 1534, 1600, 1665, 1730, 1795, 1859, 1922, 1985, 
        2048, 2109, 2170, 2230, 2290, 2349, 2407, 2464, 2521, 2577, 
        2632, 2686, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 
        3137, 3183, 3227, 3271, 3313, 3355, 3395, 3434, 3473, 3510, 
        3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823, 
        3849, 3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020, 
        4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090, 4093, 4095, 
        4096
    };

    /**
     * A private constructor so no instance is created; every member is static.
     */
    private Scale() {
    }

    /**
     * Multiplies by 4096, e.g. 3 becomes 12288.
     */
    public static int toFixed(int intValue) {
        return intValue << 12;
    }

    /**
     * The fraction is appended as decimal digits, so (3, 25) reads as "3.25" and gives 12288 +
     * 1024 = 13312.
     */
    public static int fromIntAndFraction(int intPart, int fractionPart) {
        StringBuffer numberBuffer = new StringBuffer();
        numberBuffer.append(intPart);
        numberBuffer.append('.');
        numberBuffer.append(fractionPart);

        return parseFixed(numberBuffer.toString(), 10);
    }

    /**
     * The fraction is padded or cut to four digits and scaled by 4096/10000. "1.5" gives fraction
     * "5000", then (5001 << 12) / 10000 = 2048, so the result is 4096 + 2048 = 6144.
     */
    public static int parseFixed(String fixedString, int radix) {
        int isNegative = 0;

        if (fixedString.charAt(0) == '-') {
            isNegative = 1;
        }

        // Without a '.', "-1" plus the 1 added below gives a fraction of 0.
        String fractionPart = "-1";
        int separatorIndex = fixedString.indexOf('.');
        int integerPartEnd = separatorIndex;

        if (separatorIndex >= 0) {
            fractionPart = fixedString.substring(separatorIndex + 1, fixedString.length());

            while (fractionPart.length() < 4) {
                fractionPart = fractionPart + "0";
            }

            if (fractionPart.length() > 4) {
                fractionPart = fractionPart.substring(0, 4);
            }
        } else {
            integerPartEnd = fixedString.length();
        }

        // A leading '-' is skipped here and applied to the whole result below, so "-1.5" gives
        // -6144.
        String integerPart = fixedString.substring(isNegative, integerPartEnd);
        int result = (Integer.parseInt(integerPart, radix) << 12) + ((((Integer.parseInt(fractionPart, radix) + 1) << 12) / 10000));

        if (isNegative == 1) {
            result = -result;
        }

        return result;
    }

    public static int roundToInt(int fixedValue) {
        // Adds half (2048) away from zero, so 6144 (1.5) rounds to 2 and -6144 to -2.
        int roundedValue = fixedValue >= 0 ? (fixedValue + 2048) : (fixedValue - 2048);

        // A shift floors, so a negative value is shifted as its magnitude.
        return roundedValue >= 0 ? roundedValue >> 12 : -(-roundedValue >> 12);
    }

    /**
     * Signs are removed and combined at the end; the numerator is shifted up by 12 before the
     * integer divide.
     */
    public static int divide(int numerator, int denominator) {
        int isNegative = 0;

        // 4096 is 1.0, so the numerator is returned unchanged.
        if (denominator == 4096) {
            return numerator;
        }

        // A whole-number divisor uses a plain integer divide: 6144 / (8192 >> 12) = 3072, that is
        // 1.5 / 2 = 0.75.
        if ((denominator & 0xFFF) == 0) {
            return numerator / (denominator >> 12);
        }

        if (numerator < 0) {
            numerator = -numerator;
            isNegative = 1;
        }

        if (denominator < 0) {
            denominator = -denominator;
            isNegative = (isNegative == 1) ? 0 : 1;
        }

        int shift = 0;

        // The shift grows with the numerator so numerator << (12 - shift) stays in int range; for
        // example, 413695 << 12 is still below 2^31.
        if (numerator > 413695) {
            shift = 3;
        }
        if (numerator > 4100095) {
            shift = 4;
        }
        if (numerator > 8257535) {
            shift = 6;
        }
        if (numerator > 32833535) {
            shift = 8;
        }
        if (numerator > 132120575) {
            shift = 10;
        }

        if (shift > 0) {
            // Before the shift, 2^shift is added to both numerator and denominator.
            int roundingOffset = (2 << (shift - 1));
            numerator += roundingOffset;
            denominator += roundingOffset;
        }

        // Unshifted example: 1.5 / 2.5 gives (6144 << 12) / 10240 = 2457, about 0.6.
        int result = (numerator << (12 - shift)) / (denominator >> shift);

        return (isNegative == 1) ? -result : result;
    }

    public static int multiply(int multiplicand, int multiplier) {
        int isNegative = 0;

        // If either operand is a whole number, only an integer multiply is needed: 8192 times 6144
        // gives 2 * 6144 = 12288 (3.0).
        if ((multiplicand & 0xFFF) == 0) {
            return (multiplicand >> 12) * multiplier;
        }

        if ((multiplier & 0xFFF) == 0) {
            return multiplicand * (multiplier >> 12);
        }

        if ((multiplicand < 0 && multiplier > 0) || (multiplicand > 0 && multiplier < 0)) {
            isNegative = 1;
        }

        if (multiplicand < 0) {
            multiplicand = -multiplicand;
        }

        if (multiplier < 0) {
            multiplier = -multiplier;
        }

        int shift = 0;

        // Large operands lose low bits through the shift so the partial products fit in int.
        if (multiplicand > 413695 || multiplier > 413695) {
            shift = 2;
        }
        if (multiplicand > 4100095 || multiplier > 4100095) {
            shift = 4;
        }
        if (multiplicand > 41025535 || multiplier > 41025535) {
            shift = 6;
        }

        if (shift > 0) {
            int roundingOffset = (2 << (shift - 1));
            multiplicand += roundingOffset;
            multiplier += roundingOffset;
        }

        // The sum is integer*integer, fraction*fraction and the two cross terms. For 1.5 × 2.5
        // that is 8192 + 1024 + 4096 + 2048 = 15360, which is 3.75.
        int result = ((multiplicand >> 12) * (multiplier >> 12) << 12)
                + (((multiplicand & 0xFFF) * (multiplier & 0xFFF) >> 12)
                + (((multiplicand & 0xFFFFF000) >> shift) * (((multiplier & 0xFFF) >> shift)) >> (12 - (shift << 1)))
                + (((multiplicand & 0xFFF) >> shift) * ((multiplier & 0xFFFFF000) >> shift) >> (12 - (shift << 1))));

        // Both operands are non-negative here, so a negative sum is returned as 0.
        if (result < 0) {
            return 0;
        }

        return isNegative == 1 ? -result : result;
    }
}
