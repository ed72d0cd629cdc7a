/*
 * Holds the app-wide currency code and decimal count as static state. configure changes them, and
 * round, fmt and plain read them on every call, so a reconfigure applies to every later amount.
 */
package model;

import java.util.Locale;

// App-wide monetary settings: the currency code and the number of decimals used for rounding and display.
public class Money {

    private static String currency = "USD";   // Selected currency code.
    private static int decimals = 2;          // Selected display precision.

    /**
     * Trims and upper-cases the code, so " php " becomes "PHP"; a null or blank code becomes an
     * empty string. Decimals are clamped to 0..3, so 5 gives 3 and -1 gives 0.
     */
    public static void configure(String currencyCode, int decimalDigits) {
        currency = currencyCode != null && !currencyCode.trim().isEmpty() ? currencyCode.trim().toUpperCase(Locale.ROOT) : "";
        decimals = Math.max(0, Math.min(3, decimalDigits));
    }

    public static String currency()    { return currency; }    // "USD", "PHP", etc.
    public static int decimals()       { return decimals; }

    public static double round(double v) {                    // Round to the configured decimals.
        // With 2 decimals p is 100, so 3.14159 becomes 314.159, rounds to 314 and returns 3.14.
        double p = Math.pow(10, decimals);
        return Math.round(v * p) / p;
    }

    public static String fmt(double v) {                      // Display string with thousands separators, e.g. "1,234.50".
        return String.format(Locale.US, "%,." + decimals + "f", v);
    }

    /**
     * Units.parse turns the comma in "1,234.50" into a point and then fails, so editable fields
     * use this separator-free form.
     */
    public static String plain(double v) {                    // Fixed-decimals number WITHOUT separators — for text fields and round-trip parsing.
        return String.format(Locale.US, "%." + decimals + "f", v);
    }
}
