package ca.solreno.scan;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import ca.solreno.scan.api.ApiService;
import ca.solreno.scan.api.GmAscmData;
import ca.solreno.scan.api.GmAscmProcessRequest;
import ca.solreno.scan.api.GmAscmProcessResponse;
import ca.solreno.scan.api.GmAscmSupportResponse;
import ca.solreno.scan.obd.MyMultiObdCommand;
import ca.solreno.scan.obd.commands.protocol.ObdRawCommand;
import ca.solreno.scan.obd.enums.VehicleGroup;
import ca.solreno.scan.obd.exceptions.MisunderstoodCommandException;
import ca.solreno.scan.obd.exceptions.NoDataException;

import com.franmontiel.persistentcookiejar.ClearableCookieJar;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BluetoothService implements IServiceCommand {
    private static String TAG = "BluetoothService";

    private final ApiService mApiService;

    private VehicleGroup mCrashScanVehicleGroup;

    private BluetoothSocket btSocket;

    private Context mContext;

    private String mVin;
    private String mEmail;
    private String mClientOrganizationKey;
    private String mUserOrganizationKey;

    private DriveCleanTask driveCleanTask;

    private GmAscmData mGmAscmData;
    private List<String> mGmAscmError;

    private class GmAscmTask extends AsyncTask<Void, Void, Boolean> {
        private ClearableCookieJar cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(mContext.getApplicationContext()));

        @Override
        protected Boolean doInBackground(Void... voids) {
            // The socket is read once, so every command in this run uses the same socket even if
            // btSocket is reassigned meanwhile.
            final BluetoothSocket socket = btSocket;

            synchronized (this) {
                // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so this return
                // value is never read.
                if (isCancelled()) return true;

                // Only GM vehicles are processed
                if (mCrashScanVehicleGroup != VehicleGroup.GM) return false;

                // Reset the dongle before talking to the vehicle
                resetDongle(socket);

                // Check if GM Ascm is supported
                if (getGmAscmSupport() && !isCancelled()) {
                    sendProgressUpdate(13, mContext.getString(R.string.checking_vehicle_control_history));
                    setProgressPercentageVisibility(false);
                    try {
                        mGmAscmData = doGmAscmProcess(socket);
                    } catch (Exception e) {
                        // Any failure in the process, including a null server body, ends the task
                        // with false, and mGmAscmData keeps whatever it held before.
                        return false;
                    }
                }
                // Returns true even when the server reports no support; onPostExecute ignores the
                // result either way.
                return true;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs after every completed GM check, whatever its result, but not after
            // cancellation.
            driveCleanTask = new DriveCleanTask();
            driveCleanTask.execute();
        }

        @Override
        protected void onCancelled() {
            sendTaskCancelCompletion();
        }

        /**
         * Makes a blocking network call on the background thread. A thrown error and a missing
         * body both count as unsupported.
         */
        private boolean getGmAscmSupport() {
            boolean result = false;
            try {
                final GmAscmSupportResponse gmAscmSupport = mApiService.getGmAscmSupport(mVin).execute().body();
                result = gmAscmSupport != null && gmAscmSupport.supported;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Server-driven loop: fetch a batch of raw requests, run each one over the dongle, post
         * the results, and repeat until the server reports done. IO and interrupt errors from the
         * setup commands are passed on to the caller.
         */
        private GmAscmData doGmAscmProcess(BluetoothSocket socket) throws IOException, InterruptedException {
            boolean preSetupDone = false;
            int currentCANID = 0;
            int currentOffset = 0;
            boolean errorNoticeSent = false;
            GmAscmProcessResponse response = mApiService.getGmAscmProcess(mVin).execute().body();

            String processType = "";
            // When the first response is already done, processType stays empty and the loop body
            // never runs.
            if (!response.done) processType = response.gmAscmData.process_type;

            while (!response.done && !processType.equals("P_HAS_ASCM_DATA") && !isCancelled()) {

                List<String> results = new ArrayList<>();

                // Pre-protocol setup, only performed once
                if (!preSetupDone) {

                    // Email and organization key are set only on the first batch. The client key
                    // wins over the user key when both are present.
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

                    // 0x800 (2048) is the first ID that needs more than 11 bits.
                    if (currentCANID < 0x800) {
                        // Set up for 11-bit address modules
                        // Turn off programmable parameter 26
                        final ObdRawCommand cmdP26Off = new ObdRawCommand("ATPP 26 OFF");
                        cmdP26Off.run(socket.getInputStream(), socket.getOutputStream());

                        // ATD restores defaults, so it must come before the protocol and header
                        // commands below or they would be undone.
                        final ObdRawCommand cmd2 = new ObdRawCommand("ATD");
                        cmd2.run(socket.getInputStream(), socket.getOutputStream());

                        final ObdRawCommand cmd3 = new ObdRawCommand("ATSP 6");
                        cmd3.run(socket.getInputStream(), socket.getOutputStream());

                        // Integer.toHexString gives lowercase with no padding, e.g. 0x7E0 sends
                        // "ATSH 7e0".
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

                        // Splits the 29-bit ID into its top byte and the rest, e.g. 0x18DA40F1
                        // gives "ATCP 18" and "ATSH da40f1". This relies on the hex form having
                        // eight digits.
                        final ObdRawCommand cmd4 = new ObdRawCommand("ATCP " + (Integer.toHexString(currentCANID).substring(0, 2)));
                        cmd4.run(socket.getInputStream(), socket.getOutputStream());

                        final ObdRawCommand cmd5 = new ObdRawCommand("ATSH " + (Integer.toHexString(currentCANID).substring(2)));
                        cmd5.run(socket.getInputStream(), socket.getOutputStream());

                        currentOffset = 7;
                    }

                    final ObdRawCommand cmd5 = new ObdRawCommand("ATCEA");
                    cmd5.run(socket.getInputStream(), socket.getOutputStream());

                    // Limits received frames to the module's response ID.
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

                    // Mode 1 makes the dongle use the flow-control header and data set by the two
                    // commands above, so those must run first.
                    final ObdRawCommand cmd11 = new ObdRawCommand("ATFCSM 1");
                    cmd11.run(socket.getInputStream(), socket.getOutputStream());

                    final ObdRawCommand cmd12 = new ObdRawCommand("STPTO 200");
                    cmd12.run(socket.getInputStream(), socket.getOutputStream());

                    // The same 6 or 7 given to ATSP is reported back as the protocol and passed to
                    // every command below.
                    response.gmAscmData.protocol = currentOffset;
                }

                // Send progress update prior to fetching data
                if (processType.equals("P_GET_ASCM_DATA"))
                    sendMaxSteps(13, response.gmAscmData.requests.size());
                // Progress is reported before each request runs, so it shows how many were
                // finished earlier. The full count is sent after the loop.
                int finishedRequests = 0;
                for (List<Integer> request : response.gmAscmData.requests) {
                    if (!isCancelled()) {
                        final MyMultiObdCommand cmd0 = new MyMultiObdCommand(request);
                        cmd0.currentProtocol = currentOffset;
                        cmd0.requestID = currentCANID;
                        cmd0.vehicleGroup = VehicleGroup.GM;

                        // Send progress update when fetching data
                        if (processType.equals("P_GET_ASCM_DATA")) {
                            sendProgressSteps(13, finishedRequests);
                            finishedRequests++;
                        }

                        try {
                            cmd0.run(socket.getInputStream(), socket.getOutputStream());
                            // A partial reply is retried up to five times with a fresh command. If
                            // all attempts fail, a placeholder is recorded.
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
                                    // Clears the codes from the failed attempt so the next run
                                    // starts empty.
                                    cmd1.codes.setLength(0);
                                }
                                if (!commandPassed) {
                                    Log.d(TAG, cmd1.getResult());
                                    // The buffer warning is shown at most once per process,
                                    // however many requests fail.
                                    if (!errorNoticeSent) {
                                        sendErrorMessage(13, "Information could be inaccurate. Use a dongle with a larger buffer and try again.");
                                        errorNoticeSent = true;
                                    }
                                    // Every request adds exactly one entry, so a placeholder keeps
                                    // results in the same order and count as the requests.
                                    results.add("0x7F 0xFF 0xFF");
                                }
                            } else {
                                results.add(cmd0.getFormattedResult());
                            }
                        } catch (NoDataException e) {
                            // No data gets the same placeholder at once, without retries.
                            results.add("0x7F 0xFF 0xFF");
                            Log.e("WARNING", "0x7F 0xFF 0xFF Added");
                        } catch (Exception e) {
                            // Any other failure gets the same five retries. The error text is kept
                            // only when all of them fail.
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
                    sendProgressSteps(13, response.gmAscmData.requests.size());

                // When cancelled, nothing is posted. The loop then exits and returns the data of
                // the last response received.
                if (!isCancelled()) {
                    // The next batch comes back in reply to this one, so the loop keeps going
                    // until the server says it is done.
                    response = mApiService.postGmAscmProcess(mVin, new GmAscmProcessRequest(response, results)).execute().body();
                    if (!response.done) processType = response.gmAscmData.process_type;
                }
            }
            return response.gmAscmData;
        }
    }

    private class DriveCleanTask extends AsyncTask<Void, Void, Boolean> {
        // Order in which the OBD protocols are tried, chosen by the VIN's tenth character or else by the make
        private List<Integer> getProtocolList(String vin, String make) {
            final List<Integer> protocolList;
            final int vinLength = vin.length();
            // The length check stops charAt from reading past a short VIN. Characters above '7'
            // include '8', '9' and every letter.
            if (vinLength > 9 && vin.charAt(9) > '7') {
                protocolList = Arrays.asList(6, 7, 3, 5, 4, 2, 1);
            } else {
                //noinspection ConstantConditions
                switch (make) {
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

}
