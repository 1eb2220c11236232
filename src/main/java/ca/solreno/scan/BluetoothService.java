/*
 * Identifies a vehicle and reads its crash, control-history, emissions and diagnostic data through
 * a Bluetooth OBD-II adapter and a web API. Public methods start AsyncTask subclasses, and those
 * tasks share the socket, the VIN and vehicle fields, and the per-scan data objects, flags and
 * error lists stored on the enclosing object. A full scan is a chain of tasks, each handing over
 * from its onPostExecute: claim upload, crash scan, Techstream, GM ASCM, drive clean, enhanced
 * diagnostics and a post-scan step. Most scan steps loop with the server: fetch a step, send its
 * requests through the adapter, post the answers back, and repeat until the server reports done.
 * Progress, results and errors reach IServiceCallback through small helper methods, which post to
 * the main thread when uiCallback is set.
 */
package ca.solreno.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import ca.solreno.scan.api.ApiService;
import ca.solreno.scan.api.AppConfig;
import ca.solreno.scan.api.AppConfigResponse;
import ca.solreno.scan.api.ClaimInfo;
import ca.solreno.scan.api.Command;
import ca.solreno.scan.api.CrashScanData;
import ca.solreno.scan.api.CrashScanProcessRequest;
import ca.solreno.scan.api.CrashScanProcessResponse;
import ca.solreno.scan.api.CrashScanSupportResponse;
import ca.solreno.scan.api.DiagnosticProcessRequest;
import ca.solreno.scan.api.DiagnosticProcessResponse;
import ca.solreno.scan.api.DiagnosticSupportResponse;
import ca.solreno.scan.api.DriveCleanData;
import ca.solreno.scan.api.DriveCleanProcessRequest;
import ca.solreno.scan.api.DriveCleanProcessResponse;
import ca.solreno.scan.api.EmailPayload;
import ca.solreno.scan.api.EmailResponse;
import ca.solreno.scan.api.EnhancedDiagnosticsData;
import ca.solreno.scan.api.ErrorMessage;
import ca.solreno.scan.api.ErrorMessageResponse;
import ca.solreno.scan.api.FrameNumberVinResponse;
import ca.solreno.scan.api.GmAscmData;
import ca.solreno.scan.api.GmAscmProcessRequest;
import ca.solreno.scan.api.GmAscmProcessResponse;
import ca.solreno.scan.api.GmAscmSupportResponse;
import ca.solreno.scan.api.PostScanTaskRequest;
import ca.solreno.scan.api.PostScanTaskResponse;
import ca.solreno.scan.api.SendClaimInfoResponse;
import ca.solreno.scan.api.TechstreamData;
import ca.solreno.scan.api.TechstreamProcessRequest;
import ca.solreno.scan.api.TechstreamProcessResponse;
import ca.solreno.scan.api.TechstreamSupportResponse;
import ca.solreno.scan.api.VehicleInfoRequest;
import ca.solreno.scan.api.VehicleInfoResponse;
import ca.solreno.scan.obd.DiagnosticObdCommand;
import ca.solreno.scan.obd.DriveCleanObdCommand;
import ca.solreno.scan.obd.MyMultiObdCommand;
import ca.solreno.scan.obd.enums.VehicleGroup;

import com.franmontiel.persistentcookiejar.ClearableCookieJar;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.github.pires.obd.commands.PersistentCommand;
import com.github.pires.obd.commands.control.VinCommand;
import com.github.pires.obd.commands.protocol.DescribeProtocolCommand;
import com.github.pires.obd.commands.protocol.EchoOffCommand;
import com.github.pires.obd.commands.protocol.ObdRawCommand;
import com.github.pires.obd.commands.protocol.ObdResetCommand;
import com.github.pires.obd.commands.protocol.SelectProtocolCommand;
import com.github.pires.obd.enums.ObdProtocols;
import com.github.pires.obd.exceptions.MisunderstoodCommandException;
import com.github.pires.obd.exceptions.NoDataException;
import com.github.pires.obd.exceptions.UnableToConnectException;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BluetoothService implements IServiceCommand {

    /**
     * Task ids passed to the callbacks as taskId, so a receiver can tell which step an update,
     * error or completion belongs to. INITIALIZE_CRASH_SCAN and INITIALIZE_TECHSTREAM are only
     * used for errors raised while the adapter is being set up for those scans, never for progress
     * or completion.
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
     * Connection states sent through onConnectionUpdate together with a task id. CONNECT is used
     * for connect attempts, and GET_VIN when GetVinTask finds no socket to read from.
     */
    private static final int STATE_CONNECTION_SUCCESS = 100;
    private static final int STATE_CONNECTION_CONNECTING = 101;
    private static final int STATE_CONNECTION_FAILED = 102;

    /**
     * The Serial Port Profile service UUID. ConnectTask opens an RFCOMM socket to this service
     * record on the adapter.
     */
    private final static UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static String TAG = "BluetoothService";
    /**
     * Public copies of two message texts. GetVinTask, ProcessVinTask and CrashScanTask pass the
     * same words as string literals to sendErrorMessage, so a receiver can compare the message of
     * an onError call against these.
     */
    public final String RETRIEVAL_FAILED = "retrieval failed";
    public final String DATA_MISSING = "data missing";
    /**
     * Retrofit service used for every server call. The tasks call execute() on their worker thread
     * and block until the reply; getClientAppConfig and getVinByFrameNumber use enqueue with
     * callbacks instead.
     */
    private final ApiService mApiService;
    /**
     * Default adapter, used by ConnectTask to look up the remote device and to stop discovery
     * before connecting.
     */
    private BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothDevice btConnectedDevice;
    /**
     * Shared connection to the adapter. ConnectTask replaces it and sendErrorMessage sets it to
     * null when the link is lost. The scan tasks copy it into a local at the start of
     * doInBackground, so a reconnect does not switch the socket a running scan is using, while
     * GetVinTask reads this field directly.
     */
    private BluetoothSocket btSocket;
    /**
     * Address kept for the reconnects started from sendErrorMessage. ConnectTask clears it after a
     * failed connection attempt, so later reconnects fail until connect() stores an address again.
     */
    private String btDeviceAddress;
    /**
     * Current VIN. GetVinTask, processVin, the run* methods and the frame number lookup write it,
     * every server call reads it, and resetVariables clears it after the post-scan step has saved
     * the data.
     */
    private String mVin;
    /**
     * Set only by getVinByFrameNumber. While it is non-null ProcessVinTask skips its own progress
     * message, and it is copied into the saved scan record. GetVinTask clears it after a
     * successful read.
     */
    private String mFrameNumber;
    /**
     * Vehicle description. A null make tells ProcessVinTask to validate the VIN and ask the
     * server; a non-null make makes it post the known year, make and model instead. The values are
     * also copied into the saved scan record.
     */
    private String mMake;
    private int mYear;
    private String mModel;
    /**
     * Public, set from the server's vehicle info reply and cleared whenever a fresh VIN lookup
     * starts from a read or a one-argument processVin.
     */
    public boolean mShouldOpenHood = false;
    /**
     * Set by initializeCrashScan after a protocol has connected. TechstreamTask and GmAscmTask
     * read it to decide whether to run, and resetServiceVariables does not clear it, so those
     * tasks see whatever the last successful crash scan setup stored.
     */
    private VehicleGroup mCrashScanVehicleGroup;
    /**
     * Per-scan results. resetServiceVariables replaces these with new objects when GetVinTask
     * starts, and PostScanOperationTask merges the drive clean and diagnostics data into
     * mCrashScanData before saving it.
     */
    private CrashScanData mCrashScanData = new CrashScanData();
    private TechstreamData mTechstreamData = new TechstreamData();
    private GmAscmData mGmAscmData = new GmAscmData();
    private DriveCleanData mDriveCleanData = new DriveCleanData();
    private EnhancedDiagnosticsData mEnhancedDiagnosticsData = new EnhancedDiagnosticsData();
    /**
     * Per-task error lines. PostScanOperationTask joins the non-empty ones, each trimmed and under
     * a header naming the task and VIN, into mCompleteErrorLog and uploads that list.
     */
    private List<String> mCrashScanError = new ArrayList<>();
    private List<String> mTechstreamError = new ArrayList<>();
    private List<String> mGmAscmError = new ArrayList<>();
    private List<String> mDriveCleanError = new ArrayList<>();
    private List<String> mEnhancedDiagnosticsError = new ArrayList<>();
    private List<String> mCompleteErrorLog = new ArrayList<>();
    /**
     * When true PostScanOperationTask skips building and uploading the error log. The constructor
     * sets it to false.
     */
    private boolean mDebugMode;
    /**
     * Public, from the server's vehicle info reply; null until a lookup has succeeded for the
     * current VIN.
     */
    public Integer mDlcType;
    private Context mContext;
    /**
     * Main-thread handler, created only when mUICallback is true, and only used by the helpers in
     * that case.
     */
    private Handler mHandler;
    /**
     * Receiver of all updates. It may be null after close(), so every helper checks it before
     * posting and again inside the posted Runnable.
     */
    private IServiceCallback mCallback;
    private boolean mUICallback;
    /**
     * Holds the success flag of the server's reply to the claim upload; a failed call leaves it
     * unchanged.
     */
    public boolean claimInfoSentToServer = false;
    /**
     * Public switch read by EnhancedDiagnosticsTask; when false the enhanced diagnostics exchange
     * is skipped. It and the flags below go into the e-mail payload, the post-scan request and the
     * saved scan record.
     */
    public boolean enhancedDiagnosticsEnabled = true;
    private boolean enhancedDiagnosticsSupported = false;
    /**
     * Starts true and is cleared when the server says the VIN has no crash scan support. It
     * decides between 'U' and 'E' for missing crash data and between a bypass and result 'D' when
     * no module answers the probes.
     */
    private boolean crashScanSupported = true;
    private boolean driveCleanCompleted = false;
    private boolean enhancedDiagnosticsCompleted = false;
    private boolean crashScanCompleted = false;
    /**
     * Set by retryCrashScan so the new CrashScanTask shows the rescan texts; the task clears it
     * once it has used it, and also when initialization fails.
     */
    private boolean crashScanAutoRescan = false;
    /**
     * Counted failures of the crash scan, read in CrashScanTask.onPostExecute: 1 starts a rescan,
     * more than 1 reports 'data missing', and 0 reports a plain failed completion.
     */
    private int crashScanAttemptCount = 0;
    /**
     * Account details stored by connect() and copied into the server payloads of every scan task
     * and the post-scan step.
     */
    private String mEmail;
    private String mPassword;
    private String mCountryCode;
    /**
     * Set by sendClaimInfoToServer and runCrashScan. Every payload prefers it and falls back to
     * mUserOrganizationKey from connect() when it is null.
     */
    private String mClientOrganizationKey;
    private String mUserOrganizationKey;
    /**
     * When true DriveCleanTask and EnhancedDiagnosticsTask return true at once, so the chain goes
     * straight on to the post-scan step. Both flags are cleared by resetVariables.
     */
    private boolean mIsD2M = false;
    private boolean mManualVinEntry = false;
    /**
     * Lookup from the server's vehicleGroup string to the enum, built once when the service is
     * created.
     */
    private HashMap<String, VehicleGroup> mVehicleGroupMap = makeVehicleGroupMap();
    /**
     * Latest instance of each task. The start methods check these to avoid running two of a kind,
     * and stop() cancels every one that exists.
     */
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

    /**
     * Stores the dependencies and creates the main-thread handler when callbacks must reach the UI
     * thread; no connection is opened until connect() is called.
     */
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
        // Without this handler the helpers call the callback directly on whatever thread they run
        // on, usually a task's worker thread.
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
        // Updates already posted to the main thread go to the new receiver too, because each
        // posted Runnable reads mCallback only when it runs.
        this.mCallback = iServiceCallback;
    }

    /**
     * Close the callback when the UI is no longer active
     */
    public void close() {
        // After this, updates are dropped until restart() supplies a new callback, including those
        // already posted to the main thread.
        this.mCallback = null;
    }

    /**
     * Stop any operation currently going on
     */
    public void stop() {
        // cancel(true) also interrupts the worker thread. The tasks check isCancelled() between
        // steps, and a task that is still running reports through onTaskCancelled, except
        // ConnectTask, which has no onCancelled handler. The fields keep their objects, so a later
        // start method sees a task that is not running and creates a new one.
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

        if (gmAscmTask != null)
            gmAscmTask.cancel(true);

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
        // Called at the start of GetVinTask, so a new VIN read begins a scan with fresh data
        // objects, empty error logs and the flags at the values their declarations give them.
        mCrashScanData = new CrashScanData();
        mTechstreamData = new TechstreamData();
        mDriveCleanData = new DriveCleanData();
        mEnhancedDiagnosticsData = new EnhancedDiagnosticsData();
        mCrashScanError = new ArrayList<>();
        mTechstreamError = new ArrayList<>();
        mGmAscmError = new ArrayList<>();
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
     * Puts the adapter into a known state before each scan task: reset, programmable parameter 26
     * off (the GM ASCM and a HONDA crash scan pass turn it on), defaults, echo off, spaces off and
     * headers off. The first failing command ends the sequence and the failure is only logged, so
     * the caller carries on with whatever state the adapter is in.
     */
    private void resetDongle(BluetoothSocket socket) {
        try {
            new ObdResetCommand().run(socket.getInputStream(), socket.getOutputStream());
            new ObdRawCommand("ATPP 26 OFF").run(socket.getInputStream(), socket.getOutputStream());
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
        // Keys must match the vehicleGroup strings sent by the crash scan support endpoint
        // exactly; a string missing here gives null, which initializeCrashScan treats as OTHERS.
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
        // Only the three scan tasks get a named log line; any other taskId just prints the stack
        // trace.
        if (taskId == CRASH_SCAN) {
            Log.e(TAG, "CrashScan Process Failed.");
        } else if (taskId == DRIVE_CLEAN) {
            Log.e(TAG, "Drive Clean Process Failed.");
        } else if (taskId == ENHANCED_DIAGNOSTICS) {
            Log.e(TAG, "Enhanced Diagnostics Process Failed.");
        }
        e.printStackTrace();
        String message = e.getMessage();
        // Without a message the failure cannot be matched to a lost connection, so the caller
        // follows its ordinary path: a counted attempt for the crash scan, carrying on for the
        // other tasks.
        if (message == null) {
            return false;
        }
        // Case-insensitive match on the same two texts sendErrorMessage tests, so passing the
        // message on starts a reconnect rather than an error report. Returning true tells
        // CrashScanTask not to count the attempt and tells the drive clean and diagnostics tasks
        // to end the chain with a failed completion.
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
        // The field keeps only the latest upload so stop() can cancel it. execute() uses
        // AsyncTask's default serial executor, so when PostScanOperationTask calls this the upload
        // starts after that task's doInBackground returns.
        sendErrorToServerTask = new SendErrorToServerTask(errorList);
        sendErrorToServerTask.execute();
    }

    /**
     * With a null key only the progress message goes out and no config or error follows.
     */
    public void getClientAppConfig(String organizationKey) {
        sendProgressUpdate(GET_APP_CONFIG, mContext.getString(R.string.getting_app_config));
        if (organizationKey != null) {
            mApiService.getAppConfig(organizationKey)
                    .enqueue(new Callback<AppConfigResponse>() {
                        @Override
                        public void onResponse(Call<AppConfigResponse> call,
                                               Response<AppConfigResponse> response) {
                            // An unsuccessful HTTP status reports the error without a config. A
                            // network failure sends a null config followed by the error.
                            if (response.isSuccessful()) {
                                sendAppConfig(response.body().appConfig);
                            } else {
                                sendErrorMessage(GET_APP_CONFIG, mContext.getString(R.string.internet_required));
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

    /**
     * The progress text is sent even when frameNumber is null, in which case nothing else happens.
     */
    public void getVinByFrameNumber(String frameNumber) {
        sendProgressUpdate(GET_VIN_BY_FRAME_NUMBER, mContext.getString(R.string.analyzing_frame_number));
        if (frameNumber != null) {
            // Kept so ProcessVinTask skips its 'analyzing VIN' message and so the saved scan
            // record holds the frame number.
            mFrameNumber = frameNumber;
            mApiService.getVinByFrameNumber(frameNumber)
                    .enqueue(new Callback<FrameNumberVinResponse>() {
                        @Override
                        public void onResponse(Call<FrameNumberVinResponse> call, Response<FrameNumberVinResponse> response) {
                            if (response.isSuccessful()) {
                                // Goes through the one-argument processVin, so make, year and
                                // model are cleared and the VIN is validated and looked up as if
                                // it had been read from the vehicle.
                                processVin(response.body().vin);
                            } else {
                                sendErrorMessage(GET_VIN_BY_FRAME_NUMBER, mContext.getString(R.string.internet_required));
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
     * Marks the VIN as entered by the user; both flags go into the post-scan payloads and stay set
     * until resetVariables runs after the post-scan step.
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
        // A null address reports a failed connection at once and leaves the stored details
        // unchanged.
        if (deviceAddress != null) {
            mEmail = email;
            mPassword = password;
            mCountryCode = countryCode;
            mUserOrganizationKey = organizationId;
            btDeviceAddress = deviceAddress;
            // The details are always updated, but a new ConnectTask starts only when no earlier
            // one is running, so a call during a connect only changes what later payloads and
            // reconnects use.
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
        // Starts a read only when none is running. A successful read goes on to ProcessVinTask
        // from onPostExecute without any further call.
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
        // A lookup in progress is cancelled so its late reply cannot overwrite the details of the
        // new VIN.
        if (processVinTask != null)
            processVinTask.cancel(true);

        processVinTask = new ProcessVinTask();
        mVin = VIN;
        // A null make makes ProcessVinTask take the validate-and-lookup path; the connector and
        // hood fields are cleared so stale values are not shown.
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
        // This form keeps the given make, year and model, so ProcessVinTask posts them to the
        // server instead of validating the VIN. mDlcType and mShouldOpenHood keep their old values
        // until the reply sets them.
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
    public void sendClaimInfoToServer(String organizationKey, boolean isTestScan,
                                      String claimNumber,
                                      String policyNumber, String stockNumber, String licensePlate,
                                      int odometerReading, String odometerReadingUnit, int postedSpeedLimit,
                                      String speedUnit, int numberOfOccupants, Boolean wasStationary,
                                      double latitude, double longitude, String address,
                                      String notes, String reportedVin) {
        // Cancels any earlier upload. The new task starts CrashScanTask itself when its call
        // completes, which begins the scan chain.
        if (sendClaimInfoToServerTask != null)
            sendClaimInfoToServerTask.cancel(true);

        // Stored before the task runs so the crash scan and every later payload use this
        // organization key.
        mClientOrganizationKey = organizationKey;
        sendClaimInfoToServerTask =
                new SendClaimInfoToServerTask(organizationKey, isTestScan, claimNumber, policyNumber,
                        stockNumber, licensePlate, odometerReading, odometerReadingUnit,
                        postedSpeedLimit, speedUnit, numberOfOccupants, wasStationary, latitude,
                        longitude, address, notes, reportedVin);
        sendClaimInfoToServerTask.execute();
    }

    /**
     * Query available modules on your vehicle
     */
    @Override
    public void runCrashScan(String vin, String organizationKey) {
        // The key is stored even when a scan is already running and no new task starts.
        mClientOrganizationKey = organizationKey;
        if (crashScanTask == null) {
            crashScanTask = new CrashScanTask();
            // The VIN is replaced only when one is given, so null keeps the VIN from the last read
            // or lookup.
            if (vin != null) {
                mVin = vin;
            }
            crashScanTask.execute();
        } else if (crashScanTask.getStatus() != AsyncTask.Status.RUNNING) {
            crashScanTask = new CrashScanTask();
            if (vin != null) {
                mVin = vin;
            }
            crashScanTask.execute();
        }
    }

    /**
     * Cancel current CrashScan operations and attempt a fresh scan
     */
    private void retryCrashScan() {
        // Called from CrashScanTask.onPostExecute after the first counted failure. The flag makes
        // the new task show the rescan texts and is cleared by that task.
        if (crashScanTask.getStatus() == AsyncTask.Status.RUNNING) {
            crashScanTask.cancel(true);
        }
        crashScanAutoRescan = true;
        crashScanTask = new CrashScanTask();
        crashScanTask.execute();
    }

    /**
     * Pull Techstream Battery Status Data
     */
    @Override
    public void runTechstream(String vin) {
        // Runs Techstream and whatever follows it in the chain, since TechstreamTask.onPostExecute
        // starts GmAscmTask whatever the result, which then leads to drive clean, enhanced
        // diagnostics and the post-scan step.
        if (techstreamTask == null) {
            techstreamTask = new TechstreamTask();
            if (vin != null) {
                mVin = vin;
            }
            techstreamTask.execute();
        } else if (techstreamTask.getStatus() != AsyncTask.Status.RUNNING) {
            techstreamTask = new TechstreamTask();
            if (vin != null) {
                mVin = vin;
            }
            techstreamTask.execute();
        }
    }

    /**
     * Start Drive Clean Sequence, send callback events along the way
     */
    @Override
    public void runDriveClean(String vin) {
        // Runs drive clean, then on success enhanced diagnostics and the post-scan step, without
        // the earlier scan steps.
        if (driveCleanTask == null) {
            driveCleanTask = new DriveCleanTask();
            if (vin != null) {
                mVin = vin;
            }
            driveCleanTask.execute();
        } else if (driveCleanTask.getStatus() != AsyncTask.Status.RUNNING) {
            driveCleanTask = new DriveCleanTask();
            if (vin != null) {
                mVin = vin;
            }
            driveCleanTask.execute();
        }
    }

    /**
     * Signal to callback that asynch task cancel was successful
     */
    private void sendTaskCancelCompletion() {
        // Same delivery pattern as the other helpers: nothing is sent without a context and
        // callback; with mUICallback the call is posted to the main thread and the callback is
        // checked again when it runs, since close() may have cleared it in between.
        if (mContext != null) {
            if (mCallback != null) {
                if (mUICallback) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCallback != null) mCallback.onTaskCancelled();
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
        // Called from connect() on the caller's thread and from the ConnectTask and GetVinTask
        // worker threads, so UI receivers depend on the posting here.
        if (mContext != null) {
            if (mCallback != null) {
                if (mUICallback) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCallback != null) mCallback.onConnectionUpdate(taskId, connectionState);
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
        // Signals onVinTaskSuccess after GetVinTask has read a VIN. mFrameNumber is not touched
        // here; GetVinTask has already cleared it.
        if (mContext != null) {
            if (mCallback != null) {
                if (mUICallback) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCallback != null) mCallback.onVinTaskSuccess();
                        }
                    });
                } else {
                    mCallback.onVinTaskSuccess();
                }
            }
        }
    }

    /**
     * Sent by ProcessVinTask once the VIN has passed the length, character and check-digit tests,
     * before the server lookup, so the VIN is shown even if the lookup then fails.
     */
    private void sendVin(final String vin) {
        if (mContext != null) {
            if (mCallback != null) {
                if (mUICallback) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCallback != null) mCallback.onVinFound(vin);
                        }
                    });
                } else {
                    mCallback.onVinFound(vin);
                }
            }
        }
    }

    /**
     * Receives the 'year make model' text built by ProcessVinTask from the reply or from the
     * user's choice.
     */
    private void sendVehicleInfo(String vehicleInfoText) {
        if (mContext != null && mCallback != null) {
            if (mUICallback) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) mCallback.onVehicleInfoFound(vehicleInfoText);
                    }
                });
            } else {
                mCallback.onVehicleInfoFound(vehicleInfoText);
            }
        }
    }

    /**
     * Receives null when the config request fails on the network, followed by the internet error.
     */
    private void sendAppConfig(AppConfig appConfig) {
        if (mContext != null && mCallback != null) {
            if (mUICallback) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) mCallback.onAppConfigFound(appConfig);
                    }
                });
            } else {
                mCallback.onAppConfigFound(appConfig);
            }
        }
    }

    private void sendErrorMessage(int taskId, String message) {
        // Both the reconnect and the report need a context and a callback, so with no callback
        // attached a lost connection is not reconnected either.
        if (mContext != null && mCallback != null) {
            // A closed socket or broken pipe means the connection was lost, so reconnect instead of reporting
            if (message.toLowerCase().contains("socket closed") || message.toLowerCase().contains("broken pipe")) {
                // Tasks that read btSocket after this see no connection until the new ConnectTask
                // succeeds.
                btSocket = null;
                // Reconnects to the last stored address unless a connect is already running. A
                // ConnectTask started here queues behind the task that reported the lost link,
                // because execute() runs tasks one after another.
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
                // Any message without the two lost-connection texts is reported as an ordinary
                // error for this task id.
                if (mUICallback) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCallback != null) mCallback.onError(taskId, message);
                        }
                    });
                } else {
                    mCallback.onError(taskId, message);
                }
            }
        }
    }

    /**
     * Receives the merged record from PostScanOperationTask after it has been saved.
     */
    private void sendCrashScanData(CrashScanData crashScanData) {
        if (mContext != null && mCallback != null) {
            if (mUICallback) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) mCallback.onCrashDataFound(crashScanData);
                    }
                });
            } else {
                mCallback.onCrashDataFound(crashScanData);
            }
        }
    }

    /**
     * Every scan task hides the percentage as it starts; sendMaxSteps and sendProgressSteps carry
     * the step counts separately.
     */
    private void setProgressPercentageVisibility(boolean visibility) {
        if (mContext != null && mCallback != null) {
            if (mUICallback) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) mCallback.onProgressPercentageVisibility(visibility);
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
                        if (mCallback != null) mCallback.onProgressUpdate(taskId, message);
                    }
                });
            } else {
                mCallback.onProgressUpdate(taskId, message);
            }
        }
    }

    /**
     * Sets the total for a step bar. The tasks then send 0-based step indexes and finally the
     * total itself, so the bar ends full; for example 5 request groups give steps 0 to 4 followed
     * by 5.
     */
    private void sendMaxSteps(int taskId, int steps) {
        if (mContext != null && mCallback != null) {
            if (mUICallback) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) mCallback.onMaxStepChanged(taskId, steps);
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
                        if (mCallback != null) mCallback.onStepUpdate(taskId, progress);
                    }
                });
            } else {
                mCallback.onStepUpdate(taskId, progress);
            }
        }
    }

    /**
     * Used for failures that end the chain and for the post-scan step's final success; successful
     * scan steps do not send it but start the next task.
     */
    private void sendTaskCompleteStatus(int taskId, boolean success) {
        if (mContext != null && mCallback != null) {
            if (mUICallback) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) mCallback.onTaskComplete(taskId, success);
                    }
                });
            } else {
                mCallback.onTaskComplete(taskId, success);
            }
        }
    }

    /**
     * Asks the receiver to pick the vehicle for mVin, when the server sets promptUser or when the
     * lookup fails with an exception other than an unknown host.
     */
    private void showModelSelectDialog() {
        if (mContext != null && mCallback != null) {
            if (mUICallback) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) mCallback.onModelDialogRequest(mVin);
                    }
                });
            } else {
                mCallback.onModelDialogRequest(mVin);
            }
        }
    }

    /**
     * EnhancedDiagnosticsTask reads enhancedDiagnosticsEnabled right after calling this. With
     * mUICallback the request is only posted to the main thread, so that read does not wait for
     * the receiver to handle it.
     */
    private void checkEnhancedDiagnosticsEnable() {
        if (mContext != null && mCallback != null) {
            if (mUICallback) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) mCallback.onEnhancedDiagnosticsEnableCheck();
                    }
                });
            } else {
                mCallback.onEnhancedDiagnosticsEnableCheck();
            }
        }
    }

    /**
     * Run after the post-scan data is saved, so the next scan does not reuse the VIN, frame number
     * or entry flags; make, model and the other vehicle fields are cleared by the next VIN read or
     * lookup.
     */
    private void resetVariables() {
        mVin = null;
        mFrameNumber = null;
        mIsD2M = false;
        mManualVinEntry = false;
    }

    /**
     * Last step of the chain: uploads the error log, sends the result e-mail, the scan metadata
     * and the post-scan request, merges the scan data into mCrashScanData, saves it and hands it
     * to the callback. Its server calls run synchronously on the worker thread and their failures
     * are only logged, so one failing call does not stop the others.
     */
    private class PostScanOperationTask extends AsyncTask<Void, Void, Boolean> {

        private ClearableCookieJar cookieJar;

        public PostScanOperationTask() {
            cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(mContext.getApplicationContext()));
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Locks only this task object; the other tasks lock their own objects, so this does
            // not keep them out of the shared fields.
            synchronized (this) {
                if (!isCancelled()) {
                    setProgressPercentageVisibility(false);
                    sendProgressUpdate(POST_SCAN_OPERATION, mContext.getString(R.string.analyzing_retrieved_data));
                }

                // The error log is built only once per scan here; mCompleteErrorLog is appended
                // to, and it is emptied only when the next VIN read resets the service.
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
                        // The list itself is handed to SendErrorToServerTask, which runs after
                        // this task finishes.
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

                // Same flags as the e-mail payload, without the D2M and manual entry flags.
                if (!isCancelled())
                    postScanTask(new PostScanTaskRequest(mContext, mVin, mEmail, organizationKey, driveCleanCompleted, enhancedDiagnosticsEnabled, enhancedDiagnosticsSupported, enhancedDiagnosticsCompleted, crashScanSupported, crashScanCompleted));

                // The merged record replaces mCrashScanData even when the crash scan produced
                // nothing, so the saved record always has the summary fields.
                if (!isCancelled())
                    mCrashScanData = processVehicleScanData(mCrashScanData, mDriveCleanData, mEnhancedDiagnosticsData);

                // Saving comes before delivery, and resetVariables runs last so the saved copy and
                // the callback still carry the VIN and frame number.
                if(!isCancelled()) {
                    // Save the scan data
                    mCrashScanData.save(mContext.getApplicationContext());
                    sendCrashScanData(mCrashScanData);
                    resetVariables();
                }
            }
            // Reached even after a cancel, so onTaskComplete(POST_SCAN_OPERATION, true) is sent in
            // that case too, alongside onTaskCancelled from onCancelled.
            sendTaskCompleteStatus(POST_SCAN_OPERATION, true);
            return true;
        }

        // Keeps only the first and last 100 entries of logs longer than 200 entries
        private List<String> errorLogTrimmer(List<String> list) {
            // For 250 entries the result holds entries 0-99, the marker and entries 150-249, 201
            // lines in all. Lists of 200 or fewer are returned as the same object.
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

        /**
         * Fills the summary fields of the crash scan record from the service flags, the vehicle
         * fields and the other tasks' data; the record is changed in place and returned.
         */
        private CrashScanData processVehicleScanData(CrashScanData crashData, DriveCleanData driveCleanData, EnhancedDiagnosticsData enhancedDiagnosticsData) {

            // A null record, possible when the crash scan returned none, is replaced by an empty
            // one so the summary can still be saved.
            if (crashData == null)
                crashData = new CrashScanData();

            // A crash scan that never set a result is marked 'U' when the server said the VIN is
            // unsupported and 'E' otherwise.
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
                // Any MIL value other than 'F' counts as a pass.
                if (driveCleanData.MIL.equals("F"))
                    crashData.emissions = "Fail";
                else
                    crashData.emissions = "Pass";
            } else {
                crashData.emissions = "Unknown";
            }

            // All eleven monitor statuses are needed; a single missing one gives 'Unknown'.
            if (driveCleanData!=null && driveCleanData.AC_STATUS != null && driveCleanData.AIR_STATUS != null &&
                    driveCleanData.CAT_STATUS != null && driveCleanData.CATHTR_STATUS != null && driveCleanData.COMP_STATUS != null &&
                    driveCleanData.EGR_STATUS != null && driveCleanData.EVAP_STATUS != null && driveCleanData.FUEL_STATUS != null &&
                    driveCleanData.HEATEDO2_STATUS != null && driveCleanData.MISFIRE_STATUS != null && driveCleanData.O2_STATUS != null) {
                // A status equal to 'N' marks a recent dash light and turns 'Pass' into 'Not
                // Ready'. For example MIL not 'F' and EVAP_STATUS 'N' give recentDashLight 'Yes'
                // and emissions 'Not Ready'.
                if (!driveCleanData.AC_STATUS.equals("N") && !driveCleanData.AIR_STATUS.equals("N") && !driveCleanData.CAT_STATUS.equals("N")
                        && !driveCleanData.CATHTR_STATUS.equals("N") && !driveCleanData.COMP_STATUS.equals("N") && !driveCleanData.EGR_STATUS.equals("N")
                        && !driveCleanData.EVAP_STATUS.equals("N") && !driveCleanData.FUEL_STATUS.equals("N") && !driveCleanData.HEATEDO2_STATUS.equals("N")
                        && !driveCleanData.MISFIRE_STATUS.equals("N") && !driveCleanData.O2_STATUS.equals("N"))
                    crashData.recentDashLight = "No";
                else {
                    crashData.recentDashLight = "Yes";
                    if (crashData.emissions.equals("Pass")) crashData.emissions = "Not Ready";
                }
            } else {
                crashData.recentDashLight = "Unknown";
            }

            if (driveCleanData!=null && driveCleanData.STORED_DTC_COUNT != null) {
                // STORED_DTC_COUNT must parse as a decimal integer, because Integer.parseInt
                // throws on anything else. A count of 2 gives "DTC_1; DTC_2" built from the DTC_1
                // and DTC_2 fields; only DTC_1 to DTC_8 exist, so a larger count lists those eight.
                if (Integer.parseInt(driveCleanData.STORED_DTC_COUNT) > 0) {
                    StringBuilder dtcBuilder = new StringBuilder();
                    for (int i = 0; i < Math.min(Integer.parseInt(driveCleanData.STORED_DTC_COUNT), 8); i++) {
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
                    if (crashData.emissions.equals("Unknown"))
                        crashData.dtc = "Unknown";
                    else
                        crashData.dtc = "";
                } else
                    crashData.dtc = "Unknown";
            } else
                crashData.dtc = "Unknown";

            // Enhanced codes are joined in list order with '; ', so [A, B] gives 'A; B'; an empty
            // list gives '' and a missing one 'Unknown'.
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

        /**
         * Blocking call whose reply body is read and dropped. An HTTP error status throws nothing
         * here and other failures are only logged, so the post-scan step goes on either way.
         */
        private void sendEmail(EmailPayload emailPayload) {
            Call<EmailResponse> emailCall = mApiService.sendEmail(emailPayload);
            try {
                EmailResponse emailResponse = emailCall.execute().body();
            }
            catch (Exception e) {
                Log.d("Email", "Failed to send");
                e.printStackTrace();
            }
        }

        /**
         * Same blocking pattern as sendEmail, for the metadata endpoint with the same payload
         * fields.
         */
        private void sendScanMetaData(EmailPayload emailPayload) {
            Call<EmailResponse> emailCall = mApiService.sendScanMetaData(emailPayload);
            try {
                EmailResponse emailResponse = emailCall.execute().body();
            }
            catch (Exception e) {
                Log.d("Scan Meta Data", "Failed to send");
                e.printStackTrace();
            }
        }

        /**
         * Same blocking pattern; its result is not used.
         */
        private void postScanTask(PostScanTaskRequest postScanTaskRequest) {
            Call<PostScanTaskResponse> postScanTaskCall = mApiService.postScanTask(postScanTaskRequest);
            try {
                PostScanTaskResponse postScanTaskResponse = postScanTaskCall.execute().body();
            }
            catch (Exception e) {
                Log.d("Post Scan Task", "Failed to trigger");
                e.printStackTrace();
            }
        }
    }

  /**
   * Reads the VIN over the socket, trying up to three times on different failure paths, and starts
   * ProcessVinTask from onPostExecute when it returns true.
   */
  private class GetVinTask extends AsyncTask<Void, Void, Boolean> {

    @Override
    protected Boolean doInBackground(Void... params) {
      Log.d("GetVinTask", "Starting service...");
      boolean success = false;
      // Without a socket nothing is reset and the receiver gets STATE_CONNECTION_FAILED for
      // GET_VIN.
      if (btSocket != null && !isCancelled()) {
        // A new VIN read starts a new scan, so data, error logs and flags are cleared before
        // talking to the vehicle.
        resetServiceVariables();
        success = true;
        try {
          sendProgressUpdate(GET_VIN, mContext.getString(R.string.requesting_vin));

          // Reset, echo off and automatic protocol search, with pauses of 1000 and 500 ms between
          // them, before asking for the VIN.
          new ObdResetCommand().run(btSocket.getInputStream(), btSocket.getOutputStream());
          Thread.sleep(1000);
          new EchoOffCommand().run(btSocket.getInputStream(), btSocket.getOutputStream());
          Thread.sleep(500);
          new SelectProtocolCommand(ObdProtocols.AUTO).run(btSocket.getInputStream(), btSocket.getOutputStream());
          Thread.sleep(500);

          // The library keeps the first VIN it reads for the whole process; clearing it makes this
          // read ask the vehicle connected now.
          PersistentCommand.reset();
          VinCommand vinCommand = new VinCommand();

          if (!isCancelled()) {
            vinCommand.run(btSocket.getInputStream(), btSocket.getOutputStream());
            mVin = vinCommand.getFormattedResult();
            // An empty decoded VIN reports 'retrieval failed' and returns false, so no lookup
            // starts.
            if (mVin.isEmpty()) {
              sendErrorMessage(GET_VIN, "retrieval failed");
              return false;
            }
          }
          else {
            // A cancel here returns false; AsyncTask then calls onCancelled instead of
            // onPostExecute.
            success = false;
          }

        }
        catch (StringIndexOutOfBoundsException e) { //device might have glitched, try again
          try {
            Log.d(TAG, "VIN = OK Error!");
            // Second try after sending ATBD and waiting a second; an empty result ends the task
            // like the first try.
            new ObdRawCommand("ATBD").run(btSocket.getInputStream(), btSocket.getOutputStream());
            Thread.sleep(1000);
            VinCommand vinCommand = new VinCommand();
            if (!isCancelled()) {
              vinCommand.run(btSocket.getInputStream(), btSocket.getOutputStream());
              mVin = vinCommand.getFormattedResult();
              if (mVin.isEmpty()) {
                sendErrorMessage(GET_VIN, "retrieval failed");
                return false;
              }
            }
            else {
              success = false;
            }
          }
          catch (Exception e2) { //device still didnt work
            e2.printStackTrace();
            try {
              // Third try with no adapter command before it. Its result is not checked for
              // emptiness, so success stays true and ProcessVinTask's length check is what rejects
              // a bad value.
              VinCommand vinCommand1 = new VinCommand();
              if (!isCancelled()) {
                vinCommand1.run(btSocket.getInputStream(), btSocket.getOutputStream());
                mVin = vinCommand1.getFormattedResult();
              }
              else {
                success = false;
              }
            }
            catch (UnableToConnectException e3) { //connectivity exception
              e3.printStackTrace();
              // Connection failures on this last try report the library's message; other errors
              // only log and end the task with false.
              sendErrorMessage(GET_VIN, e3.getMessage());
              success = false;
            }
            catch (Exception e4) {
              e4.printStackTrace();
              Log.d(TAG, "VIN Retrieval Retry Failed");
              success = false;
            }
          }
        }
        catch (Exception e) { //something else happened, most likely Bluetooth disconnection
          e.printStackTrace();
          // A lost link passes the exception text, which makes sendErrorMessage reconnect instead
          // of reporting; any other failure reports 'retrieval failed'.
          if (!e.toString().toLowerCase().contains("socket closed") && !e.toString().toLowerCase().contains("broken pipe")) {
            sendErrorMessage(GET_VIN, "retrieval failed");
          }
          else {
            sendErrorMessage(GET_VIN, e.toString());
          }
          success = false;
        }

        // Clears the previous vehicle's fields so ProcessVinTask takes the validate-and-lookup
        // path for the new VIN.
        if (success) { //reset variables based on if this task succeeds or not
          mFrameNumber = null;
          mMake = null;
          mYear = 0;
          mModel = null;
          mDlcType = null;
          mShouldOpenHood = false;
        }
      }
      // must return true (if no errors) in order to initiate ProcessVinTask
      else {
        sendConnectionUpdate(GET_VIN, STATE_CONNECTION_FAILED);
      }
      return success;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      // onVinTaskSuccess goes out first, then the lookup starts; the new ProcessVinTask replaces
      // the field without cancelling an earlier one.
      if (result) {
        clearFrameNumber();
        processVinTask = new ProcessVinTask();
        processVinTask.execute();
      }
    }

    @Override
    protected void onCancelled() {
      sendTaskCancelCompletion();
    }

  }

  /**
   * Validates mVin and fetches the vehicle details, or posts the details the user chose, reporting
   * the outcome through the callbacks; it returns null and has no onPostExecute.
   */
  private class ProcessVinTask extends AsyncTask {

    @Override
    protected String doInBackground(Object[] params) {
      // A frame number lookup has already shown its own progress text.
      if (mFrameNumber == null) {
        sendProgressUpdate(PROCESS_VIN,
          mContext.getString(R.string.analyzing_vin));
      }

      if (!isCancelled()) {
        if (mMake == null) {
          // normally 17 characters in length
          if (mVin.length() != 17) {
            // Any other length, including the empty VIN a failed read can leave, fails before any
            // server call.
            sendErrorMessage(PROCESS_VIN, "retrieval failed");
            Log.e("Warning","Incorrect VIN Length");
            return null;
          }
          // must contain only letters and digits
          else {
            // Rejects spaces and punctuation. A cancel during this scan breaks out and leaves the
            // decision to the cancel checks that follow.
            for (int i = 0; i < 17; i++) {
              if (!Character.isLetterOrDigit(mVin.charAt(i))) {
                if (!isCancelled()) {
                  sendErrorMessage(PROCESS_VIN, "retrieval failed");
                  Log.e("Warning","VIN Contains Invalid Characters");
                  return null;
                }
                else {
                  break;
                }
              }
            }
          }

          // checkDigit returns false only for characters outside its table, such as I, O and Q,
          // which pass the letter test above.
          if (!checkDigit(mVin) && !isCancelled()) {
            sendErrorMessage(PROCESS_VIN, "retrieval failed");
            Log.e("Warning","VIN Contains Invalid Characters");
            return null;
          }

          // The VIN goes to the receiver before the lookup, so it is shown even if the lookup
          // fails.
          sendVin(mVin);

          Call<VehicleInfoResponse> vehicleInfoResponseCall =
            mApiService.getVehicleInfo(mVin, mCountryCode);

          try {
            VehicleInfoResponse response = vehicleInfoResponseCall.execute().body();
            // A null body, as on an HTTP error status, and a cancel both end in the else branch
            // below and report that internet is required.
            if (response != null && !isCancelled()) {
              //If promptUser is true, show dialog
              if (response.promptUser) {
                showModelSelectDialog();
              } else {
                // Save information from response
                String descriptiveName = response.year + " " + response.make + " " + response.model;
                mYear = response.year;
                mMake = response.make;
                mModel = response.model;
                mDlcType = response.dlcType;
                mShouldOpenHood = response.shouldOpenHood;
                sendVehicleInfo(descriptiveName);
              }
            }
            else {
              sendErrorMessage(PROCESS_VIN, mContext.getString(R.string.internet_required));
            }
          } catch (UnknownHostException e) {
            sendErrorMessage(PROCESS_VIN, mContext.getString(R.string.internet_required));
          } catch (Exception e) {
            // Any other failure falls back to asking the user for the model rather than reporting
            // an error.
            if (!isCancelled()) {
              showModelSelectDialog();
            }
          }

        } else {
          // Make and model previously found
          VehicleInfoRequest vehicleInfoRequest = new VehicleInfoRequest();
          vehicleInfoRequest.make = mMake;
          vehicleInfoRequest.year = mYear;
          vehicleInfoRequest.model = mModel;

          // The known year, make and model are posted; only dlcType and shouldOpenHood are taken
          // from the reply.
          Call<VehicleInfoResponse> vehicleInfoResponseCall = mApiService.postVehicleInfo(mVin, mCountryCode, vehicleInfoRequest);

          try {
            VehicleInfoResponse response = vehicleInfoResponseCall.execute().body();
            //Save information from response
            mDlcType = response.dlcType;
            mShouldOpenHood = response.shouldOpenHood;
            String descriptiveName = mYear + " " + mMake + " " + mModel;
            sendVehicleInfo(descriptiveName);
          } catch (Exception e) {
            sendErrorMessage(PROCESS_VIN, mContext.getString(R.string.internet_required));
          }
        }
      }
      return null;
    }

    @Override
    protected void onCancelled() {
      sendTaskCancelCompletion();
    }

    // Returns false if any character has no check digit value; the check digit itself is only logged
    private boolean checkDigit(String thisVin) {
      // Positional weights for the 17 characters; the ninth position, which holds the check digit,
      // has weight 0, so it does not add to the sum.
      int[] weightFactors = {8,7,6,5,4,3,2,10,0,9,8,7,6,5,4,3,2};
      HashMap<Character, Integer> letters = new HashMap<>();
      int sum = 0;
      boolean valid = true;
      // Character values of the VIN check digit scheme. I, O and Q have no entry, so a VIN
      // containing them makes the method return false.
      letters.put('A',1);
      letters.put('B',2);
      letters.put('C',3);
      letters.put('D',4);
      letters.put('E',5);
      letters.put('F',6);
      letters.put('G',7);
      letters.put('H',8);
      letters.put('J',1);
      letters.put('K',2);
      letters.put('L',3);
      letters.put('M',4);
      letters.put('N',5);
      letters.put('P',7);
      letters.put('R',9);
      letters.put('S',2);
      letters.put('T',3);
      letters.put('U',4);
      letters.put('V',5);
      letters.put('W',6);
      letters.put('X',7);
      letters.put('Y',8);
      letters.put('Z',9);
      letters.put('0',0);
      letters.put('1',1);
      letters.put('2',2);
      letters.put('3',3);
      letters.put('4',4);
      letters.put('5',5);
      letters.put('6',6);
      letters.put('7',7);
      letters.put('8',8);
      letters.put('9',9);
      Integer number;
      // Only the first 17 characters are read; the caller has already checked the length.
      for (int i = 0; i < 17; i++) {
        number = (letters.get(thisVin.charAt(i)));
        if (number == null) {
          valid = false;
          break;
        } else {
          sum = sum + number * weightFactors[i];
        }
      }

      if (valid) {
        // Remainder 10 is written as 'X'. For example a weighted sum of 351 gives 351 % 11 = 10,
        // so the ninth character must be 'X', while 350 gives 9 and expects '9'.
        int checksum = sum % 11;
        if (checksum == 10 && thisVin.charAt(8) == 'X') {
          Log.d("VIN", thisVin + " - Valid");
        } else if (checksum == Character.getNumericValue(thisVin.charAt(8))) {
          Log.d("VIN", thisVin + " - Valid");
        } else {
          Log.e("Warning","Invalid Check Digit in VIN");
        }
      }
      return valid;
    }
  }

  /**
   * Opens the RFCOMM link to the adapter on a worker thread and reports CONNECTING, then SUCCESS
   * or FAILED; it has no onCancelled handler, so stop() sends no cancel notice for it.
   */
  private class ConnectTask extends AsyncTask {

    @Override
    protected Object doInBackground(Object[] params) {
      connect((String) params[0]);
      return null;
    }

    private void connect(String macAddress) {
      sendConnectionUpdate(CONNECT, STATE_CONNECTION_CONNECTING);

      // make sure valid mac address, if true start connecting
      if (BluetoothAdapter.checkBluetoothAddress(btDeviceAddress)) {
        // closes the socket if already connected with a device
        if (btSocket != null) {
          // An existing socket is closed first so the adapter is free for the new link; a close
          // error is only logged.
          try {
            btSocket.close();
          } catch (IOException e) {
            Log.e(TAG, "Error while closing socket");
            e.printStackTrace();
          }
        }
        btSocket = null;
        btConnectedDevice = null;

        // create and connect to socket for the device
        btConnectedDevice = btAdapter.getRemoteDevice(btDeviceAddress);

        // Discovery is stopped before connecting, since a running discovery slows Bluetooth
        // connections.
        btAdapter.cancelDiscovery();
        sendProgressUpdate(CONNECT,
          mContext.getString(R.string.establishing_connection));

        try {
          // createBond only starts pairing and returns at once; connect() below is the call that
          // blocks until the link is up or fails.
          btConnectedDevice.createBond();
          btSocket = btConnectedDevice.createRfcommSocketToServiceRecord(MY_UUID);
          btSocket.connect();
          Log.d(TAG, "Connected with Bluetooth");
          sendConnectionUpdate(CONNECT, STATE_CONNECTION_SUCCESS);
        } catch (IOException e) {
          // A socket that was created but could not connect is closed before it is dropped.
          if (btSocket != null) {
            try {
              btSocket.close();
            } catch (IOException closeError) {
              Log.e(TAG, "Error while closing socket");
            }
          }
          btSocket = null;
          // The address is dropped too, so a reconnect from sendErrorMessage fails at the address
          // check until connect() supplies one again.
          btDeviceAddress = null;
          sendConnectionUpdate(CONNECT, STATE_CONNECTION_FAILED);
        }
      }
      else {
        sendConnectionUpdate(CONNECT, STATE_CONNECTION_FAILED);
      }
    }
  }

  /**
   * Uploads one error log under the VIN and client organization key current when the task is
   * created; the outcome is only logged.
   */
  private class SendErrorToServerTask extends AsyncTask<Void, Void, Boolean> {
    private ClearableCookieJar cookieJar;
    private ErrorMessage errorMessage;

    private SendErrorToServerTask(List<String> errorDetailsList) {
      cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(
        mContext.getApplicationContext()));
      // VIN and key are read now, so changes to mVin after this do not affect the upload.
      errorMessage = new ErrorMessage(mVin, mClientOrganizationKey, errorDetailsList);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      Boolean sentSuccessfully = false;
      Call<ErrorMessageResponse> errorMessageResponseCall =
        mApiService.sendErrorToServer(errorMessage);
      try {
        ErrorMessageResponse response = errorMessageResponseCall.execute().body();
        Log.d(TAG, "SendErrorToServer Done");
        sentSuccessfully = true;
      } catch (Exception e) {
        e.printStackTrace();
      }
      return sentSuccessfully;
    }

    @Override
    protected void onCancelled() {
      sendTaskCancelCompletion();
    }

  }

  /**
   * Holds the claim fields passed to sendClaimInfoToServer, uploads them with the current mVin,
   * and starts the crash scan when the call completes without an exception.
   */
  private class SendClaimInfoToServerTask extends AsyncTask<Void, Void, Boolean> {
    private ClearableCookieJar cookieJar;

    private final String organizationKey;
    private final boolean isTestScan;
    private final String claimNumber;
    private final String policyNumber;
    private final String stockNumber;
    private final String licensePlate;
    private final int odometerReading;
    private final String odometerReadingUnit;
    private final int postedSpeedLimit;
    private final String speedUnit;
    private final int numberOfOccupants;
    private final Boolean wasStationary;
    private final double latitude;
    private final double longitude;
    private final String address;
    private final String notes;
    private final String reportedVin;

    private SendClaimInfoToServerTask(String organizationKey, boolean isTestScan,
                                      String claimNumber, String policyNumber, String stockNumber,
                                      String licensePlate, int odometerReading,
                                      String odometerReadingUnit, int postedSpeedLimit,
                                      String speedUnit, int numberOfOccupants,
                                      Boolean wasStationary, double latitude, double longitude,
                                      String address, String notes, String reportedVin) {
      cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(
        mContext.getApplicationContext()));
      this.organizationKey = organizationKey;
      this.isTestScan = isTestScan;
      this.claimNumber = claimNumber;
      this.policyNumber = policyNumber;
      this.stockNumber = stockNumber;
      this.licensePlate = licensePlate;
      this.odometerReading = odometerReading;
      this.odometerReadingUnit = odometerReadingUnit;
      this.postedSpeedLimit = postedSpeedLimit;
      this.speedUnit = speedUnit;
      this.numberOfOccupants = numberOfOccupants;
      this.wasStationary = wasStationary;
      this.latitude = latitude;
      this.longitude = longitude;
      this.address = address;
      this.notes = notes;
      this.reportedVin = reportedVin;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      Boolean sentSuccessfully = false;

      if (!isCancelled()) {
        sendProgressUpdate(SEND_CLAIM_INFO,
          mContext.getString(R.string.sending_claim_info));

        ClaimInfo claimInfo = new ClaimInfo();
        claimInfo.vin = mVin;
        claimInfo.organizationKey = organizationKey;
        claimInfo.isTestScan = isTestScan;
        claimInfo.claimNumber = claimNumber;
        claimInfo.policyNumber = policyNumber;
        claimInfo.stockNumber = stockNumber;
        claimInfo.licensePlate = licensePlate;
        claimInfo.odometerReading = odometerReading;
        claimInfo.odometerReadingUnit = odometerReadingUnit;
        claimInfo.postedSpeedLimit = postedSpeedLimit;
        claimInfo.speedUnit = speedUnit;
        claimInfo.numberOfOccupants = numberOfOccupants;
        claimInfo.wasStationary = wasStationary;
        claimInfo.latitude = latitude;
        claimInfo.longitude = longitude;
        claimInfo.address = address;
        claimInfo.notes = notes;
        claimInfo.reportedVin = reportedVin;

        Call<SendClaimInfoResponse> sendClaimInfoResponseCall =
          mApiService.sendClaimInfo(claimInfo);

        try {
          SendClaimInfoResponse response = sendClaimInfoResponseCall.execute().body();
          // sentSuccessfully only means the call and the field read did not throw: a reply with
          // success false still starts the crash scan, while a null body throws and reports that
          // internet is required.
          claimInfoSentToServer = response.success;
          sentSuccessfully = true;
        }
        catch (Exception e) {
          sendErrorMessage(SEND_CLAIM_INFO,
            mContext.getString(R.string.internet_required));
        }
      }

      return sentSuccessfully;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      if (result) {
        // Started directly rather than through runCrashScan, so the crashScanTask field is
        // replaced without checking whether an earlier scan is running.
        crashScanTask = new CrashScanTask();
        crashScanTask.execute();
      }
    }

    @Override
    protected void onCancelled() {
      sendTaskCancelCompletion();
    }

  }

	/**
	 * Returns false when a scan fails or must be redone. onPostExecute then decides between one
	 * retry, an error report or an abort, based on crashScanAttemptCount.
	 *
	 * initializeCrashScan checks isCancelled() between passes, so cancelling the task stops
	 * further protocol attempts after the current pass.
	 *
	 * Holds the adapter state for one scan. The CAN IDs start at 0, so the first server response
	 * triggers the adapter setup.
	 */
	private class CrashScanTask extends AsyncTask <Void, Void, Boolean> {

		/**
		 * Set by initializeCrashScan when the scan should be skipped rather than retried;
		 * onPostExecute then moves on to TechstreamTask as if the scan had succeeded.
		 */
		boolean bypassCrashScan;
		private ClearableCookieJar cookieJar = new PersistentCookieJar(new SetCookieCache(),
				new SharedPrefsCookiePersistor(mContext.getApplicationContext()));

		int crashScanProtocol = 0; // Protocol that can be used for opening the connection
		int crashScanRequestID = 0; // Request ID required in the CAN header
		int crashScanResponseID = 0; // Response ID required in the CAN header
		/**
		 * Rate sent with STPBR when a CAN ID change re-selects one of the ST protocols, that is
		 * when protocolOffset is non-zero.
		 */
		int crashScanBaudRate = 500000;
		/**
		 * 47 when the connected protocol is 53 or 54, else 0. Adding 6 or 7 then gives the
		 * protocol to re-select on a CAN ID change: 47 + 6 = 53 and 47 + 7 = 54.
		 */
		int protocolOffset = 0;
		/**
		 * 'A' or 'B' when a GM protocol 2 pass got a reply starting '6A' to the matching open
		 * request, empty otherwise; reported to the server for GM vehicles.
		 */
		String vpwType = "";

		protected Boolean doInBackground(Void... params){
			// Local copy so a reconnect that replaces btSocket does not switch sockets mid-scan.
			BluetoothSocket socket = btSocket;
			synchronized (this) {

				//let's do it!
				if (!isCancelled()) {
					if (crashScanAutoRescan){
						sendProgressUpdate(CRASH_SCAN, mContext.getString(R.string.preparing_for_rescan));
					} else {
						sendProgressUpdate(CRASH_SCAN, mContext.getString(R.string.detecting_event_data_recorder));
					}

					setProgressPercentageVisibility(false);

					//try to initialize the service
					resetDongle(socket);
					// A failed or cancelled initialization returns false; onPostExecute then
					// decides by bypassCrashScan and crashScanAttemptCount, which initialization
					// may have set.
					if (!initializeCrashScan(socket) || isCancelled()){
						//initialization failed, clear autoRescan flag if it's set
						if(crashScanAutoRescan){
							crashScanAutoRescan = false;
						}
						return false;
					}

					try {
						if (crashScanAutoRescan) {
							sendProgressUpdate(CRASH_SCAN, mContext.getString(R.string.rescanning_event_data_recorder));
							//make sure we don't loop
							crashScanAutoRescan = false;
						} else {
							sendProgressUpdate(CRASH_SCAN, mContext.getString(R.string.scanning_event_data_recorder));
						}

						//do the Crash Scan process
						mCrashScanData = doCrashScanProcess(socket, crashScanProtocol);

						//Redo CrashScan process if no data came back or if requested by the web API
						if (mCrashScanData == null || mCrashScanData.have_crash_data.equals("R")) {
							//increment attempt counter then try to redo the process
							crashScanAttemptCount++;
							return false;
						}

					} catch (Exception ex){
						//an error occurred, return false
						mCrashScanError.add(ex.toString());

						//some of the runtime exception cases adds it's own error messages
						if (!shouldAbortProcess(CRASH_SCAN, ex)){
							// A lost connection is not counted, because sendErrorMessage is
							// already reconnecting; with the count still 0 onPostExecute just
							// reports the failure.
							crashScanAttemptCount++;
						}

						return false;
					}
				}
			} //end synchronized
			return true;
		}

		protected void onPostExecute(Boolean result) {
			// Trace: the first counted failure makes the count 1 and rescans; a second makes it 2
			// and reports 'data missing'. A failure that was never counted (lost link, setup
			// exception, first EDR miss) leaves 0 and reports a failed completion, and one during
			// the rescan leaves 1, which rescans again.
			if (!result && !bypassCrashScan){
				//the Crash Scan failed or needs to be retried, let's retry
				if (crashScanAttemptCount == 1) {
					retryCrashScan();

				} else if(crashScanAttemptCount > 1) {
					//let's call this a bypass, something went wrong
					sendErrorMessage(CRASH_SCAN, "data missing");
					sendTaskCompleteStatus(CRASH_SCAN, false);

				} else {
					//the task was aborted
					sendTaskCompleteStatus(CRASH_SCAN, false);
				}
			} else {
				//the Crash Scan succeeded, let's start the next task
				techstreamTask = new TechstreamTask();
				techstreamTask.execute();
			}
		}

		protected void onCancelled(){
			sendTaskCancelCompletion();
		}

        /**
         * Initializes a connection between the dongle and the car
         *
         * @param socket The Bluetooth socket containing the connection to the scan adapter
         *
         * @return Whether the process was able to establish a connection to the car properly
         */
        private boolean initializeCrashScan(BluetoothSocket socket){
            // Notes from each failed pass, copied into mCrashScanError only when no protocol
            // connects.
            List<String> log = new ArrayList<>();
            Integer requestId;
            Integer responseId;
            VehicleGroup vehicleGroup;
            int protocol;
            int baudRate = 0;
            int moduleId = 0x00;
            bypassCrashScan = false;

            try {
                // Headers and flow control off before the support request, so the probes start
                // from a plain adapter state.
                new ObdRawCommand("ATH 0").run(socket.getInputStream(), socket.getOutputStream());
                new ObdRawCommand("ATFCSM 0").run(socket.getInputStream(), socket.getOutputStream());

                // A null body throws at the next line and ends in the outer catch, which returns
                // false without a bypass.
                final CrashScanSupportResponse crashScanSupport = mApiService.getCrashScanSupport(mVin, mCountryCode).execute().body();
                requestId = crashScanSupport.requestID;
                responseId = crashScanSupport.responseID;
                Log.d("Vehicle", "" + mYear + " " + mMake + " " + mModel);
                if(requestId != null && responseId != null){
                    Log.d("Request ID", "0x" + Integer.toHexString(requestId).toUpperCase());
                    Log.d("Response ID", "0x" + Integer.toHexString(responseId).toUpperCase());
                }
                // An unsupported VIN that still has IDs goes on to probing; the flag only changes
                // the outcome when nothing answers.
                if(!crashScanSupport.supported) crashScanSupported = false;
                // Without both IDs there is nothing to address, so the crash data is marked 'U'
                // and the scan is bypassed.
                if(requestId == null || responseId == null){
                    mCrashScanData.have_crash_data = "U";
                    bypassCrashScan = true;
                    return false;
                }
                vehicleGroup = mVehicleGroupMap.get(crashScanSupport.vehicleGroup);

                // Unknown or missing group strings fall back to OTHERS.
                if(vehicleGroup == null) vehicleGroup = VehicleGroup.OTHERS;
                // Starting protocol per group, using the codes handled by the configuration switch
                // below (2, 3, 5, 6, 7, 21, 54); FORD also starts with module id 0x112 for its
                // first protocol 3 header, and TOYOTA with a 9600 rate.
                switch(vehicleGroup){
                    case FORD:
                        protocol = 3;
                        moduleId = 0x112;
                        break;
                    case TOYOTA:
                        protocol = 5;
                        baudRate = 9600;
                        break;
                    case GM:
                        protocol = 2;
                        break;
                    case INEOS:
                        protocol = 6;
                        break;
                    case VOLKSWAGEN:
                        protocol = 6;
                        break;
                    case RENAULT:
                        protocol = 6;
                        break;
                    case PSA:
                    case HYUNDAI:
                    case SUBARU:
                        protocol = 6;
                        break;
                    case BMW:
                        protocol = 6;
                        break;
                    case MAZDA:
                        protocol = 6;
                        break;
                    case NISSAN:
                        protocol = 6;
                        break;
                    case FCA:
                        protocol = 6;
                        break;
                    case JLR:
                        protocol = 6;
                        break;
                    case HONDA:
                        protocol = 21;
                        break;
                    case MERCEDES_BENZ:
                        protocol = 6;
                        break;
                    case VOLVO:
                        protocol = 6;
                        break;
                    case MULLEN:
                        protocol = 54;
                        break;
                    case UDR:
                    case MITSUBISHI:
                        protocol = 6;
                        break;
                    default:
                        // Groups without a case use 11-bit CAN when the request ID fits in 11
                        // bits, below 2048 = 0x800, and 29-bit otherwise; for example 0x7E0 gives
                        // 6 and 0x18DA53F1 gives 7.
                        if(requestId < 2048) protocol = 6;
                        else protocol = 7;
                }

                int attempts = 0;
                // Number of passes: each pass configures one protocol and sends one probe. Groups
                // not listed, such as OTHERS, get a single pass.
                int attemptMax = 1;
                boolean commandUnsupported = false;
                int nextProtocol = 0;
                boolean connected = false;

                switch(vehicleGroup){
                    case FORD:
                        attemptMax = 4;
                        break;
                    case TOYOTA:
                        attemptMax = 3;
                        break;
                    case GM:
                        attemptMax = 5;
                        break;
                    case FCA:
                        attemptMax = 5;
                        break;
                    case MERCEDES_BENZ:
                    case VOLVO:
                        attemptMax = 3;
                        break;
                    case BMW:
                    case JLR:
                    case MAZDA:
                    case NISSAN:
                    case UDR:
                        attemptMax = 2;
                        break;
                    case MITSUBISHI:
                    case HYUNDAI:
                    case INEOS:
                    case SUBARU:
                    case PSA:
                    case VOLKSWAGEN:
                    case RENAULT:
                        attemptMax = 1;
                        break;
                    case HONDA:
                        attemptMax = 2;
                        break;
                    case MULLEN:
                        attemptMax = 1;
                        break;
                }

                // Each pass resets programmable parameters, configures the adapter for protocol,
                // probes, and on failure moves to nextProtocol, which the configuration step has
                // set. A cancel stops the loop before the next pass.
                while(!connected && attempts < attemptMax && !isCancelled()){
                    new ObdRawCommand("ATPP 1A OFF").run(socket.getInputStream(), socket.getOutputStream());
                    new ObdRawCommand("ATPP 1B OFF").run(socket.getInputStream(), socket.getOutputStream());
                    new ObdRawCommand("ATD").run(socket.getInputStream(), socket.getOutputStream());
                    new ObdRawCommand("ATE 0").run(socket.getInputStream(), socket.getOutputStream());
                    switch(protocol){
                        // K-Line setup. The ST commands may be unknown to the adapter, which sets
                        // commandUnsupported and skips the initialization messages below.
                        case 21:
                            // K-Line
                            new ObdRawCommand("ATPP 1A SV 1C").run(socket.getInputStream(), socket.getOutputStream());
                            new ObdRawCommand("ATPP 1A ON").run(socket.getInputStream(), socket.getOutputStream());
                            new ObdRawCommand("ATPP 1B SV 35").run(socket.getInputStream(), socket.getOutputStream());
                            new ObdRawCommand("ATPP 1B ON").run(socket.getInputStream(), socket.getOutputStream());
                            new ObdRawCommand("ATD").run(socket.getInputStream(), socket.getOutputStream());
                            new ObdRawCommand("ATE 0").run(socket.getInputStream(), socket.getOutputStream());
                            new ObdRawCommand("ATAL").run(socket.getInputStream(), socket.getOutputStream());
                            new ObdRawCommand("ATKW 0").run(socket.getInputStream(), socket.getOutputStream());
                            try{
                                new ObdRawCommand("STIAT 0").run(socket.getInputStream(), socket.getOutputStream());
                                new ObdRawCommand("STPCB 0").run(socket.getInputStream(), socket.getOutputStream());
                                new ObdRawCommand("STP 25").run(socket.getInputStream(), socket.getOutputStream());
                                new ObdRawCommand("STPTO 220").run(socket.getInputStream(), socket.getOutputStream());
                            }
                            catch(MisunderstoodCommandException ex){
                                commandUnsupported = true;
                            }
                            // Failures of these initialization messages are logged and ignored;
                            // the probe decides whether the pass connected.
                            if(!commandUnsupported){
                                try {
                                    new ObdRawCommand("ATFI").run(socket.getInputStream(), socket.getOutputStream());
                                } catch (Exception ex) {
                                    Log.d("Honda K-Line", "Initialization Command Sent!");
                                }
                                try{
                                    new ObdRawCommand("STP 21").run(socket.getInputStream(), socket.getOutputStream());
                                    new ObdRawCommand("FE 04 71 8D").run(socket.getInputStream(), socket.getOutputStream());
                                }
                                catch(Exception ex){
                                    Log.d("Honda K-Line", "Initialization Failed. Ignore.");
                                }
                            }
                            // A failed K-Line probe moves on to 29-bit CAN.
                            nextProtocol = 7;
                            break;
                        case 54:
                            try{
                                new ObdRawCommand("STP 54").run(socket.getInputStream(), socket.getOutputStream());
                                // FCA reaches protocol 54 from 29-bit CAN; its fourth pass
                                // (attempts 3) uses 500000 and later passes 50000, while other
                                // groups always use 500000.
                                if(vehicleGroup == VehicleGroup.FCA){
                                    if(attempts != 3){
                                        new ObdRawCommand("STPBR 50000").run(socket.getInputStream(), socket.getOutputStream());
                                        baudRate = 50000;
                                    }
                                    else{
                                        new ObdRawCommand("STPBR 500000").run(socket.getInputStream(), socket.getOutputStream());
                                        baudRate = 500000;
                                    }
                                }
                                else{
                                    new ObdRawCommand("STPBR 500000").run(socket.getInputStream(), socket.getOutputStream());
                                    baudRate = 500000;
                                }
                                new ObdRawCommand("ATCAF 1").run(socket.getInputStream(), socket.getOutputStream());
                                // The request ID is split like a 29-bit header, for example
                                // 0x18DAC0F1 becomes 'ATCP 18' and 'ATSH dac0f1'; the receive
                                // filter and flow control header take the whole ID.
                                new ObdRawCommand("ATCP " + Integer.toHexString(requestId).substring(0, 2)).run(socket.getInputStream(), socket.getOutputStream());
                                new ObdRawCommand("ATSH " + Integer.toHexString(requestId).substring(2)).run(socket.getInputStream(), socket.getOutputStream());
                                new ObdRawCommand("ATCRA " + Integer.toHexString(responseId)).run(socket.getInputStream(), socket.getOutputStream());
                                new ObdRawCommand("ATFCSD 30 00 00").run(socket.getInputStream(), socket.getOutputStream());
                                new ObdRawCommand("ATFCSH " + Integer.toHexString(requestId)).run(socket.getInputStream(), socket.getOutputStream());
                                new ObdRawCommand("ATFCSM 1").run(socket.getInputStream(), socket.getOutputStream());
                            }
                            catch(MisunderstoodCommandException ex){
                                commandUnsupported = true;
                            }
                            break;
                        // Protocol 53 uses a single header with the whole ID at 500000; FORD adds
                        // the longer timeout and flow control it also uses on protocol 6.
                        case 53:
                            try{
                                new ObdRawCommand("STP 53").run(socket.getInputStream(), socket.getOutputStream());
                                new ObdRawCommand("STPBR 500000").run(socket.getInputStream(), socket.getOutputStream());
                                new ObdRawCommand("ATCAF 1").run(socket.getInputStream(), socket.getOutputStream());
                                new ObdRawCommand("ATCEA").run(socket.getInputStream(), socket.getOutputStream());
                                new ObdRawCommand("ATSH " + Integer.toHexString(requestId)).run(socket.getInputStream(), socket.getOutputStream());
                                new ObdRawCommand("ATCRA " + Integer.toHexString(responseId)).run(socket.getInputStream(), socket.getOutputStream());
                                if(vehicleGroup == VehicleGroup.FORD){
                                    new ObdRawCommand("STPTO 1000").run(socket.getInputStream(), socket.getOutputStream());
                                    new ObdRawCommand("ATFCSD 30 00 05").run(socket.getInputStream(), socket.getOutputStream());
                                    new ObdRawCommand("ATFCSH " + Integer.toHexString(requestId)).run(socket.getInputStream(), socket.getOutputStream());
                                    new ObdRawCommand("ATFCSM 1").run(socket.getInputStream(), socket.getOutputStream());
                                }
                            }
                            catch(MisunderstoodCommandException ex){
                                commandUnsupported = true;
                            }
                            baudRate = 500000;
                            break;
                        case 7:
                            // CAN 29-bit
                            new ObdRawCommand("ATSP 7").run(socket.getInputStream(), socket.getOutputStream());
                            new ObdRawCommand("ATCAF 1").run(socket.getInputStream(), socket.getOutputStream());
                            // The server's IDs are replaced by fixed ones per group, except for
                            // HONDA, which keeps them and only changes parameter 26 and the
                            // timeout. FCA moves to protocol 54 next, and GM uses a different
                            // response ID on the fourth pass (attempts 3) than on the fifth.
                            if (vehicleGroup == VehicleGroup.FCA) {
                                requestId = 0x18DAC0F1;
                                responseId = 0x18DAF1C0;
                                nextProtocol = 54;
                            } else if(vehicleGroup == VehicleGroup.GM) {
                                requestId = 0x14DA58F1;
                                if(attempts == 3) responseId = 0x141AF158;
                                else responseId = 0x149AF158;
                            } else if (vehicleGroup == VehicleGroup.HONDA) {
                                new ObdRawCommand("ATPP 26 SV 55").run(socket.getInputStream(), socket.getOutputStream());
                                new ObdRawCommand("ATPP 26 ON").run(socket.getInputStream(), socket.getOutputStream());
                                new ObdRawCommand("ATD").run(socket.getInputStream(), socket.getOutputStream());
                                new ObdRawCommand("ATE 0").run(socket.getInputStream(), socket.getOutputStream());
                                new ObdRawCommand("STPTO 400").run(socket.getInputStream(), socket.getOutputStream());
                            }
                            else if(vehicleGroup == VehicleGroup.MAZDA) {
                                requestId = 0x18DA58E0;
                                responseId = 0x18DAE058;
                            }
                            else if(vehicleGroup == VehicleGroup.UDR){
                                requestId = 0x18DBFFF1;
                                responseId = 0x18DAF1FF;
                                new ObdRawCommand("STFPA 18DAF1FF,1FFFFF00").run(socket.getInputStream(), socket.getOutputStream());
                            }
                            else {
                                requestId = 0x18DA53F1;
                                responseId = 0x18DAF153;
                            }
                            // The header is split into the priority byte and the remaining three
                            // bytes, while ATCRA and ATFCSH take the full ID.
                            new ObdRawCommand("ATCP " + Integer.toHexString(requestId).substring(0, 2)).run(socket.getInputStream(), socket.getOutputStream());
                            new ObdRawCommand("ATSH " + Integer.toHexString(requestId).substring(2)).run(socket.getInputStream(), socket.getOutputStream());
                            new ObdRawCommand("ATCRA " + Integer.toHexString(responseId)).run(socket.getInputStream(), socket.getOutputStream());
                            new ObdRawCommand("ATFCSD 30 00 00").run(socket.getInputStream(), socket.getOutputStream());
                            new ObdRawCommand("ATFCSH " + Integer.toHexString(requestId)).run(socket.getInputStream(), socket.getOutputStream());
                            new ObdRawCommand("ATFCSM 1").run(socket.getInputStream(), socket.getOutputStream());
                            baudRate = 500000;
                            break;
                        case 6:
                            // CAN 11-bit
                            new ObdRawCommand("ATSP 6").run(socket.getInputStream(), socket.getOutputStream());
                            new ObdRawCommand("ATCAF 1").run(socket.getInputStream(), socket.getOutputStream());
                            new ObdRawCommand("ATCEA").run(socket.getInputStream(), socket.getOutputStream());
                            // Per-group timeout, flow control and IDs. For several groups the
                            // first pass (attempts 0) uses the server's IDs and later passes
                            // switch to fixed ones.
                            switch(vehicleGroup){
                                // nextProtocol 53 sends a failed FORD or JLR probe on to protocol
                                // 53.
                                case FORD:
                                case JLR:
                                    new ObdRawCommand("STPTO 1000").run(socket.getInputStream(), socket.getOutputStream());
                                    new ObdRawCommand("ATFCSD 30 00 05").run(socket.getInputStream(), socket.getOutputStream());
                                    new ObdRawCommand("ATFCSH " + Integer.toHexString(requestId)).run(socket.getInputStream(), socket.getOutputStream());
                                    new ObdRawCommand("ATFCSM 1").run(socket.getInputStream(), socket.getOutputStream());
                                    nextProtocol = 53;
                                    break;
                                case RENAULT:
                                    new ObdRawCommand("STPTO 2000").run(socket.getInputStream(), socket.getOutputStream());
                                    break;
                                case NISSAN:
                                case PSA:
                                    new ObdRawCommand("STPTO 400").run(socket.getInputStream(), socket.getOutputStream());
                                    nextProtocol = 6;
                                    break;
                                // Pass 1 uses 0x7F1/0x7F9 and pass 2 uses 0x6F1/0x601, which gets
                                // the extended-address setup below.
                                case BMW:
                                    if(attempts == 0) {
                                        requestId = 0x7F1;
                                        responseId = 0x7F9;
                                        nextProtocol = 6;
                                    }
                                    else {
                                        requestId = 0x6F1;
                                        responseId = 0x601;
                                    }
                                    break;
                                case MAZDA:
                                case UDR:
                                    nextProtocol = 7;
                                    break;
                                // MERCEDES_BENZ trace with 3 passes: server IDs on 11-bit, then
                                // 0x64A/0x489 on 11-bit, then 29-bit CAN with the default fixed
                                // IDs.
                                case MERCEDES_BENZ:
                                    if(attempts == 0) {
                                        nextProtocol = 6;
                                    }
                                    else {
                                        requestId = 0x64A;
                                        responseId = 0x489;
                                        nextProtocol = 7;
                                    }
                                    break;
                                case VOLVO:
                                    if(attempts == 0) {
                                        nextProtocol = 6;
                                    }
                                    else {
                                        requestId = 0x7F1;
                                        responseId = 0x7F9;
                                        nextProtocol = 7;
                                    }
                                    break;
                                // FCA trace with 5 passes: 11-bit with server IDs, 11-bit with
                                // 0x744/0x4C4, 29-bit, then protocol 54 at 500000 and at 50000.
                                case FCA:
                                    new ObdRawCommand("STPTO 200").run(socket.getInputStream(), socket.getOutputStream());
                                    if(attempts == 0) {
                                        nextProtocol = 6;
                                    }
                                    else {
                                        requestId = 0x744;
                                        responseId = 0x4C4;
                                        nextProtocol = 7;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // The IDs chosen above, written in lower-case hex, for example 0x7F1
                            // becomes 'ATSH 7f1'.
                            new ObdRawCommand("ATSH " + Integer.toHexString(requestId)).run(socket.getInputStream(), socket.getOutputStream());
                            new ObdRawCommand("ATCRA " + Integer.toHexString(responseId)).run(socket.getInputStream(), socket.getOutputStream());
                            if(vehicleGroup == VehicleGroup.BMW && requestId == 0x6F1) {
                                new ObdRawCommand("ATCEA 01").run(socket.getInputStream(), socket.getOutputStream());
                                new ObdRawCommand("ATFCSD 01 30 00 F9").run(socket.getInputStream(), socket.getOutputStream());
                                new ObdRawCommand("ATFCSH " + Integer.toHexString(requestId)).run(socket.getInputStream(), socket.getOutputStream());
                                new ObdRawCommand("ATFCSM 1").run(socket.getInputStream(), socket.getOutputStream());
                                new ObdRawCommand("STPTO 1000").run(socket.getInputStream(), socket.getOutputStream());
                            }
                            else if(responseId - requestId != 8) {
                                new ObdRawCommand("ATFCSD 30").run(socket.getInputStream(), socket.getOutputStream());
                                new ObdRawCommand("ATFCSH " + Integer.toHexString(requestId)).run(socket.getInputStream(), socket.getOutputStream());
                                new ObdRawCommand("ATFCSM 1").run(socket.getInputStream(), socket.getOutputStream());
                            }
                            baudRate = 500000;
                            break;
                        case 63:
                            // Single-wire CAN
                            try {
                                new ObdRawCommand("STP 63").run(socket.getInputStream(), socket.getOutputStream());
                                new ObdRawCommand("ATCAF 1").run(socket.getInputStream(), socket.getOutputStream());
                                ObdRawCommand cmd = new ObdRawCommand("STCSWM 2");
                                cmd.run(socket.getInputStream(), socket.getOutputStream());
                                // If the mode is not acknowledged the command is sent up to five
                                // more times a second apart; the pass continues either way.
                                if (!cmd.getResult().contains("OK")) {
                                    mCrashScanError.add("Dongle failed to set SWCAN to wake up mode. Wait 1 second and retry.");
                                    for (int retry = 0; !cmd.getResult().contains("OK") && retry < 5; retry++) {
                                        Thread.sleep(1000L);
                                        cmd.run(socket.getInputStream(), socket.getOutputStream());
                                    }
                                }
                                // This header uses the server's original requestID, not one
                                // changed by an earlier pass.
                                new ObdRawCommand("ATSH " + Integer.toHexString(crashScanSupport.requestID)).run(socket.getInputStream(), socket.getOutputStream());
                                new ObdRawCommand("STPTO 200").run(socket.getInputStream(), socket.getOutputStream());
                                new ObdRawCommand("STFPA 547,7FF").run(socket.getInputStream(), socket.getOutputStream());
                                new ObdRawCommand("STFPA 647,7FF").run(socket.getInputStream(), socket.getOutputStream());
                                new ObdRawCommand("STFFCA 647,7FF").run(socket.getInputStream(), socket.getOutputStream());
                                new ObdRawCommand("STCFCPA 247,647").run(socket.getInputStream(), socket.getOutputStream());
                                new ObdRawCommand("1A C1").run(socket.getInputStream(), socket.getOutputStream());
                            } catch (NoDataException ex) {
                                Log.d("SWCAN", "Initial message sent!");
                            } catch (MisunderstoodCommandException ex) {
                                commandUnsupported = true;
                            } catch (Exception ex) {
                                mCrashScanError.add("CAN Error in STP 63. Car might not have SWCAN.");
                                Log.e("CAN Error", "Unable to establish communication in SWCAN");
                            }
                            // The second pass (attempts 1) repeats protocol 63; later passes move
                            // on to 29-bit CAN.
                            if(attempts == 1) nextProtocol = 63;
                            else nextProtocol = 7;
                            break;
                        case 5:
                            // TOYOTA trace with 3 passes: the first runs at 9600 and sets baudRate
                            // to 10400, so the second takes the other branch and then hands over
                            // to protocol 6 for the third.
                            if(baudRate == 9600){
                                new ObdRawCommand("ATPP 1A SV 0E").run(socket.getInputStream(), socket.getOutputStream());
                                new ObdRawCommand("ATPP 1A ON").run(socket.getInputStream(), socket.getOutputStream());
                                new ObdRawCommand("ATPP 1B SV 06").run(socket.getInputStream(), socket.getOutputStream());
                                new ObdRawCommand("ATPP 1B ON").run(socket.getInputStream(), socket.getOutputStream());
                                new ObdRawCommand("ATD").run(socket.getInputStream(), socket.getOutputStream());
                                new ObdRawCommand("ATE 0").run(socket.getInputStream(), socket.getOutputStream());
                                new ObdRawCommand("ATIB 96").run(socket.getInputStream(), socket.getOutputStream());
                                baudRate = 10400;
                                nextProtocol = 5;
                            }
                            else {
                                new ObdRawCommand("ATIB 10").run(socket.getInputStream(), socket.getOutputStream());
                                nextProtocol = 6;
                            }
                            new ObdRawCommand("ATSP 5").run(socket.getInputStream(), socket.getOutputStream());
                            new ObdRawCommand("ATSH 81 58 F0").run(socket.getInputStream(), socket.getOutputStream());
                            break;
                        case 3:
                            new ObdRawCommand("ATSP 3").run(socket.getInputStream(), socket.getOutputStream());
                            // FORD trace with 4 passes: pass 1 uses header '74 58 F0' and its
                            // probe switches moduleId to 0xE1; pass 2 then uses '84 58 F0' and
                            // sets protocol 6 next; pass 3 is 11-bit CAN and pass 4 protocol 53.
                            if(moduleId == 0x112) {
                                new ObdRawCommand("ATSH 74 58 F0").run(socket.getInputStream(), socket.getOutputStream());
                                nextProtocol = 3;
                            }
                            else{
                                new ObdRawCommand("ATSH 84 58 F0").run(socket.getInputStream(), socket.getOutputStream());
                                nextProtocol = 6;
                            }
                            new ObdRawCommand("ATBI").run(socket.getInputStream(), socket.getOutputStream());
                            break;
                        case 2:
                            new ObdRawCommand("ATSP 2").run(socket.getInputStream(), socket.getOutputStream());
                            new ObdRawCommand("ATSH 6C 58 F1").run(socket.getInputStream(), socket.getOutputStream());
                            new ObdRawCommand("ATAL").run(socket.getInputStream(), socket.getOutputStream());
                            new ObdRawCommand("STPTO 1000").run(socket.getInputStream(), socket.getOutputStream());

                            // Tries the type A open request, then type B when A gave nothing; the
                            // first reply starting '6A' sets vpwType. Either way the next protocol
                            // is single-wire CAN 63.
                            try {
                                //Open VPW type A communication
                                ObdRawCommand cmd = new ObdRawCommand("2A 01 01");
                                cmd.run(socket.getInputStream(), socket.getOutputStream());
                                if (cmd.getResult().substring(0, 2).equals("6A")) vpwType = "A";
                            } catch (MisunderstoodCommandException ex) {
                                new ObdRawCommand("ATAL").run(socket.getInputStream(), socket.getOutputStream());
                            } catch (NoDataException ex) {
                                vpwType = "";
                            }
                            if (vpwType.isEmpty()) {
                                try {
                                    //Open VPW type B communication
                                    ObdRawCommand cmd = new ObdRawCommand("2A 01 01 FF FF FF FF FF");
                                    cmd.run(socket.getInputStream(), socket.getOutputStream());
                                    if (cmd.getResult().substring(0, 2).equals("6A")) vpwType = "B";
                                } catch (MisunderstoodCommandException ex) {
                                    new ObdRawCommand("ATAL").run(socket.getInputStream(), socket.getOutputStream());
                                } catch (NoDataException ex) {
                                    vpwType = "";
                                }
                            }
                            nextProtocol = 63;
                            break;
                    }
                    // Counted before the probe, so checks below such as NISSAN's attempts == 1
                    // refer to the first pass.
                    attempts++;
                    try {
                        // Each group sends one request its module must answer; returning without
                        // an exception means connected, and any exception moves to nextProtocol.
                        switch(vehicleGroup){
                            // GM repeats the open request that worked. When neither VPW type
                            // answered and the protocol is neither 63 nor 7, the pass is skipped
                            // with continue, so protocol 2 goes to 63 without a failed probe; GM
                            // trace: 2, 63, 63, then 7 twice with different response IDs.
                            case GM:
                                if (vpwType.equals("A")) new ObdRawCommand("2A 01 01").run(socket.getInputStream(), socket.getOutputStream());
                                else if (vpwType.equals("B")) new ObdRawCommand("2A 01 01 FF FF FF FF FF").run(socket.getInputStream(), socket.getOutputStream());
                                else if (protocol == 63 && !commandUnsupported) new ObdRawCommand("1A C1").run(socket.getInputStream(), socket.getOutputStream());
                                else if (protocol == 7) new ObdRawCommand("22 F1 81").run(socket.getInputStream(), socket.getOutputStream());
                                else {
                                    protocol = nextProtocol;
                                    continue;
                                }
                                break;
                            case FORD:
                                // The module id changes before the request, so if this probe fails
                                // the next pass picks the other protocol 3 header.
                                if(protocol == 3 && moduleId == 0x112) {
                                    moduleId = 0xE1;
                                    new ObdRawCommand("23 00 08 00").run(socket.getInputStream(), socket.getOutputStream());
                                }
                                else if(protocol == 3 && moduleId == 0xE1) new ObdRawCommand("23 00 5A 00 00").run(socket.getInputStream(), socket.getOutputStream());
                                else new ObdRawCommand("10 03").run(socket.getInputStream(), socket.getOutputStream());
                                break;
                            case TOYOTA:
                                new ObdRawCommand("21 00").run(socket.getInputStream(), socket.getOutputStream());
                                break;
                            case HYUNDAI:
                            case JLR:
                            case SUBARU:
                            case VOLVO:
                                new ObdRawCommand("10 03").run(socket.getInputStream(), socket.getOutputStream());
                                break;
                            case MITSUBISHI:
                                new ObdRawCommand("1A 87").run(socket.getInputStream(), socket.getOutputStream());
                                break;
                            case RENAULT:
                                new ObdRawCommand("22 FA 11").run(socket.getInputStream(), socket.getOutputStream());
                                break;
                            case BMW:
                                if(requestId == 0x6F1) new ObdRawCommand("22 FA 11").run(socket.getInputStream(), socket.getOutputStream());
                                else new ObdRawCommand("10 01").run(socket.getInputStream(), socket.getOutputStream());
                                break;
                            case NISSAN:
                                if(attempts == 1) new ObdRawCommand("10 03").run(socket.getInputStream(), socket.getOutputStream());
                                else new ObdRawCommand("10 81").run(socket.getInputStream(), socket.getOutputStream());
                                break;
                            case FCA:
                                if(protocol == 6) new ObdRawCommand("1A 87").run(socket.getInputStream(), socket.getOutputStream());
                                else new ObdRawCommand("10 03").run(socket.getInputStream(), socket.getOutputStream());
                                break;
                            case HONDA:
                                if(protocol == 21){
                                    new ObdRawCommand("62 06 00 00 10 88").run(socket.getInputStream(), socket.getOutputStream());
                                }
                                else {
                                    new ObdRawCommand("10 03").run(socket.getInputStream(), socket.getOutputStream());
                                }
                                break;
                            default:
                                new ObdRawCommand("10 01").run(socket.getInputStream(), socket.getOutputStream());
                                break;
                        }
                        connected = true;
                    } catch (Exception ex) {
                        // The protocol the adapter reports is logged for each failed pass.
                        DescribeProtocolCommand protocolCommand = new DescribeProtocolCommand();
                        protocolCommand.run(socket.getInputStream(), socket.getOutputStream());
                        Log.e("Warning", "Protocol " + protocolCommand.getFormattedResult() + " failed. Try alternatives next.");
                        log.add("Protocol " + protocolCommand.getFormattedResult() + " failed. Try alternatives next.");
                        log.add(ex.toString());
                        ex.printStackTrace();
                        protocol = nextProtocol;
                    }
                }
                // Nothing answered on any pass. With crash support the result is 'D': the first
                // miss reports 'EDR Not Detected' at once, while a miss during a rescan counts
                // another attempt, which leads to 'data missing'. Without support the scan is
                // bypassed.
                if(!connected && !commandUnsupported){
                    Log.e("Warning", "EDR Not Detected");
                    mCrashScanError.addAll(log);
                    mCrashScanError.add("EDR Not Detected");
                    if(crashScanSupported) {
                        mCrashScanData.have_crash_data = "D";
                        if(crashScanAttemptCount == 0) sendErrorMessage(INITIALIZE_CRASH_SCAN, "EDR Not Detected");
                        else crashScanAttemptCount++;
                    }
                    else bypassCrashScan = true;
                    return false;
                }
                // Not connected only because the adapter lacks a command this network needs, so
                // the crash scan is skipped.
                if(!connected){
                    Log.e("Dongle Error", "Vehicle uses MSCAN or SWCAN but dongle does not support it");
                    mCrashScanError.add("Dongle Error. Vehicle uses MSCAN or SWCAN but dongle does not support it. Skipping CrashScan.");
                    bypassCrashScan = true;
                    return false;
                }
                Log.d("CrashScan Protocol", "" + protocol);
                // These fields drive doCrashScanProcess and its CAN ID change check.
                crashScanProtocol = protocol;
                crashScanBaudRate = baudRate;
                crashScanRequestID = requestId;
                crashScanResponseID = responseId;
                mCrashScanVehicleGroup = vehicleGroup;
                if(crashScanProtocol == 53 || crashScanProtocol == 54) protocolOffset = 47;
                return true;
            } catch (Exception ex) {
                Log.e("CrashScan", "Process failed");
                ex.printStackTrace();
                mCrashScanError.add("Process failed due to runtime exception.");
                mCrashScanError.add(ex.toString());
                // Only a lost connection is reported, which makes sendErrorMessage reconnect;
                // other setup failures just return false.
                if(ex.getMessage() != null && (ex.getMessage().toLowerCase().contains("socket closed") ||
                        ex.getMessage().toLowerCase().contains("broken pipe"))){
                    sendErrorMessage(INITIALIZE_CRASH_SCAN, ex.getMessage());
                }
                return false;
            }
        }

        /**
         * Runs the server-led crash scan: each response names a process type and request groups,
         * the groups go to the vehicle, and the answers, one string per group, are posted back
         * until the server is done or has the crash data. A null body throws, which CrashScanTask
         * catches.
         */
        private CrashScanData doCrashScanProcess(BluetoothSocket socket, int currentProtocol) throws IOException,
                InterruptedException {

            CrashScanProcessResponse crashScanProcessResponse;

            // Is there a pending crash scan?
            crashScanProcessResponse = mApiService
                    .getCrashScanProcess(mVin, mCountryCode).execute().body();

            String process_type = "";
            // When the server is already done, the crashScanData of that first response is
            // returned untouched.
            if (!crashScanProcessResponse.done) {
                process_type = crashScanProcessResponse.crashScanData.process_type;
            }

            boolean hasBuffFullError = false;
            boolean firstAttempt = true;

            while (!crashScanProcessResponse.done && !process_type.equals("P_HAVECRASHDATA") && !isCancelled()) {
                List<String> results = new ArrayList<>();
                // If the crash scan process has yet to be created (initial state)
                if (firstAttempt) {

                    // Add additional user data
                    crashScanProcessResponse.crashScanData.email = mEmail;

                    // Client key first, then the user's key, the same order the other tasks use.
                    if (mClientOrganizationKey != null) {
                        crashScanProcessResponse.crashScanData.organizationKey = mClientOrganizationKey;
                    } else {
                        crashScanProcessResponse.crashScanData.organizationKey = mUserOrganizationKey;
                    }

                    //Update CrashScan Creator with software, firmware and serial number
                    {
                        new ObdRawCommand("ATAT 0").run(socket.getInputStream(), socket.getOutputStream());

                        PackageInfo pInfo;
                        try {
                            pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);

                            String version = pInfo.versionName;
                            crashScanProcessResponse.crashScanData.versionName = version;
                            crashScanProcessResponse.crashScanData.versionCode = pInfo.versionCode;

                            //Firmware of the dongle
                            ObdRawCommand obdRawCommand = new ObdRawCommand("STI");
                            obdRawCommand.run(socket.getInputStream(), socket.getOutputStream());
                            String firmware = obdRawCommand.getResult();
                            crashScanProcessResponse.crashScanData.firmware = firmware;

                            //Serial number of the dongle
                            obdRawCommand = new ObdRawCommand("STSN");
                            obdRawCommand.run(socket.getInputStream(), socket.getOutputStream());
                            String serialNumber = obdRawCommand.getResult();
                            crashScanProcessResponse.crashScanData.serialNumber = serialNumber;

                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        } catch (MisunderstoodCommandException e) {
                            Log.d(TAG, "Dongle is not from OBDLink");
                        }
                    }

                    // Add the protocol number used during the crash scan
                    crashScanProcessResponse.crashScanData.protocol = crashScanProtocol;

                    //Only needed for GM for VPW detection
                    if (mCrashScanVehicleGroup == VehicleGroup.GM) {
                        crashScanProcessResponse.crashScanData.vpwType = vpwType;
                    }

                    firstAttempt = false;
                }

                // Check if CAN ID changed
                if (!crashScanProcessResponse.crashScanData.requestID.equals(crashScanRequestID)
                        || !crashScanProcessResponse.crashScanData.responseID.equals(crashScanResponseID)) {
                    Log.e("Warning", "CAN ID Change Detected!");
                    // The server's IDs replace the current ones; equals compares the boxed server
                    // values with the stored ints.
                    int newRequestID = crashScanProcessResponse.crashScanData.requestID;
                    int newResponseID = crashScanProcessResponse.crashScanData.responseID;

                    // The 0x6F1 ID gets the same extended-address setup as in initializeCrashScan.
                    if (mCrashScanVehicleGroup == VehicleGroup.BMW && newRequestID == 0x6F1) {
                        new ObdRawCommand("ATSH " + Integer.toHexString(newRequestID)).run(socket.getInputStream(), socket.getOutputStream());

                        new ObdRawCommand("ATCRA " + Integer.toHexString(newResponseID)).run(socket.getInputStream(), socket.getOutputStream());

                        new ObdRawCommand("ATCEA 01").run(socket.getInputStream(), socket.getOutputStream());

                        new ObdRawCommand("ATFCSD 01 30 00 F9").run(socket.getInputStream(), socket.getOutputStream());

                        new ObdRawCommand("ATFCSH " + Integer.toHexString(newRequestID)).run(socket.getInputStream(), socket.getOutputStream());

                        new ObdRawCommand("ATFCSM 1").run(socket.getInputStream(), socket.getOutputStream());

                        new ObdRawCommand("STPTO 1000").run(socket.getInputStream(), socket.getOutputStream());


                    } else {
                        String atspOrAtspt;

                        // Protocols 53 and 54 are selected with STP, the others with ATSP; for
                        // example offset 47 and a 29-bit ID give 'STP 54', offset 0 and an 11-bit
                        // ID give 'ATSP 6'.
                        if (protocolOffset != 0) {
                            atspOrAtspt = "STP ";
                        } else {
                            atspOrAtspt = "ATSP ";
                        }

                        // IDs below 0x800 fit in 11 bits and take a single header; longer ones are
                        // split into ATCP and ATSH.
                        if (newRequestID < 0x800) {
                            new ObdRawCommand(atspOrAtspt + (protocolOffset + 6)).run(socket.getInputStream(), socket.getOutputStream());
                            new ObdRawCommand("ATSH " + Integer.toHexString(newRequestID)).run(socket.getInputStream(), socket.getOutputStream());
                        } else {
                            new ObdRawCommand(atspOrAtspt + (protocolOffset + 7)).run(socket.getInputStream(), socket.getOutputStream());
                            new ObdRawCommand("ATCP " + Integer.toHexString(newRequestID).substring(0, 2)).run(socket.getInputStream(), socket.getOutputStream());
                            new ObdRawCommand("ATSH " + Integer.toHexString(newRequestID).substring(2)).run(socket.getInputStream(), socket.getOutputStream());
                        }

                        new ObdRawCommand("ATCEA").run(socket.getInputStream(), socket.getOutputStream());

                        new ObdRawCommand("ATCRA " + Integer.toHexString(newResponseID)).run(socket.getInputStream(), socket.getOutputStream());

                        if (mCrashScanVehicleGroup == VehicleGroup.FORD || mCrashScanVehicleGroup == VehicleGroup.JLR) {
                            new ObdRawCommand("ATFCSD 30 00 05").run(socket.getInputStream(), socket.getOutputStream());
                        } else {
                            new ObdRawCommand("ATFCSD 30").run(socket.getInputStream(), socket.getOutputStream());
                        }

                        new ObdRawCommand("ATFCSH " + Integer.toHexString(newRequestID)).run(socket.getInputStream(), socket.getOutputStream());

                        new ObdRawCommand("ATFCSM 1").run(socket.getInputStream(), socket.getOutputStream());

                        if (mCrashScanVehicleGroup == VehicleGroup.FCA) {
                            new ObdRawCommand("STPTO 200").run(socket.getInputStream(), socket.getOutputStream());
                        } else if (mCrashScanVehicleGroup == VehicleGroup.MERCEDES_BENZ || mCrashScanVehicleGroup == VehicleGroup.MULLEN || mCrashScanVehicleGroup == VehicleGroup.VOLKSWAGEN) {
                            new ObdRawCommand("STPTO 500").run(socket.getInputStream(), socket.getOutputStream());
                        } else if (mCrashScanVehicleGroup == VehicleGroup.FORD || mCrashScanVehicleGroup == VehicleGroup.JLR) {
                            new ObdRawCommand("STPTO 1000").run(socket.getInputStream(), socket.getOutputStream());
                        }

                        // The ST protocols also need their rate and auto formatting set again
                        // after the switch.
                        if (protocolOffset != 0) {
                            new ObdRawCommand("STPBR " + crashScanBaudRate).run(socket.getInputStream(), socket.getOutputStream());
                            new ObdRawCommand("ATCAF 1").run(socket.getInputStream(), socket.getOutputStream());
                        }

                    }


                    crashScanRequestID = newRequestID;
                    crashScanResponseID = newResponseID;
                }

                if (process_type.equals("P_GETCRASHDATA")) {
                    // The progress total is the number of request groups in this step. The same task id
                    // is passed to sendProgressSteps and sendErrorMessage.
                    sendMaxSteps(CRASH_SCAN, crashScanProcessResponse.crashScanData.requests.size());
                }

                // Send key steps: start a periodic 3E00 message to the current request ID
                if (mCrashScanVehicleGroup == VehicleGroup.MERCEDES_BENZ && process_type.equals("P_SEND_KEY_3A")) {
                    try {
                        new ObdRawCommand("STPPMA 2000," + Integer.toHexString(crashScanRequestID) + ",3E00").run(socket.getInputStream(), socket.getOutputStream());
                    } catch (MisunderstoodCommandException e) {
                        Log.d(TAG, "Firmware is not up to date");
                    }
                } else if (mCrashScanVehicleGroup == VehicleGroup.SUBARU) {
                    if (process_type.equals("P_CGW_SEND_KEY")) {
                        new ObdRawCommand("STCSEGT 1").run(socket.getInputStream(), socket.getOutputStream());
                        try {
                            new ObdRawCommand("STPPMA 2000," + Integer.toHexString(crashScanRequestID) + ",3E00").run(socket.getInputStream(), socket.getOutputStream());
                        } catch (MisunderstoodCommandException e) {
                            Log.d(TAG, "Firmware is not up to date");
                        }
                    } else if (process_type.equals("P_SENDKEY")) {
                        new ObdRawCommand("STCSEGT 1").run(socket.getInputStream(), socket.getOutputStream());
                    } else if (process_type.equals("P_GETCRASHDATA")) {
                        new ObdRawCommand("STCSEGT 0").run(socket.getInputStream(), socket.getOutputStream());
                    }
                }

                // Process the requests
                int progressIndex = 0;
                // One MyMultiObdCommand per request group. Every path below that runs a group adds
                // one entry to results, using the '0x7F 0xFF 0xFF' placeholder on failure, so the
                // answers stay in line with the groups.
                for (List<Integer> httpRequests : crashScanProcessResponse.crashScanData.requests) {

                    if (!isCancelled()) {
                        // Create a multi-command with the tasks from the crash scan process
                        MyMultiObdCommand allCommands = new MyMultiObdCommand(httpRequests);
                        allCommands.currentProtocol = currentProtocol;
                        allCommands.requestID = crashScanRequestID;
                        allCommands.vehicleGroup = mCrashScanVehicleGroup;

                        if (process_type.equals("P_GETCRASHDATA")) {
                            sendProgressSteps(CRASH_SCAN, progressIndex++);
                        }

                        try {
                            if (mCrashScanVehicleGroup == VehicleGroup.FORD && currentProtocol == 3) {
                                // size + 3 is added before the text is joined: a group of 4 bytes
                                // gives 7 and 'ATSH 74 58 F0', one of 5 gives 'ATSH 84 58 F0'.
                                String headerState = httpRequests.size() + 3 + "4 58 F0";
                                new ObdRawCommand("ATSH " + headerState).run(socket.getInputStream(), socket.getOutputStream());
                            } else if (mCrashScanVehicleGroup == VehicleGroup.GM && vpwType.equals("A") && (httpRequests.size() > 0 && httpRequests.get(0) == 0x35)) {
                                new ObdRawCommand("STFPA 0DF058,0FFFFF").run(socket.getInputStream(), socket.getOutputStream());
                                new ObdRawCommand("STPTO 3000").run(socket.getInputStream(), socket.getOutputStream());
                            }

                            allCommands.run(socket.getInputStream(), socket.getOutputStream());
                            // resend set by the command means the reply was incomplete; a complete
                            // reply is stored and the loop moves to the next group.
                            if (!allCommands.resend) {
                                results.add(allCommands.getFormattedResult());
                                continue;
                            }

                            Log.e("WARNING", "Data Incomplete!");
                            MyMultiObdCommand retryCommands = new MyMultiObdCommand(httpRequests);
                            retryCommands.currentProtocol = currentProtocol;
                            retryCommands.vehicleGroup = mCrashScanVehicleGroup;
                            boolean passed = false;
                            int delaycount = 15;

                            // Retry budget per group: 15 by default, which MERCEDES_BENZ keeps, 15
                            // for MULLEN and VOLKSWAGEN, 200 for BMW, and 3 for HONDA, which also
                            // changes flow control, and for the rest.
                            if (mCrashScanVehicleGroup == VehicleGroup.MERCEDES_BENZ) {
                            } else if (mCrashScanVehicleGroup == VehicleGroup.MULLEN || mCrashScanVehicleGroup == VehicleGroup.VOLKSWAGEN) {
                                delaycount = 15;
                            } else if (mCrashScanVehicleGroup == VehicleGroup.BMW) {
                                delaycount = 200;
                            } else if (mCrashScanVehicleGroup == VehicleGroup.HONDA) {
                                delaycount = 3;
                                new ObdRawCommand("ATFCSD 30 00 F9").run(socket.getInputStream(), socket.getOutputStream());
                            } else {
                                delaycount = 3;
                            }

                            for (int delay = 0; !passed && delay < delaycount; delay++) {
                                try {
                                    retryCommands.resend = false;
                                    retryCommands.run(socket.getInputStream(), socket.getOutputStream());
                                    if (!retryCommands.resend) {
                                        passed = true;
                                        results.add(retryCommands.getFormattedResult());
                                    }
                                } catch (Exception e) {
                                    // A BUFFERFULL reply waits 1500 ms before the next try; other
                                    // errors are only printed.
                                    if (retryCommands.getResult().contains("BUFFERFULL")) {
                                        Log.e("WARNING", "Buffer full! Resend last command.");
                                        Thread.sleep(1500);
                                        passed = false;
                                    } else {
                                        e.printStackTrace();
                                    }
                                }
                                // The command object is reused, so its collected codes are cleared
                                // before the next run.
                                retryCommands.codes.setLength(0);
                            }
                            if (!passed) {
                                Log.d(TAG, retryCommands.getResult());
                                // Warn the user only once per crash scan
                                if (!hasBuffFullError) {
                                    sendErrorMessage(CRASH_SCAN, "Information could be inaccurate. Use a dongle with a larger buffer and try again.");
                                    hasBuffFullError = true;
                                }
                                results.add("0x7F 0xFF 0xFF");
                            }
                        } catch (NoDataException e) {
                            // If no data was received
                            if (mCrashScanVehicleGroup == VehicleGroup.BMW && allCommands.getResult().length() >= 6 && allCommands.getResult().substring(0, 6).equals("7F2278") || currentProtocol == 2) {
                                int delaycount = 3;
                                if (mCrashScanVehicleGroup == VehicleGroup.BMW) {
                                    delaycount = 20;
                                }

                                allCommands = new MyMultiObdCommand(httpRequests);
                                allCommands.currentProtocol = currentProtocol;
                                allCommands.vehicleGroup = mCrashScanVehicleGroup;

                                boolean passed = false;

                                new ObdRawCommand("STPTO 5000").run(socket.getInputStream(), socket.getOutputStream());

                                for (int delay = 0; !passed && delay < delaycount; delay++) {
                                    try {
                                        allCommands.resend = false;
                                        allCommands.run(socket.getInputStream(), socket.getOutputStream());
                                        if (!allCommands.resend) {
                                            passed = true;
                                            results.add(allCommands.getFormattedResult());
                                        }
                                    } catch (Exception ignored) {
                                    }
                                    allCommands.codes.setLength(0);
                                }

                                if (!passed) {
                                    results.add("0x7F 0xFF 0xFF");
                                }
                                new ObdRawCommand("STPTO 1000").run(socket.getInputStream(), socket.getOutputStream());
                            } else if ((mCrashScanVehicleGroup == VehicleGroup.FORD || mCrashScanVehicleGroup == VehicleGroup.JLR) && (currentProtocol == 6 || currentProtocol == 0x35)) {
                                int delaycount2 = 10;

                                mCrashScanError.add("Ford/JLR Group NoDataException. Received: " + allCommands.getResult());

                                allCommands = new MyMultiObdCommand(httpRequests);
                                allCommands.currentProtocol = currentProtocol;
                                allCommands.vehicleGroup = mCrashScanVehicleGroup;

                                boolean passed = false;

                                for (int delay = 0; !passed && delay < delaycount2; delay++) {
                                    try {
                                        allCommands.resend = false;
                                        allCommands.run(socket.getInputStream(), socket.getOutputStream());
                                        if (!allCommands.resend) {
                                            passed = true;
                                            results.add(allCommands.getFormattedResult());
                                        }
                                    } catch (Exception ignored) {
                                        mCrashScanError.add("Ford/JLR Group Resend. Received: " + allCommands.getResult());
                                    }
                                    allCommands.codes.setLength(0);
                                }

                                if (!passed) {
                                    results.add("0x7F 0xFF 0xFF");
                                }
                            } else if (mCrashScanVehicleGroup == VehicleGroup.PSA) {
                                int delaycount = 3;

                                mCrashScanError.add("PSA NoDataException. Received: " + allCommands.getResult());

                                allCommands = new MyMultiObdCommand(httpRequests);
                                allCommands.currentProtocol = currentProtocol;
                                allCommands.vehicleGroup = mCrashScanVehicleGroup;

                                boolean passed = false;

                                // PSA retries with ATV 1 and sends ATV 0 afterwards.
                                new ObdRawCommand("ATV 1").run(socket.getInputStream(), socket.getOutputStream());

                                for (int delay = 0; !passed && delay < delaycount; delay++) {
                                    try {
                                        allCommands.resend = false;
                                        allCommands.run(socket.getInputStream(), socket.getOutputStream());
                                        if (!allCommands.resend) {
                                            passed = true;
                                            results.add(allCommands.getFormattedResult());
                                        }
                                    } catch (Exception e1) {
                                        mCrashScanError.add("PSA Resend. Received: " + allCommands.getResult());
                                    }
                                    allCommands.codes.setLength(0);
                                }

                                if (!passed) {
                                    results.add("0x7F 0xFF 0xFF");
                                }

                                new ObdRawCommand("ATV 0").run(socket.getInputStream(), socket.getOutputStream());
                            } else {
                                // Other groups take the placeholder at once.
                                results.add("0x7F 0xFF 0xFF");
                                Log.e("WARNING", "0x7F 0xFF 0xFF Added");
                            }
                        } catch (Exception e) {
                            // If the command failed: send it up to 3 more times from scratch before continuing
                            boolean passed = false;
                            allCommands = new MyMultiObdCommand(httpRequests);
                            allCommands.currentProtocol = currentProtocol;
                            allCommands.vehicleGroup = mCrashScanVehicleGroup;
                            for (int delay = 0; !passed && delay < 3; delay++) {
                                try {
                                    allCommands.resend = false;
                                    allCommands.run(socket.getInputStream(), socket.getOutputStream());
                                    if (!allCommands.resend) {
                                        passed = true;
                                        results.add(allCommands.getFormattedResult());
                                    }
                                } catch (Exception ignored) {

                                }
                                allCommands.codes.setLength(0);
                            }
                            if (!passed) {
                                results.add("0x7F 0xFF 0xFF");
                                e.printStackTrace();
                                mCrashScanError.add("Runtime exception.");
                                mCrashScanError.add(e.toString());
                            }
                        }
                    }
                }

                // Finish the progress when process type is: P_GETCRASHDATA
                if (process_type.equals("P_GETCRASHDATA") && crashScanProcessResponse.crashScanData.requests.size() > 0) {

                    sendProgressSteps(CRASH_SCAN, crashScanProcessResponse.crashScanData.requests.size());

                    // Stop the periodic message (STPPMC)
                    if (mCrashScanVehicleGroup == VehicleGroup.MERCEDES_BENZ || mCrashScanVehicleGroup == VehicleGroup.SUBARU) {
                        try {
                            new ObdRawCommand("STPPMC").run(socket.getInputStream(), socket.getOutputStream());
                        } catch (MisunderstoodCommandException e) {
                            Log.d(TAG, "Firmware is not up to date");
                        }
                    }

                }

                // Answers are posted only when not cancelled; the request pairs this response with
                // the collected results.
                if (!isCancelled()) {
                    // Prepare object with tasks and data from the obd dongle
                    CrashScanProcessRequest crashScanProcessRequest = new CrashScanProcessRequest(crashScanProcessResponse, results);

                    // Retrieve the new tasks from the API and wait for response
                    crashScanProcessResponse = mApiService
                            .postCrashScanProcess(mVin, mCountryCode, crashScanProcessRequest).execute().body();

                    // Continue if process not completed
                    if (!crashScanProcessResponse.done) {
                        process_type = crashScanProcessResponse.crashScanData.process_type;

                        // If data read successfully
                        if (process_type.equals("P_HAVECRASHDATA")) {
                            // If an error was not returned
                            if (!crashScanProcessResponse.crashScanData.have_crash_data.equals("R")) {
                                // crashScanCompleted is set only here, when the server reports
                                // crash data whose have_crash_data is not 'R'.
                                crashScanCompleted = true;
                            }
                        }
                    }

                }
            }

            // Returns the last response's data, also when the loop ended by a cancel.
            return crashScanProcessResponse.crashScanData;
        }
    }

	/**
	 * TOYOTA-only control history read, run after the crash scan; onPostExecute starts GmAscmTask
	 * whatever the result.
	 */
	private class TechstreamTask extends AsyncTask <Void, Void, Boolean> {
		private ClearableCookieJar cookieJar = new PersistentCookieJar(new SetCookieCache(),
				new SharedPrefsCookiePersistor(mContext.getApplicationContext()));

		protected Boolean doInBackground(Void... params){
			BluetoothSocket socket = btSocket;
			synchronized (this) {

				//let's do it!
				if (!isCancelled()) {
					// mCrashScanVehicleGroup comes from the crash scan setup, so the group must
					// have been detected there for this task to run.
					if (mCrashScanVehicleGroup == VehicleGroup.TOYOTA) {
						sendProgressUpdate(TECHSTREAM, mContext.getString(R.string.checking_vehicle_control_history));
					} else {
						//don't bother with this task, the user is using a non-Toyota vehicle
						return false;
					}

					setProgressPercentageVisibility(false);

					//try to initialize the service
					resetDongle(socket);
					if (!initializeTechStream(socket) || isCancelled()){
						//initialization failed
						return false;
					}

					try {
						// Both catches return false; the data fetched so far is dropped and the
						// chain still continues.
						mTechstreamData = doTechstreamProcess(socket);

					} catch (NullPointerException ex) {
						//null pointer exception occurred
						return false;
					} catch (Exception ex){
						//an error occurred, return false
						return false;
					}
				}

			}
			return true;
		}

		/**
		 * The result is ignored, so GM ASCM runs after a Techstream success, skip or failure
		 * alike.
		 */
		protected void onPostExecute(Boolean result) {
			gmAscmTask = new GmAscmTask();
			gmAscmTask.execute();
		}

		protected void onCancelled(){
			sendTaskCancelCompletion();
		}

		/**
		 * Initialize ELM 327 device to performed Techstream process
		 *
		 * @return true if initialization successful, false otherwise
		 */
		private boolean initializeTechStream(BluetoothSocket socket){

			// Support is asked first; the adapter is configured only for supported VINs.
			if (getTechstreamSupport()){

				try {
					//do some operations
					new ObdRawCommand("ATH 0").run(socket.getInputStream(), socket.getOutputStream()); //headers off
					new ObdRawCommand("ATFCSM 0").run(socket.getInputStream(), socket.getOutputStream());
					new ObdRawCommand("ATSP 6").run(socket.getInputStream(), socket.getOutputStream()); //set protocol to CAN 11bit 500kb/s
					new ObdRawCommand("ATCAF 1").run(socket.getInputStream(), socket.getOutputStream()); //set CAN auto formatting on
					new ObdRawCommand("ATCEA").run(socket.getInputStream(), socket.getOutputStream()); //turn off CAN extended addressing

					//set the protocol header ID
					new ObdRawCommand("ATSH " + Integer.toHexString(0x780)).run(socket.getInputStream(), socket.getOutputStream()); //set default header
					//set the response filter
					new ObdRawCommand("ATCRA " + Integer.toHexString(0x788)).run(socket.getInputStream(), socket.getOutputStream());

					//test read
					ObdRawCommand testRead = new ObdRawCommand("21 03");
					// A failing test read means the module did not answer, and the task returns
					// false without reading.
					testRead.run(socket.getInputStream(), socket.getOutputStream());

				} catch (Exception e){
					Log.e("Techstream", "Initialization failed.");
					e.printStackTrace();
					mTechstreamError.add("Module did not respond to 21 03. Bypass Techstream.");
					mTechstreamError.add(e.toString());

					//to recover from error imidiatly
					if (e.getMessage() != null && (e.getMessage().toLowerCase().contains("socket closed") || e.getMessage().toLowerCase().contains("broken pipe"))){
						sendErrorMessage(INITIALIZE_TECHSTREAM, e.getMessage());
					}

					return false;
				}

				return true;

			} else {
				return false;
			}

		}

		/**
		 * Find out from webserver if VIN is supported by Techstream
		 * @return		true if vin is supported, false otherwise
		 */
		private boolean getTechstreamSupport(){

			TechstreamSupportResponse techstreamResponse;
			boolean techStreamSupported = false;

			// Any exception or a null body counts as unsupported.
			try {
				techstreamResponse = mApiService.getTechstreamSupport(mVin, mCountryCode).execute().body();

				if (techstreamResponse != null){
					//we got a response, process it and react accordingly
					if(techstreamResponse.supported) {
						techStreamSupported = true;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return techStreamSupported;
		}

		/**
		 * Process the Techstream Data
		 * @param socket The Bluetooth socket
		 */
		private TechstreamData doTechstreamProcess(BluetoothSocket socket) throws IOException, InterruptedException {

			// Same server loop as the crash scan, fixed to 11-bit CAN and TOYOTA framing; each
			// request is sent on its own and answered by one string in responseList.
			TechstreamProcessResponse techstreamResponse = null;
			boolean firstSession = true;
			int bufferFullWarned = 0;

			//Detect which type of process it is
			String processDetect = "";

			techstreamResponse = mApiService.getTechstreamProcess(mVin, mCountryCode).execute().body();

			if (techstreamResponse != null) {
				if (!techstreamResponse.done) {
					processDetect = techstreamResponse.techstreamData.process_type;
				}
			}

			// Starts at the 0x780 header initializeTechStream set, so the adapter is reconfigured
			// only when the server asks for another request ID; a changed response ID alone does
			// not trigger it.
			int recentRequestID = 0x780;

			while (techstreamResponse != null
					&& !techstreamResponse.done
					&& !processDetect.equals("P_HAVECRASHDATA")
					&& !isCancelled() ) {

				//get response from each requests
				ArrayList<String> responseList = new ArrayList<>();

				//Device Configuration
				if (firstSession) {

					//attach the user details to the data
					techstreamResponse.techstreamData.email = mEmail;

					if (mClientOrganizationKey != null) {
						techstreamResponse.techstreamData.organizationKey = mClientOrganizationKey;
					} else {
						techstreamResponse.techstreamData.organizationKey = mUserOrganizationKey;
					}

					//disable adaptive timing
					new ObdRawCommand("ATAT 0").run(socket.getInputStream(), socket.getOutputStream());

					try {

						PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);

						//Version
						techstreamResponse.techstreamData.versionName = packageInfo.versionName;
						techstreamResponse.techstreamData.versionCode = packageInfo.versionCode;

						//Dongle firmware
						ObdRawCommand firmware = new ObdRawCommand("STI");
						firmware.run(socket.getInputStream(), socket.getOutputStream());
						techstreamResponse.techstreamData.firmware = firmware.getResult();

						//Dongle Serial
						ObdRawCommand deviceSerial = new ObdRawCommand("STSN");
						deviceSerial.run(socket.getInputStream(), socket.getOutputStream());
						techstreamResponse.techstreamData.serialNumber = deviceSerial.getResult();

					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					} catch (MisunderstoodCommandException e) {
						Log.d(TAG, "Dongle is not from OBDLink");
					}

					firstSession = false;
				}

				//we need to make sure the IDs to the expected Request and Response ID
				if (techstreamResponse.techstreamData.requestID != recentRequestID) {
					Log.e("Warning", "CAN ID Change Detected!");

					//Set recentRequestID to the request ID received from the web
					recentRequestID = techstreamResponse.techstreamData.requestID;
					int recentResponseID = techstreamResponse.techstreamData.responseID;

					//Setup protocol and header and filters for the request and response IDs
					new ObdRawCommand("ATSP 6").run(socket.getInputStream(), socket.getOutputStream()); //set protocol to CAN 11bit 500kb/s
					new ObdRawCommand("ATSH " + Integer.toHexString(recentRequestID)).run(socket.getInputStream(), socket.getOutputStream()); //set default header
					new ObdRawCommand("ATCEA").run(socket.getInputStream(), socket.getOutputStream()); //turn off CAN extended addressing
					new ObdRawCommand("ATCRA " + Integer.toHexString(recentResponseID)).run(socket.getInputStream(), socket.getOutputStream()); //set receive address filter
				}

				// Step bars only for the two pass types; the second pass also changes the status
				// text.
				if (processDetect.equals("P_FIRST_PASS") || processDetect.equals("P_SECOND_PASS")) {
					//update progress bar for every command
					sendMaxSteps(TECHSTREAM, techstreamResponse.techstreamData.requests.size());

					if (processDetect.equals("P_SECOND_PASS")) {
						sendProgressUpdate(TECHSTREAM, mContext.getString(R.string.reading_vehicle_control_history));
					}
				}

				int commandNumber = 0;

				for (List<Integer> msgData : techstreamResponse.techstreamData.requests) {

					if (!isCancelled()){

						//intitiate a new single command since different command has different length
						MyMultiObdCommand oneCommand = new MyMultiObdCommand(msgData);
						oneCommand.currentProtocol = 6;
						oneCommand.requestID = recentRequestID;
						oneCommand.vehicleGroup = VehicleGroup.TOYOTA;

						if (processDetect.equals("P_FIRST_PASS") || processDetect.equals("P_SECOND_PASS")) {
							//update progress bar for every command
							sendProgressSteps(TECHSTREAM, commandNumber);
							commandNumber++;
						}

						try {
							//Run Command then add the response to the same list
							oneCommand.run(socket.getInputStream(), socket.getOutputStream());

							if (oneCommand.resend) {
								//Need to resend the command until the response is correct

								Log.e("WARNING", "Data Incomplete!");
								// Incomplete reply: a fresh command is re-run up to five times,
								// sleeping 1500 ms after each BUFFERFULL error.
								boolean resendCommandSuccess = false;
								int tryResendCount = 0;

								MyMultiObdCommand oneCommandSpecial = new MyMultiObdCommand(msgData);
								oneCommandSpecial.currentProtocol = 6;
								oneCommandSpecial.vehicleGroup = VehicleGroup.TOYOTA;

								while (!resendCommandSuccess && tryResendCount < 5) {

									try {
										oneCommandSpecial.resend = false;
										oneCommandSpecial.run(socket.getInputStream(), socket.getOutputStream());

										if (!oneCommandSpecial.resend) {
											resendCommandSuccess = true;
											//add to result list
											responseList.add(oneCommandSpecial.getFormattedResult());
										}

									} catch (Exception e) {
										//if the buffer is full try again
										if (oneCommandSpecial.getResult().contains("BUFFERFULL")) {
											Log.e("WARNING", "Buffer full! Resend last command.");
											Thread.sleep(1500);
										} else {
											e.printStackTrace();
										}
									}

									tryResendCount = tryResendCount + 1;
									oneCommandSpecial.codes.setLength(0);
								}

								// When all five tries fail the placeholder "0x7F 0xFF 0xFF" is added.
								// The buffer warning is shown at most once per process.
								if (!resendCommandSuccess) {
									Log.d(TAG, oneCommandSpecial.getResult());

									if (bufferFullWarned == 0) {
										sendErrorMessage(TECHSTREAM, "Information could be inaccurate. Use a dongle with a larger buffer and try again.");
										bufferFullWarned = 1;
									}
									responseList.add("0x7F 0xFF 0xFF");
								}
							} else {
								//a "7F" response with "21" in it is a fail flag
								//otherwise, add it to result list
								if (oneCommand.getResult().length() < 6
										|| !oneCommand.getResult().substring(0, 2).equals("7F")
										|| !oneCommand.getResult().substring(4, 6).equals("21")) {

									// For example '7F2121' is sent again below, while '7F2131' and
									// any reply shorter than six characters are stored.
									responseList.add(oneCommand.getFormattedResult());

								} else {
									// Need to send the command again until the response is correct
									MyMultiObdCommand oneCommandSpecial = new MyMultiObdCommand(msgData);
									oneCommandSpecial.currentProtocol = 6;
									oneCommandSpecial.vehicleGroup = VehicleGroup.TOYOTA;
									boolean dataReceived = false;
									int count = 0;

									// Up to five re-sends; an exception here escapes to the catch
									// blocks below.
									while (!dataReceived && count < 5) {

										//send the command
										oneCommandSpecial.codes.setLength(0);
										oneCommandSpecial.run(socket.getInputStream(), socket.getOutputStream());

										if (oneCommandSpecial.getResult().length() < 6
												|| !oneCommandSpecial.getResult().substring(0, 2).equals("7F")
												|| !oneCommandSpecial.getResult().substring(4, 6).equals("21")) {

											responseList.add(oneCommandSpecial.getFormattedResult());
											dataReceived = true;

										} else {
											count = count + 1;
										}
									}

									// After five fail-flag replies the last one is stored anyway,
									// so the request still has one entry.
									if (count == 5) {
										responseList.add(oneCommandSpecial.getFormattedResult());
									}

								}

							}
						} catch (NoDataException nde) {
							//no response received from the car, so add "0x7F 0xFF 0xFF" to the list
							responseList.add("0x7F 0xFF 0xFF");
							Log.e("WARNING", "0x7F 0xFF 0xFF Added");

						} catch (Exception e) {
							// Other errors: up to three fresh re-sends, then the placeholder and
							// an error log entry if none completes.
							int commandAttemptCount = 0;
							boolean commandSuccess = false;

							//initiate a new single command
							MyMultiObdCommand last = new MyMultiObdCommand(msgData);
							last.currentProtocol = 6;
							last.vehicleGroup = VehicleGroup.TOYOTA;

							while (!commandSuccess && commandAttemptCount < 3) {
								try {
									last.resend = false;
									last.run(socket.getInputStream(), socket.getOutputStream());
									if (!last.resend) {
										//add to result list
										responseList.add(last.getFormattedResult());
										commandSuccess = true;
									}
								} catch (Exception ex) {
									//try again
									commandSuccess = false;
								}

								commandAttemptCount = commandAttemptCount + 1;
								last.codes.setLength(0);
							}

							//something went horribly wrong, let's add "0x7F 0xFF 0xFF" to the list
							if (!commandSuccess) {
								responseList.add("0x7F 0xFF 0xFF");
								e.printStackTrace();
								mTechstreamError.add("Runtime exception.");
								mTechstreamError.add(e.toString());
							}
						}
					}
				}

				if (processDetect.equals("P_FIRST_PASS") || processDetect.equals("P_SECOND_PASS")) {
					if (techstreamResponse.techstreamData.requests.size() > 0){
						sendProgressSteps(TECHSTREAM, techstreamResponse.techstreamData.requests.size());
					}
				}

				if (!isCancelled()){
					// A null body here throws on the done check and ends the task through its
					// catch.
					techstreamResponse = mApiService.postTechstreamProcess(mVin, mCountryCode, new TechstreamProcessRequest(techstreamResponse, responseList)).execute().body();

					//detect for the next process
					if (!techstreamResponse.done) {
						processDetect = techstreamResponse.techstreamData.process_type;
					}
				}
			}

			// Returns the last response's data, also when the loop ended by a cancel.
			return techstreamResponse.techstreamData;

		}

	}

    /**
     * GM-only read that runs after Techstream and always starts DriveCleanTask; its server loop
     * mirrors the crash scan with its own process types.
     */
    private class GmAscmTask extends AsyncTask<Void, Void, Boolean> {
        private ClearableCookieJar cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(mContext.getApplicationContext()));

        @Override
        protected Boolean doInBackground(Void... voids) {
            final BluetoothSocket socket = btSocket;

            synchronized (this) {
                // A cancel returns true, but AsyncTask then calls onCancelled instead of
                // onPostExecute, so the chain stops.
                if (isCancelled()) return true;

                // Only GM vehicles are processed
                if (mCrashScanVehicleGroup != VehicleGroup.GM) return false;

                // Reset the dongle before talking to the vehicle
                resetDongle(socket);

                // Check if GM Ascm is supported
                if (getGmAscmSupport() && !isCancelled()) {
                    // Only supported VINs are read; an error during the read returns false, which
                    // onPostExecute ignores.
                    sendProgressUpdate(GM_ASCM, mContext.getString(R.string.checking_vehicle_control_history));
                    setProgressPercentageVisibility(false);
                    try {
                        mGmAscmData = doGmAscmProcess(socket);
                    } catch (Exception e) {
                        return false;
                    }
                }
                return true;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The result is not checked, so drive clean follows any GM ASCM outcome.
            driveCleanTask = new DriveCleanTask();
            driveCleanTask.execute();
        }

        @Override
        protected void onCancelled() {
            sendTaskCancelCompletion();
        }

        private boolean getGmAscmSupport() {
            boolean result = false;
            try {
                final GmAscmSupportResponse gmAscmSupport = mApiService.getGmAscmSupport(mVin, mCountryCode).execute().body();
                // A null body or any exception means unsupported.
                result = gmAscmSupport != null && gmAscmSupport.supported;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        private GmAscmData doGmAscmProcess(BluetoothSocket socket) throws IOException, InterruptedException {
            boolean preSetupDone = false;
            // 0 never equals a server ID, so the first step always configures the adapter.
            int currentCANID = 0;
            int currentOffset = 0;
            boolean errorNoticeSent = false;
            GmAscmProcessResponse response = mApiService.getGmAscmProcess(mVin, mCountryCode).execute().body();

            String processType = "";
            if (!response.done) processType = response.gmAscmData.process_type;

            while (!response.done && !processType.equals("P_HAS_ASCM_DATA") && !isCancelled()) {

                List<String> results = new ArrayList<>();

                // Pre-protocol setup, only performed once
                if (!preSetupDone) {

                    response.gmAscmData.email = mEmail;
                    if (mClientOrganizationKey != null)
                        response.gmAscmData.organizationKey = mClientOrganizationKey;
                    else
                        response.gmAscmData.organizationKey = mUserOrganizationKey;

                    // Turn off adaptive timing
                    final ObdRawCommand cmd = new ObdRawCommand("ATAT 0");
                    cmd.run(socket.getInputStream(), socket.getOutputStream());

                    // Report the app version and the dongle's firmware and serial number
                    try {
                        PackageInfo androidVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                        response.gmAscmData.versionName = androidVersion.versionName;
                        response.gmAscmData.versionCode = androidVersion.versionCode;

                        final ObdRawCommand cmdSTI = new ObdRawCommand("STI");
                        cmdSTI.run(socket.getInputStream(), socket.getOutputStream());
                        response.gmAscmData.firmware = cmdSTI.getResult();

                        final ObdRawCommand cmdSTSN = new ObdRawCommand("STSN");
                        cmdSTSN.run(socket.getInputStream(), socket.getOutputStream());
                        response.gmAscmData.serialNumber = cmdSTSN.getResult();
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    } catch (MisunderstoodCommandException e) {
                        Log.d(TAG, "Dongle is not from OBDLink");
                    }

                    preSetupDone = true;
                }

                // Protocol setup, performed when the CAN request ID changes
                if (!response.gmAscmData.requestID.equals(currentCANID)) {
                    Log.e("Warning", "CAN ID Change Detected!");
                    currentCANID = response.gmAscmData.requestID;
                    int currentOutgoingCANID = response.gmAscmData.responseID;

                    // IDs that fit in 11 bits use ATSP 6 with a single header; larger ones use
                    // ATSP 7 with the priority byte split off, for example '14da58f1' gives 'ATCP
                    // 14' and 'ATSH da58f1'. currentOffset records 6 or 7 for the commands and the
                    // reply.
                    if (currentCANID < 0x800) {
                        // Set up for 11-bit address modules
                        // Turn off programmable parameter 26
                        final ObdRawCommand cmdP26Off = new ObdRawCommand("ATPP 26 OFF");
                        cmdP26Off.run(socket.getInputStream(), socket.getOutputStream());

                        final ObdRawCommand cmd2 = new ObdRawCommand("ATD");
                        cmd2.run(socket.getInputStream(), socket.getOutputStream());

                        final ObdRawCommand cmd3 = new ObdRawCommand("ATSP 6");
                        cmd3.run(socket.getInputStream(), socket.getOutputStream());

                        final ObdRawCommand cmd4 = new ObdRawCommand("ATSH " + (Integer.toHexString(currentCANID)));
                        cmd4.run(socket.getInputStream(), socket.getOutputStream());

                        currentOffset = 6;
                    } else {
                        // Set up for 29-bit address modules
                        // Set programmable parameter 26 to AA
                        final ObdRawCommand cmdP26 = new ObdRawCommand("ATPP 26 SV AA");
                        cmdP26.run(socket.getInputStream(), socket.getOutputStream());

                        // Turn on programmable parameter 26
                        final ObdRawCommand cmdP26On = new ObdRawCommand("ATPP 26 ON");
                        cmdP26On.run(socket.getInputStream(), socket.getOutputStream());

                        final ObdRawCommand cmd2 = new ObdRawCommand("ATD");
                        cmd2.run(socket.getInputStream(), socket.getOutputStream());

                        final ObdRawCommand cmd3 = new ObdRawCommand("ATSP 7");
                        cmd3.run(socket.getInputStream(), socket.getOutputStream());

                        final ObdRawCommand cmd4 = new ObdRawCommand("ATCP " + (Integer.toHexString(currentCANID).substring(0, 2)));
                        cmd4.run(socket.getInputStream(), socket.getOutputStream());

                        final ObdRawCommand cmd5 = new ObdRawCommand("ATSH " + (Integer.toHexString(currentCANID).substring(2)));
                        cmd5.run(socket.getInputStream(), socket.getOutputStream());

                        currentOffset = 7;
                    }

                    // Shared tail for both ID sizes: receive filter on the server's response ID,
                    // echo and spaces off, flow control aimed at the request ID.
                    final ObdRawCommand cmd5 = new ObdRawCommand("ATCEA");
                    cmd5.run(socket.getInputStream(), socket.getOutputStream());

                    final ObdRawCommand cmd6 = new ObdRawCommand("ATCRA " + (Integer.toHexString(currentOutgoingCANID)));
                    cmd6.run(socket.getInputStream(), socket.getOutputStream());

                    final ObdRawCommand cmd7 = new ObdRawCommand("ATE 0");
                    cmd7.run(socket.getInputStream(), socket.getOutputStream());

                    final ObdRawCommand cmd8 = new ObdRawCommand("ATS 0");
                    cmd8.run(socket.getInputStream(), socket.getOutputStream());

                    final ObdRawCommand cmd9 = new ObdRawCommand("ATFCSD 30 00 F9");
                    cmd9.run(socket.getInputStream(), socket.getOutputStream());

                    final ObdRawCommand cmd10 = new ObdRawCommand("ATFCSH " + (Integer.toHexString(currentCANID)));
                    cmd10.run(socket.getInputStream(), socket.getOutputStream());

                    final ObdRawCommand cmd11 = new ObdRawCommand("ATFCSM 1");
                    cmd11.run(socket.getInputStream(), socket.getOutputStream());

                    final ObdRawCommand cmd12 = new ObdRawCommand("STPTO 200");
                    cmd12.run(socket.getInputStream(), socket.getOutputStream());

                    // The protocol number reported to the server is the offset just chosen.
                    response.gmAscmData.protocol = currentOffset;
                }

                // Send progress update prior to fetching data
                if (processType.equals("P_GET_ASCM_DATA"))
                    sendMaxSteps(GM_ASCM, response.gmAscmData.requests.size());
                int finishedRequests = 0;
                for (List<Integer> request : response.gmAscmData.requests) {
                    if (!isCancelled()) {
                        final MyMultiObdCommand cmd0 = new MyMultiObdCommand(request);
                        cmd0.currentProtocol = currentOffset;
                        cmd0.requestID = currentCANID;
                        cmd0.vehicleGroup = VehicleGroup.GM;

                        // Send progress update when fetching data
                        if (processType.equals("P_GET_ASCM_DATA")) {
                            sendProgressSteps(GM_ASCM, finishedRequests);
                            finishedRequests++;
                        }

                        try {
                            cmd0.run(socket.getInputStream(), socket.getOutputStream());
                            // Incomplete reply: up to five re-sends with their errors ignored; if
                            // none completes, a one-time buffer warning goes out and the
                            // placeholder is stored.
                            if (cmd0.resend) {
                                Log.e("WARNING", "Data Incomplete!");
                                int attempts = 0;
                                boolean commandPassed = false;
                                final MyMultiObdCommand cmd1 = new MyMultiObdCommand(request);
                                cmd1.currentProtocol = currentOffset;
                                cmd1.vehicleGroup = VehicleGroup.GM;
                                while (!commandPassed && attempts < 5) {
                                    try {
                                        cmd1.resend = false;
                                        cmd1.run(socket.getInputStream(), socket.getOutputStream());
                                        if (!cmd1.resend) {
                                            commandPassed = true;
                                            results.add(cmd1.getFormattedResult());
                                        }
                                    } catch (Exception ignored) {
                                    }
                                    attempts++;
                                    cmd1.codes.setLength(0);
                                }
                                if (!commandPassed) {
                                    Log.d(TAG, cmd1.getResult());
                                    if (!errorNoticeSent) {
                                        sendErrorMessage(GM_ASCM, "Information could be inaccurate. Use a dongle with a larger buffer and try again.");
                                        errorNoticeSent = true;
                                    }
                                    results.add("0x7F 0xFF 0xFF");
                                }
                            } else {
                                results.add(cmd0.getFormattedResult());
                            }
                        } catch (NoDataException e) {
                            // No answer gives the placeholder without retrying.
                            results.add("0x7F 0xFF 0xFF");
                            Log.e("WARNING", "0x7F 0xFF 0xFF Added");
                        } catch (Exception e) {
                            // Other errors: up to five fresh re-sends, then the placeholder and an
                            // error log entry.
                            boolean commandPassed = false;
                            int attempts = 0;
                            final MyMultiObdCommand cmd1 = new MyMultiObdCommand(request);
                            cmd1.currentProtocol = currentOffset;
                            cmd1.vehicleGroup = VehicleGroup.GM;
                            while (!commandPassed && attempts < 5) {
                                try {
                                    cmd1.resend = false;
                                    cmd1.run(socket.getInputStream(), socket.getOutputStream());
                                    if (!cmd1.resend) {
                                        commandPassed = true;
                                        results.add(cmd1.getFormattedResult());
                                    }
                                } catch (Exception ignored) {
                                }
                                attempts++;
                                cmd1.codes.setLength(0);
                            }
                            if (!commandPassed) {
                                results.add("0x7F 0xFF 0xFF");
                                e.printStackTrace();
                                mGmAscmError.add("Runtime exception.");
                                mGmAscmError.add(e.toString());
                            }
                        }
                    }
                }

                // Send progress update at end of response
                if (processType.equals("P_GET_ASCM_DATA") && response.gmAscmData.requests.size() > 0)
                    sendProgressSteps(GM_ASCM, response.gmAscmData.requests.size());

                if (!isCancelled()) {
                    // Results go back with the response they answer; a null body throws on the
                    // done check.
                    response = mApiService.postGmAscmProcess(mVin, mCountryCode, new GmAscmProcessRequest(response, results)).execute().body();
                    if (!response.done) processType = response.gmAscmData.process_type;
                }
            }
            return response.gmAscmData;
        }
    }

    /**
     * Reads the drive clean data from the dongle.
     * Starts EnhancedDiagnosticsTask on success.
     *
     * Runs the drive clean exchange off the main thread, so it can be cancelled between server
     * steps.
     */
    private class DriveCleanTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Protocol found by initializeDriveClean, one of the ATSP numbers 1 to 7; every reply is
         * parsed by its frame layout.
         */
        int driveCleanProtocol = 0;
        private ClearableCookieJar cookieJar =
                new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(mContext.getApplicationContext()));


        @Override
        protected Boolean doInBackground(Void[] pParams) {
            BluetoothSocket socket = btSocket;
            synchronized (this) {
                // Cancel and D2M both return true, but only the D2M case reaches onPostExecute and
                // continues the chain.
                if (isCancelled()) return true;

                if (mIsD2M) return true;

                sendProgressUpdate(DRIVE_CLEAN, mContext.getString(R.string.performing_emissions_test));
                setProgressPercentageVisibility(false);

                resetDongle(socket);

                // If no protocol works the exchange is skipped and the task still returns true, so
                // enhanced diagnostics runs.
                boolean initialized = this.initializeDriveClean(socket);
                if (initialized && !isCancelled()) {
                    try {
                        mDriveCleanData = doDriveCleanProcess(socket, driveCleanProtocol);
                    } catch (Exception e) {
                        // Only a lost connection ends the chain here; other errors are logged and
                        // the chain continues.
                        mDriveCleanError.add(e.toString());
                        if (shouldAbortProcess(DRIVE_CLEAN, e)) return false;
                    }
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean pResult) {
            // false only comes after a lost connection, and reports a failed completion instead of
            // continuing.
            if (pResult) {
                enhancedDiagnosticsTask = new EnhancedDiagnosticsTask();
                enhancedDiagnosticsTask.execute();
            } else {
                sendTaskCompleteStatus(DRIVE_CLEAN, false);
            }
        }

        @Override
        protected void onCancelled() {
            sendTaskCancelCompletion();
        }

        private boolean initializeDriveClean(BluetoothSocket pSocket) {
            // Initialize the best protocol
            List<String> protocolErrors = new ArrayList<>();
            boolean protocolDetected = false;
            try {

                sendProgressUpdate(DRIVE_CLEAN, mContext.getString(R.string.performing_emissions_test));

                // The order comes from getProtocolList; a null make with a short VIN throws there
                // and is caught below.
                List<Integer> protocolList = getProtocolList(mVin, mMake);

                int i = 0;
                ObdRawCommand probeCommand = new ObdRawCommand("01 00");
                // Each protocol is selected and probed with '01 00'; the first that answers
                // without an exception wins and i stays on it.
                while(!protocolDetected && i < protocolList.size() && !isCancelled()) {
                    try {
                        Log.d("Trying Protocol", protocolList.get(i) + "");
                        new ObdRawCommand("ATSP " + protocolList.get(i)).run(pSocket.getInputStream(), pSocket.getOutputStream());
                        probeCommand.run(pSocket.getInputStream(), pSocket.getOutputStream());
                        // Waits 1200 ms after the working probe before the next command.
                        Thread.sleep(1200);
                        protocolDetected = true;
                    } catch(Exception e) {
                        protocolErrors.add("Tried protocol " + protocolList.get(i) + " but failed.");

                        protocolErrors.add(e.toString());
                        i++;
                    }
                }

                if (protocolDetected && !isCancelled()) {
                    driveCleanProtocol = protocolList.get(i);
                    Log.d("DriveClean Protocol", "" + driveCleanProtocol);
                    // Headers are on from here, and the rest of drive clean parses replies with
                    // them.
                    new ObdRawCommand("ATH 1").run(pSocket.getInputStream(), pSocket.getOutputStream());

                    // check voltage
                    ObdRawCommand obdRawCommand = new ObdRawCommand("ATRV");
                    obdRawCommand.run(pSocket.getInputStream(), pSocket.getOutputStream());
                    String volts = obdRawCommand.getResult();
                    // For example '12.4V' becomes '12.4'; a value below 11 only logs a warning. A
                    // reply without 'V' throws, which the outer catch logs, yet the method still
                    // returns true because the protocol is already detected.
                    volts = volts.substring(0, volts.indexOf("V"));
                    if(Float.valueOf(volts) < 11) {
                        Log.e("Warning", "Low Voltage");
                    } else {
                        Log.d("Voltage", obdRawCommand.getResult() + " - OK");
                    }

                    // check rpm
                    int a, b;
                    // RPM from mode 01 PID 0C, the (1, 12) request: (A*256 + B) / 4. For example
                    // '1A' and 'F8' at the protocol's positions give 26*256 + 248 = 6904, so 1726
                    // rpm. Like the voltage, this only logs.
                    if(driveCleanProtocol < 6) {
                        DriveCleanObdCommand rpmCommand = new DriveCleanObdCommand(Arrays.asList(1, 12));
                        rpmCommand.protocol = driveCleanProtocol;

                        rpmCommand.run(pSocket.getInputStream(), pSocket.getOutputStream());

                        a = (Integer.valueOf(rpmCommand.getResult().substring(10, 12), 16) * 256);
                        b = Integer.valueOf(rpmCommand.getResult().substring(12, 14), 16);
                    } else {
                        // CAN protocols send ATCAF 0 and ATD 1 before the RPM request; the
                        // character positions below depend on that layout.
                        new ObdRawCommand("ATCAF 0").run(pSocket.getInputStream(), pSocket.getOutputStream());
                        new ObdRawCommand("ATD 1").run(pSocket.getInputStream(), pSocket.getOutputStream());
                        DriveCleanObdCommand rpmCommand = new DriveCleanObdCommand(Arrays.asList(2, 1, 12));
                        rpmCommand.protocol = driveCleanProtocol;

                        rpmCommand.run(pSocket.getInputStream(), pSocket.getOutputStream());


                        // 11-bit replies carry the two bytes at characters 9 to 12, 29-bit ones at
                        // 14 to 17.
                        if(driveCleanProtocol == 6) {
                            a = (Integer.valueOf(rpmCommand.getResult().substring(9, 11), 16) * 256);
                            b = Integer.valueOf(rpmCommand.getResult().substring(11, 13), 16);
                        } else { // 2 more bytes for 29bit address
                            a = (Integer.valueOf(rpmCommand.getResult().substring(14, 16), 16) * 256);
                            b = Integer.valueOf(rpmCommand.getResult().substring(16, 18), 16);
                        }
                    }

                    float engineRPM = (float)(a + b) / 4;

                    if(engineRPM == 0) {
                        Log.e("Warning", "Engine Off");
                    } else {
                        Log.d("Engine RPM", engineRPM + " - OK");
                    }
                } else {
                    // Errors from every tried protocol are kept only when none works.
                    mDriveCleanError.addAll(protocolErrors);
                    mDriveCleanError.add("Failed to determine protocol.");
                }

            } catch (Exception e){
                Log.e("DriveClean", "Initialization Failed.");
                e.printStackTrace();
                mDriveCleanError.add("Initialization Failed.");
                mDriveCleanError.add(e.toString());
                String message = e.getMessage();
                // A lost connection here starts the reconnect through sendErrorMessage.
                if (message != null && (message.toLowerCase().contains("socket closed") || message.toLowerCase().contains("broken pipe"))) {
                    sendErrorMessage(DRIVE_CLEAN, message);
                }
            }

            return protocolDetected;
        }

        private DriveCleanData doDriveCleanProcess(BluetoothSocket socket, int protocol) throws IOException, InterruptedException {

            // Stays empty unless the server reaches P_SHOWDCDATA with complete data.
            DriveCleanData driveCleanData = new DriveCleanData();

            // Ask the server for the first step of the drive clean process.
            DriveCleanProcessResponse driveCleanProcessResponse = mApiService.getDriveCleanProcess(mVin, mCountryCode).execute().body();

            // Variable initialization
            Integer m6PidVal = 0;
            // Decided on the first PCM step, 'PHYSICAL' or 'FUNCTIONAL', and kept for later steps.
            // m6PidVal stays 0 and is the PID recorded for every placeholder answer.
            String addressing = "";
            int driveCleanProcessDone = 0;
            // Set by a cut-off reply starting '4904' and kept across steps; P_SHOWDCDATA then
            // warns and keeps no data.
            int insufficientData = 0;
            // Characters per reply frame; set by P_GETDCINFO and changed per request while
            // parsing.
            int dataLength = 0;
            // Identifier of the answering module chosen in P_GETDCINFO; P_GETPCMDATA keeps only
            // frames carrying it.
            String moduleIdentifierStr = "";
            String rawData;

            while(driveCleanProcessDone == 0 && !isCancelled()) {

                List<String> allResults = new ArrayList<>();
                List<Integer> PIDs = new ArrayList<>();

                // process_type of the current response selects the step; unknown types fall to
                // default and are just posted back.
                switch (driveCleanProcessResponse.driveCleanData.process_type) {

                    case "P_GETDCINFO" :

                        // Populate the data object
                        driveCleanProcessResponse.driveCleanData.email = mEmail;
                        driveCleanProcessResponse.driveCleanData.protocol = protocol;
                        // No vehicle info available yet, so leave these empty
                        driveCleanProcessResponse.driveCleanData.TEST_VIN = "";
                        driveCleanProcessResponse.driveCleanData.VEH_PLATE = "";
                        driveCleanProcessResponse.driveCleanData.VEH_GVWR = "";
                        // Dongle date and time are left empty
                        driveCleanProcessResponse.driveCleanData.DONGLE_DATE = "";
                        driveCleanProcessResponse.driveCleanData.DONGLE_TIME = "";
                        // Use the client's organization key when one is set, otherwise the user's
                        if (mClientOrganizationKey != null) {
                            driveCleanProcessResponse.driveCleanData.organizationKey = mClientOrganizationKey;
                        } else {
                            driveCleanProcessResponse.driveCleanData.organizationKey = mUserOrganizationKey;
                        }

                        // Populate some dongle info
                        try {
                            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                            driveCleanProcessResponse.driveCleanData.versionName = pInfo.versionName;
                            driveCleanProcessResponse.driveCleanData.versionCode = pInfo.versionCode;
                            ObdRawCommand rawCommand = new ObdRawCommand("STI");
                            rawCommand.run(socket.getInputStream(), socket.getOutputStream());
                            driveCleanProcessResponse.driveCleanData.firmware = rawCommand.getResult();
                            rawCommand = new ObdRawCommand("STSN");
                            rawCommand.run(socket.getInputStream(), socket.getOutputStream());
                            driveCleanProcessResponse.driveCleanData.serialNumber = rawCommand.getResult();
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        } catch (MisunderstoodCommandException ex) {
                            Log.d(TAG, "Dongle is not from OBDLink");
                        }

                        // This request is used for finding the module identifiers
                        List<Integer> vinModePIDs;

                        // CAN protocols (6 and up) use a longer request and need ATD 1 first
                        if (protocol < 6) {
                            vinModePIDs = Arrays.asList(0x01, 0x00);
                        } else {
                            vinModePIDs = Arrays.asList(0x02, 0x01, 0x00);
                            ObdRawCommand rawCommand = new ObdRawCommand("ATD 1");
                            rawCommand.run(socket.getInputStream(), socket.getOutputStream());
                        }

                        DriveCleanObdCommand driveCleanObdCommand = new DriveCleanObdCommand(vinModePIDs);
                        driveCleanObdCommand.protocol = protocol;
                        driveCleanObdCommand.run(socket.getInputStream(), socket.getOutputStream());
                        rawData = driveCleanObdCommand.getResult();

                        Log.d("rawData", rawData);

                        int offset;
                        int prefixLength;

                        // Frame layout per protocol: below 6 each frame is 20 characters with a
                        // 2-character identifier at 4; 11-bit CAN 19 characters with a 3-character
                        // identifier at 0; 29-bit 24 characters with a 2-character identifier at
                        // 6.
                        if (protocol < 6) {
                            dataLength = 20;
                            offset = 4;
                            prefixLength = 2;
                        } else if (protocol == 6) {
                            dataLength = 19;
                            offset = 0;
                            prefixLength = 3;
                        } else {
                            dataLength = 24;
                            offset = 6;
                            prefixLength = 2;
                        }

                        Set<String> setOfModuleIDs = new HashSet<>();

                        // Get the modules identifiers
                        for(int i = 0; i < rawData.length(); i++) {
                            // Takes the identifier at the same place in each frame, for example
                            // for protocol 6 at characters 0, 19, 38 and so on.
                            if (i % dataLength == offset) {
                                setOfModuleIDs.add(rawData.substring(i, i + prefixLength));
                            }
                        }

                        // The smallest identifier in string order wins, for example '7E8' before
                        // '7E9'. An empty reply leaves the set empty and Collections.min throws,
                        // ending the process through the task's catch.
                        moduleIdentifierStr = Collections.min(setOfModuleIDs);
                        boolean moduleIdentifierIsClean = true;

                        for (int i = 0; i < moduleIdentifierStr.length(); i++) {
                            if (!Character.isLetterOrDigit(moduleIdentifierStr.charAt(i))) {
                                Log.e("Warning","Module ID Contains Invalid Characters");
                                moduleIdentifierIsClean = false;
                            }
                        }

                        // Protocol 6 drops the first character, so '7E8' gives '$E8'; other
                        // protocols keep it, so '10' gives '$10'. An identifier with other
                        // characters leaves PCM unset.
                        if (moduleIdentifierIsClean) {
                            if (protocol == 6) {
                                driveCleanProcessResponse.driveCleanData.PCM = "$" + moduleIdentifierStr.substring(1);
                            } else {
                                driveCleanProcessResponse.driveCleanData.PCM = "$" + moduleIdentifierStr;
                            }
                        }

                        // Get the dongle id to uniquely identify every dongle.
                        try {
                            // An adapter that does not know AT@2 is recorded as NOTAVAILABLE.
                            ObdRawCommand rawCommand = new ObdRawCommand("AT@2");
                            rawCommand.run(socket.getInputStream(), socket.getOutputStream());
                            driveCleanProcessResponse.driveCleanData.DONGLE_ID = rawCommand.getResult();
                        } catch (MisunderstoodCommandException e) {
                            Log.d("Dongle ID", "Not Set");
                            driveCleanProcessResponse.driveCleanData.DONGLE_ID = "NOTAVAILABLE";
                        }

                        break;

                    case "P_GETBCDATA":
                    case "P_GETPCMDATA" :

                        List<List<Integer>> requests = driveCleanProcessResponse.driveCleanData.requests;

                        Log.d("Process", driveCleanProcessResponse.driveCleanData.process_type);

                        ObdRawCommand rawCommand;
                        String msgHeader = "";

                        // Broadcast headers are used for P_GETBCDATA and for PCM steps once
                        // functional addressing has been chosen.
                        if ((driveCleanProcessResponse.driveCleanData.process_type.equals("P_GETBCDATA"))  || (addressing.equals("FUNCTIONAL"))) {
                            // Set the header for broadcast mode
                            switch (protocol) {
                                case 1:
                                    msgHeader = "ATSH 61 6A F1";
                                    break;
                                case 2:
                                case 3:
                                    msgHeader = "ATSH 68 6A F1";
                                    break;
                                case 4:
                                case 5:
                                    msgHeader = "ATSH C1 33 F1";
                                    break;
                                case 6:
                                    msgHeader = "ATSH 7DF";
                                    break;
                                case 7:
                                    // 29-bit headers set the priority byte 18 first, then the
                                    // other three bytes.
                                    rawCommand = new ObdRawCommand("ATCP 18");
                                    rawCommand.run(socket.getInputStream(), socket.getOutputStream());
                                    msgHeader = "ATSH DB33F1";
                                    break;
                            }
                            rawCommand = new ObdRawCommand(msgHeader);
                            rawCommand.run(socket.getInputStream(), socket.getOutputStream());
                        } else {
                            // Set the header for ECU specific addressing mode
                            switch (protocol) {
                                case 1:
                                    msgHeader = "ATSH 64 " + moduleIdentifierStr + " F1";
                                    break;
                                case 2:
                                case 3:
                                    msgHeader = "ATSH 6C " + moduleIdentifierStr + " F1";
                                    break;
                                case 4:
                                case 5:
                                    msgHeader = "ATSH 81 " + moduleIdentifierStr + " F1";
                                    break;
                                case 6:
                                    // The header is the identifier read as hex minus 8, for
                                    // example '7E8' gives 0x7E0 and 'ATSH 7e0'.
                                    msgHeader = "ATSH " + Integer.toHexString(Integer.valueOf(moduleIdentifierStr, 16).intValue() - 0x08);
                                    break;
                                case 7:
                                    rawCommand = new ObdRawCommand("ATCP 18");
                                    rawCommand.run(socket.getInputStream(), socket.getOutputStream());
                                    msgHeader = "ATSH DA" + moduleIdentifierStr + "F1";
                                    break;
                            }

                            rawCommand = new ObdRawCommand(msgHeader);
                            rawCommand.run(socket.getInputStream(), socket.getOutputStream());

                            // Send a Mode 1 PID 00 request to the ECU specific address and check for response
                            // to verify addressing mode.
                            if (addressing.isEmpty()) {
                                try {
                                    String canMode;
                                    if (protocol < 6) {
                                        vinModePIDs = Arrays.asList(0x01, 0x00);
                                        canMode = ".*" + moduleIdentifierStr + "7F.*";
                                    } else {
                                        vinModePIDs = Arrays.asList(0x02, 0x01, 0x00);
                                        canMode = ".*" + moduleIdentifierStr + "..7F.*";
                                    }

                                    driveCleanObdCommand = new DriveCleanObdCommand(vinModePIDs);
                                    driveCleanObdCommand.protocol = protocol;
                                    driveCleanObdCommand.run(socket.getInputStream(), socket.getOutputStream());

                                    // PHYSICAL when a non-empty reply does not show the module's
                                    // identifier followed by 7F where the pattern expects it; an
                                    // empty reply, a match or an exception selects FUNCTIONAL and
                                    // sends the broadcast header instead.
                                    if (!driveCleanObdCommand.getResult().matches(canMode) && (driveCleanObdCommand.getResult().length() != 0)) {

                                        addressing = "PHYSICAL";
                                        Log.d("Addressing", "Physical");

                                    } else {

                                        Log.d("Addressing", "Functional");
                                        addressing = "FUNCTIONAL";

                                    }
                                } catch (Exception e) {

                                    Log.d("Addressing", "Functional");
                                    addressing = "FUNCTIONAL";

                                }

                                if (addressing.equals("FUNCTIONAL")) {
                                    // Set the header for broadcast mode
                                    switch (protocol) {
                                        case 1:
                                            msgHeader = "ATSH 61 6A F1";
                                            break;
                                        case 2:
                                        case 3:
                                            msgHeader = "ATSH 68 6A F1";
                                            break;
                                        case 4:
                                        case 5:
                                            msgHeader = "ATSH C1 33 F1";
                                            break;
                                        case 6:
                                            msgHeader = "ATSH 7DF";
                                            break;
                                        case 7:
                                            rawCommand = new ObdRawCommand("ATCP 18");
                                            rawCommand.run(socket.getInputStream(), socket.getOutputStream());
                                            msgHeader = "ATSH DB33F1";
                                            break;
                                    }
                                    rawCommand = new ObdRawCommand(msgHeader);
                                    rawCommand.run(socket.getInputStream(), socket.getOutputStream());
                                }

                            }
                        }

                        int progressOffset = 0;

                        // BC steps set the total from totalNumberOfRequests; PCM steps continue
                        // from where BC stopped, for example 30 in total with 10 PCM requests
                        // gives an offset of 20, steps 20-29 and a final 30.
                        if (driveCleanProcessResponse.driveCleanData.process_type.equals("P_GETBCDATA")) {
                            // Report how many requests are going to be sent.
                            sendMaxSteps(DRIVE_CLEAN, driveCleanProcessResponse.driveCleanData.totalNumberOfRequests);
                        } else if (driveCleanProcessResponse.driveCleanData.process_type.equals("P_GETPCMDATA")){
                            progressOffset = driveCleanProcessResponse.driveCleanData.totalNumberOfRequests - requests.size();
                        }

                        int timesSent = 0;
                        int pidVal = 0;
                        int k = 0;

                        while (true) {

                            // requests grows when several modules answer one request, so the bound
                            // is checked again on every pass.
                            if (k >= requests.size()) {
                                break;
                            }

                            DriveCleanObdCommand command = new DriveCleanObdCommand(requests.get(k));

                            List<String> results = new ArrayList<>();
                            Set<String> pidsUsed = new HashSet<>();
                            boolean retry = false;

                            // Report which request we're on.
                            sendProgressSteps(DRIVE_CLEAN, k + progressOffset);

                            try {
                                command.protocol = protocol;
                                command.run(socket.getInputStream(), socket.getOutputStream());

                                rawData = command.getResult();

                                Log.d("rawData", rawData);

                                // An empty reply gets the placeholder and PID 0.
                                if (rawData.length() == 0) {
                                    allResults.add("0x7F 0xFF 0xFF");
                                    PIDs.add(m6PidVal);

                                } else {

                                    // Below protocol 6 the frame length depends on mode and PID. A
                                    // request with no PID byte keeps pidVal from the previous
                                    // request, and a PID missing from this table keeps the current
                                    // dataLength.
                                    if (protocol < 6) {
                                        offset = 4;
                                        // The PID value is kept from the previous request when this one has none
                                        if (requests.get(k).size() > 1) {
                                            pidVal = requests.get(k).get(1);
                                        }
                                        if (requests.get(k).get(0) == 0x01 || requests.get(k).get(0) == 0x02) {
                                            // Look up the response size if showing Mode 01 or Mode 02 Data
                                            if (pidVal == 0 || pidVal == 1) {
                                                dataLength = 20;
                                            } else if (pidVal == 2 || pidVal == 12) {
                                                dataLength = 16;
                                            } else if (pidVal == 13 || pidVal == 17 || pidVal == 28 || pidVal == 81) {
                                                dataLength = 14;
                                            } else if (pidVal == 96 || pidVal == 128 || pidVal == 160) {
                                                dataLength = 20;
                                            } else if (pidVal == 48) {
                                                dataLength = 14;
                                            } else if (pidVal == 49) {
                                                dataLength = 16;
                                            } else if (pidVal == 64 || pidVal == 65) {
                                                dataLength = 20;
                                            } else if (pidVal == 77 || pidVal == 78) {
                                                dataLength = 16;
                                            } else if(pidVal == 31 || pidVal == 33) {
                                                dataLength = 16;
                                            } else if (pidVal == 32) {
                                                dataLength = 20;
                                            }
                                        // Look up the response size if showing Mode 09 Data
                                        } else if (requests.get(k).get(0) == 0x09) {
                                            if (pidVal == 2 || pidVal == 4 || pidVal == 6) {
                                                dataLength = 22;
                                            } else if (pidVal == 3 || pidVal == 5) {
                                                dataLength = 14;
                                            }
                                        // Look up the response size for DTCs
                                        } else if (requests.get(k).get(0) == 0x03 || requests.get(k).get(0) == 0x07) {
                                            dataLength = 22;
                                        }
                                        // Mode 02 frames are 2 characters longer than mode 01 ones
                                        // for the same PID.
                                        if (requests.get(k).get(0) == 0x02) {
                                            dataLength = dataLength + 2;
                                        }

                                    } else if (protocol == 6) {

                                        dataLength = 19;
                                        offset = 0;

                                    } else {

                                        dataLength = 24;
                                        offset = 6;
                                    }

                                    if (command.bufferFull) {
                                        // A full buffer can leave a partial last frame; cutting to
                                        // whole frames keeps the parse aligned, for example 50
                                        // characters at 19 per frame keeps 38.
                                        rawData = rawData.substring(0, (rawData.length()/dataLength) * dataLength);
                                    }
                                    // Identifier and trailing lengths per protocol; the trailing
                                    // part is dropped from each frame, so a 20-character frame
                                    // below protocol 6 keeps 14.
                                    prefixLength = (protocol < 6) ? 2 : (protocol == 6) ? 3 : 2;
                                    int suffixLength = (protocol < 6) ? 6 : (protocol == 6) ? 0 : 6;

                                    // Frames are grouped by identifier, so a module's multi-frame
                                    // answer becomes one string in results.
                                    for (int i = 0; i < rawData.length(); i++) {
                                        if (i % dataLength == offset) {
                                            String PIDused = rawData.substring(i, i + prefixLength);
                                            String currentResult = rawData.substring(i, i + dataLength - suffixLength);

                                            if (driveCleanProcessResponse.driveCleanData.process_type.equals("P_GETPCMDATA")
                                                    && !PIDused.equals(moduleIdentifierStr)) {
                                                continue;
                                            }

                                            // Frames with an already seen identifier are appended to its result
                                            if (pidsUsed.add(PIDused)) {
                                                results.add(currentResult);
                                            } else {
                                                // Appends to the entry whose identifier matches,
                                                // compared without regard to case.
                                                for (int n = 0; n < results.size(); n++) {
                                                    if (results.get(n).substring(0, prefixLength).equalsIgnoreCase(PIDused)) {
                                                        results.set(n, results.get(n) + currentResult);
                                                    }
                                                }
                                            }
                                        }

                                    }

                                    // A PCM request that only other modules answered gets the
                                    // placeholder too, so every request still has one entry.
                                    if (results.isEmpty()) {
                                        allResults.add("0x7F 0xFF 0xFF");
                                        PIDs.add(m6PidVal);
                                    }

                                    int responseSize = 0;
                                    int subtractor = 0;

                                    // responseSize is the part of a frame that was kept. In a
                                    // multi-frame answer each segment of that length loses its
                                    // first subtractor + 1 characters: 5 for 11-bit CAN and 4 for
                                    // 29-bit, while below protocol 6 the first 2 go.
                                    if (protocol < 6) {
                                        responseSize = dataLength - 6;
                                        subtractor = 1;
                                    } else if (protocol == 6) {
                                        responseSize = dataLength - 0;
                                        subtractor = 4;
                                    } else {
                                        responseSize = dataLength - 6;
                                        subtractor = 3;
                                    }

                                    // The reduced length is the default for the next request
                                    dataLength = responseSize;

                                    // Remember the request index and the PID count so a failed
                                    // parse can retry it
                                    int tempK = k;
                                    int tempPIDs = PIDs.size();

                                    try {

                                        for (int i = 0; i < results.size(); i++) {
                                            // The identifier read as hex is this answer's PID
                                            // entry, for example '7E8' gives 2024.
                                            PIDs.add(Integer.parseInt(results.get(i).substring(0, prefixLength), 16));

                                            String msg;

                                            // Longer than one kept frame means a multi-frame
                                            // answer to strip and join.
                                            if (results.get(i).length() > responseSize) {
                                                if (protocol < 6) {
                                                    int positionOfByteThatWeNeed = 1;
                                                    StringBuilder strippedDownResultSB = new StringBuilder();
                                                    for (int n = 0; n < results.get(i).length(); n++) {
                                                        if (n % responseSize > 1) {
                                                            if (n % responseSize > positionOfByteThatWeNeed) {
                                                                strippedDownResultSB.append(results.get(i).charAt(n));
                                                            }
                                                        }
                                                    }

                                                    msg = strippedDownResultSB.toString();
                                                } else {
                                                    StringBuilder strippedDownResultSB = new StringBuilder();
                                                    for (int n = 0; n < results.get(i).length(); n++) {
                                                        if (n % responseSize > subtractor) {
                                                            strippedDownResultSB.append(results.get(i).charAt(n));
                                                        }
                                                    }

                                                    if (!command.bufferFull) {
                                                        // The three characters after the one following the
                                                        // identifier give the byte count, for example '014'
                                                        // is 20 bytes, and msg keeps that many bytes, 40
                                                        // characters, after the first two of the joined
                                                        // data; with a full buffer everything after those
                                                        // two is kept.
                                                        int packageSize = Integer.valueOf(results.get(i).substring(prefixLength + 1, prefixLength + 4), 16);
                                                        msg = strippedDownResultSB.toString().substring(2, 2 + (packageSize * 2));
                                                    } else {
                                                        msg = strippedDownResultSB.toString().substring(2, strippedDownResultSB.length());
                                                    }

                                                }

                                            } else {
                                                // Single frame: below protocol 6 the first two
                                                // characters go; CAN reads a one-byte length after
                                                // the identifier and keeps that many bytes, so
                                                // length '06' keeps 12 characters.
                                                if (protocol < 6) {
                                                    msg = results.get(i).substring(2);
                                                } else {
                                                    msg = results.get(i).substring(prefixLength + 2, prefixLength + 2 + (Integer.valueOf(results.get(i).substring(prefixLength, prefixLength + 2), 16)) * 2);
                                                }
                                            }

                                            // A short 4904 response from a full buffer means data was cut off.
                                            if (msg.substring(0, 4).equals("4904")) {
                                                // Below protocol 6 fewer than 56 characters, on CAN
                                                // fewer than 38, counts as cut off.
                                                if ((command.bufferFull) && (protocol < 6) && msg.length() < 56) {
                                                    insufficientData = 1;
                                                    Log.e("Warning", "Insufficient Data");
                                                } else if ((command.bufferFull) && (protocol > 5) && msg.length() < 38) {
                                                    insufficientData = 1;
                                                    Log.e("Warning", "Insufficient Data");
                                                }
                                            }

                                            if (insufficientData == 0) {
                                                StringBuilder sb = new StringBuilder();
                                                int u = 0;
                                                // Hex pairs become '0x..' tokens, for example
                                                // '4100BE' gives '0x41 0x00 0xBE'.
                                                for (int j = 2; j <= msg.length(); j = j + 2) {
                                                    sb.append(" 0x").append(msg.substring(u, j));
                                                    u = j;
                                                }
                                                results.set(i, sb.toString().trim());
                                            } else {
                                                results.set(i, "0x7F 0xFF 0xFF");
                                            }
                                        }

                                        // make sure allResults is the same size as requests
                                        // we need the same number of index
                                        // if we do not have a result for every request, we will
                                        // have to add more results
                                        for (int i = 0; i < results.size(); i++) {

                                            // add the result
                                            allResults.add(results.get(i));

                                            // after the first result we need to also add a new request
                                            // that is based on this result
                                            if (i > 0) {
                                                // add a new request that matches the current request
                                                requests.add(tempK, requests.get(k));
                                                // k moves past the inserted copy so the request is
                                                // not parsed twice; for example two answers to the
                                                // request at index 3 insert a copy at 3, move the
                                                // original to 4, and k reaches 5 after the k++
                                                // below. The list belongs to the response object, so
                                                // the copies are also in the response posted back.
                                                k++;
                                            }

                                        }
                                        timesSent = 0;

                                    } catch (StringIndexOutOfBoundsException e) {

                                        // Retry the same request up to two more times, without
                                        // the PIDs this failed parse added.
                                        k = tempK;
                                        PIDs.subList(tempPIDs, PIDs.size()).clear();

                                        // The retry sends the request again and rebuilds results
                                        // from the new reply; after the third failed parse the
                                        // request gets the placeholder and PID 0.
                                        if (timesSent < 2) {
                                            timesSent++;
                                            retry = true;
                                        } else {
                                            timesSent = 0;
                                            allResults.add("0x7F 0xFF 0xFF");
                                            PIDs.add(m6PidVal);
                                        }
                                    }
                                }
                            } catch (NoDataException e) {
                                allResults.add("0x7F 0xFF 0xFF");
                                PIDs.add(m6PidVal);
                            }

                            if (!retry) {
                                k++;
                            }
                        }

                        if (driveCleanProcessResponse.driveCleanData.process_type.equals("P_GETPCMDATA")){
                            if (driveCleanProcessResponse.driveCleanData.totalNumberOfRequests > 0) {
                                sendProgressSteps(DRIVE_CLEAN, driveCleanProcessResponse.driveCleanData.totalNumberOfRequests);
                            }
                        }

                        // Populate the date and time in UTC
                        DateFormat df = new SimpleDateFormat("yyyyMMdd");
                        df.setTimeZone(TimeZone.getTimeZone("UTC"));
                        driveCleanProcessResponse.driveCleanData.DATE = df.format(Calendar.getInstance().getTime());
                        df = new SimpleDateFormat("HHmmss");
                        df.setTimeZone(TimeZone.getTimeZone("UTC"));
                        driveCleanProcessResponse.driveCleanData.TIME= df.format(Calendar.getInstance().getTime());


                        break;
                    case "P_SHOWDCDATA" :

                        // Once any step flagged cut-off data the shown data is not kept and
                        // driveCleanCompleted stays false.
                        if (insufficientData != 0) {
                            sendErrorMessage(DRIVE_CLEAN, "Information could be inaccurate. Use a dongle with a larger buffer and try again.");
                        } else {
                            driveCleanData = driveCleanProcessResponse.driveCleanData;
                            BluetoothService.this.driveCleanCompleted = true;
                        }

                        break;

                    default:
                        break;
                }

                // Communicate back to the server what is happening.
                driveCleanProcessResponse = mApiService.postDriveCleanProcess(mVin, mCountryCode, new DriveCleanProcessRequest(PIDs, driveCleanProcessResponse, allResults)).execute().body();

                // We are done!
                if (driveCleanProcessResponse.done) {
                    // Every step, including P_GETDCINFO with no answers, is posted back first; a
                    // null body throws on the done check.
                    driveCleanProcessDone = 1;
                }
            }

            // Empty unless P_SHOWDCDATA was reached with complete data.
            return driveCleanData;
        }

        // Order in which the OBD protocols are tried, chosen by the VIN's tenth character or else by the make
        private List<Integer> getProtocolList(String vin, String make) {
            final List<Integer> protocolList;
            final int vinLength = vin.length();
            // A tenth VIN character after '7' in character order, '8', '9' or any letter, puts
            // 11-bit CAN first; otherwise the make picks the order. Every list holds each of the
            // protocols 1 to 7 exactly once.
            if (vinLength > 9 && vin.charAt(9) > '7') {
                protocolList = Arrays.asList(6, 7, 3, 5, 4, 2, 1);
            } else {
                //noinspection ConstantConditions
                switch (make) {
                    // Make strings must match exactly, including case and spacing; any other make
                    // uses the default order, and a null make throws NullPointerException.
                    case "Acura":
                    case "Honda":
                        protocolList = Arrays.asList(3, 7, 6, 5, 4, 2, 1);
                        break;
                    case "Nissan":
                    case "Toyota":
                    case "Mitsubishi":
                    case "Mini":
                    case "Lexus":
                    case "Lotus":
                    case "Scion":
                    case "Infiniti":
                    case "Maserati":
                    case "Ferrari":
                    case "Land Rover":
                    case "Lamborghini":
                        protocolList = Arrays.asList(3, 6, 7, 5, 4, 2, 1);
                        break;
                    case "Holden":
                    case "Hummer":
                    case "Saturn":
                    case "Chevrolet":
                    case "Cadillac":
                    case "GMC":
                    case "Jeep":
                    case "Buick":
                    case "Dodge":
                    case "Isuzu":
                    case "Oldsmobile":
                    case "Pontiac":
                    case "Chrysler":
                        protocolList = Arrays.asList(2, 6, 5, 3, 4, 7, 1);
                        break;
                    case "BMW":
                    case "Kia":
                    case "Saab":
                    case "Volkswagen":
                    case "Porsche":
                        protocolList = Arrays.asList(5, 3, 6, 4, 7, 2, 1);
                        break;
                    case "Mercury":
                    case "Ford":
                    case "Mazda":
                    case "Lincoln":
                        protocolList = Arrays.asList(1, 6, 3, 5, 4, 7, 2);
                        break;
                    case "Subaru":
                    case "Suzuki":
                    case "Hyundai":
                    case "Audi":
                    case "Mercedes-Benz":
                    case "Bentley":
                        protocolList = Arrays.asList(5, 6, 3, 4, 7, 2, 1);
                        break;
                    case "Jaguar":
                        protocolList = Arrays.asList(3, 1, 6, 5, 4, 7, 2);
                        break;
                    case "Volvo":
                    case "Aston Martin":
                        protocolList = Arrays.asList(6, 7, 3, 5, 4, 2, 1);
                        break;
                    default:
                        protocolList = Arrays.asList(3, 5, 4, 6, 7, 2, 1);
                        break;
                }
            }
            return protocolList;
        }
    }

    /**
     * Reads the enhanced diagnostic data from the dongle.
     * Runs after DriveCleanTask and starts PostScanOperationTask on success.
     */
    private class EnhancedDiagnosticsTask extends AsyncTask<Void, Void, Boolean> {

        private ClearableCookieJar cookieJar =
                new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(mContext.getApplicationContext()));

        @Override
        protected Boolean doInBackground(Void[] pParams) {
            BluetoothSocket socket = btSocket;
            synchronized (this) {
                // Cancel and D2M both return true, but only the D2M case reaches onPostExecute and
                // goes on to the post-scan step.
                if (isCancelled()) return true;

                if (mIsD2M) return true;

                // The enable flag is read right after this request, without waiting for the
                // receiver when the request is posted to the main thread.
                checkEnhancedDiagnosticsEnable();
                // Support is stored even when the exchange does not run, so the post-scan payloads
                // report it.
                BluetoothService.this.enhancedDiagnosticsSupported = this.getEnhancedDiagnosticsSupport();

                if (BluetoothService.this.enhancedDiagnosticsEnabled && BluetoothService.this.enhancedDiagnosticsSupported && !isCancelled()) {
                    try {
                        sendProgressUpdate(ENHANCED_DIAGNOSTICS, mContext.getString(R.string.running_enhanced_diagnostics));
                        setProgressPercentageVisibility(false);

                        resetDongle(socket);

                        mEnhancedDiagnosticsData = doEnhancedDiagnosticProcess(socket);
                        setProgressPercentageVisibility(false);
                    } catch(Exception e) {
                        mEnhancedDiagnosticsError.add(e.toString());
                        // Only a lost connection stops the chain; other errors keep the previous
                        // data object and go on to the post-scan step.
                        if(shouldAbortProcess(ENHANCED_DIAGNOSTICS, e)) return false;
                    }
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean pResult) {
            if (pResult) {
                postScanOperationTask = new PostScanOperationTask();
                postScanOperationTask.execute();
            } else {
                sendTaskCompleteStatus(ENHANCED_DIAGNOSTICS, false);
            }
        }

        @Override
        protected void onCancelled() {
            sendTaskCancelCompletion();
        }

        private boolean getEnhancedDiagnosticsSupport() {
            boolean supported = false;

            try {
                // A null body or any exception means unsupported.
                DiagnosticSupportResponse supportResponse = mApiService.getDiagnosticsSupport(mVin, mCountryCode).execute().body();
                if (supportResponse != null) {
                    supported = supportResponse.supported;
                }
            } catch (Exception e) {
                Log.e(TAG, "Enhanced Diagnostics Initialization Failed");
                e.printStackTrace();
            }

            return supported;
        }

        private EnhancedDiagnosticsData doEnhancedDiagnosticProcess(BluetoothSocket pSocket) throws IOException, InterruptedException{

            EnhancedDiagnosticsData finalData = new EnhancedDiagnosticsData();

            // Auto formatting is turned on before the first step.
            ObdRawCommand engageCAF = new ObdRawCommand("ATCAF 1");
            engageCAF.run(pSocket.getInputStream(), pSocket.getOutputStream());

            DiagnosticProcessResponse processResponse = mApiService.getDiagnosticsProcess(mVin, mCountryCode).execute().body();

            // A null first response counts as done, so the empty default data is returned.
            boolean processDone = processResponse == null || processResponse.done;
            // protocol remembers the adapter's current protocol across steps so it is switched
            // only when a command needs another one; currentStep is not reset per step, so step
            // numbers keep rising across several request steps.
            int protocol = 0, currentStep = 0;
            while(!processDone && !isCancelled()) {
                // Parallel lists: every request sent adds one entry to each, so index i describes
                // the same request in all of them when they are posted back.
                List<Integer> requestIds = new ArrayList<>();
                List<Integer> responseIds = new ArrayList<>();
                List<List<Integer>> requests = new ArrayList<>();
                List<String> responses = new ArrayList<>();
                List<String> dataTypes = new ArrayList<>();
                List<Integer> requestTypes = new ArrayList<>();

                // process_type tells us what to do next
                String processType = processResponse.enhancedDiagnosticsData.process_type;
                switch(processType) {
                    case "P_GETEMAIL":
                        processResponse.enhancedDiagnosticsData.email = mEmail;

                        if (BluetoothService.this.mClientOrganizationKey != null) {
                            processResponse.enhancedDiagnosticsData.organizationKey = BluetoothService.this.mClientOrganizationKey;
                        } else {
                            processResponse.enhancedDiagnosticsData.organizationKey = BluetoothService.this.mUserOrganizationKey;
                        }

                        try {
                            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                            processResponse.enhancedDiagnosticsData.versionName = packageInfo.versionName;
                            processResponse.enhancedDiagnosticsData.versionCode = packageInfo.versionCode;


                            ObdRawCommand firmwareVersionCommand = new ObdRawCommand("STI");
                            firmwareVersionCommand.run(pSocket.getInputStream(), pSocket.getOutputStream());
                            processResponse.enhancedDiagnosticsData.firmware = firmwareVersionCommand.getResult();

                            ObdRawCommand serialNumberCommand = new ObdRawCommand("STSN");
                            serialNumberCommand.run(pSocket.getInputStream(), pSocket.getOutputStream());
                            processResponse.enhancedDiagnosticsData.serialNumber= serialNumberCommand.getResult();
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        } catch (MisunderstoodCommandException e) {
                            Log.d(TAG, "Dongle is not from OBDLink");
                        }

                        break;
                    case "P_GETDTCDATA":
                    case "P_GET_ODOMETER":
                    case "P_GET_FREEZE_FRAME":
                        if(processType.equals("P_GET_ODOMETER"))
                            sendProgressUpdate(ENHANCED_DIAGNOSTICS, mContext.getString(R.string.checking_odometer_values));
                        else if(processType.equals("P_GET_FREEZE_FRAME"))
                            sendProgressUpdate(ENHANCED_DIAGNOSTICS, mContext.getString(R.string.reading_freeze_frame_data));

                        sendMaxSteps(ENHANCED_DIAGNOSTICS, processResponse.enhancedDiagnosticsData.number_of_requests);
                        for(Command command : processResponse.enhancedDiagnosticsData.commands) {
                            // send the protocol, if it is different from the current one
                            if(command.protocol != protocol) {
                                // swap protocol
                                if (command.protocol < 8) { //standard protocols
                                    // Standard protocols are sent without a space, for example
                                    // 'ATSP6'; 8 and above use STP, for example 'STP63', and
                                    // single-wire CAN also gets auto formatting and STCSWM 2.
                                    new ObdRawCommand("ATSP" + command.protocol).run(pSocket.getInputStream(), pSocket.getOutputStream());
                                } else { //non-standard protocol
                                    new ObdRawCommand("STP" + command.protocol).run(pSocket.getInputStream(), pSocket.getOutputStream());

                                    //custom filters
                                    if (command.protocol == 63) {
                                        new ObdRawCommand("ATCAF 1").run(pSocket.getInputStream(), pSocket.getOutputStream());
                                        new ObdRawCommand("STCSWM 2").run(pSocket.getInputStream(), pSocket.getOutputStream());
                                    }
                                }
                                protocol = command.protocol;
                            }

                            switch(command.protocol) {
                                // 11-bit headers and filters are written as three upper-case hex
                                // digits, for example 0x7E0 as '7E0'.
                                case 6: // CAN 11 bit 500kb/s
                                    // send headers
                                    new ObdRawCommand("ATSH " + String.format("%03X", command.requestID)).run(pSocket.getInputStream(), pSocket.getOutputStream());
                                    new ObdRawCommand("ATCRA " + String.format("%03X", command.responseID)).run(pSocket.getInputStream(), pSocket.getOutputStream());

                                    // flow control
                                    if (command.extendedAddress != null) {
                                        // An extended address gets flow control data with the
                                        // address in front; otherwise manual flow control is set
                                        // only when the response ID is not the request ID plus 8.
                                        new ObdRawCommand("ATCEA " + String.format("%02X", command.extendedAddress)).run(pSocket.getInputStream(), pSocket.getOutputStream());
                                        new ObdRawCommand("ATFCSD " + String.format("%02X", command.extendedAddress) + " 30 00 F9").run(pSocket.getInputStream(), pSocket.getOutputStream());
                                        new ObdRawCommand("ATFCSH " + String.format("%03X", command.requestID)).run(pSocket.getInputStream(), pSocket.getOutputStream());
                                        new ObdRawCommand("ATFCSM 1").run(pSocket.getInputStream(), pSocket.getOutputStream());
                                    } else if ((command.responseID - command.requestID) != 8) { // response ID not request ID + 8: set up flow control manually
                                        new ObdRawCommand("ATFCSD 30").run(pSocket.getInputStream(), pSocket.getOutputStream());
                                        new ObdRawCommand("ATFCSH " + String.format("%03X", command.requestID)).run(pSocket.getInputStream(), pSocket.getOutputStream());
                                        new ObdRawCommand("ATFCSM 1").run(pSocket.getInputStream(), pSocket.getOutputStream());
                                    }
                                    break;
                                case 7: // CAN 29 bit 500kb/s
                                    new ObdRawCommand("ATCP " + Integer.toHexString(command.requestID).substring(0, 2)).run(pSocket.getInputStream(), pSocket.getOutputStream());
                                    new ObdRawCommand("ATSH " + Integer.toHexString(command.requestID).substring(2)).run(pSocket.getInputStream(), pSocket.getOutputStream());
                                    new ObdRawCommand("ATCRA " + Integer.toHexString(command.responseID)).run(pSocket.getInputStream(), pSocket.getOutputStream());
                                    break;

                                // Single-wire CAN passes the response ID twice to STFPA.
                                case 63:
                                    new ObdRawCommand("ATSH " + String.format("%03X", command.requestID)).run(pSocket.getInputStream(), pSocket.getOutputStream());
                                    new ObdRawCommand("STFPA " + String.format("%03X", command.responseID) + "," + String.format("%03X", command.responseID)).run(pSocket.getInputStream(), pSocket.getOutputStream());
                                    break;
                            }



                            for (List<Integer> request : command.requests) {
                                DiagnosticObdCommand diagnosticObdCommand = new DiagnosticObdCommand(request);
                                diagnosticObdCommand.currentProtocol = protocol;

                                requestIds.add(command.requestID);
                                responseIds.add(command.responseID);
                                dataTypes.add(command.dataType);
                                requestTypes.add(command.requestType);
                                requests.add(request);
                                sendProgressSteps(ENHANCED_DIAGNOSTICS, currentStep++);

                                try {
                                    diagnosticObdCommand.run(pSocket.getInputStream(), pSocket.getOutputStream());
                                    responses.add(diagnosticObdCommand.getFormattedResult());
                                } catch (Exception e) {
                                    // A failed request still gets an entry, keeping the lists the
                                    // same length.
                                    responses.add("0x7F 0xFF 0xFF");
                                    Log.e("Diagnostics", "0x7F 0xFF 0xFF Added");
                                }
                            }
                        }

                        // The bar ends at number_of_requests.
                        if (processResponse.enhancedDiagnosticsData.number_of_requests > 0) sendProgressSteps(ENHANCED_DIAGNOSTICS, processResponse.enhancedDiagnosticsData.number_of_requests);
                        break;
                    case "P_SHOWDTCDATA":
                        // The server's data becomes the result and marks the process completed;
                        // the loop still posts back until the server is done.
                        finalData = processResponse.enhancedDiagnosticsData;
                        enhancedDiagnosticsCompleted = true;
                        Log.d("Diagnostics", "Time to Show Data!");
                        break;
                }

                // Every step is posted back, with empty lists for P_GETEMAIL and P_SHOWDTCDATA; a
                // null body here throws on the next line.
                processResponse = mApiService.postDiagnosticsProcess(mVin, mCountryCode, new DiagnosticProcessRequest(processResponse, requestIds, responseIds, requests, responses, dataTypes, requestTypes)).execute().body();
                if (processResponse.done) processDone = true;
            }

            return finalData;
        }
    }

}
