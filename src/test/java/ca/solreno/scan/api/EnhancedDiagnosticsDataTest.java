/*
 * Round-trips a list of two trouble codes through toJSONString and fromJSONString.
 */
package ca.solreno.scan.api;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Diagnostics data written and read back as JSON with the phone's org.json. */
@RunWith(RobolectricTestRunner.class)
public class EnhancedDiagnosticsDataTest {

    @Test
    public void theTroubleCodesAreReadBack() throws Exception {
        EnhancedDiagnosticsData data = new EnhancedDiagnosticsData();
        data.dtc_list = Arrays.asList("P0301", "U0100");

        // List equality checks order too, so the codes must come back as P0301 then U0100.
        assertEquals(data.dtc_list, EnhancedDiagnosticsData.fromJSONString(data.toJSONString()).dtc_list);
    }
}
