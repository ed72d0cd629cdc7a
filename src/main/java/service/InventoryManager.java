/*
 * In-memory list of products shared by the windows, with lookup, add, delete and name search done
 * by a linear scan. It does not touch the database; reload replaces its contents with rows loaded
 * elsewhere.
 */
package service;

import java.util.ArrayList;
import java.util.List;

import model.Product;

public class InventoryManager {

    private List<Product> products = new ArrayList<>();

    // Add a product. Return false if that ID is already used.
    public boolean addProduct(Product product) {
        if (findById(product.getId()) != null) {
            return false;
        }
        products.add(product);
        return true;
    }

    public Product findById(int id) {
        for (Product p : products) {
            if (p.getId() == id) {
                return p;
            }
        }
        return null;
    }

    // Delete by ID. Return false if no such product.
    public boolean deleteProduct(int id) {
        Product p = findById(id);
        if (p == null) {
            return false;
        }
        products.remove(p);
        return true;
    }

    public List<Product> searchByName(String name) {
        List<Product> results = new ArrayList<>();
        for (Product p : products) {
            // Case-insensitive substring match, so an empty query returns every product.
            if (p.getName().toLowerCase().contains(name.toLowerCase())) {
                results.add(p);
            }
        }
        return results;
    }

    public List<Product> getAllProducts() {
        // Returns the live list, not a copy. reload clears and refills this same list, so a held
        // reference sees the new contents.
        return products;
    }

    public void reload(List<Product> fresh) {     // Replace the in-memory list with freshly loaded data from the database.
        products.clear();
        products.addAll(fresh);
    }

}
