/*
 * Carries a SEPA bank account: holder first and last name, company, street, zip, city, email,
 * IBAN, BIC and a mandate id. Gson reads and writes each field under a "sepa_" key, except the
 * mandate id, which uses "mandate_id". Every field is a String with a plain getter and setter and
 * no checks, so the format of the IBAN, BIC and zip is whatever the caller or the JSON supplies.
 */
package de.velsaren.android.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SepaAccount implements Serializable {
	/**
	 * Changing this value breaks deserialization of SepaAccount objects serialized before the
	 * change.
	 */
	private static final long serialVersionUID = 6787450362040269516L;

	/**
	 * Uses the same JSON key as SepaResponse, so a mandate id read there can be passed to
	 * setMandateId here.
	 */
	@SerializedName("mandate_id")
	private String mandateId;

	@SerializedName("sepa_street")
	private String sepaStreet;

	/**
	 * Stored exactly as given, so any spaces or letter case in the IBAN reach the JSON unchanged.
	 */
	@SerializedName("sepa_iban")
	private String sepaIban;

	@SerializedName("sepa_account_holder_last_name")
	private String sepaAccountHolderLastName;

	@SerializedName("sepa_zipcode")
	private String sepaZipcode;

	@SerializedName("sepa_email")
	private String sepaEmail;

	@SerializedName("sepa_account_holder_first_name")
	private String sepaAccountHolderFirstName;

	@SerializedName("sepa_city")
	private String sepaCity;

	@SerializedName("sepa_bic")
	private String sepaBic;

	@SerializedName("sepa_company")
	private String sepaCompany;

	public String getSepaStreet() {
		return sepaStreet;
	}

	public void setSepaStreet(String sepaStreet) {
		this.sepaStreet = sepaStreet;
	}

	public String getSepaIban() {
		return sepaIban;
	}

	public void setSepaIban(String sepaIban) {
		this.sepaIban = sepaIban;
	}

	public String getSepaAccountHolderLastName() {
		return sepaAccountHolderLastName;
	}

	public void setSepaAccountHolderLastName(String sepaAccountHolderLastName) {
		this.sepaAccountHolderLastName = sepaAccountHolderLastName;
	}

	public String getSepaZipcode() {
		return sepaZipcode;
	}

	public void setSepaZipcode(String sepaZipcode) {
		this.sepaZipcode = sepaZipcode;
	}

	public String getSepaEmail() {
		return sepaEmail;
	}

	public void setSepaEmail(String sepaEmail) {
		this.sepaEmail = sepaEmail;
	}

	public String getSepaAccountHolderFirstName() {
		return sepaAccountHolderFirstName;
	}

	public void setSepaAccountHolderFirstName(String sepaAccountHolderFirstName) {
		this.sepaAccountHolderFirstName = sepaAccountHolderFirstName;
	}

	public String getSepaCity() {
		return sepaCity;
	}

	public void setSepaCity(String sepaCity) {
		this.sepaCity = sepaCity;
	}

	public String getSepaBic() {
		return sepaBic;
	}

	public void setSepaBic(String sepaBic) {
		this.sepaBic = sepaBic;
	}

	public String getSepaCompany() {
		return sepaCompany;
	}

	public void setSepaCompany(String sepaCompany) {
		this.sepaCompany = sepaCompany;
	}

	public String getMandateId() {
		return mandateId;
	}

	public void setMandateId(String mandateId) {
		this.mandateId = mandateId;
	}

}
