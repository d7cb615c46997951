package de.velsaren.android.data;

/**
 * Result of the gateway's creditcardcheck, filled by PayoneHelper from the reply's name=value
 * lines (not JSON).
 */
public class CCPayoneResponse {
    /**
     * True when the gateway's status is VALID.
     */
    private boolean valid;
    /**
     * Kept as parsed from the reply. It stays 0 when the reply has no such line.
     */
    private long errorcode;
    private String errormessage;
    private String customermessage;
    /**
     * Stays null when the reply has no such line, as do the other strings.
     */
    private String pseudocardpan;
    private String truncatedcardpan;

    /**
     * @return true when the gateway accepted the card
     */
    public boolean isValid() {
        // False unless setValid(true) was called, since a boolean field starts as false.
        return valid;
    }

    /**
     * @param valid the valid to set
     */
    public void setValid(boolean valid) {
        this.valid = valid;
    }

    /**
     * @param errorcode the errorcode to set
     */
    public void setErrorcode(long errorcode) {
        this.errorcode = errorcode;
    }

    /**
     * @param errormessage the errormessage to set
     */
    public void setErrormessage(String errormessage) {
        this.errormessage = errormessage;
    }

    /**
     * @param customermessage the customermessage to set
     */
    public void setCustomermessage(String customermessage) {
        this.customermessage = customermessage;
    }

    /**
     * @return the pseudocardpan
     */
    public String getPseudocardpan() {
        return pseudocardpan;
    }

    /**
     * @param pseudocardpan the pseudocardpan to set
     */
    public void setPseudocardpan(String pseudocardpan) {
        this.pseudocardpan = pseudocardpan;
    }

    /**
     * @return the truncatedcardpan
     */
    public String getTruncatedcardpan() {
        return truncatedcardpan;
    }

    /**
     * @param truncatedcardpan the truncatedcardpan to set
     */
    public void setTruncatedcardpan(String truncatedcardpan) {
        this.truncatedcardpan = truncatedcardpan;
    }
}
