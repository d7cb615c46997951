package de.velsaren.android.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One selectable shop. apiEndpoint is stored as given; nothing here checks or normalizes it.
 */
public class Shop implements Serializable {
    private static final long serialVersionUID = 2109182004542312079L;

    private String domain;
    /**
     * The annotations bind snake_case keys; domain and name match by their own names.
     */
    @SerializedName("iso_code")
    private String isoCode;
    @SerializedName("api_endpoint")
    private String apiEndpoint;
    private String name;

    /**
     * @return the domain
     */
    public String getDomain() {
        return domain;
    }

    /**
     * @param domain the domain to set
     */
    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * @return the isoCode
     */
    public String getIsoCode() {
        return isoCode;
    }

    /**
     * @param isoCode the isoCode to set
     */
    public void setIsoCode(String isoCode) {
        this.isoCode = isoCode;
    }

    /**
     * @return the apiEndpoint
     */
    public String getApiEndpoint() {
        return apiEndpoint;
    }

    /**
     * @param apiEndpoint the apiEndpoint to set
     */
    public void setApiEndpoint(String apiEndpoint) {
        this.apiEndpoint = apiEndpoint;
    }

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
}
