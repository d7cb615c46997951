package de.velsaren.android.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Reply to a cart upload. The ids and expiry here are longs, while ShoppingCart holds them as
 * ints.
 */
public class ShoppingCartUploadResponse implements Serializable {
    private static final long serialVersionUID = 6621920595353327128L;

    @SerializedName("cart_id")
    private long cartId;
    @SerializedName("expires_in_seconds")
    private long expiresInSeconds;
    private ShoppingCartUploadResponseProduct[] products;

    /**
     * @return the cartId
     */
    public long getCartId() {
        return cartId;
    }

    /**
     * @param cartId the cartId to set
     */
    public void setCartId(long cartId) {
        this.cartId = cartId;
    }

    /**
     * @return the expiresInSeconds
     */
    public long getExpiresInSeconds() {
        return expiresInSeconds;
    }

    /**
     * @param expiresInSeconds the expiresInSeconds to set
     */
    public void setExpiresInSeconds(long expiresInSeconds) {
        this.expiresInSeconds = expiresInSeconds;
    }

    /**
     * @return the products
     */
    public ShoppingCartUploadResponseProduct[] getProducts() {
        return products;
    }

    /**
     * @param products the products to set
     */
    public void setProducts(ShoppingCartUploadResponseProduct[] products) {
        this.products = products;
    }


    /**
     * Per-product result of the upload. It has no serialVersionUID of its own, so its serialized
     * form changes whenever its fields change.
     */
    public static class ShoppingCartUploadResponseProduct implements Serializable {
        @SerializedName("product_id")
        private long productId;
        private long price;
        /**
         * Carries a message when a product's update failed; reservedQty holds how many were
         * actually reserved, which can be fewer than requested.
         */
        @SerializedName("update_error_message")
        private String updateErrorMessage;
        @SerializedName("reserved_qty")
        private int reservedQty;

        /**
         * @return the price
         */
        public long getPrice() {
            return price;
        }

        /**
         * @param price the price to set
         */
        public void setPrice(long price) {
            this.price = price;
        }

        /**
         * @return the productId
         */
        public long getProductId() {
            return productId;
        }

        /**
         * @param productId the productId to set
         */
        public void setProductId(long productId) {
            this.productId = productId;
        }

        /**
         * @return the reservedQty
         */
        public int getReservedQty() {
            return reservedQty;
        }

        /**
         * @param reservedQty the reservedQty to set
         */
        public void setReservedQty(int reservedQty) {
            this.reservedQty = reservedQty;
        }

        /**
         * @return the updateErrorMessage
         */
        public String getUpdateErrorMessage() {
            return updateErrorMessage;
        }

        /**
         * @param updateErrorMessage the updateErrorMessage to set
         */
        public void setUpdateErrorMessage(String updateErrorMessage) {
            this.updateErrorMessage = updateErrorMessage;
        }
    }
}
