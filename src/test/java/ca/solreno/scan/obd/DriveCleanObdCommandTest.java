/*
 * Feeds canned adapter text to DriveCleanObdCommand and checks the request it sends and the result
 * it keeps as hex without spaces, with the protocol number chosen per case.
 */
package ca.solreno.scan.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.github.pires.obd.exceptions.NoDataException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class DriveCleanObdCommandTest {

    private static DriveCleanObdCommand run(int protocol, String reply, String sent, Integer... request) throws Exception {
        DriveCleanObdCommand command = new DriveCleanObdCommand(Arrays.asList(request));
        command.protocol = protocol;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        command.run(new ByteArrayInputStream(reply.getBytes()), out);
        assertEquals(sent, out.toString());
        return command;
    }

    @Test
    public void canFramesArePaddedToEightBytesAndPendingFramesDropped() throws Exception {
        // The frame 7E8 5 04 41 0C 1A F8 is kept as 7E8 plus 04 41 0C 1A F8 and three 00 pad
        // bytes, eight data bytes in all. The 7E9 frame keeps its own 55 padding, and the 7F 01 78
        // frame is dropped.
        assertEquals("7E804410C1AF8000000" + "7E904410C1AF4555555",
                run(6, "7E8 8 03 7F 01 78 AA AA AA AA\r7E8 5 04 41 0C 1A F8\r7E9 8 04 41 0C 1A F4 55 55 55\r\r>",
                        "01 0C\r", 0x01, 0x0C).getResult());
        // A 29-bit id is kept the same way: 18DAF110, then 03 41 0D 32 and four 00.
        assertEquals("18DAF11003410D3200000000",
                run(7, "18DAF110 8 03 7F 01 78 AA AA AA AA\r18DAF110 4 03 41 0D 32\r\r>", "01 0D\r", 0x01, 0x0D).getResult());

        // Nothing but pending frames leaves an empty result, not an error
        DriveCleanObdCommand onlyPending = run(6, "7E8 8 03 7F 09 78 AA AA AA AA\r\r>", "09 02\r", 0x09, 0x02);
        // Both the raw and the formatted result are empty strings here.
        assertEquals("", onlyPending.getResult());
        assertEquals("", onlyPending.getFormattedResult());
    }

    @Test
    public void nonCanPendingFramesAndBufferFull() throws Exception {
        DriveCleanObdCommand command = run(4,
                "83 F1 10 7F 01 78 7C\r86 F1 10 41 0C 1A F8 06\rBUFFER FULL\r\r>", "01 0C\r", 0x01, 0x0C);
        // Protocol 4 keeps the data line whole, with its header and last byte, and drops the 7F
        // pending line. BUFFER FULL only sets the flag.
        assertEquals("86F110410C1AF806", command.getResult());
        assertTrue(command.bufferFull);

        // NO DATA is thrown, not kept as an empty result.
        assertThrows(NoDataException.class, () -> run(5, "NO DATA\r\r>", "01 0C\r", 0x01, 0x0C));
    }
}
