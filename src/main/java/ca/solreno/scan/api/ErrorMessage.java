/*
 * Error report sent with a VIN, the organization key under JSON key organization_key, and a list
 * of message lines. The constructor keeps the caller's list object itself, so later changes to it
 * show up here.
 */
package ca.solreno.scan.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ErrorMessage {
    public String vin;
    @SerializedName("organization_key")
    public String clientOrganizationKey;
    public List<String> message;
    public ErrorMessage(String vin, String clientOrganizationKey, List<String> message) {
        this.vin = vin;
        this.clientOrganizationKey = clientOrganizationKey;
        this.message = message;
    }
    @Override
    public String toString() {
        return "message: " + this.message.toString();
    }
}
