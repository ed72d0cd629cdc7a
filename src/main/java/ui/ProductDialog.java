/*
 * Modal dialog for adding or editing a product. The caller shows it and then reads getResult,
 * which stays null if the dialog was cancelled or closed. Editing fills the fields from the given
 * product and locks the ID. Adding starts with unit pcs, quantity 0 and warning level 10. The
 * field labels follow the chosen unit, and save parses and validates every field, building a new
 * Product and closing only when all checks pass.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Window;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import model.Product;
import model.Units;

public class ProductDialog extends JDialog {
    private JTextField idField   = new JTextField(16);
    private JTextField nameField = new JTextField(16);
    private JComboBox<String> categoryBox;
    private JComboBox<String> unitBox = new JComboBox<>(Units.ALL);
    private JTextField priceField = new JTextField(16);
    private JTextField costField  = new JTextField(16);
    private JLabel costLabel = new JLabel();
    private JTextField qtyField   = new JTextField(16);
    private JTextField minField   = new JTextField(16);
    private JLabel priceLabel = new JLabel();
    private JLabel qtyLabel   = new JLabel();
    private JLabel minLabel   = new JLabel();

    private Product existing;
    /**
     * Set only by a successful save, so null tells the caller nothing should be stored.
     */
    private Product result = null;

    public ProductDialog(Window owner, Product existing, List<String> categories) {
        // Application modality makes setVisible block until the dialog is disposed, so getResult
        // can be read right after it returns.
        super(owner, existing == null ? "Add Product" : "Edit Product", Dialog.ModalityType.APPLICATION_MODAL);
        this.existing = existing;

        categoryBox = new JComboBox<>(categories.toArray(new String[0]));
        // The combo is editable so a new category can be typed, and it starts blank instead of
        // preselecting the first known category.
        categoryBox.setEditable(true);
        categoryBox.setSelectedItem("");

        JPanel form = new JPanel(new GridLayout(0, 2, 10, 10));
        form.setBorder(BorderFactory.createEmptyBorder(18, 20, 8, 20));
        form.add(new JLabel("ID:"));            form.add(idField);
        form.add(new JLabel("Name:"));          form.add(nameField);
        form.add(new JLabel("Category:"));      form.add(categoryBox);
        form.add(new JLabel("Sold by (unit):"));form.add(unitBox);
        form.add(priceLabel);                   form.add(priceField);
        form.add(costLabel);                    form.add(costField);
        form.add(qtyLabel);                     form.add(qtyField);
        form.add(minLabel);                     form.add(minField);

        // Helpful hint about units + cost price (for profit tracking)
        JLabel hint = Theme.label("<html>Tip: for beans, rice, cloth and similar goods choose kg, g, L or m so you can "
                + "sell 1/2 or 2.25 of it. Enter the cost price (what YOU paid) to see your profit.</html>", Font.PLAIN, 12, Theme.muted());
        hint.setBorder(BorderFactory.createEmptyBorder(0, 20, 6, 20));

        JButton save = Theme.primaryButton("Save");
        JButton cancel = Theme.button("Cancel");
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(save); buttons.add(cancel);

        JPanel south = new JPanel(new BorderLayout());
        south.add(hint, BorderLayout.NORTH);
        south.add(buttons, BorderLayout.SOUTH);

        add(form, BorderLayout.CENTER);
        add(south, BorderLayout.SOUTH);

        // When the unit changes, update the field labels live.
        unitBox.addActionListener(e -> updateLabels());

        if (existing != null) {
            idField.setText(String.valueOf(existing.getId()));
            idField.setEditable(false);
            nameField.setText(existing.getName());
            categoryBox.setSelectedItem(existing.getCategory());
            unitBox.setSelectedItem(existing.getUnit());
            priceField.setText(Units.fmt(existing.getPrice()));
            // A zero cost is shown as an empty field, matching save, which reads an empty cost
            // field as 0.
            costField.setText(existing.getCost() > 0 ? Units.fmt(existing.getCost()) : "");
            qtyField.setText(Units.fmt(existing.getQuantity()));
            minField.setText(Units.fmt(existing.getMinStock()));
        } else {
            unitBox.setSelectedItem("pcs");
            qtyField.setText("0");
            minField.setText("10");
        }
        // Called explicitly because the unit listener fires only when the selection actually
        // changes, which setting an already selected unit does not do.
        updateLabels();

        save.addActionListener(e -> save());
        cancel.addActionListener(e -> dispose());
        // Enter anywhere in the dialog triggers save.
        getRootPane().setDefaultButton(save);

        pack();
        // Keeps the packed height but never lets the dialog become narrower than 440 pixels.
        setMinimumSize(new Dimension(440, getHeight()));
        setLocationRelativeTo(owner);
    }

    private String unit() { return String.valueOf(unitBox.getSelectedItem()); }

    /** Refresh the field labels so the owner knows exactly what unit each number refers to. */
    private void updateLabels() {
        String u = unit();
        priceLabel.setText("Selling price per " + u + ":");
        costLabel.setText("Cost price per " + u + " (optional):");
        qtyLabel.setText("Quantity in stock (" + u + "):");
        minLabel.setText("Warn me below (" + u + "):");
    }

    private void save() {
        try {
            // The catch at the end reports any NumberFormatException as an ID problem; the numeric
            // fields are checked for NaN instead.
            int id = Integer.parseInt(idField.getText().trim());
            String name = nameField.getText().trim();
            // Reads the editor's text rather than the selected item, so a typed category counts
            // even if it was never committed with Enter.
            String category = String.valueOf(categoryBox.getEditor().getItem()).trim();
            double price = Units.parse(priceField.getText());
            double qty   = Units.parse(qtyField.getText());
            double cost  = costField.getText().trim().isEmpty() ? 0 : Units.parse(costField.getText());
            double min   = Units.parse(minField.getText());

            if (name.isEmpty()) { error("Name cannot be empty."); return; }
            if (Double.isNaN(price) || Double.isNaN(qty) || Double.isNaN(min) || Double.isNaN(cost)) {
                error("Price and quantities must be numbers, for example 2.5 or 1/2."); return;
            }
            // Zero passes this check, so free items, empty stock and a zero warning level are all
            // allowed.
            if (price < 0 || qty < 0 || min < 0 || cost < 0) { error("Values cannot be negative."); return; }
            // A whole-number unit cannot hold a fraction.
            if (!Units.allowsDecimals(unit()) && (qty != Math.rint(qty) || min != Math.rint(min))) {
                // Only quantity and warning level must be whole for count units; prices may still
                // have decimals. For example, a quantity of 2.5 with pcs fails because rint gives
                // 2.
                error("Items sold by \"" + unit() + "\" must be whole numbers.\n"
                        + "Choose kg, g, L, ml, m or cm if you need fractions.");
                return;
            }

            result = new Product(id, name, category, unit(), price, qty, min);
            // Cost is not a constructor argument, so it is set right after building the product,
            // before the dialog closes.
            result.setCost(cost);
            dispose();
        } catch (NumberFormatException ex) {
            error("ID must be a whole number.");
        }
    }

    private void error(String msg) {
        JOptionPane.showMessageDialog(this, msg, "Invalid input", JOptionPane.ERROR_MESSAGE);
    }

    public Product getResult() { return result; }
}
