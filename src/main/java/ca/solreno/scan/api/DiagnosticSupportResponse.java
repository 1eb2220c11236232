/*
 * Gson reply stating whether enhanced diagnostics are supported; supported defaults to false.
 */
package ca.solreno.scan.api;

public class DiagnosticSupportResponse {
    public String type = "enhanced_diagnostics_support";
    public boolean supported = false;
    public String toString() {
        return "type: " + type + ", supported: " + Boolean.toString(supported);
    }
}
