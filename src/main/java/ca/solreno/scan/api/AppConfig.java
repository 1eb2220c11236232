/*
 * Holds the per-organization settings, mapped from JSON by Gson field names, that decide which
 * claim form fields are shown, required, hinted and formatted. Most fields come in families, such
 * as has_X, X_mandatory, X_hint and X_format. Because Gson keeps default values for absent keys, a
 * missing flag reads as false and a missing string as null.
 */
package ca.solreno.scan.api;

import com.google.gson.annotations.SerializedName;

public class AppConfig {

    /**
     * Claim number family: format and hint are text, and mandatory only matters when
     * has_claim_number is true.
     */
    @SerializedName("claim_number_format")
    public String claimNumberFormat;
    @SerializedName("claim_number_hint")
    public String claimNumberHint;
    @SerializedName("claim_number_mandatory")
    public boolean claimNumberMandatory;
    @SerializedName("has_client_test_scan")
    public boolean hasClientTestScan;
    @SerializedName("has_scan_details")
    public boolean hasScanDetails;
    @SerializedName("has_notes")
    public boolean hasNotes;
    @SerializedName("notes_hint")
    public String notesHint;
    @SerializedName("notes_mandatory")
    public boolean notesMandatory;
    @SerializedName("has_claim_number")
    public boolean hasClaimNumber;
    @SerializedName("has_policy_number")
    public boolean hasPolicyNumber;
    @SerializedName("policy_number_format")
    public String policyNumberFormat;
    @SerializedName("policy_number_hint")
    public String policyNumberHint;
    @SerializedName("policy_number_mandatory")
    public boolean policyNumberMandatory;
    /**
     * The reported VIN has only show and mandatory flags, with no hint or format.
     */
    @SerializedName("has_reported_vin")
    public boolean hasReportedVin;
    @SerializedName("reported_vin_mandatory")
    public boolean reportedVinMandatory;
    @SerializedName("has_stock_number")
    public boolean hasStockNumber;
    @SerializedName("stock_number_format")
    public String stockNumberFormat;
    @SerializedName("stock_number_hint")
    public String stockNumberHint;
    @SerializedName("stock_number_mandatory")
    public boolean stockNumberMandatory;
    @SerializedName("has_scan_location")
    public boolean hasScanLocation;
    @SerializedName("scan_location_mandatory")
    public boolean scanLocationMandatory;
    @SerializedName("has_odometer_reading")
    public boolean hasOdometerReading;
    /**
     * Unit label sent back with the odometer value in ClaimInfo.odometerReadingUnit.
     */
    @SerializedName("odometer_reading_unit")
    public String odometerReadingUnit;
    @SerializedName("odometer_reading_mandatory")
    public boolean odometerReadingMandatory;
    @SerializedName("has_posted_speed_limit")
    public boolean hasPostedSpeedLimit;
    /**
     * Unit label for the posted speed limit; ClaimInfo carries it as speedUnit.
     */
    @SerializedName("speed_unit")
    public String speedUnit;
    @SerializedName("posted_speed_limit_mandatory")
    public boolean postedSpeedLimitMandatory;
    /**
     * Controls the stationary question, whose answer is the nullable ClaimInfo.wasStationary.
     */
    @SerializedName("has_was_stationary")
    public boolean hasWasStationary;
    @SerializedName("was_stationary_mandatory")
    public boolean wasStationaryMandatory;
    @SerializedName("has_number_of_occupants")
    public boolean hasNumberOfOccupants;
    @SerializedName("number_of_occupants_mandatory")
    public boolean numberOfOccupantsMandatory;
    @SerializedName("has_license_plate")
    public boolean hasLicensePlate;
    @SerializedName("license_plate_mandatory")
    public boolean licensePlateMandatory;
    @SerializedName("license_plate_hint")
    public String licensePlateHint;
    @SerializedName("license_plate_format")
    public String licensePlateFormat;
    @SerializedName("has_personal_vehicle_checkbox")
    public boolean hasPersonalVehicleCheckbox;
    /**
     * A string, not a flag, so it can carry more than on and off.
     */
    @SerializedName("vin_frame_number_dialog")
    public String vinFrameNumberDialog;
    /**
     * Button type as a string, paired with the has_report_button flag below.
     */
    @SerializedName("report_button_type")
    public String reportButtonType;
    @SerializedName("has_report_button")
    public boolean hasReportButton;
    @SerializedName("license_plate_title")
    public String licensePlateTitle;
}
