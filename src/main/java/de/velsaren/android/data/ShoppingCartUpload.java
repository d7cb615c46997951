package de.velsaren.android.data;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of a cart upload (PUT /cart/...). qty is the absolute amount wanted, not a delta.
 */
public class ShoppingCartUpload {
    @SerializedName("product_id")
    private int productId;
    /**
     * This is the target amount. To add one unit, send the current qty plus one, not 1.
     */
    private int qty;

    public ShoppingCartUpload(int productId, int qty) {
        this.productId = productId;
        this.qty = qty;
    }
}
