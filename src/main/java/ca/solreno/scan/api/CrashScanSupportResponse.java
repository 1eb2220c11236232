/*
 * Gson reply reporting whether a crash scan is supported, with the request and response ids and
 * the vehicle group reported with it.
 */
package ca.solreno.scan.api;

import com.google.gson.annotations.SerializedName;

public class CrashScanSupportResponse {
    @SerializedName("request_id")
    public Integer requestID;
    @SerializedName("response_id")
    public Integer responseID;
    public boolean supported = false;
    @SerializedName("vehicle_group")
    public String vehicleGroup;
    public String toString() {
        return "request_id: " + requestID + ", response_id: " + responseID + ", supported: " + supported;
    }
}
