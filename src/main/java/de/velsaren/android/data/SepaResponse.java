/*
 * A Gson model of a reply carrying a mandate id from "mandate_id" and its text from
 * "mandate_text". Either field is null when its key is absent.
 */
package de.velsaren.android.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SepaResponse implements Serializable {
	private static final long serialVersionUID = 7101931878519192296L;

	@SerializedName("mandate_id")
	private String mandateId;

	@SerializedName("mandate_text")
	private String mandateText;

	public String getMandateId() {
		return mandateId;
	}

	public void setMandateId(String mandateId) {
		this.mandateId = mandateId;
	}

	public String getMandateText() {
		return mandateText;
	}

	public void setMandateText(String mandateText) {
		this.mandateText = mandateText;
	}

}
