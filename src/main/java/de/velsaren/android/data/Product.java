package de.velsaren.android.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Catalog product parsed from the API. Prices are plain ints with no unit conversion in this
 * class.
 */
public class Product implements Serializable {
    private static final long serialVersionUID = 1902299691831838360L;
    @SerializedName("product_id")
    private int productId;
    /**
     * The text to show in the countdown
     */
    @SerializedName("countdown_text")
    private String countdownText;
    private String title;
    private int price;
    @SerializedName("price_liter")
    private int priceLiter;
    @SerializedName("price_retail")
    private int priceRetail;

    private String vendor;
    private String description;

    @SerializedName("start_date")
    private long startDate;
    @SerializedName("end_date")
    private long endDate;

    @SerializedName("new_until_date")
    private Long newUntilDate;

    @SerializedName("unit_qty")
    private int unitQty;

    private int stock;

    @SerializedName("description_long")
    private String descriptionLong;
    // list of images
    private String[] images;
    // list of images
    @SerializedName("mobile_images")
    private String[] mobileImages;
    private String[] thumbnails;
    @SerializedName("mobile_thumbnails")
    private String[] mobileThumbnails;
    @SerializedName("preview_image")
    private String previewImage;
    @SerializedName("max_in_cart")
    private int maxInCart;
    @SerializedName("delivery_time")
    private String deliveryTime;
    @SerializedName("attributes_category_country")
    private String attributesCategoryCountry;
    @SerializedName("active_reminder_list")
    private boolean activeReminderList;
    @SerializedName("customer_has_subscribed")
    private boolean customerHasSubscribed;
    @SerializedName("legal_info")
    private String legalInfo;
    @SerializedName("is_favourite")
    private Boolean isFavorite;
    private Critic[] critics;

    /**
     * @return the productId
     */
    public int getProductId() {
        return productId;
    }

    /**
     * @param productId the productId to set
     */
    public void setProductId(int productId) {
        this.productId = productId;
    }

    public void setCountdownText(String countdownText) {
        this.countdownText = countdownText;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param title the title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return the price
     */
    public int getPrice() {
        return price;
    }

    /**
     * @param price the price to set
     */
    public void setPrice(int price) {
        this.price = price;
    }

    /**
     * @return the priceLiter
     */
    public int getPriceLiter() {
        return priceLiter;
    }

    /**
     * @param priceLiter the priceLiter to set
     */
    public void setPriceLiter(int priceLiter) {
        this.priceLiter = priceLiter;
    }

    /**
     * @return the priceRetail
     */
    public int getPriceRetail() {
        return priceRetail;
    }

    /**
     * @param priceRetail the priceRetail to set
     */
    public void setPriceRetail(int priceRetail) {
        this.priceRetail = priceRetail;
    }

    /**
     * @return the vendor
     */
    public String getVendor() {
        return vendor;
    }

    /**
     * @param vendor the vendor to set
     */
    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the startDate
     */
    public long getStartDate() {
        return startDate;
    }

    /**
     * @param startDate the startDate to set
     */
    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    /**
     * @return the endDate
     */
    public long getEndDate() {
        return endDate;
    }

    /**
     * @param endDate the endDate to set
     */
    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    /**
     * @return the newUntilDate
     */
    public Long getNewUntilDate() {
        return newUntilDate;
    }

    /**
     * @param newUntilDate the newUntilDate to set
     */
    public void setNewUntilDate(Long newUntilDate) {
        this.newUntilDate = newUntilDate;
    }

    /**
     * @return the unitQty
     */
    public int getUnitQty() {
        return unitQty;
    }

    /**
     * @param unitQty the unitQty to set
     */
    public void setUnitQty(int unitQty) {
        this.unitQty = unitQty;
    }

    /**
     * @return the stock
     */
    public int getStock() {
        return stock;
    }

    /**
     * @param stock the stock to set
     */
    public void setStock(int stock) {
        this.stock = stock;
    }

    /**
     * @return the descriptionLong
     */
    public String getDescriptionLong() {
        return descriptionLong;
    }

    /**
     * @param descriptionLong the descriptionLong to set
     */
    public void setDescriptionLong(String descriptionLong) {
        this.descriptionLong = descriptionLong;
    }

    /**
     * @return the images
     */
    public String[] getImages() {
        return images;
    }

    /**
     * @param images the images to set
     */
    public void setImages(String[] images) {
        this.images = images;
    }

    /**
     * @return the mobileImages
     */
    public String[] getMobileImages() {
        return mobileImages;
    }

    /**
     * @param mobileImages the mobileImages to set
     */
    public void setMobileImages(String[] mobileImages) {
        this.mobileImages = mobileImages;
    }

    /**
     * @return the thumbnails
     */
    public String[] getThumbnails() {
        return thumbnails;
    }

    /**
     * @param thumbnails the thumbnails to set
     */
    public void setThumbnails(String[] thumbnails) {
        this.thumbnails = thumbnails;
    }

    /**
     * @return the mobileThumbnails
     */
    public String[] getMobileThumbnails() {
        return mobileThumbnails;
    }

    /**
     * @param mobileThumbnails the mobileThumbnails to set
     */
    public void setMobileThumbnails(String[] mobileThumbnails) {
        this.mobileThumbnails = mobileThumbnails;
    }

    /**
     * @return the previewImage
     */
    public String getPreviewImage() {
        return previewImage;
    }

    /**
     * @param previewImage the previewImage to set
     */
    public void setPreviewImage(String previewImage) {
        this.previewImage = previewImage;
    }

    /**
     * @return the maxInCart
     */
    public int getMaxInCart() {
        return maxInCart;
    }

    /**
     * @param maxInCart the maxInCart to set
     */
    public void setMaxInCart(int maxInCart) {
        this.maxInCart = maxInCart;
    }

    /**
     * @return the deliveryTime
     */
    public String getDeliveryTime() {
        return deliveryTime;
    }

    /**
     * @param deliveryTime the deliveryTime to set
     */
    public void setDeliveryTime(String deliveryTime) {
        this.deliveryTime = deliveryTime;
    }

    /**
     * @return the countdownText
     */
    public String getCountdownText() {
        return countdownText;
    }

    /**
     * @return the attributesCategoryCountry
     */
    public String getAttributesCategoryCountry() {
        return attributesCategoryCountry;
    }

    /**
     * @param attributesCategoryCountry the attributesCategoryCountry to set
     */
    public void setAttributesCategoryCountry(String attributesCategoryCountry) {
        this.attributesCategoryCountry = attributesCategoryCountry;
    }

    /**
     * @return the activeReminderList
     */
    public boolean isActiveReminderList() {
        return activeReminderList;
    }

    /**
     * @param activeReminderList the activeReminderList to set
     */
    public void setActiveReminderList(boolean activeReminderList) {
        this.activeReminderList = activeReminderList;
    }

    /**
     * @return the customerHasSubscribed
     */
    public boolean isCustomerHasSubscribed() {
        return customerHasSubscribed;
    }

    /**
     * @param customerHasSubscribed the customerHasSubscribed to set
     */
    public void setCustomerHasSubscribed(boolean customerHasSubscribed) {
        this.customerHasSubscribed = customerHasSubscribed;
    }

    /**
     * @return the legalInfo
     */
    public String getLegalInfo() {
        return legalInfo;
    }

    /**
     * @param legalInfo the legalInfo to set
     */
    public void setLegalInfo(String legalInfo) {
        this.legalInfo = legalInfo;
    }

    /**
     * @return the isFavorite
     */
    public Boolean isFavorite() {
        return isFavorite;
    }

    /**
     * @param isFavorite the isFavorite to set
     */
    public void setIsFavorite(Boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    /**
     * @return the critics
     */
    public Critic[] getCritics() {
        return critics;
    }

    /**
     * @param critics the critics to set
     */
    public void setCritics(Critic[] critics) {
        this.critics = critics;
    }


    /**
     * Critic entry. All values are kept as strings, including rating, so no numeric parsing
     * happens here.
     */
    public static class Critic implements Serializable {

        private static final long serialVersionUID = 8918690983470825239L;
        private String name;
        @SerializedName("max_unit_measure")
        private String maxUnitMeasure;
        @SerializedName("unit_measure")
        private String unitMeasure;
        private String rating;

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
         * @return the maxUnitMeasure
         */
        public String getMaxUnitMeasure() {
            return maxUnitMeasure;
        }

        /**
         * @param maxUnitMeasure the maxUnitMeasure to set
         */
        public void setMaxUnitMeasure(String maxUnitMeasure) {
            this.maxUnitMeasure = maxUnitMeasure;
        }

        /**
         * @return the unitMeasure
         */
        public String getUnitMeasure() {
            return unitMeasure;
        }

        /**
         * @param unitMeasure the unitMeasure to set
         */
        public void setUnitMeasure(String unitMeasure) {
            this.unitMeasure = unitMeasure;
        }

        /**
         * @return the rating
         */
        public String getRating() {
            return rating;
        }

        /**
         * @param rating the rating to set
         */
        public void setRating(String rating) {
            this.rating = rating;
        }
    }
}
