package de.velsaren.android.data;

import com.google.gson.annotations.SerializedName;

/**
 * Promotional item tied to a sales rule. isApplicable tells whether the cart currently meets
 * conditionText.
 */
public class ShoppingCartGoody {
	@SerializedName("product_id")
	private int productId;
	@SerializedName("is_applicable")
	private boolean isApplicable;
	private String image;
	@SerializedName("condition_text")
	private String conditionText;
	@SerializedName("sale_text")
	private String saleText;
	@SerializedName("salesrule_id")
	private int salesruleId;

	/**
	 * @return the productId
	 */
	public int getProductId() {
		return productId;
	}

	/**
	 * @param productId
	 *            the productId to set
	 */
	public void setProductId(int productId) {
		this.productId = productId;
	}

	/**
	 * @return the isApplicable
	 */
	public boolean isApplicable() {
		return isApplicable;
	}

	/**
	 * @param isApplicable
	 *            the isApplicable to set
	 */
	public void setIsApplicable(boolean isApplicable) {
		this.isApplicable = isApplicable;
	}

	/**
	 * @return the image
	 */
	public String getImage() {
		return image;
	}

	/**
	 * @param image
	 *            the image to set
	 */
	public void setImage(String image) {
		this.image = image;
	}

	/**
	 * @return the conditionText
	 */
	public String getConditionText() {
		return conditionText;
	}

	/**
	 * @param conditionText
	 *            the conditionText to set
	 */
	public void setConditionText(String conditionText) {
		this.conditionText = conditionText;
	}

	/**
	 * @return the saleText
	 */
	public String getSaleText() {
		return saleText;
	}

	/**
	 * @param saleText
	 *            the saleText to set
	 */
	public void setSaleText(String saleText) {
		this.saleText = saleText;
	}

	/**
	 * @return the salesruleId
	 */
	public int getSalesruleId() {
		return salesruleId;
	}

	/**
	 * @param salesruleId
	 *            the salesruleId to set
	 */
	public void setSalesruleId(int salesruleId) {
		this.salesruleId = salesruleId;
	}

}
