package ca.solreno.obd.exceptions;

/**
 * This exception is used to indicate when the dongle reports "STOPPED".
 */
public class StoppedException extends ResponseException{
    /**
     * Passes the fixed response text "STOPPED" up to ResponseException, with no other detail.
     */
    public StoppedException() {
        super("STOPPED");
    }
}
