/*
 * Gson target for a process message. type defaults to "process" and done to false, and the
 * DriveCleanData read from the JSON key "process" feeds DriveCleanProcessRequest.
 */
package ca.solreno.scan.api;

import com.google.gson.annotations.SerializedName;

/**
 * Data model representing a process response.
 */
public class DriveCleanProcessResponse {
    public String type = "process";
    public Boolean done = false;
    @SerializedName("process")
    public DriveCleanData driveCleanData = null;
    @Override
    public String toString() {
        return "type: " + this.type + ", done: " + this.done.toString() + ", driveCleanData: " + this.driveCleanData.toString();
    }
}
