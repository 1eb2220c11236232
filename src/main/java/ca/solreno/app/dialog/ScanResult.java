/*
 * Holds one labelled value of a scan result. Status, position type and color start as NONE, MIDDLE
 * and DEFAULT until callers set them, and title stays null until assigned.
 */
package ca.solreno.app.dialog;

public class ScanResult {

    private static final int DEFAULT = 0xFF626262;

    public enum Status {NONE, OK, WARNING, SCAN_OVERVIEW, EMISSIONS_TESTING, ENHANCED_DIAGNOSTICS, EVENT_DATA_RECORDER}

    public enum Type {TOP, MIDDLE, BOTTOM}

    public Status status = Status.NONE;
    public Type type = Type.MIDDLE;
    public int color = DEFAULT;
    public String title;
    public String label;
    public String value;

    public ScanResult(String label, String value) {
        this.label = label;
        this.value = value;
    }
}
