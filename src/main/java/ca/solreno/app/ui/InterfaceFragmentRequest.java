package ca.solreno.app.ui;

/**
 * InterfaceFragmentRequest is used as a callback function when a process in
 * one fragment is completed and should be performed in another. Pass information
 * from one fragment to another via function parameters.
 */
public interface InterfaceFragmentRequest {

    /**
     * Invoked when scans have been sent successfully to the control center
     * @param parentFragmentTag - Tag identifying the concrete instance of the calling fragment.
     *                       Sending this is useful in the handler to ensure certain fragments
     *                       open in different contexts.
     */
    void onSubmit(String parentFragmentTag, int accidentReportId, String clientTimestamp, String accidentType);

    /**
     * Invoked when scans have been sent successfully to the server
     * @param parentFragmentTag - Tag identifying the concrete instance of the calling fragment.
     *                       Sending this is useful in the handler to ensure certain fragments
     *                       open in different contexts.
     */
    void onSubmitClientSelection(String parentFragmentTag, String clientTimestamp);

    /**
     * Invoked when claim has been created successfully. The data parameters' names should be self-explanatory.
     * In case of doubt, please refer to the fragment that implements the function to see under which conditions it is passed.
     */
    void onSubmitClaimInfo(String parentFragmentTag, boolean autoClaim, String accidentType, String dateAcc, String timeAcc,
                           String location, int intersection, String policeReport, int policeNb, String damages,
                           int sideOfPed, Boolean isPedStriking, double carHeading, double pedHeading,
 String longi, String latit, String clientTimestamp);
}
