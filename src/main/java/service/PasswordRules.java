/*
 * Validates a proposed password and username against fixed rules. Each check returns the first
 * broken rule as a message for the user, or null when the value passes, so callers treat null as
 * acceptance.
 */
package service;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Password and username strength rules.
 */
public class PasswordRules {

    /** Passwords that are too common to be allowed. */
    private static final Set<String> COMMON = new HashSet<>(Arrays.asList(
            "password", "password1", "password123", "12345678", "123456789",
            "1234567890", "qwerty123", "qwertyuiop", "admin123", "admin1234",
            "iloveyou", "11111111", "00000000", "abc12345", "welcome1",
            "letmein1", "inventory", "inventory1", "changeme"
    ));

    /** @return the rule that is broken, or null when the password is strong enough */
    public static String check(String password, String username) {
        // A null password fails here with the length message, so the later steps can rely on a
        // non-null string of at least 8 characters.
        if (password == null || password.length() < 8) {
            return "Use at least 8 characters.";
        }
        String lower = password.toLowerCase();
        // The blocklist is all lower case, so comparing the lowered password also rejects
        // mixed-case variants such as PassWord1.
        if (COMMON.contains(lower)) {
            return "That password is too common. Choose something harder to guess.";
        }
        // Usernames shorter than 3 trimmed characters are skipped, so a name like "al" does not
        // forbid every password containing those letters; the match ignores case.
        if (username != null && username.trim().length() >= 3
                && lower.contains(username.trim().toLowerCase())) {
            return "The password should not contain your username.";
        }
        boolean letter = false;
        boolean digit = false;
        boolean other = false;
        // Every character lands in exactly one class; spaces and punctuation count as other.
        for (char c : password.toCharArray()) {
            if (Character.isLetter(c)) {
                letter = true;
            } else if (Character.isDigit(c)) {
                digit = true;
            } else {
                other = true;
            }
        }
        // Example: "abcdefgh" has one kind and 8 characters, so it fails; "abcdefg1" has two kinds
        // and passes; a 14-letter phrase passes with one kind.
        int kinds = (letter ? 1 : 0) + (digit ? 1 : 0) + (other ? 1 : 0);
        // Short passwords need variety; long ones are allowed to be a phrase.
        if (kinds < 2 && password.length() < 14) {
            return "Mix letters with numbers or symbols, or use a longer phrase (14+ characters).";
        }
        return null;
    }

    /** @return the rule that is broken, or null when the username is acceptable */
    public static String checkUsername(String username) {
        // Null counts as empty and outer spaces are ignored, so the length limits apply to the
        // trimmed name; the pattern then rejects any inner space.
        String name = username == null ? "" : username.trim();
        if (name.length() < 3) {
            return "The name must be at least 3 characters.";
        }
        if (name.length() > 32) {
            return "The name must be 32 characters or fewer.";
        }
        if (!name.matches("[A-Za-z0-9._-]+")) {
            return "Use only letters, numbers, dots, dashes and underscores.";
        }
        return null;
    }
}
