/*
 * Builds an OBD request from byte values and reshapes the adapter's reply before the library
 * parses it. fillBuffer strips adapter status text and, for multi-frame protocols, drops frame
 * index prefixes and cuts the payload to its declared length. It also replaces an empty reply with
 * a placeholder. performCalculations then turns the remaining hex into space separated " 0xNN"
 * entries in codes, which the result getters return.
 */
package ca.solreno.scan.obd;

import android.util.Log;

import com.github.pires.obd.commands.ObdCommand;

import java.util.List;

public class DiagnosticObdCommand  extends ObdCommand {

    /**
     * Set before running; 6, 7, 53 and 63 switch fillBuffer to multi-frame handling, while the
     * default 0 does not.
     */
    public int currentProtocol = 0;
    public boolean bufferFull = false;
    protected StringBuilder codes = null;

    /**
     * <p>Constructor for DiagnosticObdCommand.</p>
     *
     * @param commandModes Bytes of the request, sent as space separated hex values.
     */
    public DiagnosticObdCommand(List<Integer> commandModes) {
        super("");

        for (Integer commandMode : commandModes)
        {
            // Each value becomes two uppercase hex digits plus a space, so [0x19, 0x02] gives "19
            // 02" after the trim below.
            cmd += String.format("%02X ", commandMode);
        }
        cmd = cmd.trim();

        codes = new StringBuilder();
    }

    /**
     * @return a {@link java.lang.String} object.
     */
    @Override
    public String getResult() {
        return this.rawData;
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
        int codes_size = 0x02;

        int offset = 0;

        while (codes_size <= res.length()) {
            // Takes two hex digits per pass, so "5902" yields " 0x59 0x02"; a final odd digit is
            // dropped.
            codes.append(" 0x" + res.substring(offset, codes_size));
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
        rawData = rawData.replace("SEARCHING...", "");
        rawData = rawData.replace("NODATA", "");
        rawData = rawData.replace("BUSINIT:OK", "");

        boolean multiFrame;
        if(currentProtocol == 6 || currentProtocol == 7 || currentProtocol == 53 || currentProtocol == 63)
            multiFrame = true;
        else
            multiFrame = false;

        if(rawData.length() > 16 && multiFrame){

            // Drop the frame index prefixes, then cut the payload by the 3 digit hex length
            String tempData = rawData;tempData = tempData.replaceAll("([0-9A-F]):", "");tempData = tempData.replace(".", "");

            // The first three hex digits give the byte count: "014" is 20 bytes, so the 40 digits
            // after it are kept.
            Integer size = Integer.valueOf(tempData.substring(0, 3), 16);

            rawData = tempData.substring(3,2*size+3);
        }

        // An empty reply becomes a non-empty placeholder before the library parses it.
        if(rawData.length() == 0)
            rawData = "7FFFFF";

        Log.d("Response", rawData);
        super.fillBuffer();
    }

}
