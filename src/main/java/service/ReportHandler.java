/*
 * Turns product lists and the sales, sale_items and movements tables into totals, ranked rows and
 * chart series, and writes CSV exports. Methods that take a product list work only in memory; the
 * rest open their own connection through Db.connect and close it before returning. Report queries
 * that fail print the error and give empty or zero results, while exports wrap it in IOException
 * so the caller sees the failure. All exports share openCsv and csv, so every file gets the same
 * encoding and quoting.
 */
package service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import model.Money;
import model.Product;
import model.Units;

/**
 * Stock valuation, stock alerts, sales summaries, sales movement and CSV
 * exports.
 */
public class ReportHandler {

    /** Total value of the remaining stock. */
    public static double totalStockValue(List<Product> products) {
        // Adds each product's own stock value; an empty list gives 0.
        double total = 0;
        for (Product product : products) {
            total += product.getStockValue();
        }
        return total;
    }

    /** Products that the owner should look at: low or out of stock. */
    public static List<Product> lowStock(List<Product> products) {
        // A product is kept if either flag is set, so one that is both low and out appears once.
        List<Product> result = new ArrayList<>();
        for (Product product : products) {
            if (product.isLow() || product.isOut()) {
                result.add(product);
            }
        }
        // Ordered by stock ratio, smallest first, so the products furthest below their alert level
        // lead the list; products with no positive alert level get ratio 0 and sort to the front.
        result.sort(Comparator.comparingDouble(ReportHandler::stockRatio));
        return result;
    }

    /**
     * Returns 0 instead of dividing when the alert level is zero or negative.
     */
    private static double stockRatio(Product product) {
        return product.getMinStock() > 0 ? product.getQuantity() / product.getMinStock() : 0;
    }

    /**
     * Counts only products flagged as out of stock; low-stock products are not counted.
     */
    public static int outOfStock(List<Product> products) {
        int count = 0;
        for (Product product : products) {
            if (product.isOut()) {
                count++;
            }
        }
        return count;
    }

    /** Stock value grouped by category, biggest first (drives the category chart). */
    public static Map<String, Double> stockValueByCategory(List<Product> products) {
        Map<String, Double> byCategory = new HashMap<>();
        for (Product product : products) {
            // Null, empty and blank categories share the "Uncategorized" bucket, and names are
            // trimmed so " Tools" and "Tools" merge.
            String category = product.getCategory() == null || product.getCategory().trim().isEmpty()
                    ? "Uncategorized" : product.getCategory().trim();
            // merge adds this product's value to any running total already held for the category.
            byCategory.merge(category, product.getStockValue(), Double::sum);
        }
        List<Map.Entry<String, Double>> entries = new ArrayList<>(byCategory.entrySet());
        // The comparator takes b before a, which sorts by value from largest to smallest.
        entries.sort((a, b) -> Double.compare(b.getValue(), a.getValue()));
        // A LinkedHashMap keeps the sorted order when iterated, which the HashMap above would
        // lose.
        Map<String, Double> ordered = new LinkedHashMap<>();
        for (Map.Entry<String, Double> entry : entries) {
            ordered.put(entry.getKey(), entry.getValue());
        }
        return ordered;
    }

    /** Money sold per day over the last $days days (drives the sales chart). */
    public static Map<String, Double> salesLastDays(int days) {
        // Pre-fills one zero entry per day, oldest first, so days without sales still appear and
        // the map is in date order; for days = 7 the keys run from today minus 6 up to today.
        Map<String, Double> byDay = new LinkedHashMap<>();
        LocalDate today = LocalDate.now();
        for (int i = days - 1; i >= 0; i--) {
            byDay.put(today.minusDays(i).toString(), 0.0);
        }
        // Rows are grouped by the date part of created_at, so all sales of one calendar day add up
        // to one total.
        String sql = "SELECT date(created_at) AS d, SUM(total) AS t FROM sales"
                + " WHERE date(created_at) >= date('now', 'localtime', ?) GROUP BY d";
        try (Connection c = Db.connect();
             PreparedStatement ps = c.prepareStatement(sql)) {
            // The modifier reaches back days - 1 days so the window includes today: days = 7 sends
            // "-6 days", matching the seven prefilled keys.
            ps.setString(1, "-" + (days - 1) + " days");
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Dates that are not prefilled keys are ignored, so the map never grows past
                    // days entries.
                    if (byDay.containsKey(rs.getString("d"))) {
                        byDay.put(rs.getString("d"), rs.getDouble("t"));
                    }
                }
            }
        } catch (SQLException e) {
            // On failure the chart still receives the zero-filled days.
            System.out.println("Sales chart error: " + e.getMessage());
        }
        // Shorten the keys for the chart labels (2026-07-01 -> Wed 1).
        DateTimeFormatter label = DateTimeFormatter.ofPattern("EEE d", Locale.ENGLISH);
        // Each ISO date key is parsed back and relabelled as a short weekday plus day of month;
        // the formatter is fixed to English so labels do not follow the system locale.
        Map<String, Double> ordered = new LinkedHashMap<>();
        for (Map.Entry<String, Double> entry : byDay.entrySet()) {
            ordered.put(LocalDate.parse(entry.getKey()).format(label), entry.getValue());
        }
        return ordered;
    }

    // ---- Sales summary --------------------------------------

    /** Sales of the current day: returns {totalMoney, numberOfSales}. */
    public static double[] salesToday() {
        // COALESCE turns the NULL sum of a day without sales into 0, and COUNT(*) is already 0, so
        // the single row always holds numbers.
        String sql = "SELECT COALESCE(SUM(total), 0), COUNT(*) FROM sales"
                + " WHERE date(created_at) = date('now', 'localtime')";
        try (Connection c = Db.connect();
             Statement st = c.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            if (rs.next()) {
                // The sale count sits in slot 1 as a double because one array carries both values.
                return new double[]{rs.getDouble(1), rs.getInt(2)};
            }
        } catch (SQLException e) {
            System.out.println("Sales report error: " + e.getMessage());
        }
        // Returned when the query fails.
        return new double[]{0, 0};
    }

    /**
     * Fastest-moving products over the last $days days, ranked by quantity
     * taken out. Each row is {name, moves, quantityOut}.
     */
    public static List<String[]> mostActive(int days, int topN) {
        List<String[]> rows = new ArrayList<>();
        // OUT and SALE are the movement types that reduce stock; IN movements
        // count as moves only. The LEFT JOIN keeps the history of products
        // that no longer exist.
        String sql = "SELECT COALESCE(p.name, '(deleted product)') AS name,"
                + " COALESCE(p.unit, '') AS unit, COUNT(*) AS moves,"
                + " SUM(CASE WHEN m.type IN ('OUT', 'SALE') THEN -m.change_amount"
                + " ELSE 0 END) AS qty_out"
                + " FROM movements m LEFT JOIN products p ON p.id = m.product_id"
                + " WHERE m.type IN ('IN', 'OUT', 'SALE')"
                + " AND m.created_at >= datetime('now', 'localtime', ?)"
                + " GROUP BY m.product_id ORDER BY qty_out DESC, moves DESC LIMIT ?";
        try (Connection c = Db.connect();
             PreparedStatement ps = c.prepareStatement(sql)) {
            // Unlike salesLastDays, this window is a rolling offset of days times 24 hours back
            // from the current time, not whole calendar days.
            ps.setString(1, "-" + days + " days");
            // topN caps the result through LIMIT; ties on quantity out are broken by the number of
            // moves.
            ps.setInt(2, topN);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // moves also counts IN movements, while qty_out negates the stored changes of
                    // OUT and SALE rows; completeSale stores a sale as a negative change, so a
                    // sale of 3 adds 3 to qty_out.
                    rows.add(new String[]{
                            rs.getString("name"), String.valueOf(rs.getInt("moves")),
                            Units.fmt(rs.getDouble("qty_out"), rs.getString("unit"))});
                }
            }
        } catch (SQLException e) {
            System.out.println("Report error: " + e.getMessage());
        }
        return rows;
    }

    // ---- Profit ----------------------------------------------

    /**
     * Profit over a period. Returns {revenue, cost, profit, costlessLines}.
     * Sold lines without a known cost are left out of cost and profit and
     * counted in costlessLines.
     */
    private static double[] profit(String condition, String param) {
        // Every column is wrapped in COALESCE so a period without lines returns zeros instead of
        // NULL. Example: 2 units at price 5 with cost 3 plus 1 unit at price 4 with no cost give
        // revenue 14, cost 6, profit 4 and costlessLines 1.
        String sql = "SELECT COALESCE(SUM(i.quantity * i.unit_price), 0),"
                + " COALESCE(SUM(CASE WHEN i.unit_cost > 0"
                + " THEN i.quantity * i.unit_cost ELSE 0 END), 0),"
                + " COALESCE(SUM(CASE WHEN i.unit_cost > 0"
                + " THEN i.quantity * (i.unit_price - i.unit_cost)"
                + " ELSE 0 END), 0),"
                + " COALESCE(SUM(CASE WHEN i.unit_cost <= 0 THEN 1 ELSE 0 END), 0)"
                + " FROM sale_items i JOIN sales s ON s.id = i.sale_id WHERE " + condition;
        try (Connection c = Db.connect();
             PreparedStatement ps = c.prepareStatement(sql)) {
            // condition must hold exactly one placeholder when param is set and none when it is
            // null, as profitToday and profitLastDays pass.
            if (param != null) {
                ps.setString(1, param);
            }
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // costlessLines is read as an int but stored in the double array with the
                    // money figures.
                    return new double[]{rs.getDouble(1), rs.getDouble(2),
                            rs.getDouble(3), rs.getInt(4)};
                }
            }
        } catch (SQLException e) {
            System.out.println("Profit report error: " + e.getMessage());
        }
        return new double[]{0, 0, 0, 0};
    }

    /** Profit of the current day. */
    public static double[] profitToday() {
        // Matches by calendar date in local time, so it covers everything since midnight.
        return profit("date(s.created_at) = date('now', 'localtime')", null);
    }

    /** Profit over the last $days days. */
    public static double[] profitLastDays(int days) {
        // A rolling window: days = 7 passes "-7 days", counted back from the current time.
        return profit("s.created_at >= datetime('now', 'localtime', ?)", "-" + days + " days");
    }

    /** Profit per product over the period: {name, qty, revenue, profit, margin}. */
    public static List<String[]> profitByProduct(int days, int topN) {
        List<String[]> rows = new ArrayList<>();
        // revenue_known adds revenue only from lines with a cost, so the margin compares profit
        // with the revenue it was earned on. Lines group by product_id, and name and unit come
        // from the stored sale lines, so products removed since still show.
        String sql = "SELECT i.product_name, i.unit, SUM(i.quantity) AS qty,"
                + " SUM(i.quantity * i.unit_price) AS revenue,"
                + " SUM(CASE WHEN i.unit_cost > 0"
                + " THEN i.quantity * (i.unit_price - i.unit_cost) ELSE 0 END) AS profit,"
                + " SUM(CASE WHEN i.unit_cost > 0"
                + " THEN i.quantity * i.unit_price ELSE 0 END) AS revenue_known"
                + " FROM sale_items i JOIN sales s ON s.id = i.sale_id"
                + " WHERE s.created_at >= datetime('now', 'localtime', ?)"
                + " GROUP BY i.product_id ORDER BY profit DESC, revenue DESC LIMIT ?";
        try (Connection c = Db.connect();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, "-" + days + " days");
            ps.setInt(2, topN);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    double revenueKnown = rs.getDouble("revenue_known");
                    // Zero known revenue means no line with a cost added any revenue, so profit
                    // and margin show "-" instead of a figure that leaves out cost or a division
                    // by zero.
                    boolean hasCost = revenueKnown > 0;
                    // Example margin: profit 30 over known revenue 120 prints "25%"; Locale.US
                    // keeps the number form fixed.
                    rows.add(new String[]{
                            rs.getString("product_name"),
                            Units.fmt(rs.getDouble("qty"), rs.getString("unit")),
                            Money.fmt(rs.getDouble("revenue")),
                            hasCost ? Money.fmt(rs.getDouble("profit")) : "-",
                            hasCost ? String.format(Locale.US, "%.0f%%",
                            100.0 * rs.getDouble("profit") / revenueKnown) : "-"});
                }
            }
        } catch (SQLException e) {
            System.out.println("Profit by product error: " + e.getMessage());
        }
        return rows;
    }

    // ---- Exports ----------------------------------------------

    /** Export all products to CSV. */
    public static void exportProducts(File file, List<Product> products) throws IOException {
        // openCsv writes the BOM first; try-with-resources flushes and closes the file even if a
        // row throws.
        try (PrintWriter out = openCsv(file)) {
            out.println("ID,Name,Category,Unit,Price per unit,Cost per unit,Quantity,Low-stock alert,Stock Value");
            for (Product p : products) {
                // Text fields are quoted through csv so commas or quotes in names keep the columns
                // aligned; the id and the numbers are written unquoted.
                out.println(p.getId() + "," + csv(p.getName()) + "," + csv(p.getCategory()) + ","
                        + csv(p.getUnit()) + "," + Money.plain(p.getPrice()) + ","
                        + Money.plain(p.getCost()) + "," + Units.fmt(p.getQuantity()) + ","
                        + Units.fmt(p.getMinStock()) + "," + Money.plain(p.getStockValue()));
            }
        }
    }

    /** Export the stock movements log to CSV. */
    public static void exportMovements(File file) throws IOException {
        // The LEFT JOIN keeps movements whose product row is gone, naming them "(deleted product)"
        // with an empty unit; the newest movements come first by id.
        String sql = "SELECT m.created_at, m.product_id, COALESCE(p.name, '(deleted product)') AS name,"
                + " COALESCE(p.unit, '') AS unit, m.type, m.change_amount, m.quantity_after, m.reason, m.username"
                + " FROM movements m LEFT JOIN products p ON p.id = m.product_id ORDER BY m.id DESC";
        // The file is created before the connection opens, so it exists even if the query then
        // fails; the resources close in reverse order.
        try (PrintWriter out = openCsv(file);
             Connection c = Db.connect();
             Statement st = c.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            out.println("Date,Product ID,Product,Unit,Type,Change,Stock After,Reason,User");
            while (rs.next()) {
                // product_id is written as a bare int; reason and username are quoted and become
                // empty fields when NULL.
                out.println(csv(rs.getString("created_at")) + "," + rs.getInt("product_id") + ","
                        + csv(rs.getString("name")) + "," + csv(rs.getString("unit")) + ","
                        + csv(rs.getString("type")) + "," + Units.fmt(rs.getDouble("change_amount")) + ","
                        + Units.fmt(rs.getDouble("quantity_after")) + "," + csv(rs.getString("reason")) + ","
                        + csv(rs.getString("username")));
            }
        } catch (SQLException e) {
            // Wrapping keeps the SQLException as the cause while matching the method's IOException
            // signature.
            throw new IOException("Database error: " + e.getMessage(), e);
        }
    }

    /** Export all sales (one row per line) to CSV. */
    public static void exportSales(File file) throws IOException {
        // Line totals and profits are rounded in SQL to Money.decimals() places; line_profit is
        // NULL for lines without a known cost. Sales come newest first, and each sale's lines stay
        // in entry order.
        String sql = "SELECT s.created_at, s.id, s.username, i.product_name, i.unit, i.quantity,"
                + " i.unit_price, i.unit_cost, ROUND(i.quantity * i.unit_price, " + Money.decimals()
                + ") AS line_total,"
                + " CASE WHEN i.unit_cost > 0 THEN ROUND(i.quantity * (i.unit_price - i.unit_cost), "
                + Money.decimals() + ") ELSE NULL END AS line_profit"
                + " FROM sales s JOIN sale_items i ON i.sale_id = s.id ORDER BY s.id DESC, i.id";
        try (PrintWriter out = openCsv(file);
             Connection c = Db.connect();
             Statement st = c.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            out.println("Date,Sale #,Cashier,Product,Unit,Quantity,Unit Price,Unit Cost,Line Total,Line Profit");
            while (rs.next()) {
                // Cost and profit cells stay empty rather than 0 for lines without a cost;
                // line_profit is tested with getObject because getDouble turns NULL into 0.
                out.println(csv(rs.getString("created_at")) + "," + rs.getInt("id") + ","
                        + csv(rs.getString("username")) + "," + csv(rs.getString("product_name")) + ","
                        + csv(rs.getString("unit")) + "," + Units.fmt(rs.getDouble("quantity")) + ","
                        + Money.plain(rs.getDouble("unit_price")) + ","
                        + (rs.getDouble("unit_cost") > 0 ? Money.plain(rs.getDouble("unit_cost")) : "") + ","
                        + Money.plain(rs.getDouble("line_total")) + ","
                        + (rs.getObject("line_profit") == null ? "" : Money.plain(rs.getDouble("line_profit"))));
            }
        } catch (SQLException e) {
            throw new IOException("Database error: " + e.getMessage(), e);
        }
    }

    /** Open a CSV file for writing with the UTF-8 BOM that Excel needs. */
    private static PrintWriter openCsv(File file) throws IOException {
        // The encoding is set to UTF-8 rather than left to the platform default, and
        // FileOutputStream replaces any existing file of that name.
        PrintWriter out = new PrintWriter(new OutputStreamWriter(
                new FileOutputStream(file), StandardCharsets.UTF_8));
        out.print('\uFEFF'); // BOM so Excel opens UTF-8 correctly
        return out;
    }

    /** Quote a CSV field and double any inner quotes. */
    private static String csv(String value) {
        // A NULL value becomes an empty unquoted field, unlike an empty string, which becomes two
        // quotes.
        if (value == null) {
            return "";
        }
        // Example: the value say "hi" becomes "say ""hi""", so embedded commas, quotes and line
        // breaks stay inside one field.
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    /**
     * Export comprehensive individual CSV spreadsheet files (Products, Sales,
     * and Movements) optimized for Excel inside a target folder.
     * @return array containing exactly [Products_CSV, Sales_CSV, Movements_CSV, Info_File]
     */
    public static File[] exportAllToCsvBundle(File targetDir, List<Product> products) throws IOException {
        // mkdirs also creates missing parent folders; its result is not checked, so a failure
        // shows up when the first file is opened.
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }
        // The file names are fixed, so a repeat export into the same folder overwrites the earlier
        // files.
        File prodFile = new File(targetDir, "Products.csv");
        File salesFile = new File(targetDir, "Sales_History.csv");
        File movesFile = new File(targetDir, "Stock_Movements.csv");
        File infoFile = new File(targetDir, "Tradeza_Backup_Info.txt");

        // 1. Export Products CSV
        exportProducts(prodFile, products);

        // 2. Export Sales CSV
        exportSales(salesFile);

        // 3. Export Movements CSV
        exportMovements(movesFile);

        // 4. Export Info File
        try (PrintWriter out = new PrintWriter(new OutputStreamWriter(
                new FileOutputStream(infoFile), StandardCharsets.UTF_8))) {
            // The info file is written through a plain writer, without the BOM that openCsv adds.
            out.println("TRADEZA RETAIL OS - EXCEL & CSV DATA EXPORT BUNDLE");
            out.println("==================================================");
            out.println("Export Date/Time: " + LocalDateTime.now().format(
                    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            // The shop name and currency are read from the settings at export time.
            out.println("Shop Name: " + SettingsHandler.shopName());
            out.println("Currency: " + Money.currency());
            out.println("Total Products: " + products.size());
            out.println();
            out.println("Files Included:");
            out.println("  1. Products.csv         - Complete item catalog, unit pricing, cost basis, stock quantities");
            out.println("  2. Sales_History.csv    - All line-by-line sales, cashier timestamps, line profit");
            out.println("  3. Stock_Movements.csv  - Full audit trail of stock additions, removals, and adjustments");
            out.println();
            out.println("How to Open in Microsoft Excel:");
            out.println("  - Simply double-click any of the .csv files. They are encoded with UTF-8 BOM");
            out.println("    so Excel displays all currency symbols and quantities into proper columns automatically.");
        }
        // Any exception above stops the bundle before the later files are written, while earlier
        // files stay on disk.
        return new File[]{prodFile, salesFile, movesFile, infoFile};
    }
}
