/*
 * Reply to a claim info request: a success flag and the claim details read from the JSON key
 * claim_info.
 */
package ca.solreno.scan.api;

import com.google.gson.annotations.SerializedName;

public class GetClaimInfoResponse {
    public boolean success;
    @SerializedName("claim_info")
    public ClaimInfo claimInfo;
    @Override
    public String toString() {
        return "success: " + this.success + ", claimInfo: " + this.claimInfo.toString();
    }
}
