package ca.solreno.scan.obd;

import com.github.pires.obd.commands.ObdCommand;

import java.util.List;

public class DriveCleanObdCommand  extends ObdCommand {

    public int protocol = 0;
    public boolean bufferFull = false;
    protected StringBuilder codes = null;

    /**
     * <p>Constructor for DriveCleanObdCommand.</p>
     *
     * @param commandModes Bytes of the request, sent as space separated hex values.
     */
    public DriveCleanObdCommand(List<Integer> commandModes) {
        super("");

        for (Integer commandMode : commandModes)
        {
            // Each value becomes two uppercase hex digits and a space, joined and then trimmed.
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

        // Set here and never cleared by this class.
        if(rawData.contains("BUFFERFULL")){
            rawData = rawData.replace("BUFFERFULL", "");
            bufferFull = true;
        }

        if(protocol == 4 || protocol == 5)
        {
            //Removing "7F" responses addressed to the tester (F1)
            rawData = rawData.replaceAll("..F1..7F......", "");
        }
        else if(protocol == 6 || protocol == 7)
        {
            int frameIDsize;
            StringBuilder extracted = new StringBuilder();

            if(protocol == 6) // 6 - 3 hex digit CAN ID
                frameIDsize = 3;
            else // 7 - 8 hex digit CAN ID
                frameIDsize = 8;

            int i = 0;
            while(i<rawData.length())
            {
                // The digit after the ID holds the number of data bytes in the frame
                int dataLenght = Integer.parseInt(rawData.substring(i+frameIDsize,i+frameIDsize+1));
                extracted.append(rawData.substring(i, i + frameIDsize));// Adding ID to result
                extracted.append(rawData.substring(i+frameIDsize+1, i + frameIDsize+1+ dataLenght*2));
                // Padding the frame to 8 data bytes
                for(int z=0; z<8-dataLenght; z++)
                {
                    extracted.append("00");
                }
                i += frameIDsize+1+dataLenght*2; // Shifting to the next set of frames
            }
            // After padding, each frame is the ID plus 16 hex digits. The fixed-width patterns
            // below rely on this: 3+16 or 8+16 characters.
            rawData = extracted.toString();

            // Removing response-pending (7F .. 78) frames
            if(protocol == 6)
                rawData = rawData.replaceAll("...037F..78........", "");
            else
                rawData = rawData.replaceAll("........037F..78........", "");
        }

        // When everything was stripped, super.fillBuffer() is skipped entirely.
        if(rawData.length() > 0)
            super.fillBuffer();
    }

}
