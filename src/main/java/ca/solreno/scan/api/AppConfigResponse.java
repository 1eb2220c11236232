/*
 * Wraps the get_app_config reply: a success flag plus the config. toString prints only the flag.
 */
package ca.solreno.scan.api;

import com.google.gson.annotations.SerializedName;

public class AppConfigResponse {
    public boolean success;
    @SerializedName("app_config")
    public AppConfig appConfig;

    @Override
    public String toString() {
        return "success: " + Boolean.toString(success);
    }
}
