/*
 * Reports whether techstream processing is supported, defaulting to unsupported with type
 * "techstream_support".
 */
package ca.solreno.scan.api;

public class TechstreamSupportResponse {
    public String type = "techstream_support";
    public boolean supported = false;

    @Override
    public String toString() {
        return "type: " + type + ", supported: " + supported;
    }
}
