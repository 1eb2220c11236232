package ca.solreno.scan;

import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.util.Log;

import ca.solreno.scan.api.ApiService;
import ca.solreno.scan.api.CrashScanData;
import ca.solreno.scan.api.CrashScanSupportResponse;
import ca.solreno.scan.obd.commands.protocol.DescribeProtocolCommand;
import ca.solreno.scan.obd.commands.protocol.ObdRawCommand;
import ca.solreno.scan.obd.enums.VehicleGroup;
import ca.solreno.scan.obd.exceptions.MisunderstoodCommandException;
import ca.solreno.scan.obd.exceptions.NoDataException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds the vehicle identity, the crash-scan support answer and the results of connecting the
 * adapter to the vehicle for a crash scan.
 */
public class BluetoothService implements IServiceCommand {

    private VehicleGroup mCrashScanVehicleGroup;
    private String mVin;
    private int mYear;
    private String mMake;
    private String mModel;
    private String mCountryCode;
    /**
     * Messages are only appended here, never cleared, so entries from earlier runs stay in the
     * list.
     */
    private List<String> mCrashScanError;

    private CrashScanData mCrashScanData;
    private HashMap<String, VehicleGroup> mVehicleGroupMap;
    private final ApiService mApiService;

    private boolean crashScanSupported;
    private int crashScanAttemptCount;

    /**
     * initializeCrashScan checks isCancelled() between passes, so cancelling the task stops
     * further protocol attempts after the current pass.
     */
    private class CrashScanTask extends AsyncTask<Void, Void, Boolean>{
        int crashScanProtocol = 0; // Protocol that can be used for opening the connection
        int crashScanRequestID = 0x00; // Request ID required in the CAN header
        int crashScanResponseID = 0x00; // Response ID required in the CAN header
        int crashScanBaudRate = 500000;
        /**
         * Stays 0 unless the connection ends on protocol 53 or 54; it is not reset when a later
         * run ends on another protocol.
         */
        int protocolOffset = 0;

        String vpwType = "";

        boolean bypassCrashScan;

        /**
         * Initializes a connection between the dongle and the car
         *
         * @param socket The Bluetooth socket containing the connection to the scan adapter
         *
         * @return Whether the process was able to establish a connection to the car properly
         */
        private boolean initializeCrashScan(BluetoothSocket socket){
            // Collects the failure of each pass; it reaches mCrashScanError only when no protocol
            // connects and no command was unsupported.
            List<String> log = new ArrayList<>();
            Integer requestId;
            Integer responseId;
            VehicleGroup vehicleGroup;
            int protocol;
            int baudRate = 0;
            int moduleId = 0x00;
            // Reset on every call so a bypass from an earlier run does not carry over.
            bypassCrashScan = false;

            // Any exception not caught by an inner handler, including one from the support
            // request, lands in the outer catch and returns false.
            try {
                // ATH 0 turns headers off and ATFCSM 0 restores automatic flow control, so every
                // run starts from the same adapter state.
                new ObdRawCommand("ATH 0").run(socket.getInputStream(), socket.getOutputStream());
                new ObdRawCommand("ATFCSM 0").run(socket.getInputStream(), socket.getOutputStream());

                final CrashScanSupportResponse crashScanSupport = mApiService.getCrashScanSupport(mVin, mCountryCode).execute().body();
                requestId = crashScanSupport.requestID;
                responseId = crashScanSupport.responseID;
                Log.d("Vehicle", "" + mYear + " " + mMake + " " + mModel);
                if(requestId != null && responseId != null){
                    Log.d("Request ID", "0x" + Integer.toHexString(requestId).toUpperCase());
                    Log.d("Response ID", "0x" + Integer.toHexString(responseId).toUpperCase());
                }
                // This only clears the flag. A true value left from an earlier run is kept when
                // the vehicle is supported.
                if(!crashScanSupport.supported) crashScanSupported = false;
                // Without both CAN IDs nothing can be addressed, so the scan is marked "U" and
                // skipped. This check also guarantees that the unboxing of requestId further down
                // never meets null.
                if(requestId == null || responseId == null){
                    mCrashScanData.have_crash_data = "U";
                    bypassCrashScan = true;
                    return false;
                }
                vehicleGroup = mVehicleGroupMap.get(crashScanSupport.vehicleGroup);

                // A group name missing from the map falls back to OTHERS, which uses the default
                // protocol choice below.
                if(vehicleGroup == null) vehicleGroup = VehicleGroup.OTHERS;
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
                        // 2048 is 2^11, the first ID that does not fit an 11-bit CAN identifier.
                        // For example 0x7E0 (2016) selects protocol 6, while 0x18DA10F1 needs 29
                        // bits and selects protocol 7.
                        if(requestId < 2048) protocol = 6;
                        else protocol = 7;
                }

                int attempts = 0;
                // Groups that are not listed below, OTHERS among them, get a single pass.
                int attemptMax = 1;
                boolean commandUnsupported = false;
                int nextProtocol = 0;
                boolean connected = false;

                // attemptMax bounds the number of passes, not the number of protocols. A pass that
                // fails moves on to whatever nextProtocol it set, so the same protocol can be
                // tried more than once.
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

                while(!connected && attempts < attemptMax && !isCancelled()){
                    // Every pass first turns off the programmable parameters that the K-Line and
                    // 9600-baud paths change, restores defaults and turns echo off. Without this,
                    // settings from a failed pass would carry into the next one.
                    new ObdRawCommand("ATPP 1A OFF").run(socket.getInputStream(), socket.getOutputStream());
                    new ObdRawCommand("ATPP 1B OFF").run(socket.getInputStream(), socket.getOutputStream());
                    new ObdRawCommand("ATD").run(socket.getInputStream(), socket.getOutputStream());
                    new ObdRawCommand("ATE 0").run(socket.getInputStream(), socket.getOutputStream());
                    switch(protocol){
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
                            // If any of these commands is not understood, commandUnsupported stays
                            // true for the rest of the call. Later failures then end in the
                            // adapter-error path instead of "D".
                            try{
                                new ObdRawCommand("STIAT 0").run(socket.getInputStream(), socket.getOutputStream());
                                new ObdRawCommand("STPCB 0").run(socket.getInputStream(), socket.getOutputStream());
                                new ObdRawCommand("STP 25").run(socket.getInputStream(), socket.getOutputStream());
                                new ObdRawCommand("STPTO 220").run(socket.getInputStream(), socket.getOutputStream());
                            }
                            catch(MisunderstoodCommandException ex){
                                commandUnsupported = true;
                            }
                            if(!commandUnsupported){
                                try {
                                    // Any exception from ATFI is only logged. The pass continues
                                    // and the connection check decides the outcome.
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
                            // Set whether or not initialization ran, so a failed K-Line pass
                            // always moves on to protocol 7.
                            nextProtocol = 7;
                            break;
                        case 54:
                            try{
                                new ObdRawCommand("STP 54").run(socket.getInputStream(), socket.getOutputStream());
                                if(vehicleGroup == VehicleGroup.FCA){
                                    // attempts has not been incremented yet at this point, so 3
                                    // means the fourth pass. Only that pass uses 500000 baud for
                                    // FCA; every other pass uses 50000.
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
                                // The 29-bit ID is split between ATCP, which takes the first two
                                // hex digits, and ATSH, which takes the rest. requestId must print
                                // as eight hex digits for the split to line up. For example
                                // 0x18DAC0F1 gives "ATCP 18" and "ATSH dac0f1".
                                new ObdRawCommand("ATCP " + Integer.toHexString(requestId).substring(0, 2)).run(socket.getInputStream(), socket.getOutputStream());
                                new ObdRawCommand("ATSH " + Integer.toHexString(requestId).substring(2)).run(socket.getInputStream(), socket.getOutputStream());
                                new ObdRawCommand("ATCRA " + Integer.toHexString(responseId)).run(socket.getInputStream(), socket.getOutputStream());
                                // With ATFCSM 1 the adapter answers multi-frame replies using the
                                // header set by ATFCSH and the data set by ATFCSD.
                                new ObdRawCommand("ATFCSD 30 00 00").run(socket.getInputStream(), socket.getOutputStream());
                                new ObdRawCommand("ATFCSH " + Integer.toHexString(requestId)).run(socket.getInputStream(), socket.getOutputStream());
                                new ObdRawCommand("ATFCSM 1").run(socket.getInputStream(), socket.getOutputStream());
                            }
                            catch(MisunderstoodCommandException ex){
                                commandUnsupported = true;
                            }
                            break;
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
                            // Set even when a command was not understood, so a later success
                            // reports 500000.
                            baudRate = 500000;
                            break;
                        case 7:
                            // CAN 29-bit
                            new ObdRawCommand("ATSP 7").run(socket.getInputStream(), socket.getOutputStream());
                            new ObdRawCommand("ATCAF 1").run(socket.getInputStream(), socket.getOutputStream());
                            // Except for HONDA, each branch replaces the IDs from the server with
                            // fixed ones. These replaced IDs are the ones stored on success.
                            if (vehicleGroup == VehicleGroup.FCA) {
                                requestId = 0x18DAC0F1;
                                responseId = 0x18DAF1C0;
                                nextProtocol = 54;
                            } else if(vehicleGroup == VehicleGroup.GM) {
                                requestId = 0x14DA58F1;
                                // This is the fourth pass, because attempts has not been
                                // incremented yet.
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
                            // The same split as in protocol 54: 0x14DA58F1 gives "ATCP 14" and
                            // "ATSH da58f1".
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
                            // Cases are VehicleGroup ordinals
                            switch(vehicleGroup.ordinal()){
                                case 3:
                                case 8:
                                    new ObdRawCommand("STPTO 1000").run(socket.getInputStream(), socket.getOutputStream());
                                    new ObdRawCommand("ATFCSD 30 00 05").run(socket.getInputStream(), socket.getOutputStream());
                                    new ObdRawCommand("ATFCSH " + Integer.toHexString(requestId)).run(socket.getInputStream(), socket.getOutputStream());
                                    new ObdRawCommand("ATFCSM 1").run(socket.getInputStream(), socket.getOutputStream());
                                    nextProtocol = 53;
                                    break;
                                case 14:
                                    new ObdRawCommand("STPTO 2000").run(socket.getInputStream(), socket.getOutputStream());
                                    break;
                                case 13:
                                case 15:
                                    new ObdRawCommand("STPTO 400").run(socket.getInputStream(), socket.getOutputStream());
                                    nextProtocol = 6;
                                    break;
                                case 0:
                                    // The first pass uses 0x7F1/0x7F9 and chains to protocol 6
                                    // again. The second pass then uses 0x6F1/0x601.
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
                                case 9:
                                case 19:
                                    nextProtocol = 7;
                                    break;
                                case 10:
                                    if(attempts == 0) {
                                        nextProtocol = 6;
                                    }
                                    else {
                                        requestId = 0x64A;
                                        responseId = 0x489;
                                        nextProtocol = 7;
                                    }
                                    break;
                                case 21:
                                    if(attempts == 0) {
                                        nextProtocol = 6;
                                    }
                                    else {
                                        requestId = 0x7F1;
                                        responseId = 0x7F9;
                                        nextProtocol = 7;
                                    }
                                    break;
                                case 2:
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
                            new ObdRawCommand("ATSH " + Integer.toHexString(requestId)).run(socket.getInputStream(), socket.getOutputStream());
                            new ObdRawCommand("ATCRA " + Integer.toHexString(responseId)).run(socket.getInputStream(), socket.getOutputStream());
                            // The 0x6F1 pair uses extended addressing with its own flow-control
                            // data and a longer timeout.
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
                                // A failure is recorded once, and then the command is retried up
                                // to five more times, one second apart. The setup continues
                                // whether or not it ever returns OK.
                                if (!cmd.getResult().contains("OK")) {
                                    mCrashScanError.add("Dongle failed to set SWCAN to wake up mode. Wait 1 second and retry.");
                                    for (int retry = 0; !cmd.getResult().contains("OK") && retry < 5; retry++) {
                                        Thread.sleep(1000L);
                                        cmd.run(socket.getInputStream(), socket.getOutputStream());
                                    }
                                }
                                // This uses the ID from the server, not the local requestId, which
                                // earlier passes may have overwritten.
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
                            // Checked before the increment, so only the second pass repeats
                            // protocol 63. Any other pass moves on to protocol 7.
                            if(attempts == 1) nextProtocol = 63;
                            else nextProtocol = 7;
                            break;
                        case 5:
                            // Only the value 9600 set for TOYOTA enters this branch, and it
                            // replaces that value with 10400. If protocol 5 comes up again it
                            // takes the else branch. With attemptMax 3 the passes run: the 9600
                            // setup, then ATIB 10, then protocol 6.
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
                            // moduleId starts at 0x112 only for FORD. The connection check changes
                            // it to 0xE1 before sending its request, so a failed first pass
                            // retries protocol 3 with the 84 58 F0 header and then moves on to
                            // protocol 6.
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
                            // Type B is tried only when type A was not detected.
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
                    // Incremented before the check, so inside the check attempts == 1 means the
                    // first pass, while in the setup above attempts == 0 means the first pass.
                    attempts++;
                    try {
                        // Cases are VehicleGroup ordinals
                        switch(vehicleGroup.ordinal()){
                            case 4:
                                if (vpwType.equals("A")) new ObdRawCommand("2A 01 01").run(socket.getInputStream(), socket.getOutputStream());
                                else if (vpwType.equals("B")) new ObdRawCommand("2A 01 01 FF FF FF FF FF").run(socket.getInputStream(), socket.getOutputStream());
                                else if (protocol == 63 && !commandUnsupported) new ObdRawCommand("1A C1").run(socket.getInputStream(), socket.getOutputStream());
                                else if (protocol == 7) new ObdRawCommand("22 F1 81").run(socket.getInputStream(), socket.getOutputStream());
                                else {
                                    // This skips both connected = true and the failure log and
                                    // goes straight to the next protocol. The pass still counts,
                                    // because attempts was already incremented.
                                    protocol = nextProtocol;
                                    continue;
                                }
                                break;
                            case 3:
                                // moduleId is changed before the request is sent, so the next pass
                                // uses the 0xE1 setup even if this request fails.
                                if(protocol == 3 && moduleId == 0x112) {
                                    moduleId = 0xE1;
                                    new ObdRawCommand("23 00 08 00").run(socket.getInputStream(), socket.getOutputStream());
                                }
                                else if(protocol == 3 && moduleId == 0xE1) new ObdRawCommand("23 00 5A 00 00").run(socket.getInputStream(), socket.getOutputStream());
                                else new ObdRawCommand("10 03").run(socket.getInputStream(), socket.getOutputStream());
                                break;
                            case 18:
                                new ObdRawCommand("21 00").run(socket.getInputStream(), socket.getOutputStream());
                                break;
                            case 6:
                            case 8:
                            case 16:
                            case 21:
                                new ObdRawCommand("10 03").run(socket.getInputStream(), socket.getOutputStream());
                                break;
                            case 11:
                                new ObdRawCommand("1A 87").run(socket.getInputStream(), socket.getOutputStream());
                                break;
                            case 14:
                                new ObdRawCommand("22 FA 11").run(socket.getInputStream(), socket.getOutputStream());
                                break;
                            case 0:
                                if(requestId == 0x6F1) new ObdRawCommand("22 FA 11").run(socket.getInputStream(), socket.getOutputStream());
                                else new ObdRawCommand("10 01").run(socket.getInputStream(), socket.getOutputStream());
                                break;
                            case 13:
                                if(attempts == 1) new ObdRawCommand("10 03").run(socket.getInputStream(), socket.getOutputStream());
                                else new ObdRawCommand("10 81").run(socket.getInputStream(), socket.getOutputStream());
                                break;
                            case 2:
                                if(protocol == 6) new ObdRawCommand("1A 87").run(socket.getInputStream(), socket.getOutputStream());
                                else new ObdRawCommand("10 03").run(socket.getInputStream(), socket.getOutputStream());
                                break;
                            case 5:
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
                        // This runs outside any try. If it throws, the outer catch ends the whole
                        // call.
                        DescribeProtocolCommand protocolCommand = new DescribeProtocolCommand();
                        protocolCommand.run(socket.getInputStream(), socket.getOutputStream());
                        Log.e("Warning", "Protocol " + protocolCommand.getFormattedResult() + " failed. Try alternatives next.");
                        log.add("Protocol " + protocolCommand.getFormattedResult() + " failed. Try alternatives next.");
                        log.add(ex.toString());
                        ex.printStackTrace();
                        protocol = nextProtocol;
                    }
                }
                // A plain failure to connect is reported as EDR not detected only when every
                // command was understood. An unsupported command leads to the adapter-error path
                // below.
                if(!connected && !commandUnsupported){
                    Log.e("Warning", "EDR Not Detected");
                    mCrashScanError.addAll(log);
                    mCrashScanError.add("EDR Not Detected");
                    if(crashScanSupported) {
                        mCrashScanData.have_crash_data = "D";
                        // The error message is sent only while crashScanAttemptCount is 0.
                        // Otherwise the count grows by one and no message is sent.
                        if(crashScanAttemptCount == 0) sendErrorMessage(6, "EDR Not Detected");
                        else crashScanAttemptCount++;
                    }
                    else bypassCrashScan = true;
                    return false;
                }
                if(!connected){
                    Log.e("Dongle Error", "Vehicle uses MSCAN or SWCAN but dongle does not support it");
                    mCrashScanError.add("Dongle Error. Vehicle uses MSCAN or SWCAN but dongle does not support it. Skipping CrashScan.");
                    bypassCrashScan = true;
                    return false;
                }
                Log.d("CrashScan Protocol", "" + protocol);
                // The protocol, baud rate and IDs are stored only after a successful connection,
                // and they are the values from the pass that connected.
                crashScanProtocol = protocol;
                crashScanBaudRate = baudRate;
                crashScanRequestID = requestId;
                crashScanResponseID = responseId;
                mCrashScanVehicleGroup = vehicleGroup;
                // 53 - 47 = 6 and 54 - 47 = 7, the protocol numbers used with ATSP elsewhere.
                if(crashScanProtocol == 53 || crashScanProtocol == 54) protocolOffset = 47;
                return true;
            } catch (Exception ex) {
                Log.e("CrashScan", "Process failed");
                ex.printStackTrace();
                mCrashScanError.add("Process failed due to runtime exception.");
                mCrashScanError.add(ex.toString());
                // Only a closed socket or a broken pipe, matched without regard to case, is
                // reported through sendErrorMessage. Other exceptions are only recorded in
                // mCrashScanError.
                if(ex.getMessage() != null && (ex.getMessage().toLowerCase().contains("socket closed") ||
                        ex.getMessage().toLowerCase().contains("broken pipe"))){
                    sendErrorMessage(6, ex.getMessage());
                }
                return false;
            }
        }

    }
}
