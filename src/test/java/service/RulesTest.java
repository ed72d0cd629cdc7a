/*
 * The rules the jobs rest on: password and username rules, reading typed quantities, and rounding
 * and showing money.
 */
package service;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import model.Money;
import model.SaleItem;
import model.Units;
import ui.Currencies;

class RulesTest {

    @Test
    void passwordRules() {
        assertEquals("Use at least 8 characters.", PasswordRules.check("ab1!", "maria"));
        // A null password gets the same message as a short one.
        assertEquals("Use at least 8 characters.", PasswordRules.check(null, "maria"));
        assertEquals("That password is too common. Choose something harder to guess.", PasswordRules.check("PassWord1", null));
        // The username is trimmed and matched without regard to case, so " maria " is found inside
        // "xMARIA-2024".
        assertEquals("The password should not contain your username.", PasswordRules.check("xMARIA-2024", " maria "));
        assertNull(PasswordRules.check("al-2024-al", "al"));                 // too short a name to forbid anything
        // Eight letters alone fail the mix rule; adding one digit passes, and a 21-character
        // phrase of letters and spaces passes without a digit.
        assertEquals("Mix letters with numbers or symbols, or use a longer phrase (14+ characters).",
                PasswordRules.check("abcdefgh", null));
        assertNull(PasswordRules.check("abcdefg1", null));
        assertNull(PasswordRules.check("correct horse battery", null));
    }

    @Test
    void usernameRules() {
        // The name is trimmed before its length is counted, so " ab " counts as 2 characters.
        assertEquals("The name must be at least 3 characters.", PasswordRules.checkUsername(" ab "));
        assertEquals("The name must be at least 3 characters.", PasswordRules.checkUsername(null));
        assertEquals("The name must be 32 characters or fewer.", PasswordRules.checkUsername("a".repeat(33)));
        // A space inside the name is refused, while the outer spaces of " mama_rose.2 " are
        // trimmed and it passes.
        assertEquals("Use only letters, numbers, dots, dashes and underscores.", PasswordRules.checkUsername("mama rose"));
        assertNull(PasswordRules.checkUsername(" mama_rose.2 "));
    }

    @Test
    void typedQuantitiesAreWholeDecimalOrFractions() {
        assertEquals(2, Units.parse(" 2 "));
        // A comma is read as the decimal point.
        assertEquals(1.5, Units.parse("1,5"));
        assertEquals(1.75, Units.parse("1 3/4"));
        // One third comes back rounded to three decimals; dividing by zero, words and an empty
        // string give NaN.
        assertEquals(0.333, Units.parse("1/3"));
        assertTrue(Double.isNaN(Units.parse("1/0")));
        assertTrue(Double.isNaN(Units.parse("two")));
        assertTrue(Double.isNaN(Units.parse("")));
        assertEquals("2.5", Units.fmt(2.5));
        // The remainder 0.0004 is dropped from the display, and the unit follows after a space.
        assertEquals("3 pcs", Units.fmt(3.0004, "pcs"));
        assertFalse(Units.allowsDecimals("pcs"));
        assertTrue(Units.allowsDecimals("kg"));
    }

    @Test
    void moneyRoundsAndShowsTheConfiguredDecimals() {
        // The code is trimmed and upper-cased, and 5 decimals are held to 3.
        Money.configure(" php ", 5);
        assertEquals("PHP", Money.currency());
        assertEquals(3, Money.decimals());
        Money.configure("UGX", Currencies.decimalsFor("ugx"));
        // With UGX at 0 decimals, 1234.5 rounds up to 1235 and is shown with a thousands
        // separator.
        assertEquals("1,235", Money.fmt(1234.5));
        assertEquals(1235, Money.round(1234.5));
        Money.configure("USD", Currencies.decimalsFor("USD"));
        // plain shows the configured 2 decimals with no separator.
        assertEquals("1234.50", Money.plain(1234.5));
        // 2.5 × 0.75 = 1.875, rounded to the two USD decimals gives 1.88.
        assertEquals(1.88, new SaleItem(1, "Beans", "kg", 2.5, 0.75).getLineTotal());
        assertEquals(3, Currencies.decimalsFor("KWD"));
        assertEquals(2, Currencies.decimalsFor("NOPE"));
        // A null code becomes an empty string and a negative count becomes 0.
        Money.configure(null, -1);
        assertEquals("", Money.currency());
        assertEquals(0, Money.decimals());
    }
}
