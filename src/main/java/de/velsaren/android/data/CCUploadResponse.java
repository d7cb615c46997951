package de.velsaren.android.data;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to storing a credit card; a creditcardId above 0 means it was stored.
 */
public class CCUploadResponse {
    /**
     * Gson leaves this at 0 when the key is missing, which reads as not stored.
     */
    @SerializedName("creditcard_id")
    private int creditcardId;

    /**
     * @return the creditcardId
     */
    public int getCreditcardId() {
        return creditcardId;
    }
}
