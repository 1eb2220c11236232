/*
 * Declares the notifications a running task reports back: completion or cancellation, connection
 * status, progress text, progress visibility, step and step-count changes, and errors. Found
 * results are also pushed through it: VIN, app config, crash data and vehicle info. Several
 * methods carry an int task id so the receiver can tell which task spoke.
 */
package ca.solreno.scan;

import ca.solreno.scan.api.AppConfig;
import ca.solreno.scan.api.CrashScanData;

public interface IServiceCallback {
    void onTaskComplete(int taskId, boolean success);
    void onTaskCancelled();
    void onConnectionUpdate(int taskId, int status);
    void onVinFound(String vin);
    void onAppConfigFound(AppConfig appConfig);
    void onCrashDataFound(CrashScanData crashData);
    void onVehicleInfoFound(String vinInfo);
    void onProgressUpdate(int taskId, String message);
    void onProgressPercentageVisibility(boolean isVisible);
    void onEnhancedDiagnosticsEnableCheck();
    void onStepUpdate(int taskId, int step);
    void onMaxStepChanged(int taskId, int steps);
    void onModelDialogRequest(String vin);
    void onError(int taskId, String message);
    void onVinTaskSuccess();
}
