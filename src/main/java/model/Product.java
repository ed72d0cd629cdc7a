/*
 * One product of the shop: its id, name, category, unit, selling price, cost price, stock level and
 * the level below which it counts as low. Stock value, margin and the low / out flags are derived
 * from these on every call.
 */
package model;

public class Product {

    private int id;
    private String name;
    private String category;
    private String unit;
    private double price;         // selling price per unit
    private double quantity;      // stock, in the product's unit
    private double minStock;      // "warn me below" level
    private double cost;          // cost price per unit; 0 means not entered

    public Product(int id, String name, String category, String unit,
                   double price, double quantity, double minStock) {
        this.id = id;
        this.name = name;
        this.category = category;
        this.unit = unit;
        this.price = price;
        this.quantity = quantity;
        this.minStock = minStock;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    public String getUnit() { return unit; }
    public void setUnit(String unit) { this.unit = unit; }
    public double getPrice() { return price; }
    public void setPrice(double price) { this.price = price; }
    public double getQuantity() { return quantity; }
    public void setQuantity(double quantity) { this.quantity = quantity; }
    public double getMinStock() { return minStock; }
    public void setMinStock(double minStock) { this.minStock = minStock; }
    public double getCost() { return cost; }
    public void setCost(double cost) { this.cost = cost; }

    // Value of the stock at selling price.
    public double getStockValue() { return price * quantity; }

    // Nothing left to sell.
    public boolean isOut() { return quantity <= 0; }

    // Below the "warn me below" level.
    public boolean isLow() { return quantity < minStock; }

    // Profit as a share of the selling price (0.25 for 25%); NaN without a cost or a price.
    public double getMargin() {
        return cost > 0 && price > 0 ? (price - cost) / price : Double.NaN;
    }
}
