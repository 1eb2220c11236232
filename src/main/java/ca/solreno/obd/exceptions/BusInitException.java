/*
 * Signals the dongle's "BUS INIT... ERROR" reply as a ResponseException.
 */
package ca.solreno.obd.exceptions;

import com.github.pires.obd.exceptions.ResponseException;

public class BusInitException extends ResponseException {
    public BusInitException() {
        super("BUS INIT... ERROR");
    }
}
