package de.velsaren.android.data;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Customer record as the server returns it. A fresh instance with only some fields set is also
 * sent as a partial update (PUT /customer/{id}).
 */
public class Customer implements Serializable {
    /**
     * Keep this value while the fields stay compatible. A different value makes instances
     * serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 2383419726645094873L;

    /**
     * An int here, while CustomerAddress.customerId is a long. There is no setter, so a locally
     * built instance keeps 0.
     */
    @SerializedName("customer_id")
    private int customerId;
    private String email;
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;
    /**
     * "male" or "female".
     */
    private String gender;
    /**
     * Date of birth in seconds, null when unknown.
     */
    private Long dob;
    /**
     * Gson leaves this null when the reply has no addresses key, so check before iterating.
     */
    private CustomerAddress[] addresses;
    @SerializedName("shipping_address")
    private CustomerAddress shippingAddress;
    @SerializedName("billing_address")
    private CustomerAddress billingAddress;
    private CustomerPayment payment;
    /**
     * There is no SerializedName, so the JSON key is the field name itself, "invitecode".
     */
    private String invitecode;

    /**
     * @return the customerId
     */
    public int getCustomerId() {
        return customerId;
    }

    /**
     * @return the email
     */
    public String getEmail() {
        return email;
    }

    /**
     * @return the firstName
     */
    public String getFirstName() {
        return firstName;
    }

    /**
     * @param firstName the firstName to set
     */
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    /**
     * @return the lastName
     */
    public String getLastName() {
        return lastName;
    }

    /**
     * @param lastName the lastName to set
     */
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * @return the gender
     */
    public String getGender() {
        return gender;
    }

    /**
     * @param gender the gender to set ("male" or "female")
     */
    public void setGender(String gender) {
        this.gender = gender;
    }

    /**
     * @return the date of birth in seconds, or null
     */
    public Long getDob() {
        return dob;
    }

    /**
     * @param dob the date of birth in seconds
     */
    public void setDob(Long dob) {
        this.dob = dob;
    }

    /**
     * @return the addresses
     */
    public CustomerAddress[] getAddresses() {
        return addresses;
    }

    /**
     * @return the default shipping address, or null
     */
    public CustomerAddress getShippingAddress() {
        return shippingAddress;
    }

    /**
     * @return the default billing address, or null
     */
    public CustomerAddress getBillingAddress() {
        return billingAddress;
    }

    /**
     * @return the payment data (stored credit cards)
     */
    public CustomerPayment getPayment() {
        return payment;
    }

    /**
     * @return the invitecode used in the invitation link
     */
    public String getInvitecode() {
        return invitecode;
    }

    /**
     * Multi-line text of an address: name, street, the addition if any, zip and city.
     */
    public String getAddressText(CustomerAddress address) {
        // address must not be null. A null name, street, zip or city is appended as the text
        // "null", since StringBuilder writes null that way. Only the addition is skipped when it
        // is null or empty. Layout: "first last", street, optional addition, "zip city".
        StringBuilder sb = new StringBuilder();
        sb.append(address.getFirstName()).append(" ").append(address.getLastName()).append("\n");
        sb.append(address.getStreet()).append("\n");
        if (!TextUtils.isEmpty(address.getAddressAddition())) {
            sb.append(address.getAddressAddition()).append("\n");
        }
        // No newline follows the last line, so the text ends with the city.
        sb.append(address.getZip()).append(" ").append(address.getCity());
        return sb.toString();
    }

    /**
     * Postal address of a customer. The flags are ints, 1 meaning set.
     */
    public static class CustomerAddress implements Serializable, Cloneable {
        /**
         * Keep unchanged while the fields stay compatible, or earlier serialized addresses cannot
         * be read back.
         */
        private static final long serialVersionUID = 5126490318272946043L;

        @SerializedName("address_id")
        private int addressId;
        /**
         * A long, unlike Customer.customerId, so the setter takes a long too.
         */
        @SerializedName("customer_id")
        private long customerId;
        @SerializedName("first_name")
        private String firstName;
        @SerializedName("last_name")
        private String lastName;
        private String street;
        @SerializedName("additional_address")
        private String addressAddition;
        private String zip;
        private String city;
        /**
         * Only a setter exists for phone; nothing here reads it back.
         */
        private String phone;
        @SerializedName("is_packstation")
        private int isPackstation;
        @SerializedName("is_default_billing")
        private int isDefaultBilling;
        @SerializedName("is_default_shipping")
        private int isDefaultShipping;

        /**
         * @return the addressId
         */
        public int getAddressId() {
            return addressId;
        }

        /**
         * @param customerId the customerId to set
         */
        public void setCustomerId(long customerId) {
            this.customerId = customerId;
        }

        /**
         * @return the firstName
         */
        public String getFirstName() {
            return firstName;
        }

        /**
         * @param firstName the firstName to set
         */
        public void setFirstName(String firstName) {
            this.firstName = firstName;
        }

        /**
         * @return the lastName
         */
        public String getLastName() {
            return lastName;
        }

        /**
         * @param lastName the lastName to set
         */
        public void setLastName(String lastName) {
            this.lastName = lastName;
        }

        /**
         * @return the street
         */
        public String getStreet() {
            return street;
        }

        /**
         * @param street the street to set
         */
        public void setStreet(String street) {
            this.street = street;
        }

        /**
         * @return the addressAddition
         */
        public String getAddressAddition() {
            return addressAddition;
        }

        /**
         * @param addressAddition the addressAddition to set
         */
        public void setAddressAddition(String addressAddition) {
            this.addressAddition = addressAddition;
        }

        /**
         * @return the zip
         */
        public String getZip() {
            return zip;
        }

        /**
         * @param zip the zip to set
         */
        public void setZip(String zip) {
            this.zip = zip;
        }

        /**
         * @return the city
         */
        public String getCity() {
            return city;
        }

        /**
         * @param city the city to set
         */
        public void setCity(String city) {
            this.city = city;
        }

        /**
         * @param phone the phone to set
         */
        public void setPhone(String phone) {
            this.phone = phone;
        }

        /**
         * @return the isPackstation flag (1 = packing station)
         */
        public int getIsPackstation() {
            return isPackstation;
        }

        /**
         * @param isPackstation the isPackstation flag to set
         */
        public void setIsPackstation(int isPackstation) {
            this.isPackstation = isPackstation;
        }

        /**
         * @return the isDefaultBilling flag
         */
        public int getIsDefaultBilling() {
            return isDefaultBilling;
        }

        /**
         * @param isDefaultBilling the isDefaultBilling flag to set
         */
        public void setIsDefaultBilling(int isDefaultBilling) {
            this.isDefaultBilling = isDefaultBilling;
        }

        /**
         * @return the isDefaultShipping flag
         */
        public int getIsDefaultShipping() {
            return isDefaultShipping;
        }

        /**
         * @param isDefaultShipping the isDefaultShipping flag to set
         */
        public void setIsDefaultShipping(int isDefaultShipping) {
            this.isDefaultShipping = isDefaultShipping;
        }

        /**
         * Shallow copy; all fields are immutable values.
         */
        @Override
        public CustomerAddress clone() {
            try {
                // This cannot throw, since the class implements Cloneable; the catch only
                // satisfies the checked exception. A field of a mutable type added later would be
                // shared between copy and original.
                return (CustomerAddress) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * A credit card stored at the shop as the gateway's pseudo card PAN.
     */
    public static class CustomerCreditCard implements Serializable {
        /**
         * Keep unchanged while the fields stay compatible, or earlier serialized cards cannot be
         * read back.
         */
        private static final long serialVersionUID = 8953320194186520977L;

        @SerializedName("creditcard_id")
        private int creditcardId;
        @SerializedName("customer_id")
        private int customerId;
        /**
         * The class holds no full card number, only this pseudo PAN and the truncated one.
         */
        @SerializedName("pseudo_card_pan")
        private String pseudoCardPan;
        /**
         * Masked number from the gateway, e.g. "411111XXXXXX1111".
         */
        @SerializedName("truncated_card_pan")
        private String truncatedCardPan;
        /**
         * Gson parses this through the SerializedName codes in CreditCardType. A code not listed
         * there leaves cardType null.
         */
        @SerializedName("card_type")
        private CreditCardType cardType;
        @SerializedName("card_holder")
        private String cardHolder;
        /**
         * 1 to 12.
         */
        @SerializedName("expire_month")
        private int expireMonth;
        /**
         * Four digits, e.g. 2030.
         */
        @SerializedName("expire_year")
        private int expireYear;

        /**
         * @return the creditcardId
         */
        public int getCreditcardId() {
            return creditcardId;
        }

        /**
         * @param customerId the customerId to set
         */
        public void setCustomerId(int customerId) {
            this.customerId = customerId;
        }

        /**
         * @return the pseudoCardPan
         */
        public String getPseudoCardPan() {
            return pseudoCardPan;
        }

        /**
         * @param pseudoCardPan the pseudoCardPan to set
         */
        public void setPseudoCardPan(String pseudoCardPan) {
            this.pseudoCardPan = pseudoCardPan;
        }

        /**
         * @param truncatedCardPan the truncatedCardPan to set
         */
        public void setTruncatedCardPan(String truncatedCardPan) {
            this.truncatedCardPan = truncatedCardPan;
        }

        /**
         * @return the truncated PAN for display, the masking X shown as *
         */
        public String getDisplayTruncatedPan() {
            // A null PAN gives "", so callers can show the result without a check. Example:
            // "411111XXXXXX1111" becomes "411111******1111". Both upper and lower case x are
            // replaced.
            return truncatedCardPan != null ? truncatedCardPan.replaceAll("[xX]", "*") : "";
        }

        /**
         * @return the cardType
         */
        public CreditCardType getCardType() {
            return cardType;
        }

        /**
         * @param cardType the cardType to set
         */
        public void setCardType(CreditCardType cardType) {
            this.cardType = cardType;
        }

        /**
         * @param cardHolder the cardHolder to set
         */
        public void setCardHolder(String cardHolder) {
            this.cardHolder = cardHolder;
        }

        /**
         * @param expireMonth the expireMonth to set (1 to 12)
         */
        public void setExpireMonth(int expireMonth) {
            this.expireMonth = expireMonth;
        }

        /**
         * @param expireYear the expireYear to set (four digits)
         */
        public void setExpireYear(int expireYear) {
            this.expireYear = expireYear;
        }
    }

    /**
     * Payment data of a customer: the stored credit cards.
     */
    public static class CustomerPayment implements Serializable {
        /**
         * Keep unchanged while the fields stay compatible, or earlier serialized payment data
         * cannot be read back.
         */
        private static final long serialVersionUID = 3630851295473915230L;

        /**
         * The JSON key is "cc". This is null when the reply carries no such key.
         */
        private CustomerCreditCard[] cc;

        /**
         * @return the stored credit cards
         */
        public CustomerCreditCard[] getCc() {
            return cc;
        }
    }
}
