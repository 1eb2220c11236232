/*
 * Wraps an array of model strings; toString gives an empty string when the array is null.
 */
package ca.solreno.scan.api;

import java.util.Arrays;

public class VehicleModelResponse {
    public String[] data;

    @Override
    public String toString() { return data != null ? Arrays.toString(data) : ""; }
}
