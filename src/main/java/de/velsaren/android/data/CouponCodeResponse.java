package de.velsaren.android.data;

/**
 * Reply to redeeming a coupon code: status "OK" on success, and a message to show either way.
 */
public class CouponCodeResponse {
    /**
     * Gson fills both fields from the reply. There are no setters, so instances only come from
     * parsing.
     */
    private String status;
    private String message;

    /**
     * @return the status
     */
    public String getStatus() {
        return status;
    }

    /**
     * @return the message
     */
    public String getMessage() {
        return message;
    }
}
