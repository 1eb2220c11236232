/*
 * One command in JSON: request and response ids, optional extended address, data and request
 * types, a protocol, and requests as lists of integer lists.
 */
package ca.solreno.scan.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Command {
    @SerializedName("request_id")
    public int requestID = 0;

    @SerializedName("response_id")
    public int responseID = 0;

    /**
     * Boxed and null by default, so an unset value stays distinct from 0.
     */
    @SerializedName("extended_address")
    public Integer extendedAddress = null;

    @SerializedName("data_type")
    public String dataType = null;

    @SerializedName("request_type")
    public Integer requestType = null;

    public List<List<Integer>> requests;

    public int protocol = 0;
}
