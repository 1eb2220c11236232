package ca.solreno.obd.exceptions;

/**
 * This runtime exception is thrown when we expect a numeric response, but
 * the response is non-numeric and not NODATA.
 */
public class NonNumericResponseException extends RuntimeException {
    /**
     * Unchecked, so parsers need not declare it; the reason is appended to the message.
     */
    public NonNumericResponseException(String why) {
        super("Error reading response: " + why);
    }
}
