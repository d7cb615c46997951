package de.velsaren.android.data;

import com.google.gson.annotations.SerializedName;

import de.velsaren.android.R;

/**
 * Credit card types as the payment gateway knows them. The gateway's card code is the JSON value
 * (also as a map key in Payment.PaymentOption) and what toString() returns.
 */
public enum CreditCardType {

    /**
     * Each SerializedName must equal the code given to the constructor. Gson reads and writes the
     * annotation, while toString() returns the code, and the two must agree.
     */
    @SerializedName("V")
    VISA("V", "Visa"),
    @SerializedName("M")
    MASTERCARD("M", "MasterCard"),
    @SerializedName("A")
    AMEX("A", "American Express"),
    @SerializedName("D")
    DINERS("D", "Diners Club"),
    @SerializedName("J")
    JCB("J", "JCB"),
    @SerializedName("O")
    MAESTRO_INTERNATIONAL("O", "Maestro International"),
    @SerializedName("U")
    MAESTRO_UK("U", "Maestro UK"),
    @SerializedName("C")
    DISCOVER("C", "Discover"),
    @SerializedName("B")
    CARTE_BLEUE("B", "Carte Bleue");

    private final String code;
    private final String displayName;

    private CreditCardType(String code, String displayName) {
        this.code = code;
        this.displayName = displayName;
    }

    /**
     * @return the brand name shown to the user
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * All types share the credit card payment drawable.
     *
     * @return the display resource id
     */
    public int getDisplayResourceId() {
        // Every type gets the same drawable, so the icon alone never shows the card brand.
        return R.drawable.payment_method_credit_cards;
    }

    /**
     * @return the gateway's card code, e.g. "V" for Visa
     */
    @Override
    public String toString() {
        return code;
    }
}
