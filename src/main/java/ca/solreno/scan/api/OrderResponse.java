/*
 * Reply to an order request: success flag, numeric code and message, all shown by toString.
 */
package ca.solreno.scan.api;

public class OrderResponse {
    public boolean success;
    public String message;
    public int code;
    @Override
    public String toString() {
        return "success: " + Boolean.toString(this.success) + ", code: " + Integer.toString(this.code) + ", message: " + this.message;
    }
}
