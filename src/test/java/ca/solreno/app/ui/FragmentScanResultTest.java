/*
 * Saves scan results into the app's result table, opens the main screen on the Result tab, and
 * checks the history list row by row and the dialog that each kind of row opens. Helpers build and
 * save crash scans and pre-crash results, compare a row's vehicle text, id text and crash-data
 * mark, and click a row and wait for its dialog fragment. Besides the saved results, the list
 * holds two sample rows at its end, so each expected count is the number of saved results plus
 * two.
 */
package ca.solreno.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import ca.solreno.app.R;
import ca.solreno.app.dialog.DialogFragmentDriveClean;
import ca.solreno.app.dialog.DialogFragmentResult;
import ca.solreno.host.Host;
import ca.solreno.host.NewProcess;
import ca.solreno.scan.api.CrashScanData;
import ca.solreno.scan.api.DriveCleanData;
import ca.solreno.scan.api.PreCrashData;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The Result tab: the scan history. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class FragmentScanResultTest {

    @Before
    public void start() throws Exception {
        NewProcess.start();
    }

    /**
     * Saves the crash scan and then sleeps 5 ms, so scans saved one after another lie apart in
     * time and their newest-first order in the list is fixed.
     */
    private static CrashScanData crashScan(int year, String make, String model, String vin, String frameNumber, String crashData)
            throws InterruptedException {
        CrashScanData scan = new CrashScanData();
        scan.year = year;
        scan.make = make;
        scan.model = model;
        scan.vin = vin;
        scan.frameNumber = frameNumber;
        scan.have_crash_data = crashData;
        scan.save(RuntimeEnvironment.getApplication());
        Thread.sleep(5);
        return scan;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * A mark of 0 stands for a drive clean row: no crash-data icon (INVISIBLE, keeping its space)
     * and the drive clean label shown; any other mark is the drawable resource the icon must have
     * been created from, with the label hidden.
     */
    private static void assertRow(View row, String vehicle, String id, int mark) {
        assertEquals(vehicle, text(row, R.id.tv_make_model_year));
        assertEquals(id, text(row, R.id.tv_vin_frame_number));
        ImageView crashData = row.findViewById(R.id.iv_have_crash_data);
        assertEquals(mark == 0 ? View.INVISIBLE : View.VISIBLE, crashData.getVisibility());
        assertEquals(mark == 0 ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.tv_drive_clean).getVisibility());
        if (mark != 0) {
            assertEquals(mark, shadowOf(crashData.getDrawable()).getCreatedFromResId());
        }
    }

    /**
     * Clicks the row's root view, then waits until a fragment tagged with the class's simple name
     * has a showing dialog; e.g. DialogFragmentResult is found under the tag
     * "DialogFragmentResult".
     */
    private static DialogFragment open(ActivityMain main, View row, Class<? extends DialogFragment> type) throws Exception {
        row.findViewById(R.id.fl_root).performClick();
        DialogFragment[] dialog = new DialogFragment[1];
        Host.waitFor(() -> (dialog[0] = (DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(type.getSimpleName())) != null && dialog[0].getDialog() != null && dialog[0].getDialog().isShowing());
        assertTrue(type.isInstance(dialog[0]));
        return dialog[0];
    }

    @Test
    public void historyShowsSavedScansNewestFirstThenTheSamplesAndEachRowOpensItsDialog() throws Exception {
        // Oldest of the three saves; its "N" data gives the ic_no_data mark.
        crashScan(2019, "Honda", "Civic", "2HGFC2F59KH000001", null, "N");
        DriveCleanData driveClean = new DriveCleanData();
        driveClean.REAL_VIN = "1FADP3F2XEL000002";
        driveClean.VEH_YEAR = "2014";
        driveClean.VEH_MAKE = "Ford";
        driveClean.VEH_MODEL = "Focus";
        driveClean.RESULT = "{\"MIL\":\"OFF\"}";
        driveClean.DTC_1 = "P0301";
        driveClean.save(RuntimeEnvironment.getApplication());
        Thread.sleep(5);
        CrashScanData newest = crashScan(2012, "Toyota", "Prius", "JTDKB20U2A3012345", "ZVW30-5012345", "E");
        // The saved timestamp is read back from the result_table preferences under the scan's
        // uuid, so the row's time is compared with what was stored rather than with a clock read
        // taken here.
        long savedAt = CrashScanData.fromJSONString(RuntimeEnvironment.getApplication()
                .getSharedPreferences("result_table", Context.MODE_PRIVATE).getString(newest.uuid, "")).timestamp;

        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.ll_tab_result).performClick();
        Host.waitFor(() -> true);
        RecyclerView history = main.findViewById(R.id.rv_result);
        // Three saved results plus the two samples.
        assertEquals(5, history.getAdapter().getItemCount());
        RecyclerView.LayoutManager rows = history.getLayoutManager();
        // When the scan has a frame number, it is shown in place of the VIN, and "E" data gets the
        // ic_detected mark.
        assertRow(rows.findViewByPosition(0), "2012 Toyota Prius", "ZVW30-5012345", R.drawable.ic_detected);
        // The expected time uses the default time zone and locale with the same pattern that the
        // row shows.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(savedAt)), text(rows.findViewByPosition(0), R.id.tv_timestamp));
        assertRow(rows.findViewByPosition(1), "2014 Ford Focus", "1FADP3F2XEL000002", 0);
        assertRow(rows.findViewByPosition(2), "2019 Honda Civic", "2HGFC2F59KH000001", R.drawable.ic_no_data);
        assertRow(rows.findViewByPosition(3), "2018 Volkswagen Golf GTI (Sample)", "3VW447AU5JM******", R.drawable.ic_no_data);
        assertRow(rows.findViewByPosition(4), "2017 Toyota Corolla (Sample)", "5YFBURHEXHP******", R.drawable.ic_no_data);

        // The result dialog is dismissed before the next row is clicked, so only one dialog is
        // open when the drive clean one is looked up.
        open(main, rows.findViewByPosition(0), DialogFragmentResult.class).dismiss();
        DialogFragment driveCleanDialog = open(main, rows.findViewByPosition(1), DialogFragmentDriveClean.class);
        RecyclerView details = driveCleanDialog.getDialog().findViewById(R.id.rv_result);
        // Row 0 of the details is the real VIN; row 1 holds the scan data as JSON text.
        assertEquals("1FADP3F2XEL000002", text(details.getLayoutManager().findViewByPosition(0), R.id.tv_value));
        // Read back from the table, a code that was never read stays JSON null, not the text "null"
        String scanData = text(details.getLayoutManager().findViewByPosition(1), R.id.tv_value);
        assertTrue(scanData, scanData.contains("\"DTC_1\": \"P0301\"") && scanData.contains("\"DTC_2\": null"));
    }

    private static PreCrashData preCrash(int year, String make, String model, String vin, String crashData) {
        PreCrashData crash = new PreCrashData();
        crash.year = year;
        crash.make = make;
        crash.model = model;
        crash.vin = vin;
        crash.have_crash_data = crashData;
        return crash;
    }

    @Test
    public void savedCrashResultsKeepTheirVehicleAndDataWhenReadBackAndSavedAgain() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A "Y" result carrying two pre-crash speeds.
        PreCrashData crash = preCrash(2016, "Mazda", "CX-5", "JM3KE4DY0G0000003", "Y");
        crash.pre_crash_speed = Arrays.asList(52.0, 48.5);
        crash.save(app);
        SharedPreferences table = app.getSharedPreferences("result_table", Context.MODE_PRIVATE);
        PreCrashData reloaded = PreCrashData.fromJSONString(table.getString(crash.uuid, ""));
        // Reading back and saving again under the same uuid must leave the speed list unchanged,
        // here [52.0, 48.5].
        reloaded.save(app);
        assertEquals(crash.pre_crash_speed, PreCrashData.fromJSONString(table.getString(crash.uuid, "")).pre_crash_speed);
        Thread.sleep(5);
        // A car without crash data gives no speeds
        preCrash(2012, "Kia", "Rio", "KNADH4A37C6000004", "N").save(app);

        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.ll_tab_result).performClick();
        Host.waitFor(() -> true);
        RecyclerView history = main.findViewById(R.id.rv_result);
        // Two saved results plus the two samples; the Kia, saved last, comes first, and the
        // Mazda's "Y" shows the same ic_no_data mark as an "N".
        assertEquals(4, history.getAdapter().getItemCount());
        assertRow(history.getLayoutManager().findViewByPosition(0), "2012 Kia Rio", "KNADH4A37C6000004", R.drawable.ic_no_data);
        assertRow(history.getLayoutManager().findViewByPosition(1), "2016 Mazda CX-5", "JM3KE4DY0G0000003", R.drawable.ic_no_data);
    }
}
