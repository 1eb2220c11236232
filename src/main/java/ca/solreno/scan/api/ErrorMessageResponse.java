/*
 * Server reply to an error report, carrying only a success flag.
 */
package ca.solreno.scan.api;

public class ErrorMessageResponse {
    public boolean success;
    @Override
    public String toString() {
        return "success: " + Boolean.toString(this.success);
    }
}
