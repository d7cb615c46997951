package de.velsaren.android.data;

import java.util.HashMap;

public class OrderUpload {
    private int customer_id;
    private int cart_id;
    /**
     * Boxed Long, so it can stay null; a primitive long would always carry 0 instead of being left
     * out.
     */
    private Long allow_shipment_after;

    private String billing_first_name;
    private String billing_last_name;
    private String billing_address_addition;
    private String billing_street;
    private String billing_city;
    private String billing_zip;

    /**
     * Boxed Boolean, so "not set" (null) stays distinct from false, unlike the primitive int ids
     * above.
     */
    private Boolean ship_invoice;

    private String shipping_first_name;
    private String shipping_last_name;
    private String shipping_address_addition;
    private String shipping_street;
    private String shipping_city;
    private String shipping_zip;

    /**
     * Declared as Object, so any payment shape can be attached; a serializer picks its fields from
     * the runtime type of the value set here.
     */
    private Object payment;

    /**
     * Free-form string pairs sent along with the order. Null until setDetails is called.
     */
    private HashMap<String, String> details;

    /**
     * @return the shipping_zip
     */
    public String getShipping_zip() {
        return shipping_zip;
    }

    /**
     * @param shipping_zip the shipping_zip to set
     */
    public void setShipping_zip(String shipping_zip) {
        this.shipping_zip = shipping_zip;
    }

    /**
     * @return the billing_city
     */
    public String getBilling_city() {
        return billing_city;
    }

    /**
     * @param billing_city the billing_city to set
     */
    public void setBilling_city(String billing_city) {
        this.billing_city = billing_city;
    }

    /**
     * @return the shipping_first_name
     */
    public String getShipping_first_name() {
        return shipping_first_name;
    }

    /**
     * @param shipping_first_name the shipping_first_name to set
     */
    public void setShipping_first_name(String shipping_first_name) {
        this.shipping_first_name = shipping_first_name;
    }

    /**
     * @return the allow_shipment_after
     */
    public Long getAllow_shipment_after() {
        return allow_shipment_after;
    }

    /**
     * @param allow_shipment_after the allow_shipment_after to set
     */
    public void setAllow_shipment_after(Long allow_shipment_after) {
        this.allow_shipment_after = allow_shipment_after;
    }

    /**
     * @return the billing_street
     */
    public String getBilling_street() {
        return billing_street;
    }

    /**
     * @param billing_street the billing_street to set
     */
    public void setBilling_street(String billing_street) {
        this.billing_street = billing_street;
    }

    /**
     * @return the shipping_street
     */
    public String getShipping_street() {
        return shipping_street;
    }

    /**
     * @param shipping_street the shipping_street to set
     */
    public void setShipping_street(String shipping_street) {
        this.shipping_street = shipping_street;
    }

    /**
     * @return the billing_first_name
     */
    public String getBilling_first_name() {
        return billing_first_name;
    }

    /**
     * @param billing_first_name the billing_first_name to set
     */
    public void setBilling_first_name(String billing_first_name) {
        this.billing_first_name = billing_first_name;
    }

    /**
     * @return the ship_invoice
     */
    public Boolean getShip_invoice() {
        return ship_invoice;
    }

    /**
     * @param ship_invoice the ship_invoice to set
     */
    public void setShip_invoice(Boolean ship_invoice) {
        this.ship_invoice = ship_invoice;
    }

    /**
     * @return the details
     */
    public HashMap<String, String> getDetails() {
        return details;
    }

    /**
     * @param details the details to set
     */
    public void setDetails(HashMap<String, String> details) {
        this.details = details;
    }

    /**
     * @return the cart_id
     */
    public int getCart_id() {
        return cart_id;
    }

    /**
     * @param cart_id the cart_id to set
     */
    public void setCart_id(int cart_id) {
        this.cart_id = cart_id;
    }

    /**
     * @return the shipping_last_name
     */
    public String getShipping_last_name() {
        return shipping_last_name;
    }

    /**
     * @param shipping_last_name the shipping_last_name to set
     */
    public void setShipping_last_name(String shipping_last_name) {
        this.shipping_last_name = shipping_last_name;
    }

    /**
     * @return the billing_zip
     */
    public String getBilling_zip() {
        return billing_zip;
    }

    /**
     * @param billing_zip the billing_zip to set
     */
    public void setBilling_zip(String billing_zip) {
        this.billing_zip = billing_zip;
    }

    /**
     * @return the customer_id
     */
    public int getCustomer_id() {
        return customer_id;
    }

    /**
     * @param customer_id the customer_id to set
     */
    public void setCustomer_id(int customer_id) {
        this.customer_id = customer_id;
    }

    /**
     * @return the shipping_city
     */
    public String getShipping_city() {
        return shipping_city;
    }

    /**
     * @param shipping_city the shipping_city to set
     */
    public void setShipping_city(String shipping_city) {
        this.shipping_city = shipping_city;
    }

    /**
     * @return the billing_last_name
     */
    public String getBilling_last_name() {
        return billing_last_name;
    }

    /**
     * @param billing_last_name the billing_last_name to set
     */
    public void setBilling_last_name(String billing_last_name) {
        this.billing_last_name = billing_last_name;
    }

    /**
     * @return the billing_address_addition
     */
    public String getBilling_address_addition() {
        return billing_address_addition;
    }

    /**
     * @param billing_address_addition the billing_address_addition to set
     */
    public void setBilling_address_addition(String billing_address_addition) {
        this.billing_address_addition = billing_address_addition;
    }

    /**
     * @return the shipping_address_addition
     */
    public String getShipping_address_addition() {
        return shipping_address_addition;
    }

    /**
     * @param shipping_address_addition the shipping_address_addition to set
     */
    public void setShipping_address_addition(String shipping_address_addition) {
        this.shipping_address_addition = shipping_address_addition;
    }

    /**
     * @return the payment
     */
    public Object getPayment() {
        return payment;
    }

    /**
     * @param payment the payment to set
     */
    public void setPayment(Object payment) {
        this.payment = payment;
    }
}
