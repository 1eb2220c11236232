/*
 * Says whether a year, make and model is supported, and carries prompt and hood flags plus
 * dlcType, all mapped from snake_case keys. dlcType is boxed and stays null when absent, while the
 * other fields keep their defaults.
 */
package ca.solreno.scan.api;

import com.google.gson.annotations.SerializedName;

public class VehicleInfoResponse {
    public int year = 0;
    public String make = "";
    public String model = "";
    public boolean supported = false;
    @SerializedName("should_open_hood")
    public boolean shouldOpenHood = false;
    @SerializedName("prompt_user")
    public boolean promptUser = false;
    @SerializedName("dlc_type")
    public Integer dlcType;

    @Override
    public String toString() {
        return "year: " + year + ", make: " + make + ", model: " + model +
                ", supported: " + supported + ", promptUser: " + promptUser;
    }
}
