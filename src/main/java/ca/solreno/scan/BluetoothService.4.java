package ca.solreno.scan;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import ca.solreno.scan.api.ApiService;
import ca.solreno.scan.api.DriveCleanData;
import ca.solreno.scan.api.DriveCleanProcessRequest;
import ca.solreno.scan.api.DriveCleanProcessResponse;
import ca.solreno.scan.obd.DriveCleanObdCommand;
import ca.solreno.scan.obd.commands.protocol.ObdRawCommand;
import ca.solreno.scan.obd.exceptions.MisunderstoodCommandException;
import ca.solreno.scan.obd.exceptions.NoDataException;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * Drives the drive clean process: the server chooses each step, and this class answers it with OBD
 * data read from a Bluetooth dongle.
 */
public class BluetoothService implements IServiceCommand {

    private static String TAG = BluetoothService.class.getSimpleName();

    /**
     * Set only when P_SHOWDCDATA is reached with no insufficient data.
     */
    private boolean driveCleanCompleted = false;
    private String mUserOrganizationKey;
    private String mClientOrganizationKey;
    private String mEmail;
    private String mVin;
    private Context mContext;
    private final ApiService mApiService;


    /**
     * Runs the drive clean exchange off the main thread, so it can be cancelled between server
     * steps.
     */
    private class DriveCleanTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Runs the server-led exchange over the socket until the server reports done. Returns the
         * shown data only if P_SHOWDCDATA is reached with no insufficient data. Network and socket
         * errors are thrown to the caller.
         */
        private DriveCleanData doDriveCleanProcess(BluetoothSocket socket, int protocol) throws IOException, InterruptedException {

            DriveCleanData driveCleanData = new DriveCleanData();

            // Ask the server for the first step of the drive clean process.
            DriveCleanProcessResponse driveCleanProcessResponse = mApiService.getDriveCleanProcess(mVin).execute().body();

            // Variable initialization
            Integer m6PidVal = 0;
            // Empty until the first PCM step tests the ECU. After that it stays PHYSICAL or
            // FUNCTIONAL for the rest of the run.
            String addressing = "";
            int driveCleanProcessDone = 0;
            // Set to 1 on a cut-off 4904 response and never cleared.
            int insufficientData = 0;
            // Carried over between requests and steps. Each parse leaves it at the reduced payload
            // length.
            int dataLength = 0;
            // Set in P_GETDCINFO and used by later steps to build headers and filter frames.
            String moduleIdentifierStr = "";
            String rawData;

            // The loop ends when the server says done or the task is cancelled. After a cancel,
            // the empty DriveCleanData is returned.
            while(driveCleanProcessDone == 0 && !isCancelled()) {

                List<String> allResults = new ArrayList<>();
                List<Integer> PIDs = new ArrayList<>();

                // The server picks each step by process_type. The same type may come more than
                // once.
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
                            // If STI is not understood, STSN is skipped too, and firmware and
                            // serialNumber keep their server values.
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
                            // Mode 01 PID 00 request. The CAN form has one more leading value.
                            vinModePIDs = Arrays.asList((int) 0x01, (int) 0x00);
                        } else {
                            vinModePIDs = Arrays.asList((int) 0x02, (int) 0x01, (int) 0x00);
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
                            // Frames are fixed width, so the ID sits at the same spot in each one.
                            // With protocol below 6, a 40-character rawData gives IDs at 4 and 24.
                            // Protocol 6 gives them at 0, 19, 38 with three characters, and
                            // protocol 7 gives them at 6, 30 with two.
                            if (i % dataLength == offset) {
                                setOfModuleIDs.add(rawData.substring(i, i + prefixLength));
                            }
                        }

                        // The smallest ID in string order is taken. If rawData has no frame that
                        // reaches the offset, the set is empty and Collections.min throws
                        // NoSuchElementException out of this method.
                        moduleIdentifierStr = Collections.min(setOfModuleIDs);
                        boolean moduleIdentifierIsClean = true;

                        for (int i = 0; i < moduleIdentifierStr.length(); i++) {
                            if (!Character.isLetterOrDigit(moduleIdentifierStr.charAt(i))) {
                                Log.e("Warning","Module ID Contains Invalid Characters");
                                moduleIdentifierIsClean = false;
                            }
                        }

                        // If the ID has other characters, PCM keeps whatever the server sent.
                        if (moduleIdentifierIsClean) {
                            if (protocol == 6) {
                                // Protocol 6 IDs have three characters and the first is dropped,
                                // so "7E8" gives "$E8". Others are used whole, so "10" gives
                                // "$10".
                                driveCleanProcessResponse.driveCleanData.PCM = "$" + moduleIdentifierStr.substring(1);
                            } else {
                                driveCleanProcessResponse.driveCleanData.PCM = "$" + moduleIdentifierStr;
                            }
                        }

                        // Get the dongle id to uniquely identify every dongle.
                        try {
                            // Dongles that do not understand AT@2 report "NOTAVAILABLE" instead of
                            // an ID.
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

                        // addressing keeps its value across server steps. Once FUNCTIONAL is
                        // found, every later PCM step takes this broadcast branch.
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
                                    // Protocol 7 takes its header in two parts: ATCP sets the
                                    // priority byte, then ATSH sets the other three bytes.
                                    rawCommand = new ObdRawCommand("ATCP 18");
                                    rawCommand.run(socket.getInputStream(), socket.getOutputStream());
                                    msgHeader = "ATSH DB33F1";
                                    break;
                            }
                            // For a protocol outside 1 to 7, msgHeader stays empty and an empty
                            // command is sent.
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
                                    // The request ID is the response ID minus 8. For example, 7E8
                                    // gives 0x7E0, and toHexString writes it in lowercase as "ATSH
                                    // 7e0".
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

                                    // vinModePIDs and driveCleanObdCommand are declared in the
                                    // P_GETDCINFO case. Switch cases share one scope, so they are
                                    // assigned here before use.
                                    driveCleanObdCommand = new DriveCleanObdCommand(vinModePIDs);
                                    driveCleanObdCommand.protocol = protocol;
                                    driveCleanObdCommand.run(socket.getInputStream(), socket.getOutputStream());

                                    // An answer that is non-empty and holds no 7F right after the
                                    // module ID means the ECU takes physical addressing. Anything
                                    // else, including an exception, falls back to functional.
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

                                // A functional result switches the header back to broadcast at
                                // once, before any request is sent in this step.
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

                        if (driveCleanProcessResponse.driveCleanData.process_type.equals("P_GETBCDATA")) {
                            // Report how many requests are going to be sent.
                            sendMaxSteps(8, driveCleanProcessResponse.driveCleanData.totalNumberOfRequests);
                        } else if (driveCleanProcessResponse.driveCleanData.process_type.equals("P_GETPCMDATA")){
                            // PCM progress continues after the broadcast requests. With 30
                            // requests in total and 20 left here, steps 10 to 29 are reported, and
                            // then 30 at the end.
                            progressOffset = driveCleanProcessResponse.driveCleanData.totalNumberOfRequests - requests.size();
                        }

                        int timesSent = 0;
                        int pidVal = 0;
                        int k = 0;

                        while (true) {

                            // The size is read again on every pass because requests grows in place
                            // while the loop runs, whenever a response holds more than one
                            // module's answer.
                            if (k >= requests.size()) {
                                break;
                            }

                            DriveCleanObdCommand command = new DriveCleanObdCommand(requests.get(k));

                            List<String> results = new ArrayList<>();
                            Set<String> pidsUsed = new HashSet<>();
                            boolean retry = false;

                            // Report which request we're on.
                            sendProgressSteps(8, k + progressOffset);

                            try {
                                command.protocol = protocol;
                                command.run(socket.getInputStream(), socket.getOutputStream());

                                rawData = command.getResult();

                                Log.d("rawData", rawData);

                                if (rawData.length() == 0) {
                                    // An empty response, a NoDataException and a request given up
                                    // after retries all add this placeholder with PID 0. This
                                    // keeps allResults and PIDs in step with requests.
                                    allResults.add("0x7F 0xFF 0xFF");
                                    PIDs.add(m6PidVal);

                                } else {

                                    if (protocol < 6) {
                                        // offset and prefixLength also come from the P_GETDCINFO
                                        // case's scope, and each branch here assigns them again.
                                        offset = 4;
                                        // The PID value is kept from the previous request when this one has none
                                        if (requests.get(k).size() > 1) {
                                            pidVal = requests.get(k).get(1);
                                        }
                                        // dataLength is only set for the listed modes and PIDs.
                                        // Any other request keeps the value from the previous
                                        // request or step.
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
                                        // The extra 2 for mode 02 is added after the lookup, even
                                        // when the value was carried over.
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
                                        // Only whole frames are kept. With dataLength 20, a
                                        // 107-character rawData is cut to 100.
                                        rawData = rawData.substring(0, (rawData.length()/dataLength) * dataLength);
                                    }
                                    prefixLength = (protocol < 6) ? 2 : (protocol == 6) ? 3 : 2;
                                    int suffixLength = (protocol < 6) ? 6 : (protocol == 6) ? 0 : 6;

                                    for (int i = 0; i < rawData.length(); i++) {
                                        if (i % dataLength == offset) {
                                            // With protocol below 6, each frame gives 14
                                            // characters from the ID onward (20 - 6). Protocol 6
                                            // gives all 19, and protocol 7 gives 18 (24 - 6).
                                            String PIDused = rawData.substring(i, i + prefixLength);
                                            String currentResult = rawData.substring(i, i + dataLength - suffixLength);

                                            // PCM steps keep only frames from the module picked in
                                            // P_GETDCINFO. Broadcast steps keep every module.
                                            if (driveCleanProcessResponse.driveCleanData.process_type.equals("P_GETPCMDATA")
                                                    && !PIDused.equals(moduleIdentifierStr)) {
                                                continue;
                                            }

                                            // Frames with an already seen identifier are appended to its result
                                            if (pidsUsed.add(PIDused)) {
                                                results.add(currentResult);
                                            } else {
                                                for (int n = 0; n < results.size(); n++) {
                                                    if (results.get(n).substring(0, prefixLength).equalsIgnoreCase(PIDused)) {
                                                        results.set(n, results.get(n) + currentResult);
                                                    }
                                                }
                                            }
                                        }

                                    }

                                    int responseSize = 0;
                                    int subtractor = 0;

                                    // responseSize is one frame's share of a result: 14, 19 or 18
                                    // for a full-size frame.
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

                                    // Remember the request index so a failed parse can retry it
                                    int tempK = k;

                                    try {

                                        for (int i = 0; i < results.size(); i++) {
                                            PIDs.add(Integer.parseInt(results.get(i).substring(0, prefixLength), 16));

                                            String msg;

                                            // A result longer than one frame's payload is several
                                            // frames joined together, and the ID at the start of
                                            // each chunk is dropped. With protocol below 6 and
                                            // responseSize 14, a 28-character result keeps
                                            // positions 2-13 and 16-27, which is 24 characters.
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
                                                        // With CAN, the first subtractor + 1 characters of
                                                        // each chunk are dropped: 5 for protocol 6 and 4 for
                                                        // protocol 7.
                                                        if (n % responseSize > subtractor) {
                                                            strippedDownResultSB.append(results.get(i).charAt(n));
                                                        }
                                                    }

                                                    if (!command.bufferFull) {
                                                        // The three hex digits after the ID give the byte
                                                        // count. For example, "014" is 20 bytes, so 40
                                                        // characters are kept after the first two.
                                                        int packageSize = Integer.valueOf(results.get(i).substring(prefixLength + 1, prefixLength + 4), 16);
                                                        msg = strippedDownResultSB.toString().substring(2, 2 + (packageSize * 2));
                                                    } else {
                                                        msg = strippedDownResultSB.toString().substring(2, strippedDownResultSB.length());
                                                    }

                                                }

                                            } else {
                                                if (protocol < 6) {
                                                    // A single frame here only loses its 2-character ID.
                                                    msg = results.get(i).substring(2);
                                                } else {
                                                    // A single CAN frame carries its length after the
                                                    // ID. "7E8064100BE3FA813" has length "06", so msg is
                                                    // the 12 characters "4100BE3FA813".
                                                    msg = results.get(i).substring(prefixLength + 2, prefixLength + 2 + (Integer.valueOf(results.get(i).substring(prefixLength, prefixLength + 2), 16)) * 2);
                                                }
                                            }

                                            // A short 4904 response from a full buffer means data was cut off.
                                            if (msg.substring(0, 4).equals("4904")) {
                                                // insufficientData is never reset. Once it is set,
                                                // every later result in the run becomes a
                                                // placeholder, and P_SHOWDCDATA reports an error
                                                // instead of completing.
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
                                                // Hex pairs become "0x" tokens: "4100BE" gives "0x41
                                                // 0x00 0xBE". A trailing odd character is dropped.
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
                                                // A second module's answer gets a copy of its
                                                // request inserted at tempK, so requests and
                                                // allResults stay one to one. The insertion moves
                                                // the current request up one index, and this k++
                                                // follows it. For request 3 with two results, the
                                                // list from index 3 becomes R, R, S, and the k++ at
                                                // the bottom of the loop lands on S at index 5.
                                                k++;
                                            }

                                        }

                                    } catch (StringIndexOutOfBoundsException e) {

                                        // Retry the same request up to two more times.
                                        k = tempK;

                                        // The same request is sent at most three times. After the
                                        // third parse failure, a placeholder keeps one entry per
                                        // request and the count starts again.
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
                            // Completes the progress bar to the full count once the PCM requests
                            // are done.
                            if (driveCleanProcessResponse.driveCleanData.totalNumberOfRequests > 0) {
                                sendProgressSteps(8, driveCleanProcessResponse.driveCleanData.totalNumberOfRequests);
                            }
                        }

                        // Populate the date and time in UTC
                        DateFormat df = new SimpleDateFormat("yyyyMMdd");
                        // Both date and time are formatted in UTC, so they do not depend on the
                        // device's zone.
                        df.setTimeZone(TimeZone.getTimeZone("UTC"));
                        driveCleanProcessResponse.driveCleanData.DATE = df.format(Calendar.getInstance().getTime());
                        df = new SimpleDateFormat("HHmmss");
                        df.setTimeZone(TimeZone.getTimeZone("UTC"));
                        driveCleanProcessResponse.driveCleanData.TIME= df.format(Calendar.getInstance().getTime());


                        break;
                    case "P_SHOWDCDATA" :

                        // insufficientData may have been set in any earlier PCM or broadcast step.
                        if (insufficientData != 0) {
                            sendErrorMessage(8, "Information could be inaccurate. Use a dongle with a larger buffer and try again.");
                        } else {
                            // This is the only place the returned data is replaced. Every other
                            // exit returns the empty object made at the start.
                            driveCleanData = driveCleanProcessResponse.driveCleanData;
                            BluetoothService.this.driveCleanCompleted = true;
                        }

                        break;

                    default:
                        break;
                }

                // Communicate back to the server what is happening.
                driveCleanProcessResponse = mApiService.postDriveCleanProcess(mVin, new DriveCleanProcessRequest(PIDs, driveCleanProcessResponse, allResults)).execute().body();

                // We are done!
                if (driveCleanProcessResponse.done) {
                    driveCleanProcessDone = 1;
                }
            }

            return driveCleanData;
        }
    }
}
