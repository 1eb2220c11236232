/*
 * Support reply; type defaults to "gm_ascm_support" and supported to false when a key is absent.
 */
package ca.solreno.scan.api;

public class GmAscmSupportResponse {
    public String type = "gm_ascm_support";
    public boolean supported = false;
    @Override
    public String toString() {
        return "type: " + this.type + ", supported: " + this.supported;
    }
}
