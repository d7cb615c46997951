package de.velsaren.android.data;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to applying a sales rule (PUT /salesrule). added_goodie may come as [] when nothing was
 * added; Deserializers.AddedGoodieDeserializer turns that into null.
 */
public class SalesruleResponse {
    /**
     * Gson expects an object here and fails on []. That is why NetworkUtil registers
     * AddedGoodieDeserializer for this type.
     */
    @SerializedName("added_goodie")
    private AddedGoodie addedGoodie;

    /**
     * @return the addedGoodie, or null
     */
    public AddedGoodie getAddedGoodie() {
        return addedGoodie;
    }

    /**
     * The goody product that the sales rule put into the cart.
     */
    public static class AddedGoodie {
        /**
         * Both ids are 0 when absent, since ints cannot be null.
         */
        @SerializedName("product_id")
        private int productId;
        @SerializedName("salesrule_id")
        private int salesruleId;

        /**
         * @return the productId
         */
        public int getProductId() {
            return productId;
        }

        /**
         * @return the salesruleId
         */
        public int getSalesruleId() {
            return salesruleId;
        }
    }
}
