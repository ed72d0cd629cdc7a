/*
 * Shows a read-only table of up to 500 recent stock movements, loaded once from MovementHandler
 * when the panel is built and not refreshed afterwards. Each row formats the change and the
 * resulting stock with the movement's own unit, so mixed units display correctly.
 */
package ui;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

import model.StockMovement;
import model.Units;

import service.MovementHandler;

public class MovementsPanel extends JPanel {

    public MovementsPanel() {
        setLayout(new BorderLayout(0, 16));
        setBackground(Theme.bg());
        setBorder(new EmptyBorder(24, 28, 24, 28));

        add(Theme.pageHeader("Stock Movements",
                "Every stock in, stock out, sale and adjustment", null), BorderLayout.NORTH);

        DefaultTableModel model = new DefaultTableModel(
                new String[]{"Date", "Product", "Type", "Change", "Stock after", "Reason", "User"}, 0) {
            // Every cell reports not editable, so the table is only for viewing.
            @Override public boolean isCellEditable(int r, int c) { return false; }
        };
        for (StockMovement m : MovementHandler.recent(500)) {
            // Only positive changes get an explicit "+"; a zero change gets no sign, and any sign
            // on a negative value comes from Units.fmt.
            String change = (m.getChange() > 0 ? "+" : "") + Units.fmt(m.getChange(), m.getUnit());
            String after = Units.fmt(m.getQuantityAfter(), m.getUnit());
            model.addRow(new Object[]{m.getDate(), m.getProductName(), m.getType(), change, after,
                    m.getReason(), m.getUsername()});
        }
        JTable table = new JTable(model);
        Theme.styleTable(table);

        Theme.RoundedPanel tableCard = new Theme.RoundedPanel(new BorderLayout());
        tableCard.setBorder(new EmptyBorder(8, 8, 8, 8));
        tableCard.add(Theme.scroll(table), BorderLayout.CENTER);
        add(tableCard, BorderLayout.CENTER);
    }
}
