/*
 * Gson reply to a crash scan process step. The "process" key fills crashScanData; toString needs
 * it and done non-null.
 */
package ca.solreno.scan.api;

import com.google.gson.annotations.SerializedName;

public class CrashScanProcessResponse {
    public String type = "process";
    public Boolean done = false;
    @SerializedName("process")
    public CrashScanData crashScanData = null;

    public String toString() {
        return "type: " + type + ", done: " + done.toString() + ", crashScanData: " + crashScanData.toString();
    }
}
