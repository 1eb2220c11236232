package ca.solreno.obd.exceptions;

import com.github.pires.obd.exceptions.ResponseException;

/**
 * This exception is used to indicate when an OBD command is not understood by the dongle properly.
 * Usually this means the command was not formatted correctly before being sent via the dongle.
 */
public class MisunderstoodCommandException extends ResponseException {
    /**
     * Passes the single-character response "?" up as the message, with no other detail.
     */
    public MisunderstoodCommandException() {
        super("?");
    }
}
