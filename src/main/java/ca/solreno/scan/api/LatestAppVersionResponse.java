/*
 * Server's report of the newest app version: name, numeric code, a message and whether updating is
 * mandatory. toString shows success and the version only, not the message or the mandatory flag.
 */
package ca.solreno.scan.api;

import com.google.gson.annotations.SerializedName;

public class LatestAppVersionResponse {
    public boolean success;
    @SerializedName("version_name")
    public String versionName;
    @SerializedName("version_code")
    public int versionCode;
    public String message;
    @SerializedName("update_mandatory")
    public boolean updateMandatory;
    @Override
    public String toString() {
        return "success: " + Boolean.toString(this.success) + ", versionName: " + this.versionName + ", versionCode: " + Integer.toString(this.versionCode);
    }
}
