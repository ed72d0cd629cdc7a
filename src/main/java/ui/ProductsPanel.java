/*
 * Displays the product catalogue as a searchable read-only table and turns toolbar clicks into
 * changes sent to the InventoryManager, DatabaseHandler, MovementHandler and AuditHandler. Each
 * row action first resolves the selected row to a Product by its ID, opens a dialog and reads its
 * result once setVisible returns. It then applies the result in memory, persists it, records a
 * movement where quantity changed, writes an audit entry and finally calls refresh to rebuild the
 * rows. CSV import writes straight to the database and then reloads the manager from it, while
 * export writes every product regardless of the current filter.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;

import model.Product;
import model.Units;

import service.AuditHandler;
import service.DatabaseHandler;
import service.InventoryManager;
import service.MovementHandler;
import service.ReportHandler;

/**
 * Products tab: search + full table + add/edit/delete + stock in/out + per-product
 * movement history.
 */
public class ProductsPanel extends JPanel {

    private final InventoryManager manager;
    /**
     * role gates deletion: only the exact string "admin" enables the Delete button and passes the
     * check in deleteSelected; username is stamped on every stock movement this panel records.
     */
    private final String role, username;

    /**
     * Model rows hold the product ID in column 0, which selected() reads back to find the Product;
     * refresh clears and refills the model wholesale.
     */
    private final DefaultTableModel tableModel;
    private final JTable table;
    private final JTextField search = new JTextField(22);
    private final JLabel countLabel = Theme.label(" ", Font.PLAIN, 13, Theme.muted());

    public ProductsPanel(InventoryManager manager, String role, String username) {
        this.manager = manager;
        this.role = role;
        this.username = username;

        setLayout(new BorderLayout(0, 16));
        setBackground(Theme.bg());
        setBorder(new EmptyBorder(24, 28, 24, 28));

        // ---- buttons & top area (header with primary "Add") ----
        JButton addBtn = Theme.primaryButton("+  Add Product");
        JButton exportExcelBtn = Theme.button("📊  Export to Excel");
        JButton importCsvBtn = Theme.button("📥  Import CSV");
        addBtn.addActionListener(e -> addProduct());
        exportExcelBtn.addActionListener(e -> exportProductsToExcel());
        importCsvBtn.addActionListener(e -> importProductsFromCsv());

        JPanel headerActions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 8));
        headerActions.setOpaque(false);
        headerActions.add(importCsvBtn);
        headerActions.add(exportExcelBtn);
        headerActions.add(addBtn);

        // search
        search.putClientProperty("JTextField.placeholderText", "Search products...");
        // Every insert, removal or attribute change in the search text rebuilds the table, so
        // filtering is live with no search button; each keystroke costs one searchByName and one
        // getAllProducts call.
        search.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { refresh(); }
            public void removeUpdate(DocumentEvent e) { refresh(); }
            public void changedUpdate(DocumentEvent e) { refresh(); }
        });

        JButton edit = Theme.button("Edit");
        JButton in = Theme.button("Stock In");
        JButton out = Theme.button("Stock Out");
        JButton hist = Theme.button("History");
        JButton del = Theme.dangerButton("Delete");
        edit.addActionListener(e -> editSelected());
        in.addActionListener(e -> changeStock("IN"));
        out.addActionListener(e -> changeStock("OUT"));
        hist.addActionListener(e -> showHistory());
        del.addActionListener(e -> deleteSelected());
        // Disabling the button is only the visible half; deleteSelected repeats the admin check,
        // so the action cannot run for other roles.
        if (!role.equals("admin")) { del.setEnabled(false); del.setToolTipText("Only admins can delete products"); }

        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        left.setOpaque(false);
        left.add(search); left.add(Box.createHorizontalStrut(10));
        left.add(edit); left.add(in); left.add(out); left.add(hist); left.add(del);
        JPanel toolbarRow = new JPanel(new BorderLayout());
        toolbarRow.setOpaque(false);
        toolbarRow.add(left, BorderLayout.WEST);
        toolbarRow.add(countLabel, BorderLayout.EAST);

        JPanel top = new JPanel(new BorderLayout(0, 16));
        top.setOpaque(false);
        top.add(Theme.pageHeader("Products", "Manage your items, prices and stock levels", headerActions), BorderLayout.NORTH);
        top.add(toolbarRow, BorderLayout.SOUTH);
        add(top, BorderLayout.NORTH);

        // ---- the table ----
        String[] cols = {"ID", "Product", "Category", "Sold by", "Price", "Cost", "Margin", "In stock", "Status"};
        // Cells are never editable in place; all changes go through the dialogs so they get
        // persisted, audited and recorded as movements.
        tableModel = new DefaultTableModel(cols, 0) {
            @Override public boolean isCellEditable(int r, int c) { return false; }
        };
        table = new JTable(tableModel);
        Theme.styleTable(table);
        // Column 8 holds the status text ("Out", "Low", "In stock") drawn by the renderer; the max
        // widths keep the ID, unit, margin and status columns narrow.
        table.getColumnModel().getColumn(8).setCellRenderer(new Theme.StatusRenderer());
        table.getColumnModel().getColumn(0).setMaxWidth(70);
        table.getColumnModel().getColumn(3).setMaxWidth(110);
        table.getColumnModel().getColumn(6).setMaxWidth(90);
        table.getColumnModel().getColumn(8).setMaxWidth(130);

        Theme.RoundedPanel card = new Theme.RoundedPanel(new BorderLayout());
        card.setBorder(new EmptyBorder(8, 8, 8, 8));
        card.add(Theme.scroll(table), BorderLayout.CENTER);
        add(card, BorderLayout.CENTER);

        // Fills the table once at construction; after that only the search listener and the action
        // methods call refresh.
        refresh();
    }

    /**
     * Owner window for the dialogs; SwingUtilities returns null while the panel is not inside a
     * window.
     */
    private Window win() { return SwingUtilities.getWindowAncestor(this); }

    /** Rebuilds the table from the current search text. */
    public void refresh() {
        // Clearing first means rows from the previous search never linger; the text is trimmed, so
        // an all-space query behaves like an empty one.
        tableModel.setRowCount(0);
        List<Product> rows = manager.searchByName(search.getText().trim());
        for (Product p : rows) {
            // Out is tested before Low, so an empty product shows "Out" even if it also counts as
            // low.
            String status = p.isOut() ? "Out" : (p.isLow() ? "Low" : "In stock");
            // Price is shown per unit, such as money + " / kg"; a cost of zero or less shows "-",
            // a margin of 0.254 becomes "25%" through %.0f, and a NaN margin shows "-".
            tableModel.addRow(new Object[]{
                    p.getId(), p.getName(), p.getCategory(), p.getUnit(),
                    Units.money(p.getPrice()) + " / " + p.getUnit(),
                    p.getCost() > 0 ? Units.money(p.getCost()) : "-",
                    Double.isNaN(p.getMargin()) ? "-"
                            : String.format("%.0f%%", p.getMargin() * 100),
                    Units.fmt(p.getQuantity(), p.getUnit()),
                    status });
        }
        // The total comes from getAllProducts, so a search matching 3 of 40 products reads "3 of
        // 40 products".
        countLabel.setText(rows.size() + " of " + manager.getAllProducts().size() + " products");
    }

    private List<String> categories() {
        // Collects distinct trimmed, non-blank categories for the dialog; the case-insensitive
        // TreeSet sorts them and merges "Tools" and "tools" into whichever spelling is met first.
        java.util.TreeSet<String> cats = new java.util.TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (Product p : manager.getAllProducts())
            if (p.getCategory() != null && !p.getCategory().trim().isEmpty())
                cats.add(p.getCategory().trim());
        return new ArrayList<>(cats);
    }

    /**
     * Returns the Product for the selected row, or shows a prompt and returns null when nothing is
     * selected; every row action returns early on null.
     */
    private Product selected() {
        int row = table.getSelectedRow();
        if (row == -1) { JOptionPane.showMessageDialog(this, "Please select a product first."); return null; }
        int id = (int) tableModel.getValueAt(row, 0);
        return manager.findById(id);
    }

    /**
     * A null dialog result means nothing was entered. Only when the manager accepts the ID is the
     * product inserted into the database, given an INITIAL movement whose change and balance both
     * equal its starting quantity, and audited.
     */
    private void addProduct() {
        ProductDialog dlg = new ProductDialog(win(), null, categories());
        dlg.setVisible(true);
        Product p = dlg.getResult();
        if (p == null) return;
        if (manager.addProduct(p)) {
            DatabaseHandler.insert(p);
            MovementHandler.record(p.getId(), "INITIAL", p.getQuantity(), p.getQuantity(), "Product created", username);
            AuditHandler.log("PRODUCT_ADDED", p.getName() + " (" + Units.fmt(p.getQuantity(), p.getUnit()) + ")");
            refresh();
        } else {
            JOptionPane.showMessageDialog(this, "A product with that ID already exists.",
                    "Duplicate ID", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Copies the dialog's fields onto the existing product rather than replacing it, so its ID
     * never changes.
     */
    private void editSelected() {
        Product p = selected();
        if (p == null) return;

        ProductDialog dlg = new ProductDialog(win(), p, categories());
        dlg.setVisible(true);
        Product edited = dlg.getResult();
        if (edited == null) return;

        // Old stock, price and name are captured before the setters overwrite them; the audit text
        // and the ADJUST movement are both built from these.
        double beforeStock = p.getQuantity();
        double beforePrice = p.getPrice();
        String beforeName = p.getName();

        p.setName(edited.getName());
        p.setCategory(edited.getCategory());
        p.setUnit(edited.getUnit());
        p.setPrice(edited.getPrice());
        p.setCost(edited.getCost());
        p.setQuantity(edited.getQuantity());
        p.setMinStock(edited.getMinStock());
        DatabaseHandler.update(p);
        // Audit text is the old name followed by ": price old -> new" and/or ": stock old -> new
        // unit", each only when it changed; a rename alone logs just the old name.
        StringBuilder what = new StringBuilder(beforeName);
        if (beforePrice != p.getPrice())
            what.append(": price ").append(Units.money(beforePrice)).append(" -> ").append(Units.money(p.getPrice()));
        // The difference is passed through Units.round so a floating residue that rounds to zero
        // is not reported as a stock change.
        if (Units.round(p.getQuantity() - beforeStock) != 0)
            what.append(": stock ").append(Units.fmt(beforeStock)).append(" -> ")
                .append(Units.fmt(p.getQuantity())).append(" ").append(p.getUnit());
        AuditHandler.log("PRODUCT_EDITED", what.toString());

        // Only a real quantity change gets an ADJUST movement, with a signed delta: stock edited
        // from 10 to 7 records -3 with balance 7.
        double delta = Units.round(p.getQuantity() - beforeStock);
        if (delta != 0) MovementHandler.record(p.getId(), "ADJUST", delta,
                p.getQuantity(), "Edited manually", username);
        refresh();
    }

    private void deleteSelected() {
        // Mirrors the disabled button, so a call from a non-admin session does nothing.
        if (!role.equals("admin")) return;
        Product p = selected();
        if (p == null) return;
        int ok = JOptionPane.showConfirmDialog(this,
                "Delete \"" + p.getName() + "\"?", "Confirm delete", JOptionPane.YES_NO_OPTION);
        if (ok == JOptionPane.YES_OPTION) {
            // The audit entry is written first, from the name and stock held by p; the product is
            // then removed from the manager before the database row.
            AuditHandler.log("PRODUCT_DELETED", p.getName() + " (stock "
                    + Units.fmt(p.getQuantity(), p.getUnit()) + ")");
            manager.deleteProduct(p.getId());
            DatabaseHandler.delete(p.getId());
            refresh();
        }
    }

    /**
     * type is "IN" or "OUT" and serves as the movement type and the audit suffix, giving STOCK_IN
     * or STOCK_OUT.
     */
    private void changeStock(String type) {
        Product p = selected();
        if (p == null) return;

        StockDialog dlg = new StockDialog(win(), type, p);
        dlg.setVisible(true);
        double amount = dlg.getAmount();
        // A non-positive amount ends here with nothing changed.
        if (amount <= 0) return;

        double delta = type.equals("IN") ? amount : -amount;
        // OUT makes the amount negative and the rounded result must not drop below zero: with 3 in
        // stock, Stock Out 5 gives -2 and is refused, while taking out exactly 3 is allowed.
        if (Units.round(p.getQuantity() + delta) < 0) {
            JOptionPane.showMessageDialog(this,
                    "Not enough stock. Only " + Units.fmt(p.getQuantity(), p.getUnit()) + " available.",
                    "Stock Out", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Quantity is changed in memory, then persisted, then the movement records the signed
        // delta and the new balance.
        p.setQuantity(p.getQuantity() + delta);
        DatabaseHandler.update(p);
        MovementHandler.record(p.getId(), type, delta, p.getQuantity(), dlg.getReason(), username);
        // Adds "+" before a positive delta and appends the reason in brackets only when it is
        // non-empty.
        AuditHandler.log("STOCK_" + type, p.getName() + " " + (delta > 0 ? "+" : "")
                + Units.fmt(delta, p.getUnit()) + (dlg.getReason().isEmpty() ? "" : " (" + dlg.getReason() + ")"));
        refresh();
    }

    private void showHistory() {
        Product p = selected();
        if (p == null) return;
        new HistoryDialog(win(), p).setVisible(true);
    }

    private void exportProductsToExcel() {
        javax.swing.JFileChooser fileChooser = new javax.swing.JFileChooser();
        fileChooser.setDialogTitle("Export Products to Excel Spreadsheet");
        // The default name carries today's date from LocalDate.now() in yyyy-MM-dd form.
        fileChooser.setSelectedFile(new java.io.File("Products_" + LocalDate.now() + ".csv"));
        fileChooser.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter("Excel CSV Spreadsheet (*.csv)", "csv"));

        // Cancelling or closing the chooser returns before any file is written.
        if (fileChooser.showSaveDialog(this) != javax.swing.JFileChooser.APPROVE_OPTION) return;

        java.io.File file = fileChooser.getSelectedFile();
        // Appends .csv when the name lacks it, compared case-insensitively, so "stock" becomes
        // "stock.csv" while "Stock.CSV" is kept.
        if (!file.getName().toLowerCase().endsWith(".csv")) {
            file = new java.io.File(file.getParentFile(), file.getName() + ".csv");
        }

        try {
            // Exports every product, not only the rows the search currently shows.
            ReportHandler.exportProducts(file, manager.getAllProducts());
            AuditHandler.log("EXPORT", "Exported products catalog to " + file.getName());

            int o = JOptionPane.showConfirmDialog(this,
                    "<html><h3>Products Exported Successfully!</h3>"
                  + "File saved to:<br><b>" + file.getAbsolutePath() + "</b><br><br>"
                  + "Would you like to open it in Microsoft Excel now?</html>",
                    "Export Complete", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
            if (o == JOptionPane.YES_OPTION) {
                // Opens the file with the system's default application for .csv; an exception here
                // falls into the catch below and is shown as "Export failed" after the file was
                // already written and audited.
                java.awt.Desktop.getDesktop().open(file);
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Export failed:\n" + e.getMessage(),
                    "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void importProductsFromCsv() {
        javax.swing.JFileChooser fileChooser = new javax.swing.JFileChooser();
        fileChooser.setDialogTitle("Select CSV Spreadsheet to Import");
        fileChooser.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter("CSV Spreadsheet (*.csv)", "csv"));

        if (fileChooser.showOpenDialog(this) != javax.swing.JFileChooser.APPROVE_OPTION) return;

        java.io.File file = fileChooser.getSelectedFile();
        // Counts lines processCsvLine accepted, whether they updated an existing product or
        // inserted a new one.
        int importedCount = 0;

        // The file is read as UTF-8 and try-with-resources closes the reader on every path,
        // including the early return for an empty file.
        try (java.io.BufferedReader reader = new java.io.BufferedReader(
                new java.io.FileReader(file, java.nio.charset.StandardCharsets.UTF_8))) {

            String line = reader.readLine(); // Header
            if (line == null) {
                JOptionPane.showMessageDialog(this, "The selected CSV file is empty.", "Import Error", JOptionPane.ERROR_MESSAGE);
                return;
            }

            // If the first line is actual data (does not look like headers), process it
            boolean hasHeaders = line.toLowerCase().contains("name") || line.toLowerCase().contains("price");
            // A first line mentioning "name" or "price" in any case is treated as a header and
            // skipped; anything else is imported like a data row.
            if (!hasHeaders) {
                if (processCsvLine(line)) importedCount++;
            }

            // Later lines are trimmed and blank ones skipped; a rejected line is simply not
            // counted, with no per-line message.
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;
                if (processCsvLine(line)) {
                    importedCount++;
                }
            }

            // Reload inventory manager and refresh grid
            manager.reload(DatabaseHandler.loadAll());
            // The manager was just reloaded from the database because processCsvLine writes there
            // directly; if reading fails part way, rows already written stay in the database but
            // no reload happens.
            refresh();

            AuditHandler.log("IMPORT_CSV", "Imported " + importedCount + " products from " + file.getName());

            JOptionPane.showMessageDialog(this,
                    "<html><h3>Import Complete!</h3>"
                  + "Processed <b>" + importedCount + "</b> products from:<br>"
                  + "<code>" + file.getName() + "</code></html>",
                    "Import Complete", JOptionPane.INFORMATION_MESSAGE);

        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "CSV import failed:\n" + e.getMessage(),
                    "Import Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Parses one CSV line and writes it to the database, returning true on insert or update and
     * false on any rejection or parse error.
     */
    private boolean processCsvLine(String line) {
        // Split on commas that are outside double quotes; the quotes themselves are dropped
        List<String> parts = new ArrayList<>();
        // Each quote flips inQuotes and is dropped, so "Widget, large",Tools,4.50,10 splits into
        // Widget, large / Tools / 4.50 / 10; a doubled quote inside a field flips twice and
        // vanishes.
        boolean inQuotes = false;
        StringBuilder current = new StringBuilder();
        for (char c : line.toCharArray()) {
            if (c == '\"') {
                inQuotes = !inQuotes;
            } else if (c == ',' && !inQuotes) {
                parts.add(current.toString().trim());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        // The last field has no trailing comma and is added after the loop, so n commas outside
        // quotes always give n+1 fields.
        parts.add(current.toString().trim());

        if (parts.size() < 4) return false; // Need at least Name, Category, Price, Quantity

        try {
            String name;
            String category;
            // Defaults for the shorter layouts: unit "pcs", cost 0, and id 0, which means a new
            // product.
            String unit = "pcs";
            double price;
            double cost = 0.0;
            double quantity;
            int id = 0;

            // Leading integer ID: ID, Name, Category, Price, Quantity
            // or, with 7+ columns: ID, Name, Category, Unit, Price, Cost, Quantity
            if (parts.size() >= 5 && isNumeric(parts.get(0))) {
                // The ID layout needs five or more fields and an integer first field; with 5 or 6
                // fields a sixth is ignored, with 7 or more unit and cost are read too.
                id = Integer.parseInt(parts.get(0));
                name = parts.get(1);
                category = parts.get(2);
                if (parts.size() >= 7) {
                    unit = parts.get(3);
                    // Numbers keep only digits and dots, so "$1,299.50" parses as 1299.50 and "-5"
                    // as 5; a field emptied by this throws and the line is rejected.
                    price = Double.parseDouble(parts.get(4).replaceAll("[^0-9.]", ""));
                    cost = Double.parseDouble(parts.get(5).replaceAll("[^0-9.]", ""));
                    quantity = Double.parseDouble(parts.get(6).replaceAll("[^0-9.]", ""));
                } else {
                    price = Double.parseDouble(parts.get(3).replaceAll("[^0-9.]", ""));
                    quantity = Double.parseDouble(parts.get(4).replaceAll("[^0-9.]", ""));
                }
            } else {
                // Manual importation style: Name, Category, Price, Quantity
                name = parts.get(0);
                // Used when the first field is not an integer or there are only four fields; any
                // fields past the fourth are ignored.
                category = parts.get(1);
                price = Double.parseDouble(parts.get(2).replaceAll("[^0-9.]", ""));
                quantity = Double.parseDouble(parts.get(3).replaceAll("[^0-9.]", ""));
            }

            // Rows with an empty name or a price of zero are rejected; quantity and cost have no
            // such check.
            if (name.isEmpty() || price <= 0) return false;

            // Check if it already exists by ID
            Product existing = null;
            // Only a positive ID is looked up; an ID of 0 or below always creates a new product.
            if (id > 0) {
                existing = manager.findById(id);
            }

            // A matching ID updates that product in place; unit and cost change only when the row
            // supplied them, and min stock is left as it was.
            if (existing != null) {
                existing.setName(name);
                existing.setCategory(category);
                if (parts.size() >= 7) existing.setUnit(unit);
                existing.setPrice(price);
                if (parts.size() >= 7) existing.setCost(cost);
                existing.setQuantity(quantity);
                DatabaseHandler.update(existing);
            } else {
                // Create new product
                Product p = new Product(0, name, category, unit, price, quantity, 10.0);
                // New products get ID 0, so the database gives each its own id, and minimum stock
                // 10 from the constructor; only the database is written here, and the manager
                // sees them on the reload in importProductsFromCsv.
                p.setCost(cost);
                DatabaseHandler.insert(p);
            }
            return true;
        } catch (Exception e) {
            // Any parse or database exception rejects just this line and the import carries on.
            return false;
        }
    }

    /**
     * True only for text Integer.parseInt accepts, such as "12" or "-3"; "1.5" and values outside
     * int range give false.
     */
    private boolean isNumeric(String s) {
        if (s == null || s.isEmpty()) return false;
        try {
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
