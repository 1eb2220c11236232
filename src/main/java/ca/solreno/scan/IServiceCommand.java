package ca.solreno.scan;

/**
 * Requests a client can make of the scan service.
 */
public interface IServiceCommand {
    void connect(String macAddress, String deviceName, String wifiAddress, String wifiPort, String protocol);
    void processVin(String vin);
    void getVin();
    /**
     * This overload identifies the vehicle by year, make and model instead of by VIN.
     */
    void processVin(String year, int makeID, String make, String model);
    void runTechstream(String vinStr);
    void runCrashScan(String vin, String countryName);
    void runDriveClean(String vin);
    /**
     * wasStat is a boxed Boolean, so it may be null.
     */
    void sendClaimInfoToServer(String vin, boolean newScanRequest, String address, String claimNumber, String notes,
                               String policyNumber, int occupants, String odoUnit, int odomReading,
                               String speedUnit, int speed, Boolean wasStat, double latitude, double longitude,
                               String stockNumber, String reportedVin, String organizationKey);
}
