/*
 * Gson reply to a diagnostics process step. The "process" key fills enhancedDiagnosticsData;
 * toString needs it and done non-null.
 */
package ca.solreno.scan.api;

import com.google.gson.annotations.SerializedName;

public class DiagnosticProcessResponse {
    public String type = "process";
    public Boolean done = false;
    @SerializedName("process")
    public EnhancedDiagnosticsData enhancedDiagnosticsData = null;

    public String toString() {
        return "type: " + type + ", done: " + done.toString() + ", enhancedDiagnosticsData: " + enhancedDiagnosticsData.toString();
    }
}
