package ca.solreno.scan;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import ca.solreno.scan.api.ApiService;
import ca.solreno.scan.api.CrashScanData;
import ca.solreno.scan.api.CrashScanProcessRequest;
import ca.solreno.scan.api.CrashScanProcessResponse;
import ca.solreno.scan.obd.MyMultiObdCommand;
import ca.solreno.scan.obd.commands.protocol.ObdRawCommand;
import ca.solreno.scan.obd.enums.VehicleGroup;
import ca.solreno.scan.obd.exceptions.MisunderstoodCommandException;
import ca.solreno.scan.obd.exceptions.NoDataException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BluetoothService implements IServiceCommand {

    private static String TAG = "BluetoothService";
    private final ApiService mApiService;

    private Context mContext;

    private String mUserOrganizationKey;

    private VehicleGroup mCrashScanVehicleGroup;

    private String mClientOrganizationKey;

    private String mEmail;
    private String mCountryCode;
    private String mVin;

    private boolean crashScanCompleted;

    private List<String> mCrashScanError;

    /**
     * Holds the adapter state for one scan. The CAN IDs start at 0, so the first server response
     * triggers the adapter setup.
     */
    private class CrashScanTask extends AsyncTask<Void, Void, Boolean> {

        int crashScanProtocol = 0;
        int crashScanRequestID = 0;
        int crashScanResponseID = 0;
        int crashScanBaudRate = 500000;
        int protocolOffset = 0;
        String vpwType = "";

        /**
         * Runs the server-driven crash scan. Each pass runs the request groups from the last
         * server response on the adapter, posts the results and gets the next step. It stops when
         * the server reports done, the step becomes P_HAVECRASHDATA, or the task is cancelled.
         * Returns crashScanData from the last response.
         */
        private CrashScanData doCrashScanProcess(BluetoothSocket socket, int currentProtocol) throws IOException,
                InterruptedException {

            CrashScanProcessResponse crashScanProcessResponse;

            // Is there a pending crash scan?
            crashScanProcessResponse = mApiService
                    .getCrashScanProcess(mVin, mCountryCode).execute().body();

            String process_type = "";
            // crashScanData is only read when the process is not done. If done is already true,
            // the loop never runs.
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

                    // A client organization key takes precedence over the user's own key.
                    if (mClientOrganizationKey != null) {
                        crashScanProcessResponse.crashScanData.organizationKey = mClientOrganizationKey;
                    } else {
                        crashScanProcessResponse.crashScanData.organizationKey = mUserOrganizationKey;
                    }

                    //Update CrashScan Creator with software, firmware and serial number
                    {
                        // Sent before the STI and STSN queries. ATAT 0 turns adaptive timing off.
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
                            // STI and STSN are not understood, so firmware and serial number stay
                            // unset and the scan continues.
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
                    int newRequestID = crashScanProcessResponse.crashScanData.requestID;
                    int newResponseID = crashScanProcessResponse.crashScanData.responseID;

                    // BMW with request ID 0x6F1 keeps the current protocol and uses extended
                    // addressing instead of ATSP/STP.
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

                        // A nonzero offset selects the STP command set. The baud rate and
                        // formatting are then set explicitly below.
                        if (protocolOffset != 0) {
                            atspOrAtspt = "STP ";
                        } else {
                            atspOrAtspt = "ATSP ";
                        }

                        // IDs below 0x800 fit in 11 bits, so protocol offset + 6 is used. Larger
                        // IDs use offset + 7 and split the hex text. For example, 0x18DA10F1 gives
                        // "ATCP 18" and then "ATSH da10f1". toHexString is lowercase and unpadded.
                        if (newRequestID < 0x800) {
                            new ObdRawCommand(atspOrAtspt + (protocolOffset + 6)).run(socket.getInputStream(), socket.getOutputStream());
                            new ObdRawCommand("ATSH " + Integer.toHexString(newRequestID)).run(socket.getInputStream(), socket.getOutputStream());
                        } else {
                            new ObdRawCommand(atspOrAtspt + (protocolOffset + 7)).run(socket.getInputStream(), socket.getOutputStream());
                            new ObdRawCommand("ATCP " + Integer.toHexString(newRequestID).substring(0, 2)).run(socket.getInputStream(), socket.getOutputStream());
                            new ObdRawCommand("ATSH " + Integer.toHexString(newRequestID).substring(2)).run(socket.getInputStream(), socket.getOutputStream());
                        }

                        // ATCEA with no argument turns CAN extended addressing off. This undoes
                        // the ATCEA 01 set on the BMW path.
                        new ObdRawCommand("ATCEA").run(socket.getInputStream(), socket.getOutputStream());

                        new ObdRawCommand("ATCRA " + Integer.toHexString(newResponseID)).run(socket.getInputStream(), socket.getOutputStream());

                        if (mCrashScanVehicleGroup == VehicleGroup.FORD || mCrashScanVehicleGroup == VehicleGroup.JLR) {
                            new ObdRawCommand("ATFCSD 30 00 05").run(socket.getInputStream(), socket.getOutputStream());
                        } else {
                            new ObdRawCommand("ATFCSD 30").run(socket.getInputStream(), socket.getOutputStream());
                        }

                        new ObdRawCommand("ATFCSH " + Integer.toHexString(newRequestID)).run(socket.getInputStream(), socket.getOutputStream());

                        // ATFCSM 1 uses the header and data set just above by ATFCSH and ATFCSD,
                        // so those two must come first.
                        new ObdRawCommand("ATFCSM 1").run(socket.getInputStream(), socket.getOutputStream());

                        if (mCrashScanVehicleGroup == VehicleGroup.FCA) {
                            new ObdRawCommand("STPTO 200").run(socket.getInputStream(), socket.getOutputStream());
                        } else if (mCrashScanVehicleGroup == VehicleGroup.MERCEDES_BENZ || mCrashScanVehicleGroup == VehicleGroup.MULLEN || mCrashScanVehicleGroup == VehicleGroup.VOLKSWAGEN) {
                            new ObdRawCommand("STPTO 500").run(socket.getInputStream(), socket.getOutputStream());
                        } else if (mCrashScanVehicleGroup == VehicleGroup.FORD || mCrashScanVehicleGroup == VehicleGroup.JLR) {
                            new ObdRawCommand("STPTO 1000").run(socket.getInputStream(), socket.getOutputStream());
                        }

                        // STPBR only applies on the STP path. It uses crashScanBaudRate (500000
                        // unless changed).
                        if (protocolOffset != 0) {
                            new ObdRawCommand("STPBR " + crashScanBaudRate).run(socket.getInputStream(), socket.getOutputStream());
                            new ObdRawCommand("ATCAF 1").run(socket.getInputStream(), socket.getOutputStream());
                        }

                    }


                    // Remember the IDs just applied, so the adapter is only set up again when the
                    // server changes them.
                    crashScanRequestID = newRequestID;
                    crashScanResponseID = newResponseID;
                }

                if (process_type.equals("P_GETCRASHDATA")) {
                    // The progress total is the number of request groups in this step. The same 7
                    // is passed to sendProgressSteps and sendErrorMessage.
                    sendMaxSteps(7, crashScanProcessResponse.crashScanData.requests.size());
                }

                // Send key steps: start a periodic 3E00 message to the current request ID
                if (mCrashScanVehicleGroup == VehicleGroup.MERCEDES_BENZ && process_type.equals("P_SEND_KEY_3A")) {
                    // Period 2000 ms, sent to the current request ID. Firmware without this
                    // command is logged and the scan continues without it.
                    try {
                        new ObdRawCommand("STPPMA 2000," + Integer.toHexString(crashScanRequestID) + ",3E00").run(socket.getInputStream(), socket.getOutputStream());
                    } catch (MisunderstoodCommandException e) {
                        Log.d(TAG, "Firmware is not up to date");
                    }
                } else if (mCrashScanVehicleGroup == VehicleGroup.SUBARU) {
                    // STCSEGT is on for the key steps and off for the data read.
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
                for (List<Integer> httpRequests : crashScanProcessResponse.crashScanData.requests) {

                    if (!isCancelled()) {
                        // Create a multi-command with the tasks from the crash scan process
                        MyMultiObdCommand allCommands = new MyMultiObdCommand(httpRequests);
                        // Each group is told the protocol, request ID and vehicle group. The retry
                        // commands below set no request ID.
                        allCommands.currentProtocol = currentProtocol;
                        allCommands.requestID = crashScanRequestID;
                        allCommands.vehicleGroup = mCrashScanVehicleGroup;

                        if (process_type.equals("P_GETCRASHDATA")) {
                            sendProgressSteps(7, progressIndex++);
                        }

                        try {
                            if (mCrashScanVehicleGroup == VehicleGroup.FORD && currentProtocol == 3) {
                                // Java evaluates left to right, so size() + 3 is added as integers
                                // before the string is joined. For example, 2 requests give "54 58
                                // F0" and 6 requests give "94 58 F0".
                                String headerState = httpRequests.size() + 3 + "4 58 F0";
                                new ObdRawCommand("ATSH " + headerState).run(socket.getInputStream(), socket.getOutputStream());
                            } else if (mCrashScanVehicleGroup == VehicleGroup.GM && vpwType.equals("A") && (httpRequests.size() > 0 && httpRequests.get(0) == 0x35)) {
                                new ObdRawCommand("STFPA 0DF058,0FFFFF").run(socket.getInputStream(), socket.getOutputStream());
                                new ObdRawCommand("STPTO 3000").run(socket.getInputStream(), socket.getOutputStream());
                            }

                            allCommands.run(socket.getInputStream(), socket.getOutputStream());
                            // resend marks incomplete data. Complete results are stored and the
                            // retry path is skipped.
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

                            // Mercedes keeps the default of 15 attempts. BMW gets 200.
                            if (mCrashScanVehicleGroup == VehicleGroup.MERCEDES_BENZ) {
                            } else if (mCrashScanVehicleGroup == VehicleGroup.MULLEN || mCrashScanVehicleGroup == VehicleGroup.VOLKSWAGEN) {
                                delaycount = 15;
                            } else if (mCrashScanVehicleGroup == VehicleGroup.BMW) {
                                delaycount = 200;
                            } else if (mCrashScanVehicleGroup == VehicleGroup.HONDA) {
                                delaycount = 3;
                                // Honda also switches to this flow-control data. It stays in
                                // effect until the CAN ID block runs again.
                                new ObdRawCommand("ATFCSD 30 00 F9").run(socket.getInputStream(), socket.getOutputStream());
                            } else {
                                delaycount = 3;
                            }

                            for (int delay = 0; !passed && delay < delaycount; delay++) {
                                try {
                                    // Clear the flag before each attempt so a stale true from the
                                    // previous attempt cannot fail this one.
                                    retryCommands.resend = false;
                                    retryCommands.run(socket.getInputStream(), socket.getOutputStream());
                                    if (!retryCommands.resend) {
                                        passed = true;
                                        results.add(retryCommands.getFormattedResult());
                                    }
                                } catch (Exception e) {
                                    // On BUFFERFULL, wait 1.5 s before the next attempt. Other
                                    // exceptions are printed and the loop still retries.
                                    if (retryCommands.getResult().contains("BUFFERFULL")) {
                                        Log.e("WARNING", "Buffer full! Resend last command.");
                                        Thread.sleep(1500);
                                        passed = false;
                                    } else {
                                        e.printStackTrace();
                                    }
                                }
                                // Empty the collected codes so the next attempt does not append to
                                // this attempt's data.
                                retryCommands.codes.setLength(0);
                            }
                            if (!passed) {
                                Log.d(TAG, retryCommands.getResult());
                                // Warn the user only once per crash scan
                                if (!hasBuffFullError) {
                                    sendErrorMessage(7, "Information could be inaccurate. Use a dongle with a larger buffer and try again.");
                                    hasBuffFullError = true;
                                }
                                // Placeholder for a failed request group, so that group still
                                // contributes one entry to results.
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

                                // Longer timeout while retrying a request that returned no data.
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
                                }

                                if (!passed) {
                                    results.add("0x7F 0xFF 0xFF");
                                }
                                // Resets the timeout to 1000 ms, regardless of the 200 or 500 ms
                                // set for the group earlier.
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

                                // Turned on only for the PSA retries and turned off again below.
                                // If an exception escapes in between, ATV 0 is not sent.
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
                                }

                                if (!passed) {
                                    results.add("0x7F 0xFF 0xFF");
                                }

                                new ObdRawCommand("ATV 0").run(socket.getInputStream(), socket.getOutputStream());
                            } else {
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

                    sendProgressSteps(7, crashScanProcessResponse.crashScanData.requests.size());

                    // Stop the periodic message (STPPMC)
                    if (mCrashScanVehicleGroup == VehicleGroup.MERCEDES_BENZ || mCrashScanVehicleGroup == VehicleGroup.SUBARU) {
                        try {
                            new ObdRawCommand("STPPMC").run(socket.getInputStream(), socket.getOutputStream());
                        } catch (MisunderstoodCommandException e) {
                            Log.d(TAG, "Firmware is not up to date");
                        }
                    }

                }

                // A cancelled task posts nothing. The loop condition then ends the loop.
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
                                crashScanCompleted = true;
                            }
                        }
                    }

                }
            }

            return crashScanProcessResponse.crashScanData;
        }
    }
}
