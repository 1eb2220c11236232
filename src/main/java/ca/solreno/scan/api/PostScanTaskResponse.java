/*
 * Reply to a posted scan task: a success flag and a message.
 */
package ca.solreno.scan.api;

public class PostScanTaskResponse {
    public boolean success;
    public String message;
    @Override
    public String toString() {
        return "success: " + this.success + ", message: " + this.message;
    }
}
