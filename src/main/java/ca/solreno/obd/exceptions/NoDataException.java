package ca.solreno.obd.exceptions;

import com.github.pires.obd.exceptions.ResponseException;

/**
 * This exception is used to indicate when the OBD dongle does not receive any data from the vehicle.
 */
public class NoDataException extends ResponseException {
    /**
     * Passes the fixed response text "NO DATA" up to ResponseException, with no other detail.
     */
    public NoDataException() {
        super("NO DATA");
    }
}
