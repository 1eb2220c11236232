package ca.solreno.app.ui;

/**
 * InterfaceFragmentRequest is used as a callback function when a process in
 * one fragment is completed and should be performed in another. Pass information
 * from one fragment to another via function parameters.
 */
public interface InterfaceFragmentRequest {

    /**
     * Invoked when a year, make and model are picked in the model selection dialog.
     * @param vin - VIN the model selection dialog was opened with. year, make and model
     *                       are the values picked in that dialog, and the vehicle is looked
     *                       up again with them.
     */
    void onSubmit(String vin, int year, String make, String model);

    /**
     * Invoked when a client is picked in the client selection dialog.
     * @param clientOrganizationKey - Organization key of the client picked in the client
     *                       selection dialog. clientName is that client's name, which is passed
     *                       on to the claim info dialog.
     */
    void onSubmitClientSelection(String clientOrganizationKey, String clientName);

    /**
     * Invoked when claim has been created successfully. The data parameters' names should be self-explanatory.
     * In case of doubt, please refer to the fragment that implements the function to see under which conditions it is passed.
     */
    void onSubmitClaimInfo(String organizationKey, boolean isPersonal, String claimNumber, String policyNumber, String stockNumber,
                           String licensePlate, int odometerReading, String odometerReadingUnit, int postedSpeedLimit, String speedUnit,
                           int numberOfOccupants, Boolean wasStationary, double latitude, double longitude,
 String address, String notes, String reportedVin);
}
