package ca.solreno.scan.api;

/**
 * Request body for the vehicle list: the models of a make, or the years of a make and model.
 * A null model is left out of the JSON.
 */
public class VehicleModelRequest {
    public String make;
    public String model;

    public VehicleModelRequest(String make, String model) {
        this.make = make;
        this.model = model;
    }
}
