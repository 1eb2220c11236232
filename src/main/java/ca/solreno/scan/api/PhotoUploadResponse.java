package ca.solreno.scan.api;

import com.google.gson.annotations.SerializedName;

/**
 * Data model for a photo upload response.
 */
public class PhotoUploadResponse {

    /**
     * False when the reply lacks "success".
     */
    @SerializedName("success")
    public boolean success;

}
