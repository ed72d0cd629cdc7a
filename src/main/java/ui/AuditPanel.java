/*
 * Shows up to 500 audit rows from AuditHandler.recent in a read-only table inside a rounded card
 * under a page header. The rows are read once in the constructor, and since AppShell builds a new
 * panel on each visit, reopening the page reloads them.
 */
package ui;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

import service.AuditHandler;

/** The audit log - a read-only list of the most recent important actions. Admins
 * only; the menu doesn't show this page to anyone else. */
public class AuditPanel extends JPanel {

    public AuditPanel() {
        setLayout(new BorderLayout(0, 16));
        setBackground(Theme.bg());
        setBorder(new EmptyBorder(24, 28, 24, 28));
        add(Theme.pageHeader("Audit Log",
                "A permanent record of important actions: sign-ins, sales, deletions, price changes", null), BorderLayout.NORTH);

        // Returning false for every cell stops double-clicks from starting an edit in a log that
        // is meant to stay unchanged.
        DefaultTableModel model = new DefaultTableModel(new String[]{"Time", "User", "Action", "Details"}, 0) {
            @Override
            public boolean isCellEditable(int r, int c) { return false; }
        };
        // Each row array must hold its values in Time, User, Action, Details order to land in the
        // matching columns.
        for (String[] row : AuditHandler.recent(500)) model.addRow(row);

        JTable table = new JTable(model);
        Theme.styleTable(table);
        // cap the time, user and action columns so the details column gets the remaining width
        table.getColumnModel().getColumn(0).setPreferredWidth(150);
        table.getColumnModel().getColumn(0).setMaxWidth(180);
        table.getColumnModel().getColumn(1).setMaxWidth(140);
        table.getColumnModel().getColumn(2).setMaxWidth(190);

        // Wrapping the scrolled table in a card with an 8 px inner border keeps the table off the
        // rounded edges.
        Theme.RoundedPanel card = new Theme.RoundedPanel(new BorderLayout());
        card.setBorder(new EmptyBorder(8, 8, 8, 8));
        card.add(Theme.scroll(table), BorderLayout.CENTER);
        add(card, BorderLayout.CENTER);
    }
}
