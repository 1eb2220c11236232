package ca.solreno.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ca.solreno.app.R;
import ca.solreno.host.Host;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.obdlink.Vehicle;
import stubs.server.StandInServer;

/**
 * The scan when the car, the adapter or the server answer badly for a while: a busy or cut-short
 * reply, BUFFER FULL, an error status; and the screen paused while the scan reports.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class FragmentRequestScanFaultsTest {

    private static final String VIN = "5YFBURHEXHP714947";

    private StandInServer server;
    private ActivityController<ActivityMain> controller;
    private ActivityMain main;

    @Before
    public void start() throws Exception {
        server = Host.server();
    }

    /** Logs in and connects to an adapter plugged into this car; the VIN is read and identified. */
    private void open(Vehicle car) throws Exception {
        Host.pairAdapters(car, "OBDLink MX");
        controller = Robolectric.buildActivity(ActivityMain.class, Host.logIn(Host.DEMO_EMAIL, Host.DEMO_PASSWORD)).setup();
        main = controller.get();
        waitFor(20, () -> text(R.id.tv_year_make_model).length() > 0);
    }

    /** The car of the description file with these faults for its module's requests. */
    private static Vehicle car(String id, String module, String request, String... faults) {
        Vehicle car = Vehicle.load(id);
        fault(car, module, request, faults);
        return car;
    }

    private static void fault(Vehicle car, String module, String request, String... faults) {
        for (Vehicle.Module m : car.modules) {
            if (m.name.equals(module)) m.faults.put(request, new ArrayList<>(Arrays.asList(faults)));
        }
    }

    /** Runs the app, its clock with it, until the condition holds. */
    private void waitFor(int seconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for the app");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private FragmentRequest scanTab() {
        return FragmentRequestVinTest.requestFragment(main);
    }

    /** The dialog fragment with this tag once its view is there. */
    private View child(String tag) throws InterruptedException {
        DialogFragment[] dialog = new DialogFragment[1];
        waitFor(20, () -> (dialog[0] = (DialogFragment) scanTab().getChildFragmentManager().findFragmentByTag(tag)) != null
                && dialog[0].getView() != null && dialog[0].getDialog().isShowing());
        return dialog[0].getView();
    }

    /** The alert that the Scan tab shows for an error, once it shows. */
    private String alert() throws InterruptedException {
        waitFor(20, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_dialog_message) != null);
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_dialog_message)).getText().toString();
    }

    /** In the client selection dialog: a test scan, which goes straight to the scan. */
    private void testScan() throws InterruptedException {
        View clients = child("DialogFragmentClientSelection");
        ((CheckBox) clients.findViewById(R.id.cb_claim_info_personal_vehicle)).performClick();
        clients.findViewById(R.id.tv_client_selection_submit).performClick();
    }

    /** Waits for the result dialog that ends a scan. */
    private void result() throws InterruptedException {
        waitFor(90, () -> main.getSupportFragmentManager().findFragmentByTag("DialogFragmentResult") != null);
    }

    /** The stand-in server's report page: everything it holds for the VIN. */
    private String report(String vin) throws Exception {
        return new String(new URL(server.root() + "/api/view_report?id=" + Base64.encodeToString(vin.getBytes(), Base64.NO_WRAP))
                .openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** One request with its reply, as the report lists what the app sent. */
    private static String item(String request, String response) {
        return "<th>request</th><td>" + request + "</td></tr><tr><th>response</th><td>" + response + "</td>";
    }

    @Test
    public void repliesThatComeRightOnALaterTryAreSentAloneAndInStep() throws Exception {
        // The EDR throws its buffer, then is busy, before it answers a record; the airbag module
        // is busy five times, then throws its buffer three times; the engine's four stored codes
        // are cut short after their first frame every time they are read.
        Vehicle car = car("toyota", "EDR", "22 FA 12", "BUFFER FULL", "7F 22 21");
        fault(car, "AIRBAG", "21 04", Collections.nCopies(5, "7F 21 21").toArray(new String[0]));
        fault(car, "AIRBAG", "21 05", "BUFFER FULL", "BUFFER FULL", "BUFFER FULL");
        Vehicle.Module ecm = car.modules.get(0);
        ecm.obd.dtcs = new ArrayList<>(Arrays.asList("P0171", "P0300", "P0133", "P0420"));
        fault(car, "ECM", "03", "7E8 8 10 0A 43 04 01 71 03 00", "7E8 8 10 0A 43 04 01 71 03 00", "7E8 8 10 0A 43 04 01 71 03 00");
        open(car);
        int before = server.calls().size();
        testScan();
        result();

        List<String> calls = server.calls().subList(before, server.calls().size());
        assertTrue(calls.toString(), calls.contains("POST /api/v1/techstream_process"));
        String report = report(VIN);
        // The record read after the busy reply, without it.
        assertTrue(report, report.contains(item("[34,250,18]", "[98,250,18,0,1]")));
        // Each Techstream record that came right on the last try has its one reply.
        assertTrue(report, report.contains("<th>records_read</th><td>4</td>"));
        assertTrue(report, report.contains(item("[33,4]", "[97,4,16,32,48,64,80,96,112,128,144,160]")));
        // The stored codes, given up after three tries, are marked as not read (id 0), and the
        // monitor status before them keeps the engine's id (0x7E8).
        assertTrue(report, report.contains("<th>id</th><td>2024</td></tr><tr>" + item("[2,1,1]", "[65,1,130,7,101,0]")));
        assertTrue(report, report.contains("<th>id</th><td>0</td></tr><tr>" + item("[1,3]", "[127,255,255]")));
    }

    @Test
    public void anAscmRecordReadAfterABusyReplyIsSentWithoutIt() throws Exception {
        String vin = "1G1ZD5ST0JF100004";
        Vehicle car = car("gm", "ASCM", "22 41 00", "BUFFER FULL", "7F 22 21");
        car.vin = vin;
        server.setVehicle(vin, "{\"year\":2018,\"make\":\"Chevrolet\",\"model\":\"Malibu\"}");
        open(car);
        testScan();
        result();

        String report = report(vin);
        assertTrue(report, report.contains(item("[34,65,0]", "[98,65,0,1,2]")));
    }

    @Test
    public void aScanGoesOnWhenTheScreenPausesWhileItReports() throws Exception {
        open(Vehicle.load("toyota"));
        testScan();
        // The claim is being sent and its progress is on its way to the screen when the user
        // leaves the app for a moment.
        Thread.sleep(500);
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        controller.resume();
        result();
        assertTrue(server.calls().contains("POST /api/v1/post_scan_task"));
    }

    @Test
    public void anErrorStatusForTheClientsConfigIsShownAndScanAsksAgain() throws Exception {
        open(Vehicle.load("toyota"));
        View clients = child("DialogFragmentClientSelection");
        ListView list = clients.findViewById(R.id.lv_client_selection);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        server.failNext(1, 503);
        clients.findViewById(R.id.tv_client_selection_submit).performClick();
        assertEquals(main.getString(R.string.internet_required), alert());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.fl_progress).getVisibility());
        assertTrue(main.findViewById(R.id.btn_scan).isEnabled());

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        main.findViewById(R.id.btn_scan).performClick();
        assertEquals("Northwind Insurance", ((TextView) child("DialogFragmentClaimInfo").findViewById(R.id.tv_claim_info_client)).getText().toString());
    }

    @Test
    public void anErrorStatusForTheFrameNumberIsShown() throws Exception {
        main = FragmentRequestVinTest.openWithUnreadableVin();
        AlertDialog input = FragmentRequestVinTest.manualInput(main);
        input.findViewById(R.id.radio_frame_number).performClick();
        ((EditText) input.findViewById(R.id.et_frame_number_model_code)).setText("ZVW30");
        ((EditText) input.findViewById(R.id.et_frame_number_serial_number)).setText("5012345");
        server.failNext(1, 503);
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(main.getString(R.string.internet_required), alert());
        assertFalse(input.isShowing());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.fl_progress).getVisibility());
    }
}
