/*
 * Keeps an audit trail in the audit_log table of the vault's in-memory database. init creates the
 * table, log inserts one row per action, and recent reads rows back for display. SQL errors are
 * printed and swallowed, and every write is followed by Vault.save so the vault copy stays
 * current.
 */
package service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class AuditHandler {

    public static void init() {
        String sql = "CREATE TABLE IF NOT EXISTS audit_log ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "username TEXT NOT NULL, "
                + "action TEXT NOT NULL, "
                + "details TEXT, "
                + "created_at TEXT NOT NULL DEFAULT (datetime('now','localtime')))";
        try (Connection conn = Db.connect(); Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
        } catch (SQLException e) {
            System.out.println("Audit init error: " + e.getMessage());
        }
        Vault.save();
    }

    // Record an action for the signed-in user.
    public static void log(String action, String details) {
        // Takes the name from Session at call time. A null or empty name is recorded as "-".
        log(Session.username(), action, details);
    }

    public static void log(String username, String action, String details) {
        String sql = "INSERT INTO audit_log (username, action, details) VALUES (?, ?, ?)";
        try (Connection conn = Db.connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, (username == null || username.isEmpty()) ? "-" : username);
            ps.setString(2, action);
            ps.setString(3, details);
            ps.executeUpdate();
        } catch (SQLException e) {
            System.out.println("Audit error: " + e.getMessage());
        }
        Vault.save();    // every action persists immediately
    }

    // The latest audit rows, newest first.
    public static List<String[]> recent(int limit) {
        List<String[]> logs = new ArrayList<>();
        // Ordered by id rather than created_at, so rows inserted in the same second still come
        // back in insertion order.
        String sql = "SELECT created_at, username, action, details FROM audit_log ORDER BY id DESC LIMIT ?";
        try (Connection conn = Db.connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Each row is created_at, username, action and details, and a null details
                    // value becomes "". On an error, the rows read so far are returned.
                    logs.add(new String[]{
                            rs.getString(1), rs.getString(2), rs.getString(3),
                            rs.getString(4) == null ? "" : rs.getString(4)
                    });
                }
            }
        } catch (SQLException e) {
            System.out.println("Audit read error: " + e.getMessage());
        }
        return logs;
    }

}
