package de.velsaren.android.data;

import com.google.gson.annotations.SerializedName;

import de.velsaren.android.utils.Utilities;

import java.io.Serializable;

/**
 * Product category of the catalog. The type is not sent by the server; it is derived from the
 * API name (see Utilities.getCategoryTypeByName).
 */
public class Category implements Serializable {

    public enum CategoryType {
        PROMOTION, NEWCOMER, BESTSELLER, SETS, WELCOME, SPECIALS, UNKNOWN
    }

    /**
     * Fixed, so categories serialized into intents and bundles can still be read after the class
     * changes.
     */
    private static final long serialVersionUID = 4471822620412305517L;

    /**
     * API name, used in the /product/category/{name} path.
     */
    private String name;
    /**
     * Display name in the shop's language.
     */
    private String translation;
    /**
     * JSON key differs from the field name.
     */
    @SerializedName("short_description")
    private String shortDescription;
    @SerializedName("image_path")
    private String imagePath;

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the translation
     */
    public String getTranslation() {
        return translation;
    }

    /**
     * @param translation the translation to set
     */
    public void setTranslation(String translation) {
        this.translation = translation;
    }

    /**
     * @return the shortDescription
     */
    public String getShortDescription() {
        return shortDescription;
    }

    /**
     * @return the imagePath (absolute URL)
     */
    public String getImagePath() {
        return imagePath;
    }

    /**
     * @return the type derived from the name, UNKNOWN for unlisted names
     */
    public CategoryType getCategoryType() {
        // Derived on each call from name. A null name is passed to the helper as it is.
        return Utilities.getCategoryTypeByName(name);
    }

    /**
     * @return true for the welcome offers category
     */
    public boolean isWelcomeCategory() {
        // The constant comes first, so a null type gives false instead of throwing.
        return CategoryType.WELCOME.equals(getCategoryType());
    }
}
