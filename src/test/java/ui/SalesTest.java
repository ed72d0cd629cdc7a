/*
 * Job 9: a sale by quantity, fraction and money amount, its receipt and the sales CSV; a sale that
 * asks for more than the stock changes nothing.
 */
package ui;

import static org.junit.jupiter.api.Assertions.*;
import static service.Fixture.OWNER;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.List;

import javax.swing.JTable;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import model.Product;
import model.SaleItem;
import model.Units;
import service.DatabaseHandler;
import service.Fixture;
import service.InventoryManager;
import service.MovementHandler;
import service.ReportHandler;
import service.SaleHandler;

/**
 * Completes sales through SaleHandler on the sample shop and checks what follows: stock lowered in
 * the database, a SALE movement, the receipt text, the sales list, SalesPanel and the sales CSV.
 * line builds each cart entry from a product, so price and cost are fixed when the line is made.
 * The second test shows that a sale failing on one line leaves stock, sales and movements as they
 * were.
 */
class SalesTest {

    private final InventoryManager manager = Fixture.MANAGER;

    @BeforeEach
    void sampleShop() throws Exception {
        Fixture.newShop("Test Shop", "USD", true);
    }

    /** A cart line as SaleDialog adds it: price and cost copied from the product. */
    static SaleItem line(Product p, double quantity) {
        SaleItem item = new SaleItem(p.getId(), p.getName(), p.getUnit(), p.getPrice(), quantity);
        item.setUnitCost(p.getCost());
        return item;
    }

    @Test
    void saleTakesTheStockAndPrintsAReceipt() throws Exception {
        Product fabric = manager.findById(5);
        // Three lines: 2 notebooks, 1 1/2 kg of beans parsed as 1.5, and 9.00 / 4.50 = 2 units of
        // fabric.
        int id = SaleHandler.completeSale(OWNER, List.of(
                line(manager.findById(1), Units.parse("2")),
                line(manager.findById(4), Units.parse("1 1/2")),
                line(fabric, Units.round(9.00 / fabric.getPrice()))));     // sold by money: 9.00 of fabric

        manager.reload(DatabaseHandler.loadAll());
        // The stock left is 120 - 2, 50 - 1.5 and 80 - 2.
        assertEquals(118, manager.findById(1).getQuantity(), 1e-9);
        assertEquals(48.5, manager.findById(4).getQuantity(), 1e-9);
        assertEquals(78, manager.findById(5).getQuantity(), 1e-9);
        assertEquals("SALE", MovementHandler.loadForProduct(4).get(0).getType());
        // A sale's movement records a negative change.
        assertEquals(-1.5, MovementHandler.loadForProduct(4).get(0).getChange(), 1e-9);

        String receipt = SaleHandler.receipt(id);
        assertTrue(receipt.contains("TEST SHOP"));
        assertTrue(receipt.contains("Receipt #" + id));
        // Receipt lines are fixed-width columns: name, quantity with unit, unit price and line
        // total 1.5 x 3.00 = 4.50.
        assertTrue(receipt.contains(String.format("%-16s %9s %10s %12s", "Beans", "1.5 kg", "3.00", "4.50")));
        // The total is 5.00 + 4.50 + 9.00 = 18.50.
        assertTrue(receipt.contains(String.format("%-16s %33s", "TOTAL (USD)", "18.50")));
        // An unknown id gives a message instead of an exception.
        assertEquals("Sale not found.", SaleHandler.receipt(id + 1));

        Object[] sale = SaleHandler.listSales(10).get(0);
        // Column 3 counts the lines, column 4 is the total and column 5 the profit.
        assertEquals(3, sale[3]);
        assertEquals(18.50, (double) sale[4], 1e-9);
        // Each line is price minus cost: 5.00 - 3.20 for notebooks, 4.50 - 3.15 for beans and 9.00
        // - 6.00 for fabric.
        assertEquals(6.15, (double) sale[5], 1e-9);                 // 1.80 + 1.35 + 3.00
        assertEquals(1, Fixture.find(new SalesPanel(manager, OWNER), JTable.class, t -> true).getRowCount());

        File csv = File.createTempFile("sales", ".csv");
        ReportHandler.exportSales(csv);
        List<String> rows = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
        // A header plus one row per sold line.
        assertEquals(4, rows.size());
        // The beans row ends with quantity 1.5, price 3.00, cost 2.10, total 4.50 and profit 4.50
        // - 1.5 x 2.10 = 1.35.
        assertTrue(rows.get(2).endsWith(",\"Beans\",\"kg\",1.5,3.00,2.10,4.50,1.35"));
    }

    @Test
    void saleOfMoreThanTheStockChangesNothing() {
        // The notebook line comes first and would pass alone, so the checks below show the whole
        // sale is undone, not just the pen line.
        SQLException e = assertThrows(SQLException.class, () -> SaleHandler.completeSale(OWNER, List.of(
                line(manager.findById(1), 2), line(manager.findById(2), 9))));    // only 8 pens

        assertEquals("Not enough stock for Pen", e.getMessage());
        // The notebook, loaded first, still holds 120.
        assertEquals(120, DatabaseHandler.loadAll().get(0).getQuantity(), 1e-9);
        assertTrue(SaleHandler.listSales(10).isEmpty());
        assertTrue(MovementHandler.loadForProduct(1).isEmpty());
    }
}
