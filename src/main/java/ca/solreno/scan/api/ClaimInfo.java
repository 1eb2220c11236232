/*
 * Body of the send_claim_info POST, with Java fields mapped to the server's snake_case keys.
 * Fields with no annotation, notes and vin, use their Java names as keys. Its fields mirror the
 * parameters of sendClaimInfoToServer, with the VIN added.
 */
package ca.solreno.scan.api;

import com.google.gson.annotations.SerializedName;

public class ClaimInfo {
    /**
     * The Java name is shorter than the JSON key address_of_scan, and latitude and longitude are
     * renamed the same way.
     */
    @SerializedName("address_of_scan")
    public String address;
    @SerializedName("license_plate")
    public String licensePlate;
    @SerializedName("is_test_scan")
    public boolean isTestScan;
    @SerializedName("claim_number")
    public String claimNumber;
    @SerializedName("policy_number")
    public String policyNumber;
    @SerializedName("number_of_occupants")
    public int numberOfOccupants;
    public String notes;
    @SerializedName("odometer_reading_unit")
    public String odometerReadingUnit;
    @SerializedName("odometer_reading")
    public int odometerReading;
    @SerializedName("speed_unit")
    public String speedUnit;
    @SerializedName("posted_speed_limit")
    public int postedSpeedLimit;
    /**
     * Boxed so it can be null; with Gson's defaults a null is left out of the JSON, while
     * primitive fields are always sent, zero included.
     */
    @SerializedName("was_stationary")
    public Boolean wasStationary;
    @SerializedName("latitude_of_scan")
    public double latitude;
    @SerializedName("longitude_of_scan")
    public double longitude;
    public String vin;
    @SerializedName("reported_vin")
    public String reportedVin;
    @SerializedName("stock_number")
    public String stockNumber;
    @SerializedName("organization_key")
    public String organizationKey;

    public ClaimInfo() {

    }

    @Override
    public String toString() {
        // Prints only a subset of the fields.
        return "vin: " + vin + ", latitude: " + latitude + ", longitude: " + longitude + ", claimNumber: " + claimNumber +
                ", address: " + address + ", postedSpeedLimit: " + postedSpeedLimit;
    }
}
