/*
 * Runs one sale as a modal dialog: a searchable product table on the left, a cart on the right,
 * and a footer total. Adding to the cart turns either a typed quantity or a money amount into a
 * quantity, checks it against stock minus what the cart already holds, and merges repeats into one
 * line. Complete Sale hands the cart to SaleHandler.completeSale, records the new id for callers
 * to read after the dialog closes, logs an audit entry, subtracts the sold quantities from the
 * products found through the manager, and shows a receipt that can be saved as a text file. The
 * cart list and the cart table are kept in the same order by always rebuilding the table from the
 * list.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;

import model.Product;
import model.SaleItem;
import model.Units;

import service.AuditHandler;
import service.InventoryManager;
import service.SaleHandler;

/**
 * Where sales are completed: pick products, fill a cart with quantities, then
 * "Complete Sale" to record it and take the stock.
 */
public class SaleDialog extends JDialog {

    private InventoryManager manager;
    private String cashier;
    /**
     * Source of truth for the cart; cartModel rows are rebuilt from it in the same order, and
     * removeSelected relies on that order to map a table row to a cart item.
     */
    private List<SaleItem> cart = new ArrayList<>();
    /**
     * Stays 0 until completeSale succeeds, so 0 tells the caller that no sale was recorded.
     */
    private int completedSaleId = 0;

    private JTextField searchField = new JTextField(15);
    private DefaultTableModel productModel;
    private JTable productTable;
    private JTextField qtyField = new JTextField("1", 8);
    private JTextField moneyField = new JTextField(8);
    private JLabel qtyLabel = new JLabel("Quantity:");

    private DefaultTableModel cartModel;
    private JTable cartTable;
    private JLabel totalLabel = Theme.label("Total: 0.00", Font.BOLD, 24, Theme.text());

    public SaleDialog(Window owner, InventoryManager manager, String cashier) {
        super(owner, "New Sale", Dialog.ModalityType.APPLICATION_MODAL);
        this.manager = manager;
        this.cashier = cashier;
        setLayout(new BorderLayout(12, 12));
        ((JComponent) getContentPane()).setBorder(new EmptyBorder(16, 16, 16, 16));

        // ---- Left half: the products you can sell -----------------------
        productModel = readOnlyModel(new String[]{"ID", "Product", "Price", "In stock"});
        productTable = new JTable(productModel);
        Theme.styleTable(productTable);
        // Each selection change rewrites the quantity label so it names the selected product's
        // unit.
        productTable.getSelectionModel().addListSelectionListener(e -> updateQtyLabel());

        searchField.putClientProperty("JTextField.placeholderText", "Search product...");
        // Every keystroke, insertion or deletion reruns the full search and rebuilds the table,
        // which also clears the current selection.
        searchField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { loadProducts(); }
            public void removeUpdate(DocumentEvent e) { loadProducts(); }
            public void changedUpdate(DocumentEvent e) { loadProducts(); }
        });

        JPanel entry = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
        entry.add(qtyLabel); entry.add(qtyField);
        // Quick fraction buttons fill the quantity field and clear the amount field.
        for (String[] f : new String[][]{{"\u00bc", "0.25"}, {"\u00bd", "0.5"}, {"\u00be", "0.75"}, {"1", "1"}}) {
            JButton fb = Theme.button(f[0]);
            fb.addActionListener(e -> { qtyField.setText(f[1]); moneyField.setText(""); });
            entry.add(fb);
        }

        JPanel moneyRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
        moneyRow.add(new JLabel("or sell by amount of money:"));
        moneyField.putClientProperty("JTextField.placeholderText", "e.g. 5.00");
        moneyRow.add(moneyField);

        JButton add = Theme.primaryButton("Add to cart");
        add.addActionListener(e -> addSelectedToCart());
        JPanel addRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
        addRow.add(add);

        // Stack the entry rows so each logical row stays on its own line.
        JPanel entryPanel = new JPanel();
        entryPanel.setLayout(new BoxLayout(entryPanel, BoxLayout.Y_AXIS));
        entryPanel.add(entry);
        entryPanel.add(moneyRow);
        entryPanel.add(addRow);

        JPanel left = new JPanel(new BorderLayout(0, 8));
        left.add(searchField, BorderLayout.NORTH);
        left.add(Theme.scroll(productTable), BorderLayout.CENTER);
        left.add(entryPanel, BorderLayout.SOUTH);

        // ---- Right half: the cart ---------------------------------------
        cartModel = readOnlyModel(new String[]{"Product", "Qty", "Price", "Total"});
        cartTable = new JTable(cartModel);
        Theme.styleTable(cartTable);
        JButton remove = Theme.button("Remove selected");
        remove.addActionListener(e -> removeSelected());
        JPanel removeRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        removeRow.add(remove);

        JPanel right = new JPanel(new BorderLayout(0, 8));
        right.add(Theme.label("Cart", Font.BOLD, 15, Theme.text()), BorderLayout.NORTH);
        right.add(Theme.scroll(cartTable), BorderLayout.CENTER);
        right.add(removeRow, BorderLayout.SOUTH);

        JPanel center = new JPanel(new GridLayout(1, 2, 16, 0));
        center.add(left);
        center.add(right);
        add(center, BorderLayout.CENTER);

        // ---- Footer: total + actions ------------------------------------
        JButton complete = Theme.primaryButton("Complete Sale");
        complete.addActionListener(e -> completeSale());
        JButton cancel = Theme.button("Cancel");
        cancel.addActionListener(e -> dispose());
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        actions.add(complete); actions.add(cancel);
        JPanel footer = new JPanel(new BorderLayout());
        footer.add(totalLabel, BorderLayout.WEST);
        footer.add(actions, BorderLayout.EAST);
        add(footer, BorderLayout.SOUTH);

        // Fills the product table once with the blank search before the dialog is shown.
        loadProducts();
        setSize(980, 580);
        setLocationRelativeTo(owner);
    }

    /** The sale id if one was completed, 0 otherwise. */
    public int getCompletedSaleId() { return completedSaleId; }

    /**
     * Both tables are display-only: clicks select rows but never open a cell editor.
     */
    private DefaultTableModel readOnlyModel(String[] cols) {
        return new DefaultTableModel(cols, 0) {
            public boolean isCellEditable(int r, int c) { return false; }
        };
    }

    private void loadProducts() {
        productModel.setRowCount(0);
        // The search text is trimmed first, so leading or trailing spaces do not narrow the
        // results.
        List<Product> list = manager.searchByName(searchField.getText().trim());
        for (Product p : list)
            productModel.addRow(new Object[]{p.getId(), p.getName(),
                    Units.money(p.getPrice()) + " / " + p.getUnit(),
                    Units.fmt(p.getQuantity(), p.getUnit())});
    }

    private Product selectedProduct() {
        int row = productTable.getSelectedRow();
        // The ID column holds the boxed product id as loaded, so it is cast back to Integer and
        // looked up again to get the full Product; no selection gives null.
        return row == -1 ? null : manager.findById((Integer) productModel.getValueAt(row, 0));
    }

    private void updateQtyLabel() {
        Product p = selectedProduct();
        qtyLabel.setText(p == null ? "Quantity:" : "Quantity (" + p.getUnit() + "):");
    }

    /** Quantity of this product already in the cart. */
    private double inCart(int productId) {
        // Returns the first matching line's quantity, which is the only one because
        // addSelectedToCart merges repeats; 0 when the product is not in the cart.
        for (SaleItem s : cart)
            if (s.getProductId() == productId) return s.getQuantity();
        return 0;
    }

    private void addSelectedToCart() {
        Product p = selectedProduct();
        if (p == null) { JOptionPane.showMessageDialog(this, "Please select a product first."); return; }

        double qty;
        String money = moneyField.getText().trim();
        // A non-empty money field wins over the quantity field.
        if (!money.isEmpty()) {
            // Amount-based sale: compute the matching quantity from the price.
            double amount = Units.parse(money);
            if (Double.isNaN(amount) || amount <= 0 || p.getPrice() <= 0) {
                error("Enter the amount of money as a number, for example 5.00"); return;
            }
            // The amount is divided by the unit price and rounded by Units.round: 5.00 at a price
            // of 2.00 gives 2.5.
            qty = Units.round(amount / p.getPrice());
            // An amount so small that rounding gives 0 is rejected rather than adding an empty
            // line.
            if (qty <= 0) { error("That amount is too small to sell."); return; }
        } else {
            // Units.parse is expected to return NaN for text it cannot read, which is rejected
            // together with zero and negative values.
            qty = Units.parse(qtyField.getText());
            if (Double.isNaN(qty) || qty <= 0) {
                error("Enter a quantity greater than zero (for example 2.5, 1/2 or 2 1/4)."); return;
            }
        }
        // For units without decimals a fractional quantity is refused, so 2.5 is rejected while
        // 2.0 passes; this also applies to quantities derived from a money amount.
        if (!Units.allowsDecimals(p.getUnit()) && qty != Math.rint(qty)) {
            error("\"" + p.getName() + "\" is sold by " + p.getUnit()
                    + ", so use a whole number."); return;
        }
        // Check against what's left AFTER what is already in the cart.
        double left = Units.round(p.getQuantity() - inCart(p.getId()));
        // The 1e-9 tolerance keeps tiny floating-point differences, such as after repeated
        // fractional additions, from refusing an exact fit.
        if (qty > left + 1e-9) {
            error("Not enough stock. You can add at most "
                    + Units.fmt(left, p.getUnit()) + " more of \"" + p.getName() + "\".");
            return;
        }
        // If it is already in the cart, add to that line instead of duplicating.
        boolean merged = false;
        for (SaleItem s : cart) {
            // Merging adds to the existing line only; the price and cost stored when the line was
            // first added are kept.
            if (s.getProductId() == p.getId()) { s.setQuantity(s.getQuantity() + qty); merged = true; }
        }
        if (!merged) {
            SaleItem item = new SaleItem(p.getId(), p.getName(), p.getUnit(), p.getPrice(), qty);
            // Price and cost are copied from the product when the line is created, so later
            // product changes do not alter this cart line.
            item.setUnitCost(p.getCost()); // unit cost at the time it was added
            cart.add(item);
        }
        // The entry fields return to a quantity of 1 and a blank amount after each successful add.
        qtyField.setText("1");
        moneyField.setText("");
        refreshCart();
    }

    private void removeSelected() {
        int row = cartTable.getSelectedRow();
        // Nothing happens when no cart row is selected.
        if (row == -1) return;
        cart.remove(row);
        refreshCart();
    }

    private void refreshCart() {
        // The table is cleared and rebuilt from the cart, and the total is summed from the line
        // totals in the same pass.
        cartModel.setRowCount(0);
        double total = 0;
        for (SaleItem s : cart) {
            cartModel.addRow(new Object[]{s.getName(), Units.fmt(s.getQuantity(), s.getUnit()),
                    Units.money(s.getUnitPrice()), Units.money(s.getLineTotal())});
            total += s.getLineTotal();
        }
        totalLabel.setText("Total: " + Units.money(total));
    }

    private void completeSale() {
        if (cart.isEmpty()) { JOptionPane.showMessageDialog(this, "The cart is empty."); return; }
        int saleId;
        try {
            // If SQLException is thrown the sale is not stored, and the cart and dialog stay as
            // they were so the user can try again.
            saleId = SaleHandler.completeSale(cashier, cart);
        } catch (SQLException ex) {
            JOptionPane.showMessageDialog(this, "The sale was NOT saved:\n" + ex.getMessage(),
                    "Sale failed", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Set before the audit log and stock update so the id is kept even if a later step throws.
        completedSaleId = saleId;

        // The sale is saved; reflect the stock removal in the cached products.
        double totalSale = 0;
        for (SaleItem s : cart) totalSale += s.getLineTotal();
        AuditHandler.log("SALE", "Sale #" + saleId + ", total " + Units.money(totalSale));

        for (SaleItem s : cart) {
            Product p = manager.findById(s.getProductId());
            // Subtracts each sold quantity from the product returned by manager.findById; products
            // it no longer finds are skipped.
            if (p != null) p.setQuantity(p.getQuantity() - s.getQuantity());
        }

        // The receipt is shown over this dialog before it is disposed, so the dialog closes only
        // after the receipt window is dismissed.
        showReceipt(this, saleId);
        dispose();
    }

    // ---- Receipt -------------------------------------------------------
    public static void showReceipt(Component parent, int saleId) {
        // The receipt text is built from the stored sale by id, and that same string is both
        // displayed and written to disk.
        String receipt = SaleHandler.receipt(saleId);
        JTextArea area = new JTextArea(receipt);
        area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        area.setEditable(false);
        JScrollPane sp = new JScrollPane(area);
        sp.setPreferredSize(new Dimension(480, 360));

        Object[] buttons = {"Save Receipt", "Close"};
        int choice = JOptionPane.showOptionDialog(parent, sp, "Receipt #" + saleId,
                JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, buttons, "Close");
        // Index 0 is Save Receipt; Close, or closing the window (which returns -1), skips saving.
        if (choice == 0) {
            JFileChooser fc = new JFileChooser();
            fc.setSelectedFile(new File("receipt-" + saleId + ".txt"));
            if (fc.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {
                try {
                    // Writes as UTF-8 and replaces any existing file of that name; unlike the CSV
                    // export, no extension is added.
                    Files.writeString(fc.getSelectedFile().toPath(), receipt, StandardCharsets.UTF_8);
                    JOptionPane.showMessageDialog(parent, "Receipt saved.");
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(parent, "Could not save: " + ex.getMessage(),
                            "Save failed", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * Shared error box for rejected cart input; the caller returns right after it, so nothing in
     * the cart changes.
     */
    private void error(String msg) {
        JOptionPane.showMessageDialog(this, msg, "Check your input", JOptionPane.ERROR_MESSAGE);
    }
}
