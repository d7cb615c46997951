package de.velsaren.android.data;

import com.google.gson.annotations.SerializedName;

/**
 * One cart line. Prices are ints as sent; freeQty units of qty are not charged. A line with a
 * salesruleId is a goody added by a sales rule.
 */
public class ShoppingCartProduct {
    @SerializedName("product_id")
    private int productId;
    private String name;
    /**
     * The charged amount of a line follows as price * (qty - freeQty). Example: price 500, qty 3,
     * freeQty 1 gives 1000.
     */
    private int price;
    private int qty;
    @SerializedName("free_qty")
    private int freeQty;
    /**
     * Integer rather than int, so an absent salesrule_id stays null and ordinary products can be
     * told apart from goodies.
     */
    @SerializedName("salesrule_id")
    private Integer salesruleId;

    /**
     * @return the productId
     */
    public int getProductId() {
        return productId;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the price of one unit
     */
    public int getPrice() {
        return price;
    }

    /**
     * @return the qty, free units included
     */
    public int getQty() {
        return qty;
    }

    /**
     * @return the freeQty
     */
    public int getFreeQty() {
        return freeQty;
    }

    /**
     * @return the salesruleId, null for an ordinary product
     */
    public Integer getSalesruleId() {
        return salesruleId;
    }
}
