package ca.solreno.scan.api;

import com.google.gson.annotations.SerializedName;

/**
 *  Data model for mapping a frame number to a VIN.
 */
public class FrameNumberVinResponse {
    /**
     * Both fields start as empty strings, so a key missing from the reply leaves "" rather than
     * null.
     */
    @SerializedName("frame_number")
    public String frameNumber = "";
    public String vin = "";
    @Override
    public String toString() {
        return "frameNumber: " + frameNumber + ", vin: " + vin;
    }
}
