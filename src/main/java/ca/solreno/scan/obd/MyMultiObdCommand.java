/*
 * Builds an OBD request from byte values and, on reply, decides whether the payload is usable or
 * the request must be sent again. fillBuffer drops leading response-pending messages and flags
 * busy replies. It checks that a multi-frame reply carries the expected response id before cutting
 * it to its declared length, and it applies per-vehicle-group checks. Any of these may set resend.
 * The cleaned rawData then goes to the library, and performCalculations splits it into " 0xNN"
 * entries.
 */
package ca.solreno.scan.obd;

import android.util.Log;

import ca.solreno.scan.obd.enums.VehicleGroup;

import com.github.pires.obd.commands.ObdCommand;

import java.util.List;

public class MyMultiObdCommand extends ObdCommand {

    /**
     * Protocol number; 6, 7, 53, 54 and 63 enable the multi-frame branch of fillBuffer.
     */
    public int currentProtocol = 0;
    /**
     * Only 0x6F1 enables stripping of response-pending messages that start with F1.
     */
    public int requestID = 0;
    public VehicleGroup vehicleGroup = null;
    /**
     * Set true by fillBuffer when the reply calls for sending again; this class never sets it back
     * to false.
     */
    public boolean resend = false;
    public StringBuilder codes;

    /**
     * <p>Constructor for MyMultiObdCommand.</p>
     *
     * @param commandModes Bytes of the request, sent as space separated hex values.
     */
    public MyMultiObdCommand(List<Integer> commandModes) {
        super("");

        StringBuilder cmdBuilder = new StringBuilder();
        for (Integer commandMode : commandModes)
        {
            cmdBuilder.append(String.format("%02X ", commandMode));
        }
        cmd = cmdBuilder.toString().trim();

        codes = new StringBuilder();
    }

    /**
     * @return a {@link String} object.
     */
    @Override
    public String getResult() {
        // Strips search and no-data text on every call without changing rawData, so fillBuffer
        // still sees that text.
        return this.rawData.replace("SEARCHING...", "").replace("NODATA", "");
    }

    @Override
    public String getCalculatedResult() {
        return String.valueOf(codes);
    }

    private byte hexStringToByteArray(char hexChar) {

        int nextNibble = Character.digit(hexChar, 16);

        return (byte)( nextNibble << 4);
    }

    public String formatResult() {
        return codes.toString().trim();
    }

    @Override
    protected void performCalculations() {

        String res = getResult();

        // Split the response into " 0xNN" byte entries
        codes.setLength(0);
        // codes was just emptied, so running the instance again rebuilds the entries rather than
        // adding to them.
        int codes_size = 0x02;

        int offset = 0;

        while (codes_size <= res.length()) {
            codes.append(" 0x");
            codes.append(res.substring(offset, codes_size));
            offset = codes_size;
            codes_size += 2;
        }
    }

    @Override
    public String getFormattedResult() {
        return codes.toString().trim();
    }

    @Override
    public String getName() {
        return "Unknown";
    }

    @Override
    protected void fillBuffer()
    {
        rawData = rawData.replace("BUSINIT:OK", "");

        // Positive response service id: request service id + 0x40
        String requestHeader = Integer.toHexString(Integer.parseInt(cmd.substring(0,2),16) + 0x40 ).toUpperCase();
        boolean multiFrame;
        if(currentProtocol == 6 || currentProtocol == 7 ||
                currentProtocol == 53 || currentProtocol == 54 || currentProtocol == 63)
            multiFrame = true;
        else
            multiFrame = false;

        // Stripping leading response-pending (7F .. 78) messages
        if(this.rawData.length() >= 6 && rawData.substring(0,2).equals("7F") &&
                rawData.substring(4,6).equals("78")){
            // Only repeats of this exact prefix are removed: "7F22787F22786201" becomes "6201".
            String cuttedOut = "7F" + rawData.substring(2,4) + "78";

            while(this.rawData.length() >= 6 && rawData.substring(0,6).equals(cuttedOut)){
                this.rawData = this.rawData.substring(6);
            }
        }

        // Busy (7F .. 21): the request has to be sent again
        else if(this.rawData.length() >= 6 && rawData.substring(0,2).equals("7F") &&
                rawData.substring(4,6).equals("21")){
                // A busy reply is left in rawData; resend alone records it.
                this.resend = true;
        }

        // Stripping leading response-pending messages addressed to the tester (F1)
        else if(this.requestID == 0x6F1 &&
                this.rawData.length() >= 10 && rawData.substring(4,6).equals("7F") &&
                rawData.substring(8,10).equals("78"))
        {
            String cuttedOut;
            // When FF padding follows the pending code, its six digits are stripped with each
            // copy.
            if(this.rawData.length() > 10 && rawData.substring(10,12).equals("FF")){
                cuttedOut = "F1037F" + rawData.substring(6,8) + "78FFFFFF";
            }
            else
                cuttedOut = "F1037F" + rawData.substring(6,8) + "78";

            while(this.rawData.length() >= cuttedOut.length() &&
                    rawData.substring(0,cuttedOut.length()).equals(cuttedOut)){
                this.rawData = this.rawData.substring(cuttedOut.length());
            }
        }

        // A reply of 16 hex digits or fewer skips the multi-frame check even on these protocols.
        if(rawData.length() > 16 && multiFrame){

            // requestHeader is the request's first byte plus 0x40, so 22 gives 62. In
            // "0140:62F190..." the three length digits and "0:" come first, so digits 5-6 hold
            // that id. A mismatch leaves rawData uncut and asks for a resend.
            if(!rawData.substring(5,7).equals(requestHeader)){
                this.resend = true;
            }
            else{
                // Drop the frame index prefixes, then cut the payload by the 3 digit hex length
                String tempData = rawData;tempData = tempData.replaceAll("([0-9A-F]):", "");tempData = tempData.replace(".", "");

                Integer size = Integer.valueOf(tempData.substring(0, 3), 16);
                try {
                    rawData = tempData.substring(3, 2 * size + 3);
                }catch (StringIndexOutOfBoundsException e){
                    // A declared length longer than the data makes substring throw; the reply then
                    // stays uncut and resend is set.
                    this.resend = true;
                }
            }

        }
        else if(vehicleGroup!= null && (vehicleGroup.equals(VehicleGroup.MERCEDES_BENZ) || vehicleGroup.equals(VehicleGroup.MULLEN) ||
                vehicleGroup.equals(VehicleGroup.VOLKSWAGEN))){

            // For these groups a reply starting 7103 with 01 at digits 12-13 asks for a resend.
            if(rawData.length() >= 14 && rawData.substring(0,2).equals("71") &&
                    rawData.substring(2,4).equals("03") && rawData.substring(12,14).equals("01"))
                this.resend = true;
        }
        else if(vehicleGroup!= null && vehicleGroup.equals(VehicleGroup.BMW)){

            // BMW replies are checked the same way, but with 01 at digits 8-9.
            if(rawData.length() >= 10 && rawData.substring(0,2).equals("71") &&
                    rawData.substring(2,4).equals("03") && rawData.substring(8,10).equals("01"))
                this.resend = true;
        }

        // An empty reply, for example after all pending messages were stripped, becomes a
        // non-empty placeholder before the library parses it.
        if(rawData.length() == 0)
            rawData = "7FFFFF";

        Log.d("Response", rawData);
        super.fillBuffer();
    }
}
