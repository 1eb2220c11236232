/*
 * Callbacks that report on a BluetoothTask: success with vehicle info text, failure with an error
 * text, or progress with a message and integer.
 */
package ca.solreno.app.bt;

public interface BTTaskInterface {
    public void operationSuccess(BluetoothTask task, String vehicleInfo);
    public void operationFailed(BluetoothTask task, String errorMessage);
    public void operationProgress(BluetoothTask task, String message, int result);

}
