/*
 * Asks for a quantity and a reason to move a product's stock in or out, and stores the checked
 * quantity for the caller to read. The dialog is application-modal and changes no stock itself.
 * After it closes, the caller reads getAmount and getReason; an amount of 0 means the dialog was
 * cancelled or closed without a valid save.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import model.Product;
import model.Units;

public class StockDialog extends JDialog {
    private JTextField txtAmount = new JTextField(14);
    private JTextField txtReason = new JTextField(14);
    private String unit;

    /**
     * Stays 0 unless save accepts a quantity, because cancelling only disposes the dialog.
     */
    private double amount = 0;

    public StockDialog(Window parent, String type, Product product) {
        // Any type other than "IN" gets the Stock Out title and placeholder.
        super(parent, (type.equals("IN") ? "Stock In: " : "Stock Out: ") + product.getName(),
              Dialog.ModalityType.APPLICATION_MODAL);
        this.unit = product.getUnit();

        JLabel cur = Theme.label("Current stock: " + Units.fmt(product.getQuantity(), unit), Font.BOLD, 14, Theme.text());
        cur.setBorder(BorderFactory.createEmptyBorder(16, 20, 4, 20));

        JPanel form = new JPanel(new GridLayout(0, 2, 10, 10));
        form.setBorder(BorderFactory.createEmptyBorder(8, 20, 4, 20));
        form.add(new JLabel("Quantity (" + unit + "):")); form.add(txtAmount);
        form.add(new JLabel("Reason:"));                   form.add(txtReason);
        txtReason.putClientProperty("JTextField.placeholderText",
                type.equals("IN") ? "e.g. Supplier delivery" : "e.g. Damaged, expired, own use");

        JPanel center = new JPanel(new BorderLayout());
        center.add(form, BorderLayout.CENTER);

        // Fraction and quick-amount buttons appear only for units that allow decimals, and each
        // one replaces the quantity text with its value.
        if (Units.allowsDecimals(unit)) {
            JPanel quick = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
            quick.setBorder(BorderFactory.createEmptyBorder(0, 14, 6, 14));
            quick.add(new JLabel("Quick:"));
            String[][] chips = { {"¼","0.25"}, {"½","0.5"}, {"¾","0.75"}, {"1","1"}, {"5","5"}, {"10","10"} };
            for (String[] c : chips) {
                JButton b = Theme.button(c[0]);
                b.addActionListener(e -> txtAmount.setText(c[1]));
                quick.add(b);
            }
            center.add(quick, BorderLayout.SOUTH);
        }

        JButton btnSave = Theme.primaryButton("Save");
        JButton btnCancel = Theme.button("Cancel");
        JPanel bot = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        bot.add(btnSave); bot.add(btnCancel);

        add(cur,    BorderLayout.NORTH);
        add(center, BorderLayout.CENTER);
        add(bot,    BorderLayout.SOUTH);

        btnSave.addActionListener(e -> save());
        btnCancel.addActionListener(e -> dispose());
        // Pressing Enter in either field triggers save.
        getRootPane().setDefaultButton(btnSave);
        pack();
        // Keeps the width at 400 or more while keeping the packed height.
        setMinimumSize(new Dimension(400, getHeight()));
        setLocationRelativeTo(parent);
    }

    private void save() {

        // A NaN from Units.parse, zero or a negative number is rejected, and the dialog stays
        // open.
        double q = Units.parse(txtAmount.getText());
        if (Double.isNaN(q) || q <= 0) { error("Enter a quantity greater than zero (for example 2.5 or 1/2)."); return; }
        // Units that need whole numbers reject any fraction: 2.5 fails because rint gives 2.0,
        // while 3 passes.
        if (!Units.allowsDecimals(unit) && q != Math.rint(q)) {
            error("This product is sold by \"" + unit + "\", so use a whole number.");
            return;
        }
        amount = q;
        dispose();
    }

    private void error(String msg) { JOptionPane.showMessageDialog(this, msg, "Invalid input", JOptionPane.ERROR_MESSAGE); }

    public double getAmount() { return amount; }
    /**
     * Returns trimmed text, which may be empty because a reason is never required.
     */
    public String getReason() { return txtReason.getText().trim(); }
}
