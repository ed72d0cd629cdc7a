package service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import model.Money;

/**
 * Shared settings store, saved through the {@link Vault}.
 *
 * <p>Each setting is a single string under a unique key, so new settings can be
 * added without changing the schema. The shop name is cached after loading.</p>
 */
public class SettingsHandler {

    /** Cached shop name. */
    private static String shopName = "My Shop";

    /** Returns the cached shop name. */
    public static String shopName() {
        return shopName;
    }

    /** Ensures the settings table exists and loads the cached values. Safe to call repeatedly. */
    public static void init() {
        // A settings table, to which new settings can be added any time.
        try (Connection conn = Db.connect();
             Statement stmt = conn.createStatement()) {
            stmt.execute("CREATE TABLE IF NOT EXISTS settings (" +
                    "key TEXT PRIMARY KEY," +
                    "value TEXT NOT NULL)");
        } catch (SQLException e) {
            System.out.println("Settings init error: " + e.getMessage());
        }
        load();
        Vault.save();
    }

    /** Loads the cached settings (shop name and the money format) from the settings table. */
    public static void load() {
        String name = get("shop_name", "My Shop");
        String currency = get("currency", "USD");
        int decimals = 2;
        try { decimals = Integer.parseInt(get("decimals", "2")); }
        catch (NumberFormatException ignored) { /* keep default */ }
        shopName = name;
        Money.configure(currency, decimals);
    }

    /** Saves the shop name and the money format, then refreshes the cache. */
    public static void save(String shopName, String currency, int decimals) {
        put("shop_name", shopName == null || shopName.trim().isEmpty() ? "My Shop" : shopName.trim());
        put("currency", currency == null ? "" : currency.trim().toUpperCase());
        put("decimals", String.valueOf(decimals));
        load();
        Vault.save();
    }

    private static String get(String key, String fallback) {
        try (Connection conn = Db.connect();
             PreparedStatement pstmt = conn.prepareStatement(
                     "SELECT value FROM settings WHERE key = ?")) {
            pstmt.setString(1, key);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) return rs.getString(1);
            }
        } catch (SQLException e) {
            System.out.println("Settings read error: " + e.getMessage());
        }
        return fallback;
    }

    private static void put(String key, String value) {
        try (Connection conn = Db.connect();
             PreparedStatement pstmt = conn.prepareStatement(
                     "INSERT INTO settings (key, value) VALUES (?, ?) " +
                     "ON CONFLICT(key) DO UPDATE SET value = excluded.value")) {
            pstmt.setString(1, key);
            pstmt.setString(2, value);
            pstmt.executeUpdate();
        } catch (SQLException e) {
            System.out.println("Settings write error: " + e.getMessage());
        }
    }

    /**
     * Reads a generic setting value.
     */
    public static String getSetting(String key, String fallback) {
        return get(key, fallback);
    }

    /**
     * Persists a generic setting value and saves the vault.
     */
    public static void setSetting(String key, String value) {
        put(key, value);
        Vault.save();
    }
}
