/*
 * Shows recorded sales in a read-only table, with buttons to record a new sale, open a selected
 * sale's receipt and export a CSV. The constructor builds the layout and fills the table once.
 * After the sale dialog returns, refresh rebuilds the table from SaleHandler instead of editing
 * rows in place. The username given here is passed to every SaleDialog the panel opens.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

import model.Units;

import service.InventoryManager;
import service.SaleHandler;

public class SalesPanel extends JPanel {
    private final InventoryManager manager;
    private final String username;
    private final DefaultTableModel model;
    private final JTable table;

    public SalesPanel(InventoryManager manager, String username) {
        this.manager = manager;
        this.username = username;
        setLayout(new BorderLayout(0, 16));
        setBackground(Theme.bg());
        setBorder(new EmptyBorder(24, 28, 24, 28));

        JButton newSale = Theme.primaryButton("+  New Sale");
        newSale.addActionListener(e -> newSale());
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 8));
        right.setOpaque(false);
        right.add(newSale);

        JButton details = Theme.button("View receipt");
        JButton csv = Theme.button("Export CSV");
        details.addActionListener(e -> viewReceipt());
        csv.addActionListener(e -> ReportsPanel.export(this, "sales.csv", 2, manager));

        JPanel below = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        below.setOpaque(false);
        below.add(details);
        below.add(csv);

        JPanel header = new JPanel(new BorderLayout(0, 16));
        header.setOpaque(false);
        header.add(Theme.pageHeader("Sales", "Every sale made, newest first. A * means some items had no cost price.", right), BorderLayout.NORTH);
        header.add(below, BorderLayout.SOUTH);
        add(header, BorderLayout.NORTH);

        // Cells are never editable, so rows change only through refresh.
        model = new DefaultTableModel(
                new String[]{"Sale #", "Date", "Cashier", "Items", "Total", "Profit"}, 0) {
            @Override
            public boolean isCellEditable(int r, int c) { return false; }
        };
        table = new JTable(model);
        Theme.styleTable(table);
        table.getColumnModel().getColumn(0).setMaxWidth(90);
        table.getColumnModel().getColumn(3).setMaxWidth(90);

        Theme.RoundedPanel card = new Theme.RoundedPanel(new BorderLayout());
        card.setBorder(new EmptyBorder(8, 8, 8, 8));
        card.add(Theme.scroll(table), BorderLayout.CENTER);
        add(card, BorderLayout.CENTER);

        refresh();
    }

    /**
     * Clears and rebuilds every row from SaleHandler.listSales(300), reading each row by position:
     * 0 to 2 are shown as they are, 3 is the item count, 4 the total, 5 the profit and 6 the
     * number of items without a cost price. Profit shows "-" when that number reaches the item
     * count, and gets " *" when it is above zero but smaller. For example, 3 items with 1 missing
     * shows the money text plus " *", and 3 items with 3 missing shows "-".
     */
    private void refresh() {
        model.setRowCount(0);
        for (Object[] s : SaleHandler.listSales(300)) {
            int items = (int) s[3];
            int missing = (int) s[6];
            String profit = missing >= items ? "-"
                    : Units.money((double) s[5]) + (missing > 0 ? " *" : "");
            model.addRow(new Object[]{s[0], s[1], s[2], s[3], Units.money((double) s[4]), profit});
        }
    }

    private void newSale() {
        Window parent = SwingUtilities.getWindowAncestor(this);
        new SaleDialog(parent, manager, username).setVisible(true);
        refresh();
    }

    private void viewReceipt() {
        int row = table.getSelectedRow();
        if (row == -1) { JOptionPane.showMessageDialog(this, "Please select a sale first."); return; }
        // Column 0 holds s[0] from refresh, and that value must be an Integer for this cast to
        // succeed.
        int saleId = (int) model.getValueAt(row, 0);
        SaleDialog.showReceipt(this, saleId);
    }
}
