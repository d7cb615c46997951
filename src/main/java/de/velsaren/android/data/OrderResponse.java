package de.velsaren.android.data;

import java.io.Serializable;

/**
 * Reply to an order. status is "ok", "redirect" or "canceled"; for "redirect" the payment page at
 * redirect_url is shown until it reaches success_url. The accessors keep the wire names, like
 * OrderUpload.
 */
public class OrderResponse implements Serializable {
    /**
     * WebViewFragment passes this as a Serializable through Bundle and Intent. Keep the value
     * while the fields stay compatible.
     */
    private static final long serialVersionUID = 1316802411563302214L;

    private String status;
    /**
     * The field names are the wire names, as there is no SerializedName.
     */
    private String redirect_url;
    private String success_url;

    /**
     * @return the status
     */
    public String getStatus() {
        return status;
    }

    /**
     * @return the payment page to open when status is "redirect"
     */
    public String getRedirect_url() {
        return redirect_url;
    }

    /**
     * @return the URL the payment page reaches on success
     */
    public String getSuccess_url() {
        return success_url;
    }
}
