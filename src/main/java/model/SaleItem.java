/*
 * One line of a sale. The product id, name, unit and unit price are fixed, while the quantity and
 * unit cost can still be set before checkout. The line total is derived from price and quantity on
 * every call.
 */
package model;

public class SaleItem {

    private final int productId;
    private final String name;
    private final String unit;
    private final double unitPrice;
    private double quantity;      // mutable so you can change quantity before checkout
    private double unitCost;      // cost per unit, set separately

    public SaleItem(int productId, String name, String unit, double unitPrice, double quantity) {
        this.productId = productId;
        this.name = name;
        this.unit = unit;
        this.unitPrice = unitPrice;
        this.quantity = quantity;
    }

    public int getProductId() { return productId; }
    public String getName() { return name; }
    public String getUnit() { return unit; }
    public double getUnitPrice() { return unitPrice; }

    // Quantity in the product's unit. The setter rounds to three decimals.
    public double getQuantity() { return quantity; }
    /**
     * The constructor keeps its quantity exactly as given; only this setter rounds, so 1.23456 is
     * stored as 1.235.
     */
    public void setQuantity(double quantity) { this.quantity = Units.round(quantity); }

    /**
     * With 2 decimals, 2.5 × 0.75 = 1.875, which rounds to 1.88.
     */
    public double getLineTotal() { return Money.round(unitPrice * quantity); }                           // Line total = unitPrice × quantity.

    public double getUnitCost() { return unitCost; }                      // Cost per unit (0 if none set)
    public void setUnitCost(double unitCost) { this.unitCost = unitCost; }

}
