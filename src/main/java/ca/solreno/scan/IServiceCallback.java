package ca.solreno.scan;

import ca.solreno.scan.api.AppConfig;
import ca.solreno.scan.api.CrashScanData;

/**
 * Callbacks the scan service uses to report connection status, progress, results, errors and
 * dialog requests back to its client.
 */
public interface IServiceCallback {
    void onTaskComplete(int tag, boolean success);
    void onTaskCancelled();
    void onConnectionUpdate(int status, int type);
    void onVinFound(String vin);
    void onAppConfigFound(AppConfig appConfig);
    void onCrashDataFound(CrashScanData crashData);
    void onVehicleInfoFound(String vinInfo);
    void onProgressUpdate(int progress, String title);
    void onProgressPercentageVisibility(boolean isVisible);
    void onEnhancedDiagnosticsEnableCheck();
    void onStepUpdate(int step, int total);
    void onMaxStepChanged(int step, int total);
    void onModelDialogRequest(String options);
    void onError(int win_title, String message);
    void onVinTaskSuccess();
}
