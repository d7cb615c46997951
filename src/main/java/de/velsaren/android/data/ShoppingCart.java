package de.velsaren.android.data;

import com.google.gson.annotations.SerializedName;

import java.util.LinkedHashMap;

/**
 * Cart state returned by the server. The amounts are ints, and cartId here is an int while
 * ShoppingCartUploadResponse holds it as a long.
 */
public class ShoppingCart {
	@SerializedName("cart_id")
	private int cartId;
	/**
	 * Relative lifetime in seconds, not a point in time, so any expiry has to be counted from when
	 * this response arrived.
	 */
	@SerializedName("expires_in_seconds")
	private int expiresInSeconds;
	private ShoppingCartProduct[] items;
	private ShoppingCartGoody[] goodies;
	@SerializedName("shipping_total")
	private int shippingTotal;
	@SerializedName("grand_total")
	private int grandTotal;
	@SerializedName("tax_total")
	private int taxTotal;
	@SerializedName("discount_total")
	private int discountTotal;
	/**
	 * Coupon code mapped to an Integer, in the order received. It has only a getter, so it is
	 * filled by deserialization alone.
	 */
	@SerializedName("coupon_codes")
	private LinkedHashMap<String, Integer> couponCodes;

	/**
	 * @return the expiresInSeconds
	 */
	public int getExpiresInSeconds() {
		return expiresInSeconds;
	}

	/**
	 * @param expiresInSeconds
	 *            the expiresInSeconds to set
	 */
	public void setExpiresInSeconds(int expiresInSeconds) {
		this.expiresInSeconds = expiresInSeconds;
	}

	/**
	 * @return the shippingTotal
	 */
	public int getShippingTotal() {
		return shippingTotal;
	}

	/**
	 * @param shippingTotal
	 *            the shippingTotal to set
	 */
	public void setShippingTotal(int shippingTotal) {
		this.shippingTotal = shippingTotal;
	}

	/**
	 * @return the grandTotal
	 */
	public int getGrandTotal() {
		return grandTotal;
	}

	/**
	 * @param grandTotal
	 *            the grandTotal to set
	 */
	public void setGrandTotal(int grandTotal) {
		this.grandTotal = grandTotal;
	}

	/**
	 * @return the taxTotal
	 */
	public int getTaxTotal() {
		return taxTotal;
	}

	/**
	 * @param taxTotal
	 *            the taxTotal to set
	 */
	public void setTaxTotal(int taxTotal) {
		this.taxTotal = taxTotal;
	}

	/**
	 * @return the discountTotal
	 */
	public int getDiscountTotal() {
		return discountTotal;
	}

	/**
	 * @param discountTotal
	 *            the discountTotal to set
	 */
	public void setDiscountTotal(int discountTotal) {
		this.discountTotal = discountTotal;
	}

	/**
	 * @return the cartId
	 */
	public int getCartId() {
		return cartId;
	}

	/**
	 * @param cartId
	 *            the cartId to set
	 */
	public void setCartId(int cartId) {
		this.cartId = cartId;
	}

	/**
	 * @return the items
	 */
	public ShoppingCartProduct[] getItems() {
		return items;
	}

	/**
	 * @param items
	 *            the items to set
	 */
	public void setItems(ShoppingCartProduct[] items) {
		this.items = items;
	}

	/**
	 * @return the goodies
	 */
	public ShoppingCartGoody[] getGoodies() {
		return goodies;
	}

	/**
	 * @param goodies
	 *            the goodies to set
	 */
	public void setGoodies(ShoppingCartGoody[] goodies) {
		this.goodies = goodies;
	}

	/**
	 * @return the couponCodes
	 */
	public LinkedHashMap<String, Integer> getCouponCodes() {
		return couponCodes;
	}

}
