package de.velsaren.android.data;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to toggling a favorite: favorite_action is "MARKED_FAVORITE" when the product is now a
 * favorite, any other value when it is not.
 */
public class MarkAsFavoriteResponse {
    /**
     * Compare with "MARKED_FAVORITE" exactly. Null, from a missing key, counts as not a favorite.
     */
    @SerializedName("favorite_action")
    private String favoriteAction;

    /**
     * @return the favoriteAction
     */
    public String getFavoriteAction() {
        return favoriteAction;
    }
}
