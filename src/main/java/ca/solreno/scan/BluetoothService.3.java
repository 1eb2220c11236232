package ca.solreno.scan;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import ca.solreno.scan.api.ApiService;
import ca.solreno.scan.api.Command;
import ca.solreno.scan.api.DiagnosticProcessRequest;
import ca.solreno.scan.api.DiagnosticProcessResponse;
import ca.solreno.scan.api.DiagnosticSupportResponse;
import ca.solreno.scan.api.DriveCleanData;
import ca.solreno.scan.api.EnhancedDiagnosticsData;
import ca.solreno.scan.obd.DiagnosticObdCommand;
import ca.solreno.scan.obd.DriveCleanObdCommand;
import ca.solreno.scan.obd.commands.protocol.ObdRawCommand;
import ca.solreno.scan.obd.exceptions.MisunderstoodCommandException;

import com.franmontiel.persistentcookiejar.ClearableCookieJar;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the scan as a chain of AsyncTasks: DriveCleanTask (step 8), then EnhancedDiagnosticsTask
 * (step 9), then PostScanOperationTask. Each task reads btSocket and records failures in its own
 * error list.
 */
public class BluetoothService implements IServiceCommand {
    private static String TAG = "BluetoothService";

    private String mEmail;
    private String mUserOrganizationKey;
    private String mClientOrganizationKey;
    private String mVin;
    public boolean enhancedDiagnosticsEnabled;
    private boolean enhancedDiagnosticsSupported, enhancedDiagnosticsCompleted;
    private String mMake;

    private DriveCleanData mDriveCleanData;
    private EnhancedDiagnosticsData mEnhancedDiagnosticsData;
    private List<String> mDriveCleanError;
    private List<String> mEnhancedDiagnosticsError;

    private BluetoothSocket btSocket;
    private EnhancedDiagnosticsTask enhancedDiagnosticsTask;
    private PostScanOperationTask postScanOperationTask;

    private final ApiService mApiService;
    private Context mContext;

    private boolean mIsD2M;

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
                if (isCancelled()) return true;

                // Returning true skips this step, but onPostExecute still starts the next task in
                // the chain.
                if (mIsD2M) return true;

                checkEnhancedDiagnosticsEnable();
                // Any network error or null body counts as unsupported, which skips enhanced
                // diagnostics without adding an error entry.
                BluetoothService.this.enhancedDiagnosticsSupported = this.getEnhancedDiagnosticsSupport();

                if (BluetoothService.this.enhancedDiagnosticsEnabled && BluetoothService.this.enhancedDiagnosticsSupported && !isCancelled()) {
                    try {
                        sendProgressUpdate(9, mContext.getString(R.string.running_enhanced_diagnostics));
                        setProgressPercentageVisibility(false);

                        resetDongle(socket);

                        mEnhancedDiagnosticsData = doEnhancedDiagnosticProcess(socket);
                        setProgressPercentageVisibility(false);
                    } catch(Exception e) {
                        mEnhancedDiagnosticsError.add(e.toString());
                        // Unless shouldAbortProcess says to stop, the error is only recorded and
                        // the chain continues to PostScanOperationTask.
                        if(shouldAbortProcess(9, e)) return false;
                    }
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean pResult) {
            // On success the chain continues to PostScanOperationTask; on failure step 9 is
            // reported as failed and the chain stops.
            if (pResult) {
                postScanOperationTask = new PostScanOperationTask();
                postScanOperationTask.execute();
            } else {
                sendTaskCompleteStatus(9, false);
            }
        }

        @Override
        protected void onCancelled() {
            sendTaskCancelCompletion();
        }

        private boolean getEnhancedDiagnosticsSupport() {
            boolean supported = false;

            try {
                DiagnosticSupportResponse supportResponse = mApiService.getDiagnosticsSupport(mVin).execute().body();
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

            // CAN auto formatting is set explicitly here because DriveCleanTask turns it off on
            // CAN protocols.
            ObdRawCommand engageCAF = new ObdRawCommand("ATCAF 1");
            engageCAF.run(pSocket.getInputStream(), pSocket.getOutputStream());

            DiagnosticProcessResponse processResponse = mApiService.getDiagnosticsProcess(mVin).execute().body();

            // A null first response counts as done, so the task returns an empty
            // EnhancedDiagnosticsData.
            boolean processDone = processResponse == null || processResponse.done;
            int protocol = 0, currentStep = 0;
            while(!processDone && !isCancelled()) {
                // These lists are parallel, with one entry per request sent in this round, and are
                // rebuilt for every server round; rounds that send no requests post them empty.
                List<Integer> requestIds = new ArrayList<>();
                List<Integer> responseIds = new ArrayList<>();
                List<List<Integer>> requests = new ArrayList<>();
                List<String> responses = new ArrayList<>();
                List<String> dataTypes = new ArrayList<>();
                List<String> requestTypes = new ArrayList<>();

                // process_type tells us what to do next
                String processType = processResponse.enhancedDiagnosticsData.process_type;
                // An unrecognised process_type does nothing here, and the round is still posted
                // back to the server.
                switch(processType) {
                    case "P_GETEMAIL":
                        processResponse.enhancedDiagnosticsData.email = mEmail;

                        // The client organization key takes precedence over the user's own key.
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
                        // P_GETDTCDATA keeps the previous status text; only odometer and freeze
                        // frame rounds change it.
                        if(processType.equals("P_GET_ODOMETER"))
                            sendProgressUpdate(9, mContext.getString(R.string.checking_odometer_values));
                        else if(processType.equals("P_GET_FREEZE_FRAME"))
                            sendProgressUpdate(9, mContext.getString(R.string.reading_freeze_frame_data));

                        sendMaxSteps(9, processResponse.enhancedDiagnosticsData.number_of_requests);
                        for(Command command : processResponse.enhancedDiagnosticsData.commands) {
                            // send the protocol, if it is different from the current one
                            if(command.protocol != protocol) {
                                // swap protocol
                                if (command.protocol < 8) { //standard protocols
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
                                case 6: // CAN 11 bit 500kb/s
                                    // send headers
                                    new ObdRawCommand("ATSH " + String.format("%03X", command.requestID)).run(pSocket.getInputStream(), pSocket.getOutputStream());
                                    new ObdRawCommand("ATCRA " + String.format("%03X", command.responseID)).run(pSocket.getInputStream(), pSocket.getOutputStream());

                                    // flow control
                                    if (command.extendedAddress != null) {
                                        // With an extended address, that byte is also put at the
                                        // front of the flow control data, for example 0x40 gives
                                        // "ATCEA 40" and "ATFCSD 40 30 00 F9".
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
                                    // The request ID is printed without padding, and its first two
                                    // hex digits go to ATCP and the rest to ATSH, for example
                                    // 0x18DA10F1 gives ATCP 18 and ATSH da10f1; this needs an
                                    // eight-digit ID.
                                    new ObdRawCommand("ATCP " + Integer.toHexString(command.requestID).substring(0, 2)).run(pSocket.getInputStream(), pSocket.getOutputStream());
                                    new ObdRawCommand("ATSH " + Integer.toHexString(command.requestID).substring(2)).run(pSocket.getInputStream(), pSocket.getOutputStream());
                                    new ObdRawCommand("ATCRA " + Integer.toHexString(command.responseID)).run(pSocket.getInputStream(), pSocket.getOutputStream());
                                    break;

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
                                // currentStep is never reset between rounds, while sendMaxSteps
                                // above is called again with each round's number_of_requests.
                                sendProgressSteps(9, currentStep++);

                                try {
                                    diagnosticObdCommand.run(pSocket.getInputStream(), pSocket.getOutputStream());
                                    responses.add(diagnosticObdCommand.getFormattedResult());
                                } catch (Exception e) {
                                    // A failed request still adds a placeholder response, so
                                    // responses stays the same length as requests and the ID and
                                    // type lists posted with it.
                                    responses.add("0x7F 0xFF 0xFF");
                                    Log.e("Diagnostics", "0x7F 0xFF 0xFF Added");
                                }
                            }
                        }

                        // After the round, progress is set to the full request count.
                        if (processResponse.enhancedDiagnosticsData.number_of_requests > 0) sendProgressSteps(9, processResponse.enhancedDiagnosticsData.number_of_requests);
                        break;
                    case "P_SHOWDTCDATA":
                        // finalData is only replaced on P_SHOWDTCDATA; if the server finishes
                        // without that step, the empty object created above is returned.
                        finalData = processResponse.enhancedDiagnosticsData;
                        enhancedDiagnosticsCompleted = true;
                        Log.d("Diagnostics", "Time to Show Data!");
                        break;
                }

                processResponse = mApiService.postDiagnosticsProcess(mVin, new DiagnosticProcessRequest(processResponse, requestIds, responseIds, requests, responses, dataTypes, requestTypes)).execute().body();
                if (processResponse.done) processDone = true;
            }

            return finalData;
        }
    }


    /**
     * Reads the drive clean data from the dongle.
     * Starts EnhancedDiagnosticsTask on success.
     */
    private class DriveCleanTask extends AsyncTask<Void, Void, Boolean> {
        int driveCleanProtocol = 0;
        private ClearableCookieJar cookieJar =
                new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(mContext.getApplicationContext()));


        @Override
        protected Boolean doInBackground(Void[] pParams) {
            BluetoothSocket socket = btSocket;
            synchronized (this) {
                if (isCancelled()) return true;

                if (mIsD2M) return true;

                sendProgressUpdate(8, mContext.getString(R.string.performing_emissions_test));
                setProgressPercentageVisibility(false);

                resetDongle(socket);

                boolean initialized = this.initializeDriveClean(socket);
                if (initialized && !isCancelled()) {
                    try {
                        mDriveCleanData = doDriveCleanProcess(socket, driveCleanProtocol);
                    } catch (Exception e) {
                        mDriveCleanError.add(e.toString());
                        // Unless shouldAbortProcess says to stop, the error is only recorded and
                        // EnhancedDiagnosticsTask still runs.
                        if (shouldAbortProcess(8, e)) return false;
                    }
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean pResult) {
            // On success the chain continues to EnhancedDiagnosticsTask; on failure step 8 is
            // reported as failed and the chain stops.
            if (pResult) {
                enhancedDiagnosticsTask = new EnhancedDiagnosticsTask();
                enhancedDiagnosticsTask.execute();
            } else {
                sendTaskCompleteStatus(8, false);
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

                sendProgressUpdate(8, mContext.getString(R.string.performing_emissions_test));

                List<Integer> protocolList = getProtocolList(mVin, mMake);

                int i = 0;
                // The same probe command object is reused for every protocol tried.
                ObdRawCommand notSupported = new ObdRawCommand("01 00");
                // i only advances on a failed probe, so after success protocolList.get(i) is the
                // protocol that answered; an empty list leaves protocolDetected false.
                while(!protocolDetected && i < protocolList.size() && !isCancelled()) {
                    try {
                        Log.d("Trying Protocol", protocolList.get(i) + "");
                        new ObdRawCommand("ATSP " + protocolList.get(i)).run(pSocket.getInputStream(), pSocket.getOutputStream());
                        notSupported.run(pSocket.getInputStream(), pSocket.getOutputStream());
                        // An interrupt during this wait is caught like a failed probe and moves on
                        // to the next protocol.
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
                    new ObdRawCommand("ATH 1").run(pSocket.getInputStream(), pSocket.getOutputStream());

                    // check voltage
                    ObdRawCommand obdRawCommand = new ObdRawCommand("ATRV");
                    obdRawCommand.run(pSocket.getInputStream(), pSocket.getOutputStream());
                    String volts = obdRawCommand.getResult();
                    volts = volts.substring(0, volts.indexOf("V"));
                    // Low voltage is only logged and does not stop the scan.
                    if(Float.valueOf(volts) < 11) {
                        Log.e("Warning", "Low Voltage");
                    } else {
                        Log.d("Voltage", obdRawCommand.getResult() + " - OK");
                    }

                    // check rpm
                    int a, b;
                    // Protocols below 6 are the non-CAN ones and keep the adapter's default
                    // formatting.
                    if(driveCleanProtocol < 6) {
                        DriveCleanObdCommand rpmCommand = new DriveCleanObdCommand(Arrays.asList(1, 12));
                        rpmCommand.protocol = driveCleanProtocol;

                        rpmCommand.run(pSocket.getInputStream(), pSocket.getOutputStream());

                        // The character offsets assume the response includes headers, which ATH 1
                        // above turns on; changing the header or formatting settings shifts every
                        // offset.
                        a = (Integer.valueOf(rpmCommand.getResult().substring(10, 12), 16) * 256);
                        b = Integer.valueOf(rpmCommand.getResult().substring(12, 14), 16);
                    } else {
                        // With CAN auto formatting off, the request carries its own length byte,
                        // so it is 2 followed by mode 1 and PID 12 instead of just 1, 12.
                        new ObdRawCommand("ATCAF 0").run(pSocket.getInputStream(), pSocket.getOutputStream());
                        new ObdRawCommand("ATD 1").run(pSocket.getInputStream(), pSocket.getOutputStream());
                        DriveCleanObdCommand rpmCommand = new DriveCleanObdCommand(Arrays.asList(2, 1, 12));
                        rpmCommand.protocol = driveCleanProtocol;

                        rpmCommand.run(pSocket.getInputStream(), pSocket.getOutputStream());


                        // Protocols 6 and 7 use different offsets because the 29-bit header is
                        // longer than the 11-bit one.
                        if(driveCleanProtocol == 6) {
                            a = (Integer.valueOf(rpmCommand.getResult().substring(9, 11), 16) * 256);
                            b = Integer.valueOf(rpmCommand.getResult().substring(11, 13), 16);
                        } else { // 2 more bytes for 29bit address
                            a = (Integer.valueOf(rpmCommand.getResult().substring(14, 16), 16) * 256);
                            b = Integer.valueOf(rpmCommand.getResult().substring(16, 18), 16);
                        }
                    }

                    // Standard OBD formula RPM = (A*256 + B) / 4, for example A = 0x1A and B =
                    // 0xF8 give (6656 + 248) / 4 = 1726 RPM.
                    float engineRPM = (float)(a + b) / (float) 4;

                    // An engine that is off is only logged and does not stop the scan.
                    if(engineRPM == 0) {
                        Log.e("Warning", "Engine Off");
                    } else {
                        Log.d("Engine RPM", engineRPM + " - OK");
                    }
                } else {
                    mDriveCleanError.addAll(protocolErrors);
                    mDriveCleanError.add("Failed to determine protocol.");
                }

            } catch (Exception e){
                Log.e("DriveClean", "Initialization Failed.");
                e.printStackTrace();
                mDriveCleanError.add("Initialization Failed.");
                mDriveCleanError.add(e.toString());
                String message = e.getMessage();
                // Only errors whose message mentions a closed socket or a broken pipe are sent to
                // the progress listener; all other errors are just recorded.
                if (message != null && (message.toLowerCase().contains("socket closed") || message.toLowerCase().contains("broken pipe"))) {
                    sendErrorMessage(8, message);
                }
            }

            // Returns true as soon as a protocol answered, even if the voltage or RPM check below
            // threw afterwards; those failures only add entries to mDriveCleanError.
            return protocolDetected;
        }
    }

}
