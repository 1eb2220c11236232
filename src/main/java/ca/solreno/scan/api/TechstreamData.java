/*
 * Describes a process to run: its type, the request byte lists to send, and account and device
 * details. Gson maps the snake_case keys onto the camel-case fields, and the primitive versionCode
 * reads 0 when its key is absent.
 */
package ca.solreno.scan.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TechstreamData {
    public String process_type;
    public List<List<Integer>> requests;
    public String email;

    @SerializedName("organization_key")
    public String organizationKey;

    @SerializedName("version_name")
    public String versionName;

    @SerializedName("version_code")
    public int versionCode;

    public String firmware;

    @SerializedName("serial_number")
    public String serialNumber;

    @SerializedName("request_id")
    public Integer requestID;

    @SerializedName("response_id")
    public Integer responseID;
}
