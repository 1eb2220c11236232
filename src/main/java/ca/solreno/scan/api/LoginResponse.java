/*
 * Reply to a login: result flag, token and refresh strings, country, organization key, represented
 * clients, app configuration and D2M availability. When Gson reads it, keys missing from the JSON
 * leave token and refresh as empty strings, result false, and the other fields null.
 */
package ca.solreno.scan.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Data model for a login response.
 */
public class LoginResponse {

    public String token = "";
    public String refresh = "";
    public Boolean result = false;
    public String country;
    @SerializedName("organization_key")
    public String organizationKey;
    @SerializedName("represented_clients")
    public List<ClientInfo> representedClients;
    @SerializedName("app_config")
    public AppConfig appConfig;
    @SerializedName("has_d2m_mode")
    public Boolean hasD2MMode;

    @Override
    public String toString() {
        return "result: " + this.result + ", token: " + this.token + ", country: " + this.country + ", organizationKey:" + this.organizationKey;
    }
}
