/*
 * A reply announcing a process step. type defaults to "process" and done to false. techstreamData,
 * read from the "process" key, stays null when that key is absent.
 */
package ca.solreno.scan.api;

import com.google.gson.annotations.SerializedName;

public class TechstreamProcessResponse {
    public String type = "process";
    public Boolean done = false;

    @SerializedName("process")
    public TechstreamData techstreamData = null;

    @Override
    public String toString() {
        return "type: " + type + ", done: " + done.toString() + ", techstreamData: " + String.valueOf(techstreamData);
    }
}
