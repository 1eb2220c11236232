/*
 * Process description read by Gson and used by GmAscmProcessRequest: session metadata plus
 * requests. Each inner list of requests is one request's integers and is paired by index with a
 * reply line. versionCode is an int, so it reads as 0 when absent.
 */
package ca.solreno.scan.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GmAscmData {
    public String process_type;
    public String email;
    @SerializedName("organization_key")
    public String organizationKey;
    public Integer protocol;
    public List<List<Integer>> requests;
    @SerializedName("request_id")
    public Integer requestID;
    @SerializedName("response_id")
    public Integer responseID;
    @SerializedName("version_name")
    public String versionName;  // app version name
    @SerializedName("version_code")
    public int versionCode;  // app version code
    public String firmware;  // firmware version
    @SerializedName("serial_number")
    public String serialNumber;  // serial number
}
