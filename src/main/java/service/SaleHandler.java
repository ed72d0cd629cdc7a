/*
 * Creates the sale tables, records sales, lists recent sales with their profit, and renders text
 * receipts. completeSale is the only writer. It runs every insert and update on one connection
 * with auto-commit off and rolls back on the first SQLException. Vault.save follows schema setup
 * and each committed sale. listSales and receipt only read, and receipt recomputes its total from
 * the stored lines instead of the header total.
 */
package service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import model.Money;
import model.SaleItem;
import model.Units;

/**
 * Records sales. A sale is saved atomically: the sale header, every sale line,
 * the stock decrease and the stock-movement log are written in one database
 * transaction. The receipt is built from the saved rows, so printing an old
 * receipt always shows what was actually sold.
 */
public class SaleHandler {

    /** Create the sale tables if they do not exist yet. */
    public static void init() {
        // CREATE TABLE IF NOT EXISTS makes init safe to repeat; created_at defaults to local time,
        // which the report queries compare against date('now','localtime').
        try (Connection c = Db.connect();
             Statement st = c.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS sales ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "username TEXT NOT NULL, "
                    + "total REAL NOT NULL, "
                    + "created_at TEXT NOT NULL DEFAULT (datetime('now','localtime')))");
            st.execute("CREATE TABLE IF NOT EXISTS sale_items ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "sale_id INTEGER NOT NULL, "
                    + "product_id INTEGER NOT NULL, "
                    + "product_name TEXT NOT NULL, "
                    + "unit TEXT NOT NULL DEFAULT 'pcs', "
                    + "unit_price REAL NOT NULL, "
                    + "quantity REAL NOT NULL, "
                    + "unit_cost REAL NOT NULL DEFAULT 0)");
            // Upgrade old databases (no unit on lines, no cost on lines)
            DatabaseHandler.addColumnIfMissing(c, "sale_items", "unit", "TEXT NOT NULL DEFAULT 'pcs'");
            // Columns added with defaults give existing lines the unit "pcs" and cost 0, and the
            // reports treat cost 0 as unknown.
            DatabaseHandler.addColumnIfMissing(c, "sale_items", "unit_cost", "REAL NOT NULL DEFAULT 0");
        } catch (SQLException e) {
            System.out.println("Sale init error: " + e.getMessage());
        }
        // Vault.save runs even when the schema step failed.
        Vault.save();
    }

    /**
     * Complete a sale. Decreases stock for every line, refuses to go below
     * zero, and rolls back everything if any item is over-sold.
     *
     * @return the new sale id
     */
    public static int completeSale(String username, List<SaleItem> items) throws SQLException {
        // One connection carries every statement, so they all share the transaction.
        try (Connection c = Db.connect()) {
            c.setAutoCommit(false); // start one transaction: all or nothing
            try {
                // The header total is the sum of each item's getLineTotal, rounded once by
                // Money.round before it is stored.
                double total = 0;
                for (SaleItem item : items) {
                    total += item.getLineTotal();
                }

                // 1. Save the sale header and read its id
                try (PreparedStatement ps = c.prepareStatement(
                        "INSERT INTO sales (username, total) VALUES (?, ?)")) {
                    ps.setString(1, username);
                    ps.setDouble(2, Money.round(total));
                    ps.executeUpdate();
                }
                int saleId;
                // last_insert_rowid is tracked per connection, so it returns the id of the header
                // just inserted on c.
                try (Statement st = c.createStatement();
                     ResultSet rs = st.executeQuery("SELECT last_insert_rowid()")) {
                    rs.next();
                    saleId = rs.getInt(1);
                }

                // 2. Save every line and decrease stock in the same transaction
                for (SaleItem item : items) {
                    // The quantity is rounded once, and the same value goes into the stored line,
                    // the stock update and the movement, so all three agree.
                    double qty = Units.round(item.getQuantity());
                    try (PreparedStatement ps = c.prepareStatement(
                            "INSERT INTO sale_items (sale_id, product_id, product_name, unit, "
                                    + "unit_price, quantity, unit_cost) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
                        ps.setInt(1, saleId);
                        ps.setInt(2, item.getProductId());
                        ps.setString(3, item.getName());
                        ps.setString(4, item.getUnit());
                        ps.setDouble(5, item.getUnitPrice());
                        ps.setDouble(6, qty);
                        // The cost at sale time is stored on the line, so later cost changes do
                        // not alter past profit; 0 marks an unknown cost.
                        ps.setDouble(7, item.getUnitCost());
                        ps.executeUpdate();
                    }

                    // Reduce only if enough stock (the tiny tolerance
                    // absorbs floating-point noise from weighed quantities)
                    int updated;
                    // The check and the decrease happen in one statement. Example: stock 1.9999995
                    // and quantity 2 pass the 0.000001 tolerance, and ROUND then MAX(0, ...) leave
                    // 0 instead of a tiny negative.
                    try (PreparedStatement ps = c.prepareStatement(
                            "UPDATE products SET quantity = MAX(0, ROUND(quantity - ?, 3))"
                                    + " WHERE id = ? AND quantity >= ? - 0.000001")) {
                        ps.setDouble(1, qty);
                        ps.setInt(2, item.getProductId());
                        ps.setDouble(3, qty);
                        updated = ps.executeUpdate();
                    }
                    // Zero updated rows means the stock is short or the product id does not exist;
                    // both raise this exception, which the catch below turns into a rollback.
                    if (updated == 0) {
                        // Not enough stock. Roll back the whole sale.
                        throw new SQLException("Not enough stock for " + item.getName());
                    }

                    // Read the new stock level for the movements log
                    double after;
                    // Read inside the transaction, so it sees the decrease not yet committed.
                    try (PreparedStatement ps = c.prepareStatement(
                            "SELECT quantity FROM products WHERE id = ?")) {
                        ps.setInt(1, item.getProductId());
                        try (ResultSet rs = ps.executeQuery()) {
                            rs.next();
                            after = rs.getDouble(1);
                        }
                    }

                    // 3. Log the reduction like any other stock movement
                    try (PreparedStatement ps = c.prepareStatement(
                            "INSERT INTO movements (product_id, type, change_amount,"
                                    + " quantity_after, reason, username)"
                                    + " VALUES (?, 'SALE', ?, ?, ?, ?)")) {
                        ps.setInt(1, item.getProductId());
                        // A sale is logged as a negative change, which mostActive negates to get
                        // the quantity taken out.
                        ps.setDouble(2, -qty);
                        ps.setDouble(3, after);
                        ps.setString(4, "Sale #" + saleId);
                        ps.setString(5, username);
                        ps.executeUpdate();
                    }
                }

                // Commit comes only after every line succeeded, so Vault.save runs only for a
                // committed sale.
                c.commit();
                Vault.save();
                return saleId;
            } catch (SQLException e) {
                // Undoes the header and any lines already written, then rethrows so the caller can
                // report the message; the connection is closed afterwards by the outer try.
                c.rollback();
                throw e;
            }
        }
    }

    /**
     * Latest sales, newest first. Each row is
     * {id, createdAt, username, lineCount, total, profit, costlessLines}.
     */
    public static List<Object[]> listSales(int limit) {
        // Each row holds boxed values at fixed positions, so callers must cast by index.
        List<Object[]> rows = new ArrayList<>();
        // Subqueries compute, for each sale, its line count, the profit from lines with a known
        // cost and the number of lines without one; total comes from the stored header.
        String sql = "SELECT s.id, s.created_at, s.username, s.total,"
                + " (SELECT COUNT(*) FROM sale_items i WHERE i.sale_id = s.id) AS items,"
                + " (SELECT COALESCE(SUM(CASE WHEN i.unit_cost > 0"
                + " THEN i.quantity * (i.unit_price - i.unit_cost) ELSE 0 END), 0)"
                + "    FROM sale_items i WHERE i.sale_id = s.id) AS profit,"
                + " (SELECT COUNT(*) FROM sale_items i WHERE i.sale_id = s.id AND i.unit_cost <= 0) AS no_cost"
                + " FROM sales s ORDER BY s.id DESC LIMIT ?";
        try (Connection c = Db.connect();
             PreparedStatement ps = c.prepareStatement(sql)) {
            // limit caps the number of sales, not the number of lines.
            ps.setInt(1, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    rows.add(new Object[]{
                            rs.getInt("id"), rs.getString("created_at"),
                            rs.getString("username"), rs.getInt("items"),
                            rs.getDouble("total"), rs.getDouble("profit"),
                            rs.getInt("no_cost")});
                }
            }
        } catch (SQLException e) {
            // On error the rows gathered so far are returned, usually none.
            System.out.println("List sales error: " + e.getMessage());
        }
        return rows;
    }

    /**
     * Builds a 50-character-wide text receipt for a saved sale: shop name and
     * receipt number, date and cashier, one row per line (name cut at 16
     * characters, quantity with unit, stored unit price, line total), then the
     * total in the shop currency.
     */
    public static String receipt(int saleId) {
        StringBuilder sb = new StringBuilder();
        // The width matches the column layout: 16 + 1 + 9 + 1 + 10 + 1 + 12 = 50.
        String line = "-".repeat(50);
        try (Connection c = Db.connect()) {
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT username, total, created_at FROM sales WHERE id = ?")) {
                ps.setInt(1, saleId);
                try (ResultSet rs = ps.executeQuery()) {
                    // An unknown id gives a message string instead of a receipt, so callers cannot
                    // tell the two apart by type.
                    if (!rs.next()) {
                        return "Sale not found.";
                    }
                    sb.append(center(SettingsHandler.shopName().toUpperCase(), 50)).append('\n');
                    sb.append(center("Receipt #" + saleId, 50)).append('\n');
                    sb.append('\n');
                    sb.append("Date:    ").append(rs.getString("created_at")).append('\n');
                    sb.append("Cashier: ").append(rs.getString("username")).append('\n');
                    sb.append(line).append('\n');
                    sb.append(String.format("%-16s %9s %10s %12s%n", "Item", "Qty", "Price", "Total"));
                    sb.append(line).append('\n');
                }
            }

            double computed = 0;
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT product_name, unit, unit_price, quantity FROM sale_items"
                            + " WHERE sale_id = ? ORDER BY id")) {
                ps.setInt(1, saleId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String name = rs.getString("product_name");
                        // Names longer than 16 are cut to 15 characters plus a dot, keeping the
                        // column 16 wide.
                        if (name.length() > 16) {
                            name = name.substring(0, 15) + ".";
                        }
                        double qty = rs.getDouble("quantity");
                        double price = rs.getDouble("unit_price");
                        // Each line is rounded before it is added, so the printed total equals the
                        // sum of the printed line totals even if the header total differs; e.g.
                        // quantity 1.5 at price 4 gives a line total of 6.
                        double lineTotal = Money.round(price * qty);
                        computed += lineTotal;
                        sb.append(String.format("%-16s %9s %10s %12s%n",
                                name,
                                Units.fmt(qty) + " " + rs.getString("unit"),
                                Money.plain(price),
                                Money.plain(lineTotal)));
                    }
                }
            }

            sb.append(line).append('\n');
            // The parentheses are left out when no currency is set.
            String totalLabel = Money.currency().isEmpty()
                    ? "TOTAL" : "TOTAL (" + Money.currency() + ")";
            // 16 + 1 + 33 = 50, so the total ends at the right edge of the receipt.
            sb.append(String.format("%-16s %33s%n", totalLabel, Money.plain(computed)));
            sb.append('\n');
            sb.append(center("Thank you for your purchase!", 50)).append('\n');
        } catch (SQLException e) {
            // A database error comes back as text instead of being thrown.
            return "Could not read receipt: " + e.getMessage();
        }
        return sb.toString();
    }

    private static String center(String text, int width) {
        // Text at least as wide as the field is returned unchanged.
        if (text.length() >= width) {
            return text;
        }
        // Only left padding is added, and an odd remainder rounds down: 11 characters in 50 get 19
        // spaces.
        int pad = (width - text.length()) / 2;
        return " ".repeat(pad) + text;
    }
}
