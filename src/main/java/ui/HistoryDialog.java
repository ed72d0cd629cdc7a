/*
 * Shows every stock movement of one product in a read-only table, loaded once when the modal
 * dialog is built. Each row's change and stock-after are formatted with the product's own unit,
 * and only positive changes get an added "+".
 */
package ui;

import java.awt.Dialog;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import model.Product;
import model.StockMovement;
import model.Units;

import service.MovementHandler;

public class HistoryDialog extends JDialog {

    public HistoryDialog(Window owner, Product product) {
        super(owner, "History: " + product.getName(), Dialog.ModalityType.APPLICATION_MODAL);
        String[] cols = {"Date", "Type", "Change", "Stock after", "Reason", "User"};
        DefaultTableModel model = new DefaultTableModel(cols, 0) {
            @Override
            public boolean isCellEditable(int r, int c) { return false; }
        };
        for (StockMovement m : MovementHandler.loadForProduct(product.getId())) {
            String sign = m.getChange() > 0 ? "+" : "";
            model.addRow(new Object[]{m.getDate(), m.getType(),
                    sign + Units.fmt(m.getChange(), product.getUnit()),
                    Units.fmt(m.getQuantityAfter(), product.getUnit()),
                    m.getReason(), m.getUsername()});
        }
        JTable table = new JTable(model);
        Theme.styleTable(table);
        add(Theme.scroll(table));
        setSize(780, 420);
        setLocationRelativeTo(owner);
    }
}
