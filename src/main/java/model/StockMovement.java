/*
 * Read-only record of one stock change as read from the movements table. It holds when the change
 * happened, which product and unit, the kind of change, the signed amount, the resulting level, an
 * optional reason and the user. Only getters exist, so the values are fixed once it is built.
 */
package model;

public class StockMovement {

    private String date;          // When it happened, "yyyy-MM-dd HH:mm:ss"
    private String productName;
    private String unit;
    private String type;
    private String reason;
    private String username;      // who did it
    private double change;        // how much it changed (+/-)
    private double quantityAfter; // the stock level right after this change

    public StockMovement(String date, String productName, String unit, String type,
                         double change, double quantityAfter, String reason, String username) {
        this.date = date;
        this.productName = productName;
        this.unit = unit;
        this.type = type;
        this.change = change;
        this.quantityAfter = quantityAfter;
        this.reason = reason;
        this.username = username;
    }

    public String getDate() {
        return date;
    }
    // Just month-day-time (no year or seconds) for compact tables.
    public String getShortDate() {
        // From "yyyy-MM-dd HH:mm:ss" the substring 5..16 keeps "MM-dd HH:mm"; a null or shorter
        // string is returned unchanged instead of throwing.
        return date != null && date.length() >= 16 ? date.substring(5, 16) : date;
    }
    public String getProductName() {
        return productName;
    }
    public String getUnit() {
        return unit;
    }
    public String getType() {
        return type;
    }
    public double getChange() {
        return change;
    }
    public double getQuantityAfter() {
        return quantityAfter;
    }
    public String getReason() {
        // A null reason becomes an empty string so tables can show it directly.
        return reason == null ? "" : reason;
    }
    public String getUsername() {
        return username;
    }

}
