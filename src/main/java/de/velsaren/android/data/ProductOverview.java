package de.velsaren.android.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Top-level catalog response: categories, products and the shop-wide settings sent with them.
 */
public class ProductOverview implements Serializable {
    private static final long serialVersionUID = 8679248634141417301L;

    private Category[] categories;
    private Product[] products;
    /**
     * Server clock value delivered with the catalog, kept so time comparisons can use server time
     * instead of the device clock.
     */
    private long servertime;
    private String currency;
    @SerializedName("invite_friend_amount")
    private int inviteFriendAmount;
    /**
     * Shipping figures are ints as sent, with no unit conversion done in this class.
     */
    @SerializedName("shipping_costs")
    private int shippingCosts;
    @SerializedName("shipping_free_qty")
    private int shippingFreeQty;
    /**
     * Primitive int, so an absent key reads as 0 rather than null.
     */
    private int tax;

    /**
     * @return the categories
     */
    public Category[] getCategories() {
        return categories;
    }

    /**
     * @param categories the categories to set
     */
    public void setCategories(Category[] categories) {
        this.categories = categories;
    }

    /**
     * @return the products
     */
    public Product[] getProducts() {
        return products;
    }

    /**
     * @param products the products to set
     */
    public void setProducts(Product[] products) {
        this.products = products;
    }

    /**
     * @return the servertime
     */
    public long getServertime() {
        return servertime;
    }

    /**
     * @param servertime the servertime to set
     */
    public void setServertime(long servertime) {
        this.servertime = servertime;
    }

    /**
     * @return the currency
     */
    public String getCurrency() {
        return currency;
    }

    /**
     * @param currency the currency to set
     */
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * @return the inviteFriendAmount
     */
    public int getInviteFriendAmount() {
        return inviteFriendAmount;
    }

    /**
     * @param inviteFriendAmount the inviteFriendAmount to set
     */
    public void setInviteFriendAmount(int inviteFriendAmount) {
        this.inviteFriendAmount = inviteFriendAmount;
    }

    /**
     * @return the shippingCosts
     */
    public int getShippingCosts() {
        return shippingCosts;
    }

    /**
     * @param shippingCosts the shippingCosts to set
     */
    public void setShippingCosts(int shippingCosts) {
        this.shippingCosts = shippingCosts;
    }

    /**
     * @return the shippingFreeQty
     */
    public int getShippingFreeQty() {
        return shippingFreeQty;
    }

    /**
     * @param shippingFreeQty the shippingFreeQty to set
     */
    public void setShippingFreeQty(int shippingFreeQty) {
        this.shippingFreeQty = shippingFreeQty;
    }

    /**
     * @return the tax
     */
    public int getTax() {
        return tax;
    }

    /**
     * @param tax the tax to set
     */
    public void setTax(int tax) {
        this.tax = tax;
    }
}
