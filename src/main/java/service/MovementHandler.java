/*
 * Keeps the stock history in the movements table: init creates the table, record appends one row
 * per change, and the two loaders read rows back as StockMovement objects, newest first. Like the
 * other handlers, it prints and swallows SQL errors and calls Vault.save after each write.
 */
package service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import model.StockMovement;

public class MovementHandler {

    // A movement can outlive its product (the admin may delete the product), so use a LEFT JOIN and
    // COALESCE the now-missing name/unit instead of silently dropping the movement.
    private static final String SELECT =
            "SELECT m.created_at, COALESCE(p.name, '(deleted product)') AS name, "
                    + "COALESCE(p.unit, '') AS unit, m.type, m.change_amount, m.quantity_after, "
                    + "m.reason, m.username "
                    + "FROM movements m LEFT JOIN products p ON p.id = m.product_id ";

    public static void init() {
        // SQLite fills created_at in local time as "YYYY-MM-DD HH:MM:SS", which is the format
        // StockMovement.getShortDate slices.
        String sql = "CREATE TABLE IF NOT EXISTS movements ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "product_id INTEGER NOT NULL, "
                + "type TEXT NOT NULL, "
                + "change_amount REAL NOT NULL, "
                + "quantity_after REAL NOT NULL, "
                + "reason TEXT, "
                + "username TEXT NOT NULL, "
                + "created_at TEXT NOT NULL DEFAULT (datetime('now','localtime')))";
        try (Connection conn = Db.connect(); Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
        } catch (SQLException e) {
            System.out.println("Movement init error: " + e.getMessage());
        }
        Vault.save();
    }

    /**
     * change is the signed amount and quantityAfter the resulting level, both stored as given.
     * username is NOT NULL, so a null name makes the insert fail with only a printed error.
     */
    public static void record(int productId, String type, double change, double quantityAfter,
                              String reason, String username) {
        String sql = "INSERT INTO movements (product_id, type, change_amount, quantity_after, reason, username) VALUES (?, ?, ?, ?, ?, ?)";
        try (Connection conn = Db.connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, productId);
            ps.setString(2, type);
            ps.setDouble(3, change);
            ps.setDouble(4, quantityAfter);
            ps.setString(5, reason);
            ps.setString(6, username);
            ps.executeUpdate();
        } catch (SQLException e) {
            System.out.println("Record movement error: " + e.getMessage());
        }
        Vault.save();
    }

    // One product's history, newest first.
    public static List<StockMovement> loadForProduct(int productId) {
        // Ordered by id, which grows with each insert, so rows from the same second keep their
        // insertion order.
        return query(SELECT + "WHERE m.product_id = ? ORDER BY m.id DESC", productId);
    }

    // The latest movements across all products, newest first.
    public static List<StockMovement> recent(int limit) {
        return query(SELECT + "ORDER BY m.id DESC LIMIT ?", limit);
    }

    /**
     * SELECT ends with a space so that each suffix can be appended directly. The single
     * placeholder is the product id for loadForProduct and the row limit for recent. On an error,
     * the rows read so far are returned.
     */
    private static List<StockMovement> query(String sql, int param) {
        List<StockMovement> movements = new ArrayList<>();
        try (Connection conn = Db.connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, param);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    movements.add(new StockMovement(
                            rs.getString("created_at"),
                            rs.getString("name"),
                            rs.getString("unit"),
                            rs.getString("type"),
                            rs.getDouble("change_amount"),
                            rs.getDouble("quantity_after"),
                            rs.getString("reason"),
                            rs.getString("username")));
                }
            }
        } catch (SQLException e) {
            System.out.println("Load movements error: " + e.getMessage());
        }
        return movements;
    }

}
