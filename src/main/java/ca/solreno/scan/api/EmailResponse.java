/*
 * Reply to an email request: success flag, numeric code and message, all three shown by toString.
 */
package ca.solreno.scan.api;

public class EmailResponse {
    public boolean success;
    public int code;
    public String message;
    @Override
    public String toString() {
        return "success: " + Boolean.toString(this.success) + ", code: " + Integer.toString(this.code) + ", message: " + this.message;
    }
}
