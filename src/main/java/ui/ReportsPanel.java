/*
 * Builds the Reports tab as one vertically scrolling page: a header, three KPI cards fed by
 * ReportHandler.profitLastDays(30), two read-only tables of per-product profit and activity, a
 * donut of stock value by category, and three CSV export buttons. All figures are read once in the
 * constructor, so the page shows them as they were when it was built. Rows are stacked in a
 * GridBagLayout by incrementing the shared y counter, and a glue cell below them keeps the rows at
 * the top. The export buttons call the static export method, which picks a ReportHandler writer by
 * an integer kind and writes an audit entry only after a successful save.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

import model.Money;
import model.Product;
import model.Units;

import service.AuditHandler;
import service.InventoryManager;
import service.ReportHandler;

/**
 * Reports tab: profit figures for the last 30 days, activity tables,
 * stock value by category and CSV exports.
 */
public class ReportsPanel extends JPanel {

    public ReportsPanel(InventoryManager manager) {
        setLayout(new BorderLayout());
        setBackground(Theme.bg());
        // The product list is fetched once here and used only for the category donut further down.
        List<Product> all = manager.getAllProducts();

        // One scrolling page of stacked rows.
        Theme.ScrollBody body = new Theme.ScrollBody(new GridBagLayout());
        body.setBackground(Theme.bg());
        body.setBorder(new EmptyBorder(24, 28, 24, 28));
        GridBagConstraints g = new GridBagConstraints();
        // One column that stretches to the page width; every row shares these constraints,
        // changing only gridy and, for the last row, the insets.
        g.gridx = 0; g.weightx = 1; g.fill = GridBagConstraints.BOTH;
        g.insets = new Insets(0, 0, 18, 0);
        int y = 0;

        g.gridy = y++;
        body.add(new Theme.Row(Theme.pageHeader("Reports",
                "Profit, activity and exports for the last 30 days", null)),
                g);

        // Only pl[0], pl[1], pl[2] and pl[3] are read below, so the handler must return at least
        // four values.
        double[] pl = ReportHandler.profitLastDays(30);
        // The margin divides pl[2] by the sum of pl[1] and pl[2], so pl[1] = 75 and pl[2] = 25
        // give 25 / 100 = "25%"; a sum of zero or less shows "-" and avoids dividing by zero.
        double revenueKnown = pl[1] + pl[2];
        String cur = Money.currency();

        JPanel kpis = new JPanel(new GridLayout(1, 3, 16, 0));
        kpis.setOpaque(false);
        kpis.add(new KpiCard("Sales, 30 days", Units.money(pl[0]),
                cur.isEmpty() ? "All sales" : cur, Theme.PALETTE[1]));
        // The card's colour follows the sign of pl[2] (zero counts as ok), and its caption
        // switches whenever pl[3] is positive.
        kpis.add(new KpiCard("Profit, 30 days", Units.money(pl[2]),
                pl[3] > 0 ? "Some costs not entered" : "After cost of goods",
                pl[2] >= 0 ? Theme.ok() : Theme.danger()));
        kpis.add(new KpiCard("Profit margin",
                revenueKnown > 0 ? String.format("%.0f%%", 100 * pl[2] / revenueKnown) : "-",
                "Profit as a share of sales", Theme.PALETTE[3]));
        g.gridy = y++;
        body.add(new Theme.Row(kpis), g);

        // Profit by product + most active, side by side.
        DefaultTableModel profitM = readOnly(
                new String[]{"Product", "Sold", "Sales", "Profit", "Margin"});
        // Each String[] row is added as it is, so the handler's rows must match the five column
        // headers in order; the 10 caps the number of rows.
        for (String[] r : ReportHandler.profitByProduct(30, 10)) profitM.addRow(r);
        JTable profitT = new JTable(profitM);
        Theme.styleTable(profitT);
        JScrollPane profitScroll = Theme.scroll(profitT);
        // The width of 100 is only a minimum hint; the two-column GridLayout stretches each table
        // to half the row, while the height fixes the row at 280.
        profitScroll.setPreferredSize(new Dimension(100, 280));

        DefaultTableModel actM = readOnly(new String[]{"Product", "Movements", "Taken out"});
        for (String[] r : ReportHandler.mostActive(30, 10)) actM.addRow(r);
        JTable actT = new JTable(actM);
        Theme.styleTable(actT);
        JScrollPane actScroll = Theme.scroll(actT);
        actScroll.setPreferredSize(new Dimension(100, 280));

        JPanel two = new JPanel(new GridLayout(1, 2, 16, 0));
        two.setOpaque(false);
        two.add(Theme.section("Profit by product", profitScroll));
        two.add(Theme.section("Most active products", actScroll));
        g.gridy = y++;
        body.add(new Theme.Row(two), g);

        // Stock value by category + export controls.
        DonutChart donut = new DonutChart();
        donut.setData(ReportHandler.stockValueByCategory(all));
        donut.setPreferredSize(new Dimension(100, 230));

        JPanel exportCol = new JPanel();
        exportCol.setOpaque(false);
        exportCol.setLayout(new BoxLayout(exportCol, BoxLayout.Y_AXIS));
        JLabel note = Theme.label("Files open directly in Excel.",
                Font.PLAIN, 13, Theme.muted());
        note.setBorder(new EmptyBorder(0, 10, 10, 0));
        note.setAlignmentX(Component.LEFT_ALIGNMENT);
        exportCol.add(note);
        // The trailing integers select the writer in export: 0 for products, 1 for stock history,
        // anything else for sales.
        exportCol.add(exportButton("Export Products (CSV)", "products.csv", 0, manager));
        exportCol.add(Box.createVerticalStrut(8));
        exportCol.add(exportButton("Export Stock History (CSV)", "stock-history.csv", 1, manager));
        exportCol.add(Box.createVerticalStrut(8));
        exportCol.add(exportButton("Export Sales and Profit (CSV)", "sales.csv", 2, manager));

        JPanel exportWrap = new JPanel(new BorderLayout());
        exportWrap.setOpaque(false);
        exportWrap.setBorder(new EmptyBorder(0, 10, 0, 0));
        exportWrap.add(exportCol, BorderLayout.NORTH);

        JPanel two2 = new JPanel(new GridLayout(1, 2, 16, 0));
        two2.setOpaque(false);
        two2.add(Theme.section("Stock value by category", donut));
        two2.add(Theme.section("Export data", exportWrap));
        g.gridy = y++;
        // The last row gets no bottom inset so no gap is left below it.
        g.insets = new Insets(0, 0, 0, 0);
        body.add(new Theme.Row(two2), g);

        GridBagConstraints glue = new GridBagConstraints();
        // gridy 10 lies past the four rows above, and weighty 1 hands all spare height to this
        // glue, keeping the rows at the top; it has to stay below the last row if more rows are
        // added.
        glue.gridx = 0; glue.gridy = 10; glue.weighty = 1;
        body.add(Box.createVerticalGlue(), glue);

        JScrollPane top = new JScrollPane(body);
        top.setBorder(BorderFactory.createEmptyBorder());
        top.getViewport().setBackground(Theme.bg());
        // Raises the scroll step to 16 pixels per wheel notch or arrow click.
        top.getVerticalScrollBar().setUnitIncrement(16);
        add(top, BorderLayout.CENTER);
    }

    /** CSV export button for the export column. */
    private JButton exportButton(String label, String file, int kind,
                                 InventoryManager manager) {
        JButton b = Theme.button(label);
        b.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The panel itself is passed as the parent, so the file chooser and message boxes open
        // over this tab.
        b.addActionListener(e -> export(this, file, kind, manager));
        return b;
    }

    private DefaultTableModel readOnly(String[] cols) {
        return new DefaultTableModel(cols, 0) {
            // Returning false stops cell edits from clicks; rows can still be filled through
            // addRow.
            public boolean isCellEditable(int r, int c) { return false; }
        };
    }

    // ---- CSV export -------------
    public static void export(Component parent, String defaultName, int kind,
                              InventoryManager manager) {
        JFileChooser fc = new JFileChooser();
        fc.setSelectedFile(new File(defaultName));
        // Cancelling or closing the chooser leaves without writing anything or logging.
        if (fc.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) return;
        File f = fc.getSelectedFile();
        // Appends ".csv" only when the name does not already end with it in any case: "report"
        // becomes "report.csv", while "Data.CSV" stays as it is.
        if (!f.getName().toLowerCase().endsWith(".csv")) f = new File(f.getParentFile(), f.getName() + ".csv");
        try {
            // Only kind 0 needs the product list, and it is fetched fresh from the manager at
            // export time rather than taken from the constructor's list.
            if (kind == 0)      ReportHandler.exportProducts(f, manager.getAllProducts());
            else if (kind == 1) ReportHandler.exportMovements(f);
            else                ReportHandler.exportSales(f);
            // The audit entry records just the file name and is written only after the writer
            // returned without an IOException.
            AuditHandler.log("EXPORT", f.getName());
            JOptionPane.showMessageDialog(parent,
                    "Saved to:\n" + f.getAbsolutePath()
                            + "\n\nNote: exported CSV files are NOT encrypted. Keep them somewhere safe.");
        } catch (IOException ex) {
            // IOException is the only failure handled here; the dialog shows its message and
            // nothing is logged.
            JOptionPane.showMessageDialog(parent, "Could not save the file. Is it open in Excel?\n" + ex.getMessage(),
                    "Export failed", JOptionPane.ERROR_MESSAGE);
        }
    }
}
