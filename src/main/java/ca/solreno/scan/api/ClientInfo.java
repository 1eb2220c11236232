/*
 * One represented client: a display name and its organization key.
 */
package ca.solreno.scan.api;

import com.google.gson.annotations.SerializedName;

public class ClientInfo {
    @SerializedName("name")
    public String name;
    @SerializedName("organization_key")
    public String organizationKey;
}
