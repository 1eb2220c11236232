package ca.solreno.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import ca.solreno.scan.api.ApiService;
import ca.solreno.scan.api.AppConfigResponse;
import ca.solreno.scan.api.CrashScanData;
import ca.solreno.scan.api.DriveCleanData;
import ca.solreno.scan.api.EnhancedDiagnosticsData;
import ca.solreno.scan.api.FrameNumberVinResponse;
import ca.solreno.scan.api.GmAscmData;
import ca.solreno.scan.api.TechstreamData;
import ca.solreno.scan.obd.commands.protocol.EchoOffCommand;
import ca.solreno.scan.obd.commands.protocol.ObdRawCommand;
import ca.solreno.scan.obd.commands.protocol.ObdResetCommand;
import ca.solreno.scan.obd.enums.VehicleGroup;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Runs the OBD scan workflow over a Bluetooth adapter and the server API as AsyncTasks. It keeps
 * one task reference per kind and reports progress through IServiceCallback.
 */
public class BluetoothService implements IServiceCommand {

    /**
     * Task ids passed back with every progress, error and connection update.
     */
    private static final int CONNECT = 1;
    private static final int GET_VIN = 2;
    private static final int PROCESS_VIN = 3;
    private static final int GET_APP_CONFIG = 4;
    private static final int SEND_CLAIM_INFO = 5;
    private static final int INITIALIZE_CRASH_SCAN = 6;
    private static final int CRASH_SCAN = 7;
    private static final int DRIVE_CLEAN = 8;
    private static final int ENHANCED_DIAGNOSTICS = 9;
    private static final int POST_SCAN_OPERATION = 10;
    private static final int INITIALIZE_TECHSTREAM = 11;
    private static final int TECHSTREAM = 12;
    private static final int GM_ASCM = 13;
    private static final int GET_VIN_BY_FRAME_NUMBER = 14;

    /**
     * Connection states, kept in a range apart from the task ids.
     */
    private static final int STATE_CONNECTION_SUCCESS = 100;
    private static final int STATE_CONNECTION_CONNECTING = 101;
    private static final int STATE_CONNECTION_FAILED = 102;

    /**
     * Standard Bluetooth Serial Port Profile UUID, used to open the RFCOMM channel to the adapter.
     */
    private final static UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static String TAG = "BluetoothService";
    public final String RETRIEVAL_FAILED = "retrieval failed";
    public final String DATA_MISSING = "data missing";
    private final ApiService mApiService;
    private BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothDevice btConnectedDevice;
    private BluetoothSocket btSocket;
    private String btDeviceAddress;
    private String mVin;
    private String mFrameNumber;
    private String mMake;
    private int mYear;
    private String mModel;
    public boolean mShouldOpenHood = false;
    private VehicleGroup mCrashScanVehicleGroup;
    private CrashScanData mCrashScanData = new CrashScanData();
    private TechstreamData mTechstreamData = new TechstreamData();
    private GmAscmData mGmAscmData = new GmAscmData();
    private DriveCleanData mDriveCleanData = new DriveCleanData();
    private EnhancedDiagnosticsData mEnhancedDiagnosticsData = new EnhancedDiagnosticsData();
    private List<String> mCrashScanError = new ArrayList<>();
    private List<String> mTechstreamError = new ArrayList<>();
    private List<String> mGmAscmError = new ArrayList<>();
    private List<String> mDriveCleanError = new ArrayList<>();
    private List<String> mEnhancedDiagnosticsError = new ArrayList<>();
    private List<String> mCompleteErrorLog = new ArrayList<>();
    private boolean mDebugMode;
    public Integer mDlcType;
    private Context mContext;
    private Handler mHandler;
    private IServiceCallback mCallback;
    private boolean mUICallback;
    public boolean claimInfoSentToServer = false;
    public boolean enhancedDiagnosticsEnabled = true;
    private boolean enhancedDiagnosticsSupported = false;
    private boolean crashScanSupported = true;
    private boolean driveCleanCompleted = false;
    private boolean enhancedDiagnosticsCompleted = false;
    private boolean crashScanCompleted = false;
    private boolean crashScanAutoRescan = false;
    private int crashScanAttemptCount = 0;
    private String mEmail;
    private String mPassword;
    private String mCountryCode;
    private String mClientOrganizationKey;
    private String mUserOrganizationKey;
    private boolean mIsD2M = false;
    private boolean mManualVinEntry = false;
    private HashMap<String, VehicleGroup> mVehicleGroupMap = makeVehicleGroupMap();
    private ConnectTask connectTask;
    private GetVinTask getVinTask;
    private ProcessVinTask processVinTask;
    private DriveCleanTask driveCleanTask;
    private GmAscmTask gmAscmTask;
    private TechstreamTask techstreamTask;
    private CrashScanTask crashScanTask;
    private EnhancedDiagnosticsTask enhancedDiagnosticsTask;
    private PostScanOperationTask postScanOperationTask;
    private SendClaimInfoToServerTask sendClaimInfoToServerTask;
    private SendErrorToServerTask sendErrorToServerTask;

    public BluetoothService(Context context, ApiService apiService, IServiceCallback callback,
                            boolean uiCallback) {
        mContext = context;
        mApiService = apiService;
        mDebugMode = false;
        this.mCallback = callback;
        this.mUICallback = uiCallback;
        init();
    }

    /**
     * Create the main thread handler when callbacks are delivered to the UI
     */
    private void init() {
        // Without UI callbacks mHandler stays null. Every sender below touches it only when
        // mUICallback is true.
        if (mUICallback) {
            mHandler = new Handler(mContext.getMainLooper());
        }
    }

    /**
     * Swap IServiceCallback
     *
     * @param iServiceCallback
     */
    public void restart(IServiceCallback iServiceCallback) {
        // Later updates go to the new callback, including those from tasks already running.
        this.mCallback = iServiceCallback;
    }

    /**
     * Close the callback when the UI is no longer active
     */
    public void close() {
        // After this, updates are dropped until restart() supplies a new callback.
        this.mCallback = null;
    }

    /**
     * Stop any operation currently going on
     */
    public void stop() {
        // cancel(true) also interrupts each worker thread. Collected data, flags and the socket
        // are left as they are.
        if (connectTask != null)
            connectTask.cancel(true);

        if (getVinTask != null)
            getVinTask.cancel(true);

        if (processVinTask != null)
            processVinTask.cancel(true);

        if (sendClaimInfoToServerTask != null)
            sendClaimInfoToServerTask.cancel(true);

        if (crashScanTask != null)
            crashScanTask.cancel(true);

        if (techstreamTask != null)
            techstreamTask.cancel(true);

        if (driveCleanTask != null)
            driveCleanTask.cancel(true);

        if (enhancedDiagnosticsTask != null)
            enhancedDiagnosticsTask.cancel(true);

        if (postScanOperationTask != null)
            postScanOperationTask.cancel(true);

        if (sendErrorToServerTask != null)
            sendErrorToServerTask.cancel(true);

        Log.d(TAG, "Stop Requested");
    }

    /**
     * Reset all service elements
     */
    private void resetServiceVariables() {
        // Values match the field initialisers, so the next scan starts like a new instance.
        // Vehicle details and connection fields are not touched.
        mCrashScanData = new CrashScanData();
        mTechstreamData = new TechstreamData();
        mDriveCleanData = new DriveCleanData();
        mEnhancedDiagnosticsData = new EnhancedDiagnosticsData();
        mCrashScanError = new ArrayList<>();
        mTechstreamError = new ArrayList<>();
        mDriveCleanError = new ArrayList<>();
        mEnhancedDiagnosticsError = new ArrayList<>();
        mCompleteErrorLog = new ArrayList<>();
        claimInfoSentToServer = false;
        enhancedDiagnosticsEnabled = true;
        enhancedDiagnosticsSupported = false;
        crashScanSupported = true;
        driveCleanCompleted = false;
        enhancedDiagnosticsCompleted = false;
        crashScanCompleted = false;
        crashScanAutoRescan = false;
        crashScanAttemptCount = 0;
    }

    /**
     * Puts the adapter into a known state (reset, then plain replies without echo, spaces or
     * headers) so later replies can be parsed. Any exception skips the remaining commands and is
     * only logged; the caller is not told.
     */
    private void resetDongle(BluetoothSocket socket) {
        try {
            new ObdResetCommand().run(socket.getInputStream(), socket.getOutputStream());
            new ObdRawCommand("ATPP 26 OFF").run(socket.getInputStream(), socket.getOutputStream());
            // ATD restores the adapter defaults, so it must run before the echo, spaces, header
            // and DLC settings below, or it would undo them.
            new ObdRawCommand("ATD").run(socket.getInputStream(), socket.getOutputStream());
            new EchoOffCommand().run(socket.getInputStream(), socket.getOutputStream());
            new ObdRawCommand("ATS 0").run(socket.getInputStream(), socket.getOutputStream());
            new ObdRawCommand("ATH 0").run(socket.getInputStream(), socket.getOutputStream());
            new ObdRawCommand("ATD 0").run(socket.getInputStream(), socket.getOutputStream());
        } catch (Exception e) {
            Log.d("resetDongle", "Reset Failed!");
        }
    }

    /**
     * Map vehicle strings to VehicleGroup ENUM
     *
     * @return
     */
    private HashMap<String, VehicleGroup> makeVehicleGroupMap() {
        // Keys are upper-case group names. A lookup with any other spelling returns null.
        HashMap<String, VehicleGroup> newMap = new HashMap<>();

        newMap.put("BMW", VehicleGroup.BMW);
        newMap.put("BYD", VehicleGroup.BYD);
        newMap.put("FCA", VehicleGroup.FCA);
        newMap.put("FORD", VehicleGroup.FORD);
        newMap.put("GM", VehicleGroup.GM);
        newMap.put("HONDA", VehicleGroup.HONDA);
        newMap.put("HYUNDAI", VehicleGroup.HYUNDAI);
        newMap.put("INEOS", VehicleGroup.INEOS);
        newMap.put("JLR", VehicleGroup.JLR);
        newMap.put("MAZDA", VehicleGroup.MAZDA);
        newMap.put("MERCEDES_BENZ", VehicleGroup.MERCEDES_BENZ);
        newMap.put("MITSUBISHI", VehicleGroup.MITSUBISHI);
        newMap.put("MULLEN", VehicleGroup.MULLEN);
        newMap.put("NISSAN", VehicleGroup.NISSAN);
        newMap.put("RENAULT", VehicleGroup.RENAULT);
        newMap.put("PSA", VehicleGroup.PSA);
        newMap.put("SUBARU", VehicleGroup.SUBARU);
        newMap.put("TESLA", VehicleGroup.TESLA);
        newMap.put("TOYOTA", VehicleGroup.TOYOTA);
        newMap.put("UDR", VehicleGroup.UDR);
        newMap.put("VOLKSWAGEN", VehicleGroup.VOLKSWAGEN);
        newMap.put("VOLVO", VehicleGroup.VOLVO);
        newMap.put("OTHERS", VehicleGroup.OTHERS);

        return newMap;
    }

    /**
     * Log a failed scan process and report whether it failed because the connection was lost
     */
    private boolean shouldAbortProcess(int taskId, Exception e) {
        if (taskId == CRASH_SCAN) {
            Log.e(TAG, "CrashScan Process Failed.");
        } else if (taskId == DRIVE_CLEAN) {
            Log.e(TAG, "Drive Clean Process Failed.");
        } else if (taskId == ENHANCED_DIAGNOSTICS) {
            Log.e(TAG, "Enhanced Diagnostics Process Failed.");
        }
        e.printStackTrace();
        String message = e.getMessage();
        // A null message counts as an ordinary failure, and nothing is sent to the callback.
        if (message == null) {
            return false;
        }
        // Only these two phrases, matched case-insensitively, mark a lost link. For example
        // "Broken pipe" aborts and "timeout" does not. An error reaches the callback only when
        // aborting.
        if (!message.toLowerCase().contains("socket closed")
                && !message.toLowerCase().contains("broken pipe")) {
            return false;
        }
        sendErrorMessage(taskId, message);
        return true;
    }

    /**
     * Send Complete Error Log to Server
     */
    private void sendErrorToServer(List<String> errorList) {
        // Each call replaces the reference, so stop() can cancel only the most recent upload.
        sendErrorToServerTask = new SendErrorToServerTask(errorList);
        sendErrorToServerTask.execute();
    }

    public void getClientAppConfig(String organizationKey) {
        sendProgressUpdate(GET_APP_CONFIG, mContext.getString(R.string.getting_app_config));
        // A null key still shows the progress message but sends no request and reports no error.
        if (organizationKey != null) {
            mApiService.getAppConfig(organizationKey)
                    .enqueue(new Callback<AppConfigResponse>() {
                        @Override
                        public void onResponse(Call<AppConfigResponse> call,
                                               Response<AppConfigResponse> response) {
                            // An unsuccessful HTTP status produces no callback at all. Only a
                            // network failure sends a null config followed by an error.
                            if (response.isSuccessful()) {
                                sendAppConfig(response.body().appConfig);
                            }
                        }

                        @Override
                        public void onFailure(Call<AppConfigResponse> call, Throwable t) {
                            sendAppConfig(null);
                            sendErrorMessage(GET_APP_CONFIG, mContext.getString(R.string.internet_required));
                        }
                    });
        }
    }

    public void getVinByFrameNumber(String frameNumber) {
        sendProgressUpdate(GET_VIN_BY_FRAME_NUMBER, mContext.getString(R.string.analyzing_frame_number));
        // A null frame number likewise sends no request. The frame number is stored before the
        // request goes out.
        if (frameNumber != null) {
            mFrameNumber = frameNumber;
            mApiService.getVinByFrameNumber(frameNumber)
                    .enqueue(new Callback<FrameNumberVinResponse>() {
                        @Override
                        public void onResponse(Call<FrameNumberVinResponse> call, Response<FrameNumberVinResponse> response) {
                            if (response.isSuccessful()) {
                                // The returned VIN goes through the single-argument processVin, so
                                // make, year, model and DLC type are cleared first.
                                processVin(response.body().vin);
                            }
                        }

                        @Override
                        public void onFailure(Call<FrameNumberVinResponse> call, Throwable t) {
                            sendErrorMessage(GET_VIN_BY_FRAME_NUMBER, mContext.getString(R.string.internet_required));
                        }
                    });
        }
    }

    /**
     * Both flags stay set for later scans; resetServiceVariables leaves them alone.
     */
    public void setVinEntryFlags(boolean isD2m) {
        mIsD2M = isD2m;
        mManualVinEntry = true;
    }

    /**
     * Establish a connection to the Bluetooth Device
     *
     * @param deviceAddress  passing in your CAN Bluetooth address
     * @param email
     * @param password
     * @param countryCode
     * @param organizationId the user organization key
     */
    @Override
    public void connect(String deviceAddress, String email, String password, String countryCode,
                        String organizationId) {
        // A null address fails at once under CONNECT, and no task is started.
        if (deviceAddress != null) {
            mEmail = email;
            mPassword = password;
            mCountryCode = countryCode;
            mUserOrganizationKey = organizationId;
            btDeviceAddress = deviceAddress;
            // Only one connect runs at a time. A call during a running attempt is dropped, though
            // the address and credentials above are still overwritten.
            if (connectTask == null) {
                connectTask = new ConnectTask();
                connectTask.execute(deviceAddress);
            } else if (connectTask.getStatus() != AsyncTask.Status.RUNNING) {
                connectTask = new ConnectTask();
                connectTask.execute(deviceAddress);
            }
        } else {
            sendConnectionUpdate(CONNECT, STATE_CONNECTION_FAILED);
        }
    }

    /**
     * Get VIN from the OBD2 Port
     */
    @Override
    public void getVin() {
        // A call while a VIN read is running is ignored.
        if (getVinTask == null) {
            getVinTask = new GetVinTask();
            getVinTask.execute();
        } else {
            if (getVinTask.getStatus() != AsyncTask.Status.RUNNING) {
                getVinTask = new GetVinTask();
                getVinTask.execute();
            }
        }
    }

    @Override
    public void processVin(String VIN) {
        // Only the newest ProcessVinTask is referenced, so stop() can reach it.
        if (processVinTask != null)
            processVinTask.cancel(true);

        processVinTask = new ProcessVinTask();
        mVin = VIN;
        // Details from any earlier VIN are cleared, so the lookup starts empty.
        mMake = null;
        mYear = 0;
        mModel = null;
        mDlcType = null;
        mShouldOpenHood = false;
        processVinTask.execute();
    }

    /**
     * Get Vehicle Information from server
     *
     * @param VIN
     */
    @Override
    public void processVin(String VIN, int year, String make, String model) {
        // Unlike the single-argument overload, mDlcType and mShouldOpenHood keep their current
        // values.
        if (processVinTask != null)
            processVinTask.cancel(true);

        processVinTask = new ProcessVinTask();
        mVin = VIN;
        mMake = make;
        mYear = year;
        mModel = model;
        processVinTask.execute();
    }

    /**
     * Uploads Claim Information onto the server
     */
    @Override
    public void sendClaimInfoToServer(String organizationKey, boolean isCaaPartner,
                                      String claimNumber,
                                      String vinMethod, String isChargeable, String qualificationStatus,
                                      int claimRestrictionStatus, String inspectorName, int databaseLocation,
                                      String stateInspected, int odometerReading, Boolean odometerUnits,
                                      double latitude, double longitude, String platform,
                                      String crashScanVersion, String appVersion) {
        // Any earlier upload is cancelled, so only the latest claim info is pending.
        if (sendClaimInfoToServerTask != null)
            sendClaimInfoToServerTask.cancel(true);

        mClientOrganizationKey = organizationKey;
        sendClaimInfoToServerTask =
                new SendClaimInfoToServerTask(organizationKey, isCaaPartner, claimNumber, vinMethod,
                        isChargeable, qualificationStatus, claimRestrictionStatus, inspectorName,
                        databaseLocation, stateInspected, odometerReading, odometerUnits, latitude,
                        longitude, platform, crashScanVersion, appVersion);
        sendClaimInfoToServerTask.execute();
    }

    /**
     * Query available modules on your vehicle
     */
    @Override
    public void runCrashScan(String vin, String organizationKey) {
        mClientOrganizationKey = organizationKey;
        // A call while a crash scan is running is ignored.
        if (crashScanTask == null) {
            crashScanTask = new CrashScanTask();
            if (vin != null) {
                mVin = vin;
            }
            crashScanTask.execute();
        } else if (crashScanTask.getStatus() != AsyncTask.Status.RUNNING) {
            crashScanTask = new CrashScanTask();
            crashScanTask.execute();
        }
    }

    /**
     * Cancel current CrashScan operations and attempt a fresh scan
     */
    private void retryCrashScan() {
        // Precondition: a crash scan task must already exist, otherwise this throws
        // NullPointerException.
        if (crashScanTask.getStatus() == AsyncTask.Status.RUNNING) {
            crashScanTask.cancel(true);
        }
        // Set before execute() so the new task already sees it.
        crashScanAutoRescan = true;
        crashScanTask = new CrashScanTask();
        crashScanTask.execute();
    }

    /**
     * Pull Techstream Battery Status Data
     */
    @Override
    public void runTechstream(String vin) {
        if (techstreamTask == null) {
            techstreamTask = new TechstreamTask();
            if (vin != null) {
                mVin = vin;
            }
            techstreamTask.execute();
        } else if (techstreamTask.getStatus() != AsyncTask.Status.RUNNING) {
            techstreamTask = new TechstreamTask();
            techstreamTask.execute();
        }
    }

    /**
     * Start Drive Clean Sequence, send callback events along the way
     */
    @Override
    public void runDriveClean(String vin) {
        if (driveCleanTask == null) {
            driveCleanTask = new DriveCleanTask();
            if (vin != null) {
                mVin = vin;
            }
            driveCleanTask.execute();
        } else if (driveCleanTask.getStatus() != AsyncTask.Status.RUNNING) {
            driveCleanTask = new DriveCleanTask();
            driveCleanTask.execute();
        }
    }

    /**
     * Signal to callback that asynch task cancel was successful
     */
    private void sendTaskCancelCompletion() {
        // Updates are dropped silently when there is no context or the callback was closed. With
        // UI callbacks the call is posted to the main thread; otherwise it runs on the calling
        // thread.
        if (mContext != null) {
            if (mCallback != null) {
                if (mUICallback) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mCallback.onTaskCancelled();
                        }
                    });
                } else {
                    mCallback.onTaskCancelled();
                }
            }
        }
    }

    /**
     * Reply back with an update on the bluetooth connection status
     *
     * @param taskId          the task the update belongs to
     * @param connectionState the status of your bluetooth connection
     */
    private void sendConnectionUpdate(final int taskId, final int connectionState) {
        if (mContext != null) {
            if (mCallback != null) {
                if (mUICallback) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mCallback.onConnectionUpdate(taskId, connectionState);
                        }
                    });
                } else {
                    mCallback.onConnectionUpdate(taskId, connectionState);
                }
            }
        }
    }

    /**
     * Clear the frame number process dialog
     */
    private void clearFrameNumber() {
        // Reported through onVinTaskSuccess.
        if (mContext != null) {
            if (mCallback != null) {
                if (mUICallback) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mCallback.onVinTaskSuccess();
                        }
                    });
                } else {
                    mCallback.onVinTaskSuccess();
                }
            }
        }
    }

    private void sendVin(final String vin) {
        if (mContext != null) {
            if (mCallback != null) {
                if (mUICallback) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mCallback.onVinFound(vin);
                        }
                    });
                } else {
                    mCallback.onVinFound(vin);
                }
            }
        }
    }

}
