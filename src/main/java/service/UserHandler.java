package service;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * User management on top of the {@link Vault}.
 *
 * <p>Each user has a role stored in the users table. Passwords are <em>not</em> hashed
 * here — each user has their own {@link Vault} slot, and the table only holds the
 * placeholder {@code 'vault'} in the password column.</p>
 *
 * <p>Usernames are normalized (trimmed + lower-cased) on every write and lookup,
 * so accounts can't end up doubled up over case or spacing.</p>
 */
public class UserHandler {

    /** Iteration count used by the legacy PBKDF2 hash check. */
    private static final int LEGACY_ITERATIONS = 120_000;

    /** Normalizes a username for storage and lookup: trimmed and lower-cased. */
    public static String norm(String username) {
        return username == null ? "" : username.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Ensures the users table exists, then saves the vault.
     */
    public static void init() {
        // The list of logins and roles (the slot holding each password lives in the vault).
        try (Connection conn = Db.connect();
             Statement stmt = conn.createStatement()) {
            stmt.execute("CREATE TABLE IF NOT EXISTS users (" +
                    "username TEXT PRIMARY KEY," +
                    "password_hash TEXT NOT NULL DEFAULT 'vault'," +
                    "role TEXT NOT NULL)");
        } catch (SQLException e) {
            System.out.println("User init error: " + e.getMessage());
        }
        Vault.save();
    }

    /** Returns the user's role, or null if there's no such user. */
    public static String roleOf(String username) {
        try (Connection conn = Db.connect()) {
            try (PreparedStatement pstmt = conn.prepareStatement(
                    "SELECT role FROM users WHERE username = ?")) {
                pstmt.setString(1, norm(username));
                try (ResultSet rs = pstmt.executeQuery()) {
                    return rs.next() ? rs.getString(1) : null;
                }
            }
        } catch (SQLException e) {
            System.out.println("Role lookup error: " + e.getMessage());
            return null;
        }
    }

    /** Creates a user and saves their password in their vault slot. Returns false if the username is taken. */
    public static boolean createUser(String username, String password, String role) {
        String key = norm(username);                               // stored/looked-up form
        try (Connection conn = Db.connect();                       // add to user list
             PreparedStatement pstmt = conn.prepareStatement(
                     "INSERT INTO users (username, password_hash, role) VALUES (?, 'vault', ?)")) {
            pstmt.setString(1, key);
            pstmt.setString(2, role);
            pstmt.executeUpdate();
        } catch (SQLException e) {
            return false;                                          // username already exists
        }
        try {
            Vault.setSlot(key, password.toCharArray());
            return true;
        } catch (IOException e) {
            deleteRow(key);                                         // roll back if the slot write failed
            return false;
        }
    }

    /** Replaces a user's slot under a new password after checking the current one. */
    public static boolean changePassword(String username, char[] current, char[] newPw) {
        String key = norm(username);
        if (!Vault.verify(key, current)) return false;  // current password didn't match
        try {
            Vault.setSlot(key, newPw);                    // replace the slot under the new password
            return true;
        } catch (IOException e) {
            return false;                                 // couldn't save
        }
    }

    /**
     * Sets a new password for a user account by replacing its vault slot,
     * without checking the current password.
     */
    public static boolean resetPassword(String targetUsername, char[] newPassword) {
        try {
            Vault.setSlot(norm(targetUsername), newPassword);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Ensures a login has a user-list row at the given role. A user who already
     * has an account is left alone (their existing role wins).
     */
    public static void ensureUser(String username, String role) {
        if (username == null || username.isEmpty()) return;
        try (Connection conn = Db.connect();
             PreparedStatement pstmt = conn.prepareStatement(
                     "INSERT OR IGNORE INTO users (username, password_hash, role) VALUES (?, 'vault', ?)")) {
            pstmt.setString(1, norm(username));
            pstmt.setString(2, role);
            pstmt.executeUpdate();
        } catch (SQLException e) {
            System.out.println("Ensure user error: " + e.getMessage());
        }
        Vault.save();
    }

    /** Lists all user accounts for the admin panel (read-only; returns name, role, credential state). */
    public static List<String[]> listUsers() {
        List<String[]> users = new ArrayList<>();
        try (Connection conn = Db.connect();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT username, role FROM users ORDER BY role, username")) {
            while (rs.next()) {
                String name = rs.getString("username");
                users.add(new String[]{
                        name, rs.getString("role"),
                        Vault.hasSlot(name) ? "Active" : "Needs a new password"});
            }
        } catch (SQLException e) {
            System.out.println("List users error: " + e.getMessage());
        }
        return users;
    }

    private static void deleteRow(String username) {
        try (Connection conn = Db.connect();
             PreparedStatement pstmt = conn.prepareStatement("DELETE FROM users WHERE username = ?")) {
            pstmt.setString(1, username);
            pstmt.executeUpdate();
        } catch (SQLException ignored) { /* best-effort rollback */ }
    }

    /**
     * Lower-cases usernames, marks every password column as 'vault', and saves the vault. A row whose
     * lower-cased name another row already holds is dropped, as every lookup would reach the other.
     */
    public static void finishMigration() {
        try (Connection conn = Db.connect();
             Statement stmt = conn.createStatement()) {
            stmt.execute("UPDATE OR IGNORE users SET username = lower(username), password_hash = 'vault'");
            stmt.execute("DELETE FROM users WHERE username <> lower(username)");
        } catch (SQLException e) {
            System.out.println("Migration error: " + e.getMessage());
        }
        Vault.save();
    }

    /**
     * Checks a login against an old database that kept salted PBKDF2 hashes.
     * Read-only: it returns the role on a match, or null otherwise, and never writes anything.
     */
    public static String verifyLegacy(File database, String username, char[] password) {
        try (Connection conn = DriverManager.getConnection(
                "jdbc:sqlite:" + database.getAbsolutePath());
             PreparedStatement pstmt = conn.prepareStatement(
                     "SELECT password_hash, role FROM users WHERE username = ? COLLATE NOCASE")) {
            pstmt.setString(1, username.trim());
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next() && verifyLegacyHash(password, rs.getString("password_hash"))) {
                    return rs.getString("role");
                }
            }
        } catch (SQLException e) {
            System.out.println("Legacy login error: " + e.getMessage());
        }
        return null;
    }

    /** Checks a password against a legacy "salt:hash" PBKDF2 value. */
    private static boolean verifyLegacyHash(char[] password, String stored) {
        try {
            String[] parts = stored.split(":");
            if (parts.length != 2) return false;
            byte[] salt = Base64.getDecoder().decode(parts[0]);
            byte[] expected = Base64.getDecoder().decode(parts[1]);
            PBEKeySpec spec = new PBEKeySpec(password, salt, LEGACY_ITERATIONS, 256);
            byte[] actual = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(spec).getEncoded();
            return MessageDigest.isEqual(expected, actual);
        } catch (Exception e) {
            return false;
        }
    }
}
