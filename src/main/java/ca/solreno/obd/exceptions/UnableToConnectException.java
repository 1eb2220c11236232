/*
 * Signals the dongle's "UNABLE TO CONNECT" reply as a ResponseException whose message is that
 * text.
 */
package ca.solreno.obd.exceptions;

import com.github.pires.obd.exceptions.ResponseException;

public class UnableToConnectException extends ResponseException {
    public UnableToConnectException() {
        super("UNABLE TO CONNECT");
    }
}
