/*
 * Feeds canned ELM327-style text to MyMultiObdCommand and checks the request it writes,
 * getFormattedResult, getResult and the resend flag. command() builds one for a protocol number,
 * and run() feeds a reply, so exceptions from reading the reply reach assertThrows. The cases
 * cover ISO-TP replies cut to their length, replies to another service or cut short,
 * response-pending frames, busy replies, frames to the tester, NO DATA, and routine replies resent
 * only for some vehicle groups.
 */
package ca.solreno.scan.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ca.solreno.scan.obd.enums.VehicleGroup;

import com.github.pires.obd.exceptions.NoDataException;
import com.github.pires.obd.exceptions.NonNumericResponseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyMultiObdCommandTest {

    private static MyMultiObdCommand command(int protocol, Integer... request) {
        MyMultiObdCommand command = new MyMultiObdCommand(Arrays.asList(request));
        command.currentProtocol = protocol;
        return command;
    }

    private static String run(MyMultiObdCommand command, String reply) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        command.run(new ByteArrayInputStream(reply.getBytes()), out);
        return out.toString();
    }

    @Test
    public void multiFrameReplyIsCutToItsLengthOrResent() throws Exception {
        // 0x80 bytes in 19 frames: the index runs 0..F and wraps, the last frame ends in padding
        StringBuilder reply = new StringBuilder("080");
        StringBuilder expected = new StringBuilder();
        // Frame lines start at i = 0 and at i = 6, 13, 20 and so on up to 125. The index (i + 1) /
        // 7 mod 16 gives 1 at i = 6 and 0 again at i = 111.
        for (int i = 0; i < 132; i++) {
            if (i == 0 || i % 7 == 6)
                reply.append(String.format("\r%X: ", (i + 1) / 7 % 16));
            // Byte 0 is 62 and bytes 1 to 7F hold their own index. Bytes 80 to 83 are the four AA
            // pad bytes, which the expected text leaves out.
            int b = i == 0 ? 0x62 : i < 0x80 ? i : 0xAA;
            reply.append(String.format("%02X ", b));
            if (i < 0x80)
                expected.append(String.format(" 0x%02X", b));
        }
        MyMultiObdCommand command = command(6, 0x22, 0xfa, 0x14);
        assertEquals("22 FA 14\r", run(command, reply + "\r\r>"));
        assertEquals(expected.toString().trim(), command.getFormattedResult());
        assertFalse(command.resend);

        // A reply to another service, or one shorter than its length, is resent (and not cut)
        MyMultiObdCommand otherService = command(54, 0x22, 0xFA, 0x14);
        // 59 is the positive reply to service 19, not to 22, whose positive reply is 62.
        assertThrows(NonNumericResponseException.class,
                () -> run(otherService, "00A\r0: 59 02 FF 01 02 03\r1: 04 05 06 07 AA AA AA\r\r>"));
        assertTrue(otherService.resend);
        // Length 00A is 10 bytes, but frame 0 brings only six.
        MyMultiObdCommand truncated = command(63, 0x22, 0xFA, 0x14);
        assertThrows(NonNumericResponseException.class, () -> run(truncated, "00A\r0: 62 FA 14 01 02 03\r\r>"));
        assertTrue(truncated.resend);
    }

    @Test
    public void pendingRepliesAreDroppedAndBusyRepliesResent() throws Exception {
        MyMultiObdCommand pending = command(6, 0x22, 0xFA, 0x14);
        // Both 7F 22 78 frames are dropped, and only the final 62 reply is kept.
        run(pending, "7F 22 78\r7F 22 78\r62 FA 14 01 02\r\r>");
        assertEquals("0x62 0xFA 0x14 0x01 0x02", pending.getFormattedResult());
        assertFalse(pending.resend);

        MyMultiObdCommand onlyPending = command(6, 0x22, 0xFA, 0x14);
        run(onlyPending, "7F 22 78\r\r>");
        // With only pending frames, the result becomes 7F FF FF, as for an empty reply.
        assertEquals("0x7F 0xFF 0xFF", onlyPending.getFormattedResult());

        // Pending frames to the tester (F1), with and without their FF padding
        MyMultiObdCommand padded = command(6, 0x22, 0xFA, 0x14);
        // With requestID 0x6F1 each frame starts with F1 and a length byte. Pending frames are
        // still dropped, and the kept frame is returned whole, with F1, the length and any FF
        // padding.
        padded.requestID = 0x6F1;
        run(padded, "F1 03 7F 22 78 FF FF FF\rF1 03 7F 22 78 FF FF FF\rF1 05 62 FA 14 01 02 FF\r\r>");
        assertEquals("0xF1 0x05 0x62 0xFA 0x14 0x01 0x02 0xFF", padded.getFormattedResult());
        MyMultiObdCommand unpadded = command(6, 0x22, 0xFA, 0x14);
        unpadded.requestID = 0x6F1;
        run(unpadded, "F1 03 7F 22 78\rF1 05 62 FA 14 01 02\r\r>");
        assertEquals("0xF1 0x05 0x62 0xFA 0x14 0x01 0x02", unpadded.getFormattedResult());

        MyMultiObdCommand busy = command(6, 0x22, 0xFA, 0x14);
        run(busy, "7F 22 21\r\r>");
        assertTrue(busy.resend);
        // The busy reply 7F 22 21 sets resend and is itself the result.
        assertEquals("0x7F 0x22 0x21", busy.getFormattedResult());
        // Run again, the same command holds only the new reply
        busy.resend = false;
        run(busy, "62 FA 14 01 02\r\r>");
        assertFalse(busy.resend);
        assertEquals("0x62 0xFA 0x14 0x01 0x02", busy.getFormattedResult());

        // The BMW retry after NO DATA reads the pending frame back from getResult()
        MyMultiObdCommand noData = command(6, 0x22, 0xFA, 0x14);
        assertThrows(NoDataException.class, () -> run(noData, "7F 22 78\rNO DATA\r\r>"));
        // getResult holds the pending frame as hex without spaces, although NO DATA was thrown.
        assertEquals("7F2278", noData.getResult());
        // BUS BUSY fails as a non-numeric reply.
        assertThrows(NonNumericResponseException.class, () -> run(command(6, 0x22, 0xFA, 0x14), "BUS BUSY\r\r>"));
    }

    @Test
    public void routineStillRunningIsResentForItsGroups() throws Exception {
        // For routine 31 03 02 06, Volkswagen resends the long form ending 00 00 01 and BMW only
        // the short form ending 01. Toyota does not resend the long form.
        assertTrue(resend(VehicleGroup.VOLKSWAGEN, "71 03 02 06 00 00 01"));
        assertTrue(resend(VehicleGroup.BMW, "71 03 02 06 01"));
        assertFalse(resend(VehicleGroup.BMW, "71 03 02 06 00 00 01"));
        assertFalse(resend(VehicleGroup.TOYOTA, "71 03 02 06 00 00 01"));
    }

    private static boolean resend(VehicleGroup group, String reply) throws Exception {
        MyMultiObdCommand command = command(6, 0x31, 0x03, 0x02, 0x06);
        command.vehicleGroup = group;
        run(command, reply + "\r\r>");
        return command.resend;
    }
}
