/*
 * Gson target for a process message. type defaults to "process" and done to false, and the
 * GmAscmData comes from the JSON key "process".
 */
package ca.solreno.scan.api;

import com.google.gson.annotations.SerializedName;

public class GmAscmProcessResponse {
    public String type = "process";
    public Boolean done = false;
    @SerializedName("process")
    public GmAscmData gmAscmData = null;
    @Override
    public String toString() {
        return "type: " + this.type + ", done: " + this.done.toString() + ", gmAscmData: " + this.gmAscmData.toString();
    }
}
