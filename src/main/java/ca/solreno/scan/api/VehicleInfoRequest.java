/*
 * Names a vehicle by year, make and model, defaulting to 0 and empty strings.
 */
package ca.solreno.scan.api;

public class VehicleInfoRequest {
    public int year = 0;
    public String make = "";
    public String model = "";

    @Override
    public String toString() {
        return "year: " + year + ", make: " + make + ", model: " + model;
    }
}
