/*
 * Jobs 6, 7 and 8: products added, edited, stocked in and out, deleted by an admin only, with their
 * history; CSV export and import; the stock movements page.
 */
package ui;

import static org.junit.jupiter.api.Assertions.*;
import static service.Fixture.OWNER;
import static service.Fixture.PASSWORD;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTable;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import model.Product;
import model.StockMovement;
import service.DatabaseHandler;
import service.Fixture;
import service.InventoryManager;
import service.MovementHandler;
import service.ReportHandler;

/**
 * Exercises ProductsPanel and the product services: adding, stocking out, editing and deleting
 * with movement history, the admin-only Delete button, the computed status and margin of a
 * Product, and CSV import and export. Each test starts from the five-product sample shop that
 * newShop builds, and panels are read through the JTable or JButton that Fixture.find locates.
 * Where a dialog would collect input, the test makes the calls that follow it directly, keeping
 * the order of manager, database and movement record. Signing in again reloads the manager from
 * the vault, which proves the changes were stored.
 */
class ProductsTest {

    private final InventoryManager manager = Fixture.MANAGER;

    @BeforeEach
    void sampleShop() throws Exception {
        Fixture.newShop("Test Shop", "USD", true);
    }

    @Test
    void productIsAddedStockedEditedAndDeletedWithItsHistory() throws Exception {
        ProductsPanel page = new ProductsPanel(manager, "admin", OWNER);

        // The steps of addProduct, changeStock("OUT") and editSelected once their dialogs return.
        Product rice = new Product(10, "Rice", "Groceries", "kg", 2.0, 20, 5);
        assertTrue(manager.addProduct(rice));
        // addProduct refuses a second product with id 10, keeping ids in the manager unique.
        assertFalse(manager.addProduct(new Product(10, "Other", "", "pcs", 1, 1, 1)));
        DatabaseHandler.insert(rice);
        MovementHandler.record(10, "INITIAL", 20, 20, "Product created", OWNER);
        // A stock-out lowers the quantity, stores it, then records the signed change with the
        // quantity after it: 20 - 2.5 = 17.5.
        rice.setQuantity(rice.getQuantity() - 2.5);
        DatabaseHandler.update(rice);
        MovementHandler.record(10, "OUT", -2.5, rice.getQuantity(), "Damaged", OWNER);
        rice.setPrice(2.2);
        DatabaseHandler.update(rice);
        page.refresh();

        JTable table = Fixture.find(page, JTable.class, t -> true);
        // Five sample products plus Rice; Rice, with id 10, is the last row.
        assertEquals(6, table.getRowCount());
        assertEquals("Low", table.getValueAt(1, 8));                    // Pen: 8 below 10
        // Column 7 shows the quantity followed by its unit.
        assertEquals("17.5 kg", table.getValueAt(5, 7));
        // The name search ignores case.
        assertEquals("Rice", manager.searchByName("RICE").get(0).getName());
        List<StockMovement> history = MovementHandler.loadForProduct(10);
        // History lists the newest movement first.
        assertEquals("OUT", history.get(0).getType());
        assertEquals(17.5, history.get(0).getQuantityAfter(), 1e-9);
        assertEquals("INITIAL", history.get(1).getType());

        // The product is removed from both the manager and the database, and signing in again
        // proves it is gone from storage.
        manager.deleteProduct(10);
        DatabaseHandler.delete(10);
        Fixture.signInAgain(OWNER, PASSWORD);
        assertNull(manager.findById(10));
        // The movement keeps its row after its product is deleted and shows a placeholder name.
        assertEquals("(deleted product)", MovementHandler.recent(1).get(0).getProductName());   // the movements page keeps it
        // Two rows, one each for the INITIAL and OUT records written above.
        assertEquals(2, Fixture.find(new MovementsPanel(), JTable.class, t -> true).getRowCount());
    }

    @Test
    void onlyAnAdminCanDelete() {
        assertTrue(deleteButton(new ProductsPanel(manager, "admin", OWNER)).isEnabled());
        // A cashier's page still has the Delete button but disables it.
        assertFalse(deleteButton(new ProductsPanel(manager, "cashier", "cash1")).isEnabled());
    }

    private static JButton deleteButton(ProductsPanel page) {
        return Fixture.find(page, JButton.class, b -> b.getText().equals("Delete"));
    }

    @Test
    void statusAndMarginFollowStockAndCost() {
        Product pen = new Product(2, "Pen", "", "pcs", 0.80, 8, 10);
        // A quantity of 8 is below the alert level of 10, so the pen is low but not out.
        assertTrue(pen.isLow());
        assertFalse(pen.isOut());
        pen.setQuantity(10);
        assertFalse(pen.isLow());                        // at the level is not below it
        pen.setQuantity(0);
        assertTrue(pen.isOut());
        // The constructor takes no cost, so the margin starts as NaN rather than 100%.
        assertTrue(Double.isNaN(pen.getMargin()));       // no cost, no margin
        pen.setCost(0.60);
        // Margin is taken over the price: (0.80 - 0.60) / 0.80 = 0.25.
        assertEquals(0.25, pen.getMargin(), 1e-9);
        pen.setQuantity(5);
        // Stock value uses the price, not the cost: 5 x 0.80 = 4.0.
        assertEquals(4.0, pen.getStockValue(), 1e-9);
    }

    @Test
    void csvImportAddsRowsWithoutAKnownIdAndUpdatesRowsWithOne() throws Exception {
        ProductsPanel page = new ProductsPanel(manager, "admin", OWNER);
        // processCsvLine is private, so it is reached by reflection; it returns whether the row
        // was taken.
        Method line = ProductsPanel.class.getDeclaredMethod("processCsvLine", String.class);
        line.setAccessible(true);

        // Rice, Soap, the quoted Tea with its comma and dollar sign, and Sponge, whose id 99
        // matches no product, are added; rows starting with ids 1 and 4 update existing products,
        // one with unit and cost columns and one without.
        for (String row : new String[]{"Rice,Groceries,2.20,40", "Soap,Household,1.10,25",
                "\"Tea, green\",Groceries,$3.50,12", "99,Sponge,Household,0.50,7",
                "1,Notebook A5,Stationery,pcs,3.00,2.00,50", "4,Dried beans,Groceries,3.20,45"}) {
            assertTrue((boolean) line.invoke(page, row), row);
        }
        // A zero price and a row with too few columns are both refused.
        assertFalse((boolean) line.invoke(page, "Free thing,Misc,0,5"));
        assertFalse((boolean) line.invoke(page, "too,short"));

        Fixture.signInAgain(OWNER, PASSWORD);
        // Five samples plus four new rows; 99 is not kept as an id, so the new rows take ids 6 to
        // 9 in file order.
        assertEquals(9, manager.getAllProducts().size());
        for (int id = 6; id <= 9; id++) assertNotNull(manager.findById(id));     // each new row its own id
        // Tea, the third new row, gets id 8 and keeps the comma inside its quotes.
        assertEquals("Tea, green", manager.findById(8).getName());
        Product notebook = manager.findById(1);
        assertEquals("Notebook A5", notebook.getName());
        assertEquals(3.0, notebook.getPrice(), 1e-9);
        assertEquals(2.0, notebook.getCost(), 1e-9);
        assertEquals(50, notebook.getQuantity(), 1e-9);
        Product beans = manager.findById(4);                // no unit or cost columns: both kept
        assertEquals("Dried beans", beans.getName());
        assertEquals("kg", beans.getUnit());
        assertEquals(2.10, beans.getCost(), 1e-9);
    }

    @Test
    void csvExportListsEveryProduct() throws Exception {
        File file = File.createTempFile("products", ".csv");
        ReportHandler.exportProducts(file, manager.getAllProducts());
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);

        // One header line plus one line per sample product; the header begins with a byte order
        // mark.
        assertEquals(6, lines.size());
        assertEquals("\uFEFFID,Name,Category,Unit,Price per unit,Cost per unit,Quantity,Low-stock alert,Stock Value", lines.get(0));
        // Text fields are quoted, money has two decimals, and the last column is 50 x 3.00 =
        // 150.00.
        assertEquals("4,\"Beans\",\"Groceries\",\"kg\",3.00,2.10,50,5,150.00", lines.get(4));
    }
}
