/*
 * The currency choices of the setup and settings screens, taken from java.util.Currency: every ISO
 * code it knows, sorted, the code setup starts on, and the usual number of decimals of a code.
 */
package ui;

import java.util.Currency;

public class Currencies {

    public static String[] codes() {
        return Currency.getAvailableCurrencies().stream()
                .map(Currency::getCurrencyCode).sorted().toArray(String[]::new);
    }

    public static String defaultCode() {
        return "USD";
    }

    // UGX 0, USD 2, KWD 3. A code Currency does not know, or one without decimals of its own, gets 2.
    public static int decimalsFor(String code) {
        try {
            int digits = Currency.getInstance(code.trim().toUpperCase()).getDefaultFractionDigits();
            return digits < 0 ? 2 : digits;
        } catch (IllegalArgumentException | NullPointerException e) {
            return 2;
        }
    }
}
