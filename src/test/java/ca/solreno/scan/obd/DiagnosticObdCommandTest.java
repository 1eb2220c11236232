/*
 * Feeds canned adapter text to a DiagnosticObdCommand for request 19 02 AF and checks what it
 * sends and how it formats the reply.
 */
package ca.solreno.scan.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticObdCommandTest {

    private static DiagnosticObdCommand run(int protocol, String reply) throws Exception {
        DiagnosticObdCommand command = new DiagnosticObdCommand(Arrays.asList(0x19, 0x02, 0xaf));
        command.currentProtocol = protocol;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        command.run(new ByteArrayInputStream(reply.getBytes()), out);
        // Each run must write the request as spaced upper-case hex ended by a carriage return.
        assertEquals("19 02 AF\r", out.toString());
        return command;
    }

    @Test
    public void multiFrameReplyIsCutToItsLengthAndEmptyReplyBecomesNegative() throws Exception {
        // Length 00B is 11 bytes, six from frame 0 and five from frame 1, so the trailing AA AA
        // padding is cut.
        assertEquals("0x59 0x02 0xFF 0x01 0x23 0x45 0x2F 0x01 0x23 0x46 0x2F",
                run(7, "00B\r0: 59 02 FF 01 23 45\r1: 2F 01 23 46 2F AA AA\r\r>").getFormattedResult());
        assertThrows(StringIndexOutOfBoundsException.class, () -> run(53, "00B\r0: 59 02 FF 01 23 45\r\r>"));
        // A reply with no data lines is formatted as 7F FF FF.
        assertEquals("0x7F 0xFF 0xFF", run(6, "\r\r>").getFormattedResult());
    }
}
