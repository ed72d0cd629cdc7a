/*
 * Lists the allowed unit labels and marks the count units that need whole quantities. It also
 * rounds quantities to three decimals, turns quantities into text, and turns typed text back into
 * numbers. Money formatting is delegated to Money so that the currency settings live in one place.
 */
package model;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

// The set of measurement units a product can use, and how to format a quantity in a unit. Quantities
// are stored as plain numbers; the unit is a separate label.
public class Units {

    public static final String[] ALL = {
            "pcs", "kg", "g", "L", "ml", "m", "cm", "box", "pack", "dozen"
    };

    /**
     * Labels are compared exactly, so a unit that is not listed here, or is written in another
     * case, counts as allowing decimals.
     */
    private static final Set<String> WHOLE = new HashSet<>(Arrays.asList("pcs", "box", "pack", "dozen"));

    // Whole-count units require whole quantities.
    public static boolean allowsDecimals(String unit) {
        return !WHOLE.contains(unit);
    }

    public static double round(double v) {
        // Three decimals: 0.12345 becomes 123.45, rounds to 123 and returns 0.123.
        return Math.round(v * 1000.0) / 1000.0;
    }

    // Format a number without a trailing ".000" (3 -> "3", 0.5 -> "0.5", 2.125 -> "2.125").
    public static String fmt(double v) {
        double r = round(v);
        // Whole values print without a point through the long cast. Otherwise 2.5 prints as
        // "2.500" and the trailing zeros are stripped to give "2.5".
        if (r == Math.rint(r)) return String.valueOf((long) r);
        String s = String.format(Locale.US, "%.3f", r);
        s = s.replaceAll("0+$", "");
        if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        return s;
    }

    // Format a quantity with its unit ("0.5 kg", "3 pcs").
    public static String fmt(double v, String unit) {
        return fmt(v) + " " + unit;
    }

    // Format a money amount using the app-wide Money settings ("1,234.50").
    public static String money(double v) {
        return Money.fmt(v);
    }

    // Parse what the admin may type: "2" (whole), "0.5" / "1,5" (decimal), or "1 3/4", "1/2"
    // (fractions and mixed numbers). Returns NaN for empty/invalid input.
    public static double parse(String raw) {
        if (raw == null) return Double.NaN;
        String s = raw.trim().replace(',', '.');
        if (s.isEmpty()) return Double.NaN;
        try {
            // For "1 3/4", the text before the first space is the whole part 1 and "3/4" gives
            // 0.75, so the result is 1.75. A zero denominator returns NaN rather than infinity.
            if (s.contains("/")) {
                double whole = 0;
                String frac = s;
                int sp = s.indexOf(' ');
                if (sp > 0) {
                    whole = Double.parseDouble(s.substring(0, sp));
                    frac = s.substring(sp + 1).trim();
                }
                String[] parts = frac.split("/");
                if (parts.length != 2) return Double.NaN;
                double den = Double.parseDouble(parts[1].trim());
                if (den == 0) return Double.NaN;
                return round(whole + Double.parseDouble(parts[0].trim()) / den);
            }
            return round(Double.parseDouble(s));
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

}
