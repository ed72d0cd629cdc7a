/*
 * Stores products in the products table and maps rows to Product objects and back. init creates or
 * upgrades the table, loadAll reads every row, and insert, update and delete each write one row by
 * id. Each method opens a connection through Db, prints and swallows SQL errors, and ends with
 * Vault.save, so the vault copy follows every change, even a failed one.
 */
package service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import model.Product;

public class DatabaseHandler {

    // Create the products table if needed. If the table exists from an older setup,
    // add each column one at a time (no-op on a fresh database).
    public static void init() {
        String createSql = "CREATE TABLE IF NOT EXISTS products ("
                + "id INTEGER PRIMARY KEY, "
                + "name TEXT NOT NULL, "
                + "category TEXT, "
                + "unit TEXT NOT NULL DEFAULT 'pcs', "
                + "price REAL NOT NULL, "
                + "quantity REAL NOT NULL, "
                + "min_stock REAL NOT NULL DEFAULT 10, "
                + "cost REAL NOT NULL DEFAULT 0)";

        try (Connection conn = Db.connect(); Statement stmt = conn.createStatement()) {
            stmt.execute(createSql);

            // A table made by an older setup may lack these columns. Adding them with the same
            // defaults as the CREATE gives old rows unit 'pcs', min_stock 10 and cost 0.
            addColumnIfMissing(conn, "products", "unit", "TEXT NOT NULL DEFAULT 'pcs'");
            addColumnIfMissing(conn, "products", "min_stock", "REAL NOT NULL DEFAULT 10");
            addColumnIfMissing(conn, "products", "cost", "REAL NOT NULL DEFAULT 0");

        } catch (SQLException e) {
            System.out.println("Database init error: " + e.getMessage());
        }
        Vault.save();
    }

    public static void addColumnIfMissing(Connection conn, String table, String column, String type) throws SQLException {
        boolean exists = false;
        try (Statement s = conn.createStatement();
             ResultSet rs = s.executeQuery("PRAGMA table_info(" + table + ")")) {
            while (rs.next()) {
                if (rs.getString("name").equalsIgnoreCase(column)) {
                    exists = true;
                }
            }
        }
        if (!exists) {
            try (Statement s = conn.createStatement()) {
                s.execute("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type);
            }
        }
    }

    // Read every product row from the database.
    public static List<Product> loadAll() {
        List<Product> products = new ArrayList<>();
        String sql = "SELECT id, name, category, unit, price, quantity, min_stock, cost FROM products ORDER BY id";
        try (Connection conn = Db.connect(); Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                // A null category becomes "". Cost is not a constructor argument, so it is set
                // afterwards.
                Product p = new Product(
                        rs.getInt("id"),
                        rs.getString("name"),
                        rs.getString("category") == null ? "" : rs.getString("category"),
                        rs.getString("unit"),
                        rs.getDouble("price"),
                        rs.getDouble("quantity"),
                        rs.getDouble("min_stock"));
                p.setCost(rs.getDouble("cost"));
                products.add(p);
            }
        } catch (SQLException e) {
            System.out.println("Load error: " + e.getMessage());
        }
        // On an SQL error the products read so far are returned, so an empty list can mean a
        // failure rather than no products.
        return products;
    }

    public static void insert(Product p) {
        String sql = "INSERT INTO products (id, name, category, unit, price, quantity, min_stock, cost) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection conn = Db.connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
            // A product id of 0 is sent as NULL, so SQLite gives the row the next free id; any
            // other id is kept, and a duplicate one breaks the primary key. That error is only
            // printed and no row is added.
            if (p.getId() == 0) ps.setNull(1, java.sql.Types.INTEGER); else ps.setInt(1, p.getId());
            ps.setString(2, p.getName());
            ps.setString(3, p.getCategory());
            ps.setString(4, p.getUnit());
            ps.setDouble(5, p.getPrice());
            ps.setDouble(6, p.getQuantity());
            ps.setDouble(7, p.getMinStock());
            ps.setDouble(8, p.getCost());
            ps.executeUpdate();
        } catch (SQLException e) {
            System.out.println("Insert error: " + e.getMessage());
        }
        Vault.save();
    }

    public static void update(Product p) {
        // Matches on id; an id with no row updates nothing and reports no error.
        String sql = "UPDATE products SET name = ?, category = ?, unit = ?, price = ?, quantity = ?, min_stock = ?, cost = ? WHERE id = ?";
        try (Connection conn = Db.connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, p.getName());
            ps.setString(2, p.getCategory());
            ps.setString(3, p.getUnit());
            ps.setDouble(4, p.getPrice());
            ps.setDouble(5, p.getQuantity());
            ps.setDouble(6, p.getMinStock());
            ps.setDouble(7, p.getCost());
            ps.setInt(8, p.getId());
            ps.executeUpdate();
        } catch (SQLException e) {
            System.out.println("Update error: " + e.getMessage());
        }
        Vault.save();
    }

    public static void delete(int id) {
        String sql = "DELETE FROM products WHERE id = ?";
        try (Connection conn = Db.connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, id);
            // Movements that point at the deleted id are kept, and MovementHandler lists them as
            // "(deleted product)".
            ps.executeUpdate();
        } catch (SQLException e) {
            System.out.println("Delete error: " + e.getMessage());
        }
        Vault.save();
    }

}
