package service;

import model.Product;

/**
 * Loads seed products into the database.
 * Prices and costs are scaled to the active currency by {@code rate}.
 */
public class SampleData {

    /** Stores one product with a price/cost converted to the active currency. */
    private static void add(int id, String name, String category, String unit,
                            double price, double cost, double stock, double reorder, double rate) {
        Product p = new Product(id, name, category, unit, price * rate, stock, reorder);
        p.setCost(cost * rate);
        DatabaseHandler.insert(p);
    }

    /**
     * Populates the database with demo products at a rate of 1.0.
     * Inserted as is; the caller reloads the manager from DatabaseHandler.loadAll().
     */
    public static void insert() {
        insert(1.0);
    }

    /**
     * Populates the database with demo products converted at the given rate.
     * Inserted as is; the caller reloads the manager from DatabaseHandler.loadAll().
     */
    public static void insert(double rate) {
        add(1, "Notebook",      "Stationery", "pcs", 2.50, 1.60,  120, 10, rate);
        add(2, "Pen",           "Stationery", "pcs", 0.80, 0.45,    8, 10, rate);
        add(3, "Stapler",       "Office",     "pcs", 6.00, 4.00,   35, 10, rate);
        add(4, "Beans",         "Groceries",  "kg",  3.00, 2.10,   50,  5, rate);
        add(5, "Cotton fabric", "Textiles",   "m",   4.50, 3.00,   80, 10, rate);
    }
}
