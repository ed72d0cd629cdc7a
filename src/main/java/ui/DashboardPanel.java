/*
 * Builds the dashboard once, in the constructor, from a snapshot of the manager's products and the
 * report and movement handlers; nothing refreshes it later, so new figures need a new panel. The
 * page is one GridBag column of four rows inside a scroll pane: header, five KPI cards, two charts
 * and two tables, each wrapped in a Theme.Row. The product list and its low-stock subset are
 * fetched once and shared by the cards, the donut and the low-stock table, so those three always
 * agree.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

import model.Money;
import model.Product;
import model.StockMovement;
import model.Units;

import service.InventoryManager;
import service.MovementHandler;
import service.ReportHandler;

public class DashboardPanel extends JPanel {

    public DashboardPanel(InventoryManager manager) {
        setLayout(new BorderLayout());
        setBackground(Theme.bg());

        List<Product> all = manager.getAllProducts();
        List<Product> low = ReportHandler.lowStock(all);
        int out = ReportHandler.outOfStock(all);
        // Index 0 is today's sales amount and index 1 the number of sales, held as a double and
        // cast to int for display.
        double[] today = ReportHandler.salesToday();

        JPanel page = new Theme.ScrollBody(new GridBagLayout());
        page.setBackground(Theme.bg());
        page.setBorder(new EmptyBorder(24, 28, 24, 28));
        GridBagConstraints c = new GridBagConstraints();
        // One column that stretches sideways; the 18-pixel bottom inset is the gap between rows,
        // and y hands out the next row index.
        c.gridx = 0; c.weightx = 1; c.fill = GridBagConstraints.BOTH; c.insets = new Insets(0, 0, 18, 0);
        int y = 0;

        c.gridy = y++;
        page.add(new Theme.Row(Theme.pageHeader("Dashboard", "Overview of your inventory and sales", null)), c);

        // --- KPI cards
        JPanel kpis = new JPanel(new GridLayout(1, 5, 16, 0));
        kpis.setOpaque(false);
        kpis.add(new KpiCard("Total products", String.valueOf(all.size()),
                "Active products", Theme.accent()));
        kpis.add(new KpiCard("Stock value", Units.money(ReportHandler.totalStockValue(all)),
                "At selling price" + (Money.currency().isEmpty() ? "" : ", " + Money.currency()), Theme.PALETTE[1]));
        kpis.add(new KpiCard("Low stock", String.valueOf(low.size()),
                out > 0 ? out + " out of stock" : "Need attention",
                low.isEmpty() ? Theme.ok() : Theme.warn()));
        kpis.add(new KpiCard("Sales today", Units.money(today[0]),
                ((int) today[1]) + (today[1] == 1 ? " sale" : " sales"), Theme.PALETTE[3]));
        double[] profit = ReportHandler.profitToday();
        // Index 2 is today's profit and a positive index 3 means some sold items lack a cost; a
        // negative profit turns the card to the danger colour.
        kpis.add(new KpiCard("Profit today", Units.money(profit[2]),
                profit[3] > 0 ? "Some costs not entered" : "After cost of goods",
                profit[2] >= 0 ? Theme.ok() : Theme.danger()));
        c.gridy = y++;
        page.add(new Theme.Row(kpis), c);

        // --- charts
        BarChart sales = new BarChart();
        sales.setData(ReportHandler.salesLastDays(7));
        // The width of 100 is only a floor, since the GridBag weights decide the real width; the
        // height of 250 sets the chart row.
        sales.setPreferredSize(new Dimension(100, 250));
        DonutChart donut = new DonutChart();
        donut.setData(ReportHandler.stockValueByCategory(all));
        donut.setPreferredSize(new Dimension(100, 250));

        JPanel charts = new JPanel(new GridBagLayout());
        charts.setOpaque(false);
        GridBagConstraints g2 = new GridBagConstraints();
        g2.fill = GridBagConstraints.BOTH; g2.weighty = 1;
        // Weights of 0.58 and 0.42 split the spare width, so the sales chart gets a bit more than
        // half; only the left cell has a right inset, which gives the 16-pixel gap.
        g2.gridx = 0; g2.weightx = 0.58; g2.insets = new Insets(0, 0, 0, 16);
        charts.add(Theme.section("Sales, last 7 days", sales), g2);
        g2.gridx = 1; g2.weightx = 0.42; g2.insets = new Insets(0, 0, 0, 0);
        charts.add(Theme.section("Stock value by category", donut), g2);
        c.gridy = y++;
        page.add(new Theme.Row(charts), c);

        // --- low stock + recent activity
        DefaultTableModel lm = readOnly(new String[]{"Product", "Category", "In stock", "Warn below"});
        for (Product p : low) lm.addRow(new Object[]{p.getName(), p.getCategory(),
                Units.fmt(p.getQuantity(), p.getUnit()), Units.fmt(p.getMinStock(), p.getUnit())});
        JTable lt = new JTable(lm); Theme.styleTable(lt);
        JScrollPane lp = Theme.scroll(lt);
        lp.setPreferredSize(new Dimension(100, 230));

        DefaultTableModel rm = readOnly(new String[]{"Time", "Product", "Type", "Change"});
        for (StockMovement mv : MovementHandler.recent(8)) {
            // Only positive changes get a "+" added; zero and negative values are left to the
            // formatter.
            String sign = mv.getChange() > 0 ? "+" : "";
            rm.addRow(new Object[]{mv.getShortDate(), mv.getProductName(), mv.getType(),
                    sign + Units.fmt(mv.getChange(), mv.getUnit())});
        }
        JTable rt = new JTable(rm); Theme.styleTable(rt);
        JScrollPane rp = Theme.scroll(rt);
        rp.setPreferredSize(new Dimension(100, 230));

        JPanel tables = new JPanel(new GridLayout(1, 2, 16, 0));
        tables.setOpaque(false);
        tables.add(Theme.section("Low stock", lp));
        tables.add(Theme.section("Recent activity", rp));
        // The last row drops the 18-pixel bottom gap, so the page ends at its own border.
        c.gridy = y++; c.insets = new Insets(0, 0, 0, 0);
        page.add(new Theme.Row(tables), c);

        GridBagConstraints g3 = new GridBagConstraints();
        // Row 10 lies below the content rows 0 to 3, and its vertical weight of 1 takes all spare
        // height so the rows stay packed at the top; a content row placed past 9 would land under
        // the glue.
        g3.gridx = 0; g3.gridy = 10; g3.weighty = 1;
        page.add(Box.createVerticalGlue(), g3);

        JScrollPane scroll = new JScrollPane(page);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.getViewport().setBackground(Theme.bg());
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        add(scroll, BorderLayout.CENTER);
    }

    /**
     * Builds an empty table model with the given headers whose cells always refuse editing, so
     * both tables are display only.
     */
    private DefaultTableModel readOnly(String[] cols) {
        return new DefaultTableModel(cols, 0) { @Override public boolean isCellEditable(int r, int c) { return false; } };
    }
}
