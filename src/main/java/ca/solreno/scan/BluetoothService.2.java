package ca.solreno.scan;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import ca.solreno.scan.api.ApiService;
import ca.solreno.scan.api.AppConfig;
import ca.solreno.scan.api.CrashScanData;
import ca.solreno.scan.api.DriveCleanData;
import ca.solreno.scan.api.EmailPayload;
import ca.solreno.scan.api.EmailResponse;
import ca.solreno.scan.api.EnhancedDiagnosticsData;
import ca.solreno.scan.api.PostScanTaskRequest;
import ca.solreno.scan.api.PostScanTaskResponse;

import com.franmontiel.persistentcookiejar.ClearableCookieJar;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

/**
 * Runs the Bluetooth scan flow and reports progress, errors and results to mCallback, using
 * mHandler whenever mUICallback is set.
 */
public class BluetoothService implements IServiceCommand{

    private IServiceCallback mCallback;
    /**
     * When true, callbacks are posted through mHandler instead of being called directly on the
     * worker thread.
     */
    private boolean mUICallback;

    private Context mContext;
    private Handler mHandler;
    private ConnectTask connectTask;

    private boolean mDebugMode;

    private String btDeviceAddress;
    private final ApiService mApiService;
    private BluetoothSocket btSocket;

    private CrashScanData mCrashScanData;
    private DriveCleanData mDriveCleanData;
    private EnhancedDiagnosticsData mEnhancedDiagnosticsData;

    private List<String> mCrashScanError;
    private List<String> mTechstreamError;
    private List<String> mGmAscmError;
    private List<String> mDriveCleanError;
    private List<String> mEnhancedDiagnosticsError;
    private List<String> mCompleteErrorLog;

    private boolean driveCleanCompleted;
    private boolean enhancedDiagnosticsSupported;
    public boolean enhancedDiagnosticsEnabled;
    private boolean enhancedDiagnosticsCompleted;
    private boolean crashScanSupported;
    private boolean crashScanCompleted;

    private boolean mIsD2M;
    private boolean mManualVinEntry;
    private String mUserOrganizationKey;
    private String mClientOrganizationKey;

    private String mVin;
    private String mFrameNumber;
    private String mEmail;
    private int mYear;
    private String mMake;
    private String mModel;

    private void sendVehicleInfo(String vehicleInfoText) {
        // Every callback helper drops the event when either the context or the callback is null.
        // With mUICallback set, the event is posted to mHandler's thread, otherwise it runs on the
        // caller's thread.
        if (mContext != null && mCallback != null) {
            if (mUICallback) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onVehicleInfoFound(vehicleInfoText);
                    }
                });
            } else {
                mCallback.onVehicleInfoFound(vehicleInfoText);
            }
        }
    }

    private void sendAppConfig(AppConfig appConfig) {
        if (mContext != null && mCallback != null) {
            if (mUICallback) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onAppConfigFound(appConfig);
                    }
                });
            } else {
                mCallback.onAppConfigFound(appConfig);
            }
        }
    }

    /**
     * Like the other send helpers, this does nothing when there is no context or callback.
     */
    private void sendErrorMessage(int taskId, String message) {
        if (mContext != null && mCallback != null) {
            // A closed socket or broken pipe means the connection was lost, so reconnect instead of reporting
            if (message.toLowerCase().contains("socket closed") || message.toLowerCase().contains("broken pipe")) {
                btSocket = null;
                // Only one ConnectTask runs at a time: a new one starts only if none exists or the
                // last one is no longer RUNNING, so repeated pipe errors during a reconnect do not
                // stack connections.
                if (connectTask == null) {
                    connectTask = new ConnectTask();
                    connectTask.execute(btDeviceAddress);
                }
                else if (connectTask.getStatus() != AsyncTask.Status.RUNNING) {
                    connectTask = new ConnectTask();
                    connectTask.execute(btDeviceAddress);
                }
            }
            else {
                if (mUICallback) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mCallback.onError(taskId, message);
                        }
                    });
                } else {
                    mCallback.onError(taskId, message);
                }
            }
        }
    }

    private void sendCrashScanData(CrashScanData crashScanData) {
        if (mContext != null && mCallback != null) {
            if (mUICallback) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onCrashDataFound(crashScanData);
                    }
                });
            } else {
                mCallback.onCrashDataFound(crashScanData);
            }
        }
    }

    private void setProgressPercentageVisibility(boolean visibility) {
        if (mContext != null && mCallback != null) {
            if (mUICallback) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onProgressPercentageVisibility(visibility);
                    }
                });
            } else {
                mCallback.onProgressPercentageVisibility(visibility);
            }
        }
    }

    private void sendProgressUpdate(int taskId, String message) {
        if (mContext != null && mCallback != null) {
            if (mUICallback) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onProgressUpdate(taskId, message);
                    }
                });
            } else {
                mCallback.onProgressUpdate(taskId, message);
            }
        }
    }

    private void sendMaxSteps(int taskId, int steps) {
        if (mContext != null && mCallback != null) {
            if (mUICallback) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onMaxStepChanged(taskId, steps);
                    }
                });
            } else {
                mCallback.onMaxStepChanged(taskId, steps);
            }
        }
    }

    private void sendProgressSteps(int taskId, int progress) {
        if (mContext != null && mCallback != null) {
            if (mUICallback) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onStepUpdate(taskId, progress);
                    }
                });
            } else {
                mCallback.onStepUpdate(taskId, progress);
            }
        }
    }

    private void sendTaskCompleteStatus(int taskId, boolean success) {
        if (mContext != null && mCallback != null) {
            if (mUICallback) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onTaskComplete(taskId, success);
                    }
                });
            } else {
                mCallback.onTaskComplete(taskId, success);
            }
        }
    }

    private void showModelSelectDialog() {
        if (mContext != null && mCallback != null) {
            if (mUICallback) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onModelDialogRequest(mVin);
                    }
                });
            } else {
                mCallback.onModelDialogRequest(mVin);
            }
        }
    }

    private void checkEnhancedDiagnosticsEnable() {
        if (mContext != null && mCallback != null) {
            if (mUICallback) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onEnhancedDiagnosticsEnableCheck();
                    }
                });
            } else {
                mCallback.onEnhancedDiagnosticsEnableCheck();
            }
        }
    }

    /**
     * Clears only the identity of the scanned vehicle; see the note where this is called.
     */
    private void resetVariables() {
        mVin = null;
        mFrameNumber = null;
        mIsD2M = false;
        mManualVinEntry = false;
    }

    private class PostScanOperationTask extends AsyncTask<Void, Void, Boolean> {

        private ClearableCookieJar cookieJar;

        /**
         * Uses the application context so the cookie store does not hold on to mContext.
         */
        public PostScanOperationTask() {
            cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(mContext.getApplicationContext()));
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Locks on this task instance, so it only serializes callers that also lock this same
            // task.
            synchronized (this) {
                // Cancellation is checked before every step, so a cancel stops the sequence at the
                // next step without undoing steps already done.
                if (!isCancelled()) {
                    // Task 10 is the id used for this task's progress and completion reports.
                    setProgressPercentageVisibility(false);
                    sendProgressUpdate(10, mContext.getString(R.string.analyzing_retrieved_data));
                }

                // Logs are sent only outside debug mode. mCompleteErrorLog is only appended to
                // here, so it keeps anything added before this task ran.
                if (!isCancelled() && !mDebugMode) {
                    // Building an error log item to send
                    if (mCrashScanError.size() > 0) {
                        mCompleteErrorLog.add("[---------- Crash Scan Error Log for " + mVin + " (Android) ----------]");
                        mCompleteErrorLog.addAll(errorLogTrimmer(mCrashScanError));
                    }
                    if (mTechstreamError.size() > 0) {
                        mCompleteErrorLog.add("[---------- Techstream Error Log for " + mVin + " (Android) ----------]");
                        mCompleteErrorLog.addAll(errorLogTrimmer(mTechstreamError));
                    }
                    if (mGmAscmError.size() > 0) {
                        mCompleteErrorLog.add("[---------- GM ASCM Error Log for " + mVin + " (Android) ----------]");
                        mCompleteErrorLog.addAll(errorLogTrimmer(mGmAscmError));
                    }
                    if (mDriveCleanError.size() > 0) {
                        mCompleteErrorLog.add("[---------- Drive Clean Error Log for " + mVin + " (Android) ----------]");
                        mCompleteErrorLog.addAll(errorLogTrimmer(mDriveCleanError));
                    }
                    if (mEnhancedDiagnosticsError.size() > 0) {
                        mCompleteErrorLog.add("[---------- Enhanced Diagnostics Error Log for " + mVin + " (Android) ----------]");
                        mCompleteErrorLog.addAll(errorLogTrimmer(mEnhancedDiagnosticsError));
                    }

                    // Sending the error log if there are errors
                    if (mCompleteErrorLog.size() > 0) {
                        // Failures are logged inside sendErrorToServer's caller chain only as far
                        // as that method handles them; an empty combined log sends nothing.
                        sendErrorToServer(mCompleteErrorLog);
                    }
                }

                // Prefer the client organization key, falling back to the user's organization key
                String organizationKey = (mClientOrganizationKey != null) ? mClientOrganizationKey : mUserOrganizationKey;

                // Send e-mail
                if (!isCancelled())
                    sendEmail(new EmailPayload(mContext, mVin, mEmail, organizationKey, driveCleanCompleted, enhancedDiagnosticsEnabled, enhancedDiagnosticsSupported, enhancedDiagnosticsCompleted, crashScanSupported, crashScanCompleted, mIsD2M, mManualVinEntry));

                // Send scan meta data
                if (!isCancelled())
                    sendScanMetaData(new EmailPayload(mContext, mVin, mEmail, organizationKey, driveCleanCompleted, enhancedDiagnosticsEnabled, enhancedDiagnosticsSupported, enhancedDiagnosticsCompleted, crashScanSupported, crashScanCompleted, mIsD2M, mManualVinEntry));

                if (!isCancelled())
                    postScanTask(new PostScanTaskRequest(mContext, mVin, mEmail, organizationKey, driveCleanCompleted, enhancedDiagnosticsEnabled, enhancedDiagnosticsSupported, enhancedDiagnosticsCompleted, crashScanSupported, crashScanCompleted));

                if (!isCancelled())
                    mCrashScanData = processVehicleScanData(mCrashScanData, mDriveCleanData, mEnhancedDiagnosticsData);

                // isCancelled never goes back to false, so reaching here means the step above ran,
                // and processVehicleScanData never returns null, so save is not called on null.
                if(!isCancelled()) {
                    // Save the scan data
                    mCrashScanData.save(mContext.getApplicationContext());
                    sendCrashScanData(mCrashScanData);
                    // Must follow processing and sending, which read mVin, mFrameNumber and
                    // mManualVinEntry. Only those and mIsD2M are cleared; e-mail, year, make and
                    // model carry over to the next scan.
                    resetVariables();
                }
            }
            // This runs after the synchronized block even when cancelled, and the network steps
            // only log their failures, so task 10 always reports success.
            sendTaskCompleteStatus(10, true);
            return true;
        }

        // Keeps only the first and last 100 entries of logs longer than 200 entries
        private List<String> errorLogTrimmer(List<String> list) {
            // Example: 250 entries give entries 0 to 99, the marker, then entries 150 to 249, for
            // 201 lines. Lists of 200 or fewer are returned as the same object, not a copy.
            if (list.size() > 200) {
                List<String> newList = new ArrayList<>();
                newList.addAll(list.subList(0, 100));
                newList.add("[---------- TRIMMED BY ANDROID APP ----------]");
                newList.addAll(list.subList(list.size()-100, list.size()));
                return newList;
            } else
                return list;
        }

        @Override
        protected void onCancelled() {
            sendTaskCancelCompletion();
        }

        private CrashScanData processVehicleScanData(CrashScanData crashData, DriveCleanData driveCleanData, EnhancedDiagnosticsData enhancedDiagnosticsData) {

            // A scan with no crash data still gets a record, so the fields below are always set.
            if (crashData == null)
                crashData = new CrashScanData();

            // An existing value is kept; only a missing one is filled in from crashScanSupported.
            if(crashData.have_crash_data == null){
                if(!crashScanSupported){
                    crashData.have_crash_data = "U";
                }
                else {
                    crashData.have_crash_data = "E";
                }
            }

            // Set the completed status, VIN, frame number, e-mail, year, make and model.
            crashData.driveCleanCompleted = driveCleanCompleted;
            crashData.enhancedDiagnosticsEnabled = enhancedDiagnosticsEnabled;
            crashData.enhancedDiagnosticsSupported = enhancedDiagnosticsSupported;
            crashData.enhancedDiagnosticsCompleted = enhancedDiagnosticsCompleted;
            crashData.crashScanSupported = crashScanSupported;
            crashData.crashScanCompleted = crashScanCompleted;

            crashData.vin = mVin;
            crashData.frameNumber = mFrameNumber;
            crashData.email = mEmail;
            crashData.year = mYear;
            crashData.make = mMake;
            crashData.model = mModel;
            crashData.manualVinEntry = mManualVinEntry;

            // Derive the emissions result, dash light and DTC data from the
            // Drive Clean information, or mark them unknown if it is missing
            if (driveCleanData!=null && driveCleanData.MIL != null) {
                // Any non-null MIL value other than "F" counts as a pass.
                if (driveCleanData.MIL.equals("F"))
                    crashData.emissions = "Fail";
                else
                    crashData.emissions = "Pass";
            } else {
                crashData.emissions = "Unknown";
            }

            if (driveCleanData!=null && driveCleanData.AC_STATUS != null && driveCleanData.AIR_STATUS != null &&
                    driveCleanData.CAT_STATUS != null && driveCleanData.CATHTR_STATUS != null && driveCleanData.COMP_STATUS != null &&
                    driveCleanData.EGR_STATUS != null && driveCleanData.EVAP_STATUS != null && driveCleanData.FUEL_STATUS != null &&
                    driveCleanData.HEATEDO2_STATUS != null && driveCleanData.MISFIRE_STATUS != null && driveCleanData.O2_STATUS != null) {
                // The dash light counts as recent if any of the eleven monitor statuses is "N". If
                // any status is null, the result is "Unknown".
                if (!driveCleanData.AC_STATUS.equals("N") && !driveCleanData.AIR_STATUS.equals("N") && !driveCleanData.CAT_STATUS.equals("N")
                        && !driveCleanData.CATHTR_STATUS.equals("N") && !driveCleanData.COMP_STATUS.equals("N") && !driveCleanData.EGR_STATUS.equals("N")
                        && !driveCleanData.EVAP_STATUS.equals("N") && !driveCleanData.FUEL_STATUS.equals("N") && !driveCleanData.HEATEDO2_STATUS.equals("N")
                        && !driveCleanData.MISFIRE_STATUS.equals("N") && !driveCleanData.O2_STATUS.equals("N"))
                    crashData.recentDashLight = "No";
                else {
                    crashData.recentDashLight = "Yes";
                    // A "Fail" result is kept; only a "Pass" becomes "Not Ready".
                    if (crashData.emissions.equals("Pass")) crashData.emissions = "Not Ready";
                }
            } else {
                crashData.recentDashLight = "Unknown";
            }

            if (driveCleanData!=null && driveCleanData.STORED_DTC_COUNT != null) {
                // STORED_DTC_COUNT must parse as a decimal integer, because Integer.parseInt
                // throws on anything else. A count of 2 gives "DTC_1; DTC_2" built from the DTC_1
                // and DTC_2 fields; only DTC_1 to DTC_8 exist.
                if (Integer.parseInt(driveCleanData.STORED_DTC_COUNT) > 0) {
                    StringBuilder dtcBuilder = new StringBuilder();
                    for (int i = 0; i < Integer.parseInt(driveCleanData.STORED_DTC_COUNT); i++) {
                        if (i>0)
                            dtcBuilder.append("; ");
                        switch (i) {
                            case 0: dtcBuilder.append(driveCleanData.DTC_1); break;
                            case 1: dtcBuilder.append(driveCleanData.DTC_2); break;
                            case 2: dtcBuilder.append(driveCleanData.DTC_3); break;
                            case 3: dtcBuilder.append(driveCleanData.DTC_4); break;
                            case 4: dtcBuilder.append(driveCleanData.DTC_5); break;
                            case 5: dtcBuilder.append(driveCleanData.DTC_6); break;
                            case 6: dtcBuilder.append(driveCleanData.DTC_7); break;
                            case 7: dtcBuilder.append(driveCleanData.DTC_8); break;
                        }
                    }
                    crashData.dtc = dtcBuilder.toString();
                } else if (Integer.parseInt(driveCleanData.STORED_DTC_COUNT) == 0) {
                    // driveCleanData is non-null here, so emissions is "Unknown" only when MIL was
                    // null. A zero count then stays "Unknown" rather than "", meaning no codes.
                    if (crashData.emissions.equals("Unknown"))
                        crashData.dtc = "Unknown";
                    else
                        crashData.dtc = "";
                } else
                    crashData.dtc = "Unknown";
            } else
                crashData.dtc = "Unknown";

            // An empty enhanced DTC list gives "", meaning no codes; a missing list or missing
            // data gives "Unknown".
            if (enhancedDiagnosticsData!=null && enhancedDiagnosticsData.dtc_list != null) {
                if (enhancedDiagnosticsData.dtc_list.size() > 0) {
                    StringBuilder dtcBuilder = new StringBuilder();
                    for (int i = 0; i < enhancedDiagnosticsData.dtc_list.size(); i++) {
                        if (i>0)
                            dtcBuilder.append("; ");
                        dtcBuilder.append(enhancedDiagnosticsData.dtc_list.get(i));
                    }
                    crashData.enhanced_dtc = dtcBuilder.toString();
                } else {
                    crashData.enhanced_dtc = "";
                }
            } else
                crashData.enhanced_dtc = "Unknown";

            return crashData;
        }

        private void sendEmail(EmailPayload emailPayload) {
            Call<EmailResponse> emailCall = mApiService.sendEmail(emailPayload);
            try {
                // Runs synchronously on the background thread. The response body is discarded, and
                // any failure is only logged, so the later steps still run.
                EmailResponse emailResponse = emailCall.execute().body();
            }
            catch (Exception e) {
                Log.d("Email", "Failed to send");
                e.printStackTrace();
            }
        }

        private void sendScanMetaData(EmailPayload emailPayload) {
            Call<EmailResponse> emailCall = mApiService.sendScanMetaData(emailPayload);
            try {
                // Same as sendEmail: a blocking call whose failure is logged and does not stop the
                // remaining steps.
                EmailResponse emailResponse = emailCall.execute().body();
            }
            catch (Exception e) {
                Log.d("Scan Meta Data", "Failed to send");
                e.printStackTrace();
            }
        }

        private void postScanTask(PostScanTaskRequest postScanTaskRequest) {
            Call<PostScanTaskResponse> emailCall = mApiService.postScanTask(postScanTaskRequest);
            try {
                // A failure here is logged only; processing and saving still follow.
                PostScanTaskResponse postScanTaskResponse = emailCall.execute().body();
            }
            catch (Exception e) {
                Log.d("Post Scan Task", "Failed to trigger");
                e.printStackTrace();
            }
        }
    }

}
