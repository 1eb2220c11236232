/*
 * Declares the operations a caller issues: connecting to a device with account details, reading or
 * processing a VIN, running Techstream, crash-scan and DriveClean jobs, and sending claim details.
 * Every method is void, so results have to come back some other way.
 */
package ca.solreno.scan;

public interface IServiceCommand {
    void connect(String deviceAddress, String email, String password, String countryCode, String organizationId);
    void processVin(String vin);
    void getVin();
    /**
     * Overload that takes year, make and model along with the VIN.
     */
    void processVin(String vin, int year, String make, String model);
    void runTechstream(String vinStr);
    void runCrashScan(String vin, String organizationKey);
    void runDriveClean(String vin);
    /**
     * wasStationary is a boxed Boolean, so it may be null.
     */
    void sendClaimInfoToServer(String organizationKey, boolean isTestScan, String claimNumber, String policyNumber,
                               String stockNumber, String licensePlate, int odometerReading, String odometerReadingUnit,
                               int postedSpeedLimit, String speedUnit, int numberOfOccupants, Boolean wasStationary,
                               double latitude, double longitude, String address, String notes, String reportedVin);
}
