package ca.solreno.obd.exceptions;

import com.github.pires.obd.exceptions.ResponseException;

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
