/*
 * Holds one payment method read from JSON by Gson: a PaymentCode, a display name from
 * "display_name", and optional PaymentOption data with card and bank types. The enum gives each
 * code a drawable, so the code in the JSON also picks the icon shown. Both classes are
 * Serializable, so an instance can go through Java serialization as one object.
 */
package de.velsaren.android.data;

import com.google.gson.annotations.SerializedName;

import de.velsaren.android.R;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class Payment implements Serializable {

    public enum PaymentCode {

        PAYONECREDITCARD(R.drawable.payment_method_credit_cards),
        PAYONEPAYPAL(R.drawable.payment_method_paypal),
        PAYONESEPA(R.drawable.payment_method_sepa),
        /**
         * Uses the same drawable as PREPAYMENT, so these two codes show the same icon.
         */
        PAYONESOFORTUEBERWEISUNG(R.drawable.payment_method_ec),
        PAYONEIDEAL(R.drawable.payment_method_ideal),
        PREPAYMENT(R.drawable.payment_method_ec);

        private final int displayResourceId;

        private PaymentCode(int displayResourceId) {
            this.displayResourceId = displayResourceId;
        }

        /**
         * @return the display resource id
         */
        public int getDisplayResourceId() {
            return displayResourceId;
        }

    }

    /**
     * Changing this value makes Payment objects serialized before the change fail to deserialize.
     */
    private static final long serialVersionUID = 375695255890602896L;
    private PaymentCode code;
    @SerializedName("display_name")
    private String displayName;
    /**
     * Stays null when the JSON has no "options" object, so callers must check before reading card
     * or bank types.
     */
    private PaymentOption options;

    /**
     * @return the code
     */
    public PaymentCode getCode() {
        return code;
    }

    /**
     * @param code the code to set
     */
    public void setCode(PaymentCode code) {
        this.code = code;
    }

    /**
     * @return the displayName
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @param displayName the displayName to set
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * @return the options
     */
    public PaymentOption getOptions() {
        return options;
    }

    /**
     * @param options the options to set
     */
    public void setOptions(PaymentOption options) {
        this.options = options;
    }

    public static class PaymentOption implements Serializable {
        private static final long serialVersionUID = 2078145419267086384L;

        /**
         * A LinkedHashMap keeps entries in the order they were read, so card types come out in the
         * JSON's order, and each JSON key must convert to a CreditCardType.
         */
        @SerializedName("card_types")
        private LinkedHashMap<CreditCardType, String> cardTypes;

        @SerializedName("bank_types")
        private Map<String, String> bankTypes;

        /**
         * @return the cardTypes
         */
        public LinkedHashMap<CreditCardType, String> getCardTypes() {
            return cardTypes;
        }

        /**
         * @param cardTypes the cardTypes to set
         */
        public void setCardTypes(
                LinkedHashMap<CreditCardType, String> cardTypes) {
            this.cardTypes = cardTypes;
        }

        /**
         * @return the bankTypes
         */
        public Map<String, String> getBankTypes() {
            return bankTypes;
        }

        /**
         * @param bankTypes the bankTypes to set
         */
        public void setBankTypes(Map<String, String> bankTypes) {
            this.bankTypes = bankTypes;
        }
    }

}
