/*
 * Jobs 5 and 10: the dashboard's figures and charts, and the reports' profit with and without costs.
 */
package ui;

import static org.junit.jupiter.api.Assertions.*;
import static service.Fixture.OWNER;

import java.awt.image.BufferedImage;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import model.Product;
import service.DatabaseHandler;
import service.Fixture;
import service.InventoryManager;
import service.ReportHandler;
import service.SaleHandler;

/**
 * Checks the dashboard and report figures that ReportHandler computes from the sample shop after
 * sales made through SaleHandler, and that DashboardPanel, ReportsPanel and BarChart are built
 * from them. Each test completes a sale, reloads the manager from the database so it sees the
 * lowered stock, then compares totals, per-day maps and per-product rows with numbers worked out
 * from the sample prices. The chart is painted into an image so that its pixels can be checked.
 */
class ReportsTest {

    private final InventoryManager manager = Fixture.MANAGER;

    @BeforeEach
    void sampleShop() throws Exception {
        Fixture.newShop("Test Shop", "USD", true);
    }

    @Test
    void dashboardShowsStockLowStockAndTheWeeksSales() throws Exception {
        // Four notebooks at 2.50 make a 10.00 sale, which salesToday returns together with a count
        // of one.
        SaleHandler.completeSale(OWNER, List.of(SalesTest.line(manager.findById(1), 4)));
        manager.reload(DatabaseHandler.loadAll());
        List<Product> all = manager.getAllProducts();

        // The notebook term is 116 x 2.50 = 290 after the sale; the other terms are the remaining
        // samples at their prices.
        assertEquals(290 + 6.4 + 210 + 150 + 360, ReportHandler.totalStockValue(all), 1e-9);
        assertEquals("Pen", ReportHandler.lowStock(all).get(0).getName());
        assertEquals(0, ReportHandler.outOfStock(all));
        assertArrayEquals(new double[]{10.0, 1}, ReportHandler.salesToday(), 1e-9);
        assertEquals(List.of("Textiles", "Stationery", "Office", "Groceries"),
                new ArrayList<>(ReportHandler.stockValueByCategory(all).keySet()));
        Map<String, Double> week = ReportHandler.salesLastDays(7);
        assertEquals(7, week.size());
        // Days are keyed by short English day name and day of month.
        assertEquals(10.0, week.get(LocalDate.now().format(DateTimeFormatter.ofPattern("EEE d", Locale.ENGLISH))));
        new DashboardPanel(manager);

        // Today's bar, the last of seven, is drawn full height; the first day has none.
        BarChart chart = new BarChart();
        chart.setData(week);
        chart.setSize(700, 250);
        BufferedImage image = new BufferedImage(700, 250, BufferedImage.TYPE_INT_RGB);
        chart.paint(image.getGraphics());
        // At (650, 125) the point lies in the last of seven bars across 700 pixels, halfway up,
        // which only a full-height bar covers.
        assertEquals(Theme.accent().getRGB(), image.getRGB(650, 125));
        assertNotEquals(Theme.accent().getRGB(), image.getRGB(50, 125));
    }

    @Test
    void profitCountsOnlyLinesWithACost() throws Exception {
        Product rice = new Product(0, "Rice", "Groceries", "kg", 4.0, 10, 2);    // no cost entered
        DatabaseHandler.insert(rice);
        manager.reload(DatabaseHandler.loadAll());
        SaleHandler.completeSale(OWNER, List.of(SalesTest.line(manager.findById(1), 2),
                SalesTest.line(manager.findById(6), 1)));

        // Revenue 9.00 is 2 x 2.50 of notebooks plus 4.00 of rice; cost 3.20 covers only the
        // notebooks; profit 5.00 - 3.20 = 1.80 leaves rice out; one sale.
        assertArrayEquals(new double[]{9.0, 3.2, 1.8, 1}, ReportHandler.profitLastDays(30), 1e-9);
        assertArrayEquals(ReportHandler.profitLastDays(30), ReportHandler.profitToday(), 1e-9);
        List<String[]> byProduct = ReportHandler.profitByProduct(30, 10);
        // 1.80 / 5.00 = 36%, while rice, with no cost, shows dashes for profit and margin.
        assertArrayEquals(new String[]{"Notebook", "2 pcs", "5.00", "1.80", "36%"}, byProduct.get(0));
        assertArrayEquals(new String[]{"Rice", "1 kg", "4.00", "-", "-"}, byProduct.get(1));
        // Each row gives the name, the number of sales and the quantity sold with its unit.
        assertArrayEquals(new String[]{"Notebook", "1", "2 pcs"}, ReportHandler.mostActive(30, 10).get(0));
        new ReportsPanel(manager);
    }
}
