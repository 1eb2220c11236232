/*
 * Serializable abstract base for scan records, each giving a timestamp and one of three kinds.
 */
package ca.solreno.scan.api.model;

import java.io.Serializable;

public abstract class BaseScanData implements Serializable {

    public enum Type {
        CRASH_SCAN, DRIVE_CLEAN, DIAGNOSTICS
    }

    public abstract long getTimeStamp();

    public abstract Type getType();
}
