/*
 * Carries only the success flag of a claim info reply.
 */
package ca.solreno.scan.api;

public class SendClaimInfoResponse {
    public boolean success;
    @Override
    public String toString() {
        return "success: " + Boolean.toString(success);
    }
}
