package ca.solreno.obd.exceptions;

import com.github.pires.obd.exceptions.ResponseException;

/**
 * This exception is used when the response from the dongle is "ERROR".  This happens when
 * an unknown error is encountered.
 */
public class UnknownErrorException extends ResponseException {
    /**
     * Passes the fixed response text "ERROR" up to ResponseException, with no other detail.
     */
    public UnknownErrorException() {
        super("ERROR");
    }
}
