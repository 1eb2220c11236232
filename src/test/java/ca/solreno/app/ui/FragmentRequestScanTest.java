/*
 * Runs the Scan tab end to end against the test server and a simulated adapter. Each test opens
 * the main screen with a car from the description file and steps through the gates, client
 * selection, claim form, location permission and the scan itself. It then checks the server's call
 * log, the stored claim and report, the result dialog rows and the scan saved in result_table. The
 * helpers share the fields server and main and the two progress sets, so open (or an equivalent
 * setup) must run first in a test. Waiting polls a condition while advancing the main looper's
 * clock.
 */
package ca.solreno.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import ca.solreno.app.R;
import ca.solreno.host.Host;
import ca.solreno.host.ShadowLocationServices;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.obdlink.Vehicle;
import stubs.server.StandInServer;

/**
 * The Scan button once the vehicle is identified: the gates, the client and the claim, and the
 * whole scan chain against the stand-in server and adapter, up to the result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class FragmentRequestScanTest {

    /**
     * The VIN of the unchanged description-file car; saved scans, claims and reports for that car
     * are looked up by it.
     */
    private static final String VIN = "5YFBURHEXHP714947";
    /**
     * The server's vehicle record for cars given a new VIN through car(...), so the app identifies
     * them with this year, make and model.
     */
    private static final String COROLLA = "{\"year\":2017,\"make\":\"Toyota\",\"model\":\"Corolla\"}";
    /**
     * The organisation key of the one represented client in the selection list; the claim form's
     * arguments and the stored claim must carry it.
     */
    private static final String CLIENT = "NORTHWIND-INS";
    /**
     * The intent extra under which the permission request carries its names; answerPermissions
     * reads it and sends the names back under the same key, with the results under the matching
     * RESULTS key.
     */
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    /** Northwind's config for the claim form: every field, some mandatory, some with a mask. */
    private static final String CLAIM_CONFIG = "{\"has_claim_number\":true,\"claim_number_format\":\"NW-######\",\"claim_number_hint\":\"NW-000000\","
            + "\"claim_number_mandatory\":true,\"has_policy_number\":true,\"policy_number_hint\":\"Policy number\","
            + "\"has_license_plate\":true,\"license_plate_format\":\"???-###\",\"license_plate_mandatory\":true,\"license_plate_title\":\"Plate\","
            + "\"has_odometer_reading\":true,\"odometer_reading_mandatory\":true,\"has_posted_speed_limit\":true,\"speed_unit\":\"mph\","
            + "\"has_number_of_occupants\":true,\"has_was_stationary\":true,\"was_stationary_mandatory\":true,"
            + "\"has_scan_location\":true,\"scan_location_mandatory\":true,\"has_notes\":true,\"has_reported_vin\":true,"
            + "\"vin_frame_number_dialog\":\"VIN\",\"has_report_button\":false}";

    /**
     * The shared test server. Tests change its accounts and configs and put them back in finally
     * blocks, so later tests see the defaults.
     */
    private StandInServer server;
    /**
     * Set by open and by the tests that build the activity themselves; waitFor and every view
     * lookup go through it.
     */
    private ActivityMain main;
    /** Progress texts and percentages shown while waiting, in order, without repeats. */
    private final Set<String> statuses = new LinkedHashSet<>(), percentages = new LinkedHashSet<>();

    /**
     * Fetches the server before each test, because helpers such as callsSince and car use the
     * field.
     */
    @Before
    public void start() throws Exception {
        server = Host.server();
    }

    /** Logs in and connects to an adapter plugged into this car; the VIN is read and identified. */
    private ActivityMain open(Vehicle car) throws Exception {
        // The car is plugged into a single adapter, so the spinner has only one choice to connect
        // to.
        Host.pairAdapters(car, "OBDLink MX");
        main = Host.openMainScreen();
        // The year/make/model text is set once the VIN is identified, so open returns only on an
        // identified vehicle.
        waitFor(20, () -> text(main.getWindow().getDecorView(), R.id.tv_year_make_model).length() > 0);
        // The listeners are attached only after identification, so statuses and percentages hold
        // only what the scan shows. The sets are never cleared, so a second open in the same test
        // adds to what the first recorded.
        record(main.findViewById(R.id.tv_progress_status), statuses);
        record(main.findViewById(R.id.tv_progress_percentage), percentages);
        return main;
    }

    /**
     * Adds a TextWatcher that keeps each non-empty text after a change. The LinkedHashSet keeps
     * first-seen order and drops repeats. A status shown twice therefore keeps its first position,
     * and cleared views add nothing.
     */
    private static void record(TextView view, Set<String> texts) {
        view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) texts.add(s.toString());
            }
        });
    }

    /** A car of the description file with another VIN, known to the server as this vehicle. */
    private Vehicle car(String id, String vin, String vehicleJson) {
        // Registers the VIN with the server before returning, so the app's VIN lookup gives the
        // year, make and model in vehicleJson.
        Vehicle car = Vehicle.load(id);
        car.vin = vin;
        server.setVehicle(vin, vehicleJson);
        return car;
    }

    /** Runs the app, its clock with it, until the condition holds. */
    private void waitFor(int seconds, BooleanSupplier condition) throws InterruptedException {
        // For example, 20 seconds puts the end 20,000 ms ahead; the 1000L makes the product a
        // long.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app; Bluetooth " + (main == null ? "-" : text(main.getWindow().getDecorView(), R.id.tv_bt_device_status))
                        + ", progress " + statuses + ", dialogs " + (main == null ? "-" : scanTab().getChildFragmentManager().getFragments()));
            }
            Thread.sleep(20);
        }
    }

    /**
     * The Scan tab's fragment, looked up by the helper in the VIN tests; its child fragment
     * manager holds the client and claim dialogs.
     */
    private FragmentRequest scanTab() {
        return FragmentRequestVinTest.requestFragment(main);
    }

    /** The dialog fragment with this tag once its view is there. */
    private DialogFragment child(String tag) throws InterruptedException {
        // A one-element array lets the lambda hand out the fragment it found, since a lambda
        // cannot assign a local variable.
        DialogFragment[] dialog = new DialogFragment[1];
        // The fragment counts only when it is found by tag, its view exists and its dialog is
        // showing; a fragment added but not yet shown keeps the wait going.
        waitFor(20, () -> (dialog[0] = (DialogFragment) scanTab().getChildFragmentManager().findFragmentByTag(tag)) != null
                && dialog[0].getView() != null && dialog[0].getDialog().isShowing());
        return dialog[0];
    }

    /** The latest alert dialog once it holds the view with this id. */
    private AlertDialog dialogWith(int id) throws InterruptedException {
        // An earlier alert may still be the latest one showing, so the wait also requires the view
        // with this id, which makes it the dialog the caller expects.
        waitFor(20, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(id) != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static int icon(View root, int id) {
        // Gives the resource id that the Robolectric shadow recorded for the drawable, so an icon
        // can be compared with an R.drawable constant.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The server calls made since the given count. */
    private List<String> callsSince(int count) {
        // Copies the tail of the log into a new list, so the result holds no view of the live list
        // and later calls do not change it.
        List<String> calls = server.calls();
        return new ArrayList<>(calls.subList(count, calls.size()));
    }

    /** A GET of the stand-in server's API with the token the app holds. */
    private JsonObject api(String pathAndQuery) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.root() + pathAndQuery).openConnection();
        // Sends the token the app stored, so the server answers as the logged-in user; an empty
        // string is sent if none is stored.
        c.setRequestProperty("x-access-token", main.getSharedPreferences("pref_name", 0).getString("key_access_token", ""));
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** The stand-in server's report page: everything it holds for the VIN. */
    private String report(String vin) throws Exception {
        // The VIN is Base64-encoded without line breaks for the report page's id parameter, the
        // same encoding storedClaim uses.
        return new String(new URL(server.root() + "/api/view_report?id=" + Base64.encodeToString(vin.getBytes(), Base64.NO_WRAP))
                .openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The latest claim the server holds for the VIN. */
    private JsonObject storedClaim(String vin) throws Exception {
        return api("/api/v1/get_claim_info?id=" + Base64.encodeToString(vin.getBytes(), Base64.NO_WRAP)).getAsJsonObject("claim_info");
    }

    /** In the client selection dialog: a test scan, which goes straight to the scan. */
    private void testScan() throws InterruptedException {
        // The personal-vehicle box is ticked instead of picking a client, and submit then goes to
        // the scan with no claim form.
        View clients = child("DialogFragmentClientSelection").getView();
        ((CheckBox) clients.findViewById(R.id.cb_claim_info_personal_vehicle)).performClick();
        clients.findViewById(R.id.tv_client_selection_submit).performClick();
    }

    /** Waits for the result dialog that ends a scan and gives the texts of its rows. */
    private List<String> result() throws InterruptedException {
        // The result dialog is looked up on the activity's fragment manager, unlike the client and
        // claim dialogs, which belong to the Scan tab fragment. The wait allows 60 seconds for the
        // whole scan chain.
        DialogFragment[] dialog = new DialogFragment[1];
        waitFor(60, () -> (dialog[0] = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("DialogFragmentResult")) != null
                && dialog[0].getView() != null);
        // The dialog's view can exist before its list has rows, so this second wait needs at least
        // one laid-out row.
        waitFor(5, () -> ((RecyclerView) dialog[0].getView().findViewById(R.id.rv_result)).getChildCount() > 0);
        // Ending a scan must also move the pager to position 1, the result tab.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.container)).getCurrentItem());
        RecyclerView rows = dialog[0].getView().findViewById(R.id.rv_result);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Each row becomes title|label|value. Rows with an empty title start with "|", so the
            // checks look for "|label|value".
            texts.add(text(row, R.id.tv_title) + "|" + text(row, R.id.tv_label) + "|" + text(row, R.id.tv_value));
        }
        return texts;
    }

    /** The scan record saved in result_table for the VIN, as JSON. */
    private JsonObject savedScan(String vin) {
        // Parses every value in result_table as JSON and returns the first one whose vin matches;
        // entries without a vin are skipped, and no match fails the test.
        for (Object value : main.getSharedPreferences("result_table", 0).getAll().values()) {
            JsonObject scan = JsonParser.parseString(value.toString()).getAsJsonObject();
            if (scan.has("vin") && scan.get("vin").getAsString().equals(vin)) return scan;
        }
        throw new AssertionError("no scan of " + vin + " in result_table");
    }

    /** Picks the one represented client in the client selection dialog; gives the claim form. */
    private View pickClient() throws InterruptedException {
        View clients = child("DialogFragmentClientSelection").getView();
        ListView list = clients.findViewById(R.id.lv_client_selection);
        // performItemClick needs a row view; a fresh one from the adapter at position 0 serves,
        // with position and id both 0 for the one client.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        clients.findViewById(R.id.tv_client_selection_submit).performClick();
        // The claim form is the dialog that follows the submit; the caller gets its view to fill.
        return child("DialogFragmentClaimInfo").getView();
    }

    /** Asserts that these calls were made in this order, among others. */
    private static void assertInOrder(List<String> calls, String... expected) {
        // Walks the calls once and advances through expected whenever the current call equals the
        // next one wanted, so other calls in between are ignored. For example, calls A,X,B,A pass
        // for A,B and for B,A, but not for A,A,B: after the second A no B follows, so at stops at
        // 2 of 3.
        int at = 0;
        for (String call : calls) if (at < expected.length && call.equals(expected[at])) at++;
        assertEquals("calls in order: " + calls, expected.length, at);
    }

    /**
     * Counts exact matches; used where a call must happen a set number of times, such as one or
     * two crash scan reads.
     */
    private static int count(List<String> calls, String call) {
        int n = 0;
        for (String c : calls) if (c.equals(call)) n++;
        return n;
    }

    private static EditText field(View form, int id) {
        return form.findViewById(id);
    }

    /** Marked as wrong: yellow text (where there is text) and the warning icon. */
    private void assertMarked(View form, int field, int icon) {
        // A field of 0 means a control with no text of its own, such as the stationary radio
        // group, so only its icon is checked.
        if (field != 0) assertEquals(ContextCompat.getColor(main, R.color.status_yellow), ((TextView) form.findViewById(field)).getCurrentTextColor());
        assertEquals(View.VISIBLE, form.findViewById(icon).getVisibility());
        // A visible icon is not enough; it must be the warning drawable.
        assertEquals(R.drawable.ic_detected, icon(form, icon));
    }

    /** Answers the app's permission request as the user would; gives the permissions asked for. */
    private Set<String> answerPermissions(boolean grant) throws InterruptedException {
        // The app's request is the next activity started for result. Its names extra lists the
        // permissions asked for, and a missing request fails the test.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull("no permission request", request);
        String[] names = request.intent.getStringArrayExtra(PERMISSION_NAMES);
        int[] results = new int[names.length];
        // All results are granted or all denied; answering some and not others is not modelled.
        for (int i = 0; i < names.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // On grant only, the app is given the permissions too, so later permission checks agree
        // with the result sent. A denial leaves the permission state as it was.
        if (grant) shadowOf(main.getApplication()).grantPermissions(names);
        // The reply goes back as RESULT_OK with the names and an int array of results, the form
        // the permission result is read in.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra(PERMISSION_NAMES, names).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        // One 20 ms looper step so the app handles the result before the caller looks.
        waitFor(1, () -> true);
        // Returned as a set so a comparison does not depend on the order the app asked in.
        return Set.of(names);
    }

    /** The Toyota with its event data recorder changed as given. */
    private static Vehicle toyotaWithEdr(Consumer<Vehicle.Module> change) {
        Vehicle car = Vehicle.load("toyota");
        // The change is applied to every module named EDR; a car with none is returned as loaded.
        for (Vehicle.Module module : car.modules) if (module.name.equals("EDR")) change.accept(module);
        return car;
    }

    /**
     * Real time only: the looper clock is not advanced, so background threads run while
     * main-thread work waits.
     */
    private static void pause(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }

    @Test
    public void theGatesComeInTheOrderTheCodeShowsThem() throws Exception {
        // A car whose switch (type 1) and open hood the server knows, for a user in Canada.
        open(car("toyota", "5YFBURHE1HP700001", "{\"year\":2016,\"make\":\"Toyota\",\"model\":\"Corolla\",\"dlc_type\":1,\"open_hood\":true}"));
        // Calls are counted from here so the check below sees only what the gates and client
        // choice sent.
        int before = server.calls().size();
        // No press of Scan comes before this wait; the test expects the switch gate to be up once
        // the car is identified.
        AlertDialog obdSwitch = dialogWith(R.id.tv_obd_switch_required_title);
        assertEquals(main.getString(R.string.obd_switch_required_top_content_o), text(obdSwitch, R.id.tv_obd_switch_required_top_content));
        // Switch type 1 gives the _o text and the o_b image; type 3, below, gives the _i text and
        // the i_a image.
        assertEquals(R.drawable.ic_obd_switch_o_b, icon(obdSwitch.getWindow().getDecorView(), R.id.iv_obd_switch_required));
        // Abort leaves the gate shut: the next press of Scan asks again.
        obdSwitch.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Waits for both the dialog to close and Scan to be enabled, so the press lands on a
        // working button.
        waitFor(5, () -> !ShadowAlertDialog.getLatestAlertDialog().isShowing() && main.findViewById(R.id.btn_scan).isEnabled());
        main.findViewById(R.id.btn_scan).performClick();
        obdSwitch = dialogWith(R.id.tv_obd_switch_required_title);
        obdSwitch.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog hood = dialogWith(R.id.tv_open_hood_title);
        assertEquals("Open the Hood", text(hood, R.id.tv_open_hood_title));
        assertEquals(main.getString(R.string.open_hood_top_content_hood), text(hood, R.id.tv_open_hood_top_content));
        hood.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Reaching client selection shows that both gates were passed, switch first and hood
        // second.
        child("DialogFragmentClientSelection");
        assertFalse(hood.isShowing());
        // No scan support request yet: the gates and the client choice come before it.
        assertFalse(callsSince(before).contains("GET /api/v1/crash_scan_support"));

        // The switch of type 3, and a user in Great Britain, where it is the bonnet; the result
        // shows the scan's completion rather than its details.
        String demoConfig = api("/api/v1/get_app_config?organization_key=SOLRENO-DEMO").get("app_config").toString();
        // Re-registering the demo account with country GB gives the bonnet wording.
        server.addAccount(Host.DEMO_EMAIL, Host.DEMO_PASSWORD, "GB", "SOLRENO-DEMO");
        // has_scan_details is turned off by replacing text in the stored config, which works only
        // while the config holds exactly "has_scan_details":true.
        server.setAppConfig("SOLRENO-DEMO", demoConfig.replace("\"has_scan_details\":true", "\"has_scan_details\":false"));
        // The finally block puts back the account's country and the config, because the server is
        // shared with later tests.
        try {
            // A second open with a new VIN, so the server's record with dlc_type 3 is used. The
            // progress sets keep what the first open recorded.
            open(car("toyota", "5YFBURHE3HP700003", "{\"year\":2016,\"make\":\"Toyota\",\"model\":\"Corolla\",\"dlc_type\":3,\"open_hood\":true}"));
            obdSwitch = dialogWith(R.id.tv_obd_switch_required_title);
            assertEquals(main.getString(R.string.obd_switch_required_top_content_i), text(obdSwitch, R.id.tv_obd_switch_required_top_content));
            assertEquals(R.drawable.ic_obd_switch_i_a, icon(obdSwitch.getWindow().getDecorView(), R.id.iv_obd_switch_required));
            obdSwitch.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            hood = dialogWith(R.id.tv_open_hood_title);
            assertEquals("Open the Bonnet", text(hood, R.id.tv_open_hood_title));
            assertEquals(main.getString(R.string.open_hood_top_content_bonnet), text(hood, R.id.tv_open_hood_top_content));
            hood.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Through the gates, the scan of a car that needs the switch ends with its reminder.
            testScan();
            // The row is matched as "|label|value", since its title is not checked.
            assertTrue(result().contains("|" + main.getString(R.string.scan_completion_reminder) + "|"
                    + main.getString(R.string.scan_completion_obd_switch_reminder)));
        } finally {
            server.addAccount(Host.DEMO_EMAIL, Host.DEMO_PASSWORD, "CA", "SOLRENO-DEMO");
            server.setAppConfig("SOLRENO-DEMO", demoConfig);
        }
    }

    @Test
    public void aClientsConfigDecidesWhatFollowsAndATestScanGoesStraightToTheScan() throws Exception {
        open(Vehicle.load("toyota"));
        View clients = child("DialogFragmentClientSelection").getView();
        ListView list = clients.findViewById(R.id.lv_client_selection);
        // Exactly one represented client is listed, and submit stays off until a choice is made.
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(clients.findViewById(R.id.tv_client_selection_submit).isEnabled());
        int before = server.calls().size();
        View claim = pickClient();
        // Northwind's own config: its client name, a claim and a policy number, and no notes.
        assertTrue(callsSince(before).contains("GET /api/v1/get_app_config"));
        assertEquals("Northwind Insurance", text(claim, R.id.tv_claim_info_client));
        assertEquals(View.VISIBLE, claim.findViewById(R.id.cl_claim_info_claim_number).getVisibility());
        assertEquals(View.VISIBLE, claim.findViewById(R.id.cl_claim_info_policy_number).getVisibility());
        assertEquals(View.GONE, claim.findViewById(R.id.cl_claim_info_notes).getVisibility());
        // The claim form receives the client's organisation key through its arguments.
        assertEquals(CLIENT, child("DialogFragmentClaimInfo").getArguments().getString("organization_key"));

        // The demo organisation's config offers a test scan: no client, no claim form.
        open(Vehicle.load("toyota"));
        // The count is taken after the second open, so only the test scan's calls are looked at.
        int testScan = server.calls().size();
        testScan();
        // Waits on the call rather than on a dialog, since a test scan shows no claim form.
        waitFor(20, () -> callsSince(testScan).contains("GET /api/v1/crash_scan_support"));
        assertEquals(null, scanTab().getChildFragmentManager().findFragmentByTag("DialogFragmentClaimInfo"));
        JsonObject claimSent = storedClaim(VIN);
        // The test scan still stores a claim, flagged is_test_scan, with the fixed claim number
        // "Test Scan" under the demo organisation.
        assertTrue(claimSent.get("is_test_scan").getAsBoolean());
        assertEquals("Test Scan", claimSent.get("claim_number").getAsString());
        assertEquals("SOLRENO-DEMO", claimSent.get("organization_key").getAsString());
        // Waiting for the result lets the scan finish before the test ends.
        result();
    }

    @Test
    public void theClaimFormFollowsTheClientsConfigIsCheckedAndPrefilledAndStartsTheScan() throws Exception {
        // A VIN used by no other test, so the server holds no claim for it and the form starts
        // empty.
        String vin = "5YFBURHE2HP700002";
        Vehicle car = car("toyota", vin, COROLLA);
        open(car);
        // The client's current config is saved here and restored in finally, since CLAIM_CONFIG
        // replaces it on the shared server.
        String clientConfig = api("/api/v1/get_app_config?organization_key=" + CLIENT).get("app_config").toString();
        server.setAppConfig(CLIENT, CLAIM_CONFIG);
        try {
            View form = pickClient();
            for (int id : new int[]{R.id.cl_claim_info_claim_number, R.id.cl_claim_info_policy_number, R.id.cl_claim_info_license_plate,
                    R.id.cl_claim_info_odometer_reading, R.id.cl_claim_info_posted_speed, R.id.cl_claim_info_number_of_occupants,
                    R.id.cl_claim_info_was_stationary, R.id.cl_claim_info_current_location, R.id.cl_claim_info_notes, R.id.cl_claim_info_reported_vin}) {
                // Each group that CLAIM_CONFIG turns on must be visible; stock number is not in it
                // and must stay hidden.
                assertEquals(View.VISIBLE, form.findViewById(id).getVisibility());
            }
            assertEquals(View.GONE, form.findViewById(R.id.cl_claim_info_stock_number).getVisibility());
            // license_plate_title replaces the plate's label.
            assertEquals("Plate", text(form, R.id.tv_claim_info_license_plate_title));
            // No stored claim for this VIN yet; the hints come back, with the units: speed from
            // the config, the odometer from the user's country (Canada).
            waitFor(10, () -> !field(form, R.id.et_claim_info_claim_number).getHint().toString().equals(main.getString(R.string.claim_info_loading)));
            // The claim number hint is built from claim_number_hint. The odometer unit km comes
            // from the account's country and the speed unit mph from the config's speed_unit.
            assertEquals(main.getString(R.string.claim_info_claim_number_hint, "NW-000000"), field(form, R.id.et_claim_info_claim_number).getHint().toString());
            assertEquals(main.getString(R.string.claim_info_odometer_reading_hint, "km"), field(form, R.id.et_claim_info_odometer_reading).getHint().toString());
            assertEquals(main.getString(R.string.claim_info_posted_speed_hint, "mph"), field(form, R.id.et_claim_info_posted_speed).getHint().toString());

            // The location: both permissions are asked for; a refusal explains and asks again.
            Host.setLocation(43.6487, -79.3855, "100 King St W, Toronto, ON M5X 1A9", "Canada");
            Set<String> location = Set.of(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            // The first answer is a refusal. The app must explain and ask again, which the second
            // answerPermissions call picks up.
            assertEquals(location, answerPermissions(false));
            AlertDialog why = dialogWith(R.id.tv_dialog_message);
            assertEquals(main.getString(R.string.claim_info_location_permission_message), text(why, R.id.tv_dialog_message));
            why.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The explanation must be gone before the second answer, so the next started activity
            // is the new request.
            waitFor(1, () -> !why.isShowing());
            assertEquals(location, answerPermissions(true));
            // Granted: the settings check passes, and the phone's fix comes back from the Geocoder
            // as the first line of its address. Cleared, the field is empty again.
            EditText address = field(form, R.id.et_claim_info_current_location);
            waitFor(5, () -> address.length() > 0);
            assertEquals("100 King St W, Toronto, ON M5X 1A9", address.getText().toString());
            // Cleared so the submit below finds the mandatory location empty.
            address.setText("");

            // Submit with nothing typed: every mandatory field is marked, the first one focused.
            int before = server.calls().size();
            // Calls are counted before this submit, so the later check can show that no claim went
            // out while fields were wrong.
            form.findViewById(R.id.tv_claim_info_submit).performClick();
            assertMarked(form, R.id.et_claim_info_claim_number, R.id.iv_claim_info_claim_number);
            assertMarked(form, R.id.et_claim_info_license_plate, R.id.iv_claim_info_license_plate);
            assertMarked(form, R.id.et_claim_info_odometer_reading, R.id.iv_claim_info_odometer_reading);
            assertMarked(form, 0, R.id.iv_claim_info_was_stationary);
            assertMarked(form, R.id.et_claim_info_current_location, R.id.iv_claim_info_current_location);
            // The claim number is the first mandatory field, so it takes the focus.
            assertTrue(field(form, R.id.et_claim_info_claim_number).hasFocus());

            // The masks lay out what is typed; a plate with a digit where a letter goes and a
            // speed limit that is no multiple of 5 are wrong, and the plate gets the focus.
            field(form, R.id.et_claim_info_claim_number).setText("123456");
            // The mask NW-###### turns the typed 123456 into NW-123456: the fixed prefix is
            // inserted, and each # takes a digit.
            assertEquals("NW-123456", field(form, R.id.et_claim_info_claim_number).getText().toString());
            field(form, R.id.et_claim_info_license_plate).setText("AB1234");
            // The mask ???-### lays out AB1234 as AB1-234: the dash goes after three characters
            // whatever they are. The digit in a letter place stays, to be marked on submit.
            assertEquals("AB1-234", field(form, R.id.et_claim_info_license_plate).getText().toString());
            field(form, R.id.et_claim_info_odometer_reading).setText("45678");
            // 52 is no multiple of 5, so the speed limit is marked; 50, below, passes.
            field(form, R.id.et_claim_info_posted_speed).setText("52");
            ((RadioButton) form.findViewById(R.id.rb_claim_info_was_stationary_no)).performClick();
            field(form, R.id.et_claim_info_current_location).setText("12 Main St, Toronto");
            field(form, R.id.et_claim_info_notes).setText("Rear-ended at a light");
            field(form, R.id.et_claim_info_number_of_occupants).setText("2");
            field(form, R.id.et_claim_info_reported_vin).setText(vin);
            form.findViewById(R.id.tv_claim_info_submit).performClick();
            assertMarked(form, R.id.et_claim_info_license_plate, R.id.iv_claim_info_license_plate);
            assertMarked(form, R.id.et_claim_info_posted_speed, R.id.iv_claim_info_posted_speed);
            assertTrue(field(form, R.id.et_claim_info_license_plate).hasFocus());
            // The claim number, now valid, turns green while the wrong fields stay yellow.
            assertEquals(ContextCompat.getColor(main, R.color.status_green), field(form, R.id.et_claim_info_claim_number).getCurrentTextColor());
            assertFalse(callsSince(before).contains("POST /api/v1/send_claim_info"));

            // Corrected, it goes: the claim is sent and the scan starts.
            field(form, R.id.et_claim_info_license_plate).setText("ABC123");
            field(form, R.id.et_claim_info_posted_speed).setText("50");
            form.findViewById(R.id.tv_claim_info_submit).performClick();
            result();
            // The claim is sent before scan support is asked for and before the task is posted.
            assertInOrder(callsSince(before), "POST /api/v1/send_claim_info", "GET /api/v1/crash_scan_support", "POST /api/v1/post_scan_task");
            JsonObject claim = storedClaim(vin);
            assertEquals(CLIENT, claim.get("organization_key").getAsString());
            assertFalse(claim.get("is_test_scan").getAsBoolean());
            assertEquals("NW-123456", claim.get("claim_number").getAsString());
            // Policy number is shown but optional and left empty, so it is stored as an empty
            // string.
            assertEquals("", claim.get("policy_number").getAsString());
            // ABC123 is laid out as ABC-123 by the mask and stored that way.
            assertEquals("ABC-123", claim.get("license_plate").getAsString());
            assertEquals(45678, claim.get("odometer_reading").getAsInt());
            // The unit is stored with the reading: km from the account's country.
            assertEquals("km", claim.get("odometer_reading_unit").getAsString());
            assertEquals(50, claim.get("posted_speed_limit").getAsInt());
            assertEquals("mph", claim.get("speed_unit").getAsString());
            assertEquals(2, claim.get("number_of_occupants").getAsInt());
            assertFalse(claim.get("was_stationary").getAsBoolean());
            // The typed address wins; the coordinates are the phone's fix.
            assertEquals("12 Main St, Toronto", claim.get("address_of_scan").getAsString());
            // Exact comparison with delta 0: the stored coordinates must equal the fix set for the
            // phone.
            assertEquals(43.6487, claim.get("latitude_of_scan").getAsDouble(), 0);
            assertEquals(-79.3855, claim.get("longitude_of_scan").getAsDouble(), 0);
            assertEquals("Rear-ended at a light", claim.get("notes").getAsString());
            assertEquals(vin, claim.get("reported_vin").getAsString());

            // The next scan of this vehicle for the same client starts from the stored claim.
            // Location permission withdrawn and refused for good: the form cannot be sent.
            shadowOf(main.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            // Opening the same car again, so the server's stored claim for this VIN fills the
            // form.
            open(car);
            View again = pickClient();
            // The stored claim is fetched, so the wait is on the claim number text; the other
            // fields are checked once it is there.
            waitFor(10, () -> field(again, R.id.et_claim_info_claim_number).length() > 0);
            assertEquals("NW-123456", field(again, R.id.et_claim_info_claim_number).getText().toString());
            assertEquals("ABC-123", field(again, R.id.et_claim_info_license_plate).getText().toString());
            assertEquals("45678", field(again, R.id.et_claim_info_odometer_reading).getText().toString());
            assertEquals("50", field(again, R.id.et_claim_info_posted_speed).getText().toString());
            assertEquals("2", field(again, R.id.et_claim_info_number_of_occupants).getText().toString());
            assertTrue(((RadioButton) again.findViewById(R.id.rb_claim_info_was_stationary_no)).isChecked());
            assertEquals("Rear-ended at a light", field(again, R.id.et_claim_info_notes).getText().toString());
            assertEquals(vin, field(again, R.id.et_claim_info_reported_vin).getText().toString());
            // The permissions were withdrawn, so the form asks again. After the refusal, the
            // explanation's negative button turns down the request for good.
            assertEquals(location, answerPermissions(false));
            dialogWith(R.id.tv_dialog_message).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // With location mandatory and no way to get it, submit is disabled.
            waitFor(1, () -> !again.findViewById(R.id.tv_claim_info_submit).isEnabled());
        } finally {
            server.setAppConfig(CLIENT, clientConfig);
        }
    }

    @Test
    public void theClaimFormAsksForTheLocationOnlyWhileShownAndMarksAnOccupantCountTooLarge() throws Exception {
        String vin = "5YFBURHE6HP716016";
        Host.pairAdapters(car("toyota", vin, COROLLA), "OBDLink MX");
        // The controller is kept so the test can pause, stop and restart the activity; the login's
        // result is the launching intent.
        ActivityController<ActivityMain> app = Robolectric.buildActivity(ActivityMain.class, Host.logIn(Host.DEMO_EMAIL, Host.DEMO_PASSWORD)).setup();
        main = app.get();
        waitFor(20, () -> text(main.getWindow().getDecorView(), R.id.tv_year_make_model).length() > 0);
        // The client's config is saved for the finally block before CLAIM_CONFIG replaces it.
        String clientConfig = api("/api/v1/get_app_config?organization_key=" + CLIENT).get("app_config").toString();
        server.setAppConfig(CLIENT, CLAIM_CONFIG);
        try {
            // Granted up front, so no permission request appears and the form goes straight to
            // asking for updates.
            shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            // The host keeps a fix that an earlier test set; this phone has none yet.
            ShadowLocationServices.reset();
            View form = pickClient();
            // No fix yet: the updates run while the form is shown, stop when the app goes to the
            // background and start again, once, when it comes back; the fix fills the address.
            waitFor(5, () -> Host.locationUpdatesRequested() == 1);
            // Paused and stopped, the form must drop its request: the count falls to 0.
            app.pause().stop();
            assertEquals(0, Host.locationUpdatesRequested());
            // The fix is set while the app is stopped, so only the request made on coming back can
            // deliver it.
            Host.setLocation(43.6487, -79.3855, "100 King St W, Toronto, ON M5X 1A9", "Canada");
            app.restart().resume();
            EditText address = field(form, R.id.et_claim_info_current_location);
            waitFor(5, () -> address.length() > 0);
            assertEquals("100 King St W, Toronto, ON M5X 1A9", address.getText().toString());
            // Once the fix fills the address the updates are off again: 0, not 1.
            assertEquals(0, Host.locationUpdatesRequested());

            // The optional occupant count, too large for a count, is marked and nothing is sent.
            int before = server.calls().size();
            // The mandatory fields get valid values, so only the occupant count can fail this
            // submit.
            field(form, R.id.et_claim_info_claim_number).setText("654321");
            field(form, R.id.et_claim_info_license_plate).setText("XYZ789");
            field(form, R.id.et_claim_info_odometer_reading).setText("1200");
            ((RadioButton) form.findViewById(R.id.rb_claim_info_was_stationary_yes)).performClick();
            // Eleven digits, beyond the int maximum of 2,147,483,647, so the count is marked
            // although the field is optional.
            field(form, R.id.et_claim_info_number_of_occupants).setText("99999999999");
            form.findViewById(R.id.tv_claim_info_submit).performClick();
            assertMarked(form, R.id.et_claim_info_number_of_occupants, R.id.iv_claim_info_number_of_occupants);
            assertTrue(field(form, R.id.et_claim_info_number_of_occupants).hasFocus());
            assertFalse(callsSince(before).contains("POST /api/v1/send_claim_info"));
            field(form, R.id.et_claim_info_number_of_occupants).setText("3");
            form.findViewById(R.id.tv_claim_info_submit).performClick();
            result();
            // The corrected count of 3 is what the server stores.
            assertEquals(3, storedClaim(vin).get("number_of_occupants").getAsInt());
        } finally {
            server.setAppConfig(CLIENT, clientConfig);
        }
    }

    @Test
    public void aToyotaScanRunsTheWholeChainToItsResult() throws Exception {
        open(Vehicle.load("toyota"));
        int before = server.calls().size();
        ((CheckBox) main.findViewById(R.id.cb_enhanced_diagnostics)).performClick();
        testScan();
        List<String> rows = result();

        List<String> calls = callsSince(before);
        // The whole chain in order: claim, crash scan support and process, vehicle control history
        // support and process, emissions, enhanced diagnostics, then the email, the metadata and
        // the scan task.
        assertInOrder(calls, "POST /api/v1/send_claim_info", "GET /api/v1/crash_scan_support", "GET /api/v1/crash_scan_process",
                "POST /api/v1/crash_scan_process", "GET /api/v1/techstream_support", "GET /api/v1/techstream_process",
                "POST /api/v1/techstream_process", "GET /api/v1/drive_clean_process", "POST /api/v1/drive_clean_process",
                "GET /api/v1/enhanced_diagnostics_support", "GET /api/v1/enhanced_diagnostics_process",
                "POST /api/v1/enhanced_diagnostics_process", "POST /api/v1/send_email", "POST /api/v1/send_scan_meta_data",
                "POST /api/v1/post_scan_task");
        // The ASCM step must not run for this car.
        assertFalse(calls.contains("GET /api/v1/gm_ascm_support"));
        // Exactly one crash scan read: the EDR answered, so there is no rescan.
        assertEquals(1, count(calls, "GET /api/v1/crash_scan_process"));
        // Statuses in first-shown order; repeats are collapsed by the set.
        assertInOrder(new ArrayList<>(statuses), main.getString(R.string.sending_claim_info), main.getString(R.string.detecting_event_data_recorder),
                main.getString(R.string.scanning_event_data_recorder), main.getString(R.string.checking_vehicle_control_history),
                main.getString(R.string.reading_vehicle_control_history), main.getString(R.string.performing_emissions_test),
                main.getString(R.string.running_enhanced_diagnostics), main.getString(R.string.analyzing_retrieved_data));
        // Only 1% and 5% are required; other percentages may appear as well.
        assertTrue(percentages.toString(), percentages.contains("1%") && percentages.contains("5%"));

        // The verdicts from what the car answered: EDR records read, MIL on with P0171 and P0300
        // stored, and the UDS trouble codes of the engine and the EDR.
        assertTrue(rows.toString(), rows.contains("|Event Data Recorder|Scan Completed"));
        assertTrue(rows.toString(), rows.contains("|Result|" + main.getString(R.string.crash_scan_manual_decoding)));
        assertTrue(rows.toString(), rows.contains("|Emissions Test Result|" + main.getString(R.string.test_failed_dtc)));
        assertTrue(rows.toString(), rows.contains("|Diagnostic Trouble Codes|P0171; P0300"));
        assertTrue(rows.toString(), rows.contains("|Diagnostic Trouble Codes|P0171-00; P0300-00; B1014-00"));
        JsonObject saved = savedScan(VIN);
        // have_crash_data is M with the manual decoding result; the other tests pair D with not
        // detected and R with no response.
        assertEquals("M", saved.get("have_crash_data").getAsString());
        assertEquals("Fail", saved.get("emissions").getAsString());
        assertEquals("P0171; P0300", saved.get("dtc").getAsString());
        assertEquals("P0171-00; P0300-00; B1014-00", saved.get("enhanced_dtc").getAsString());
        assertTrue(saved.get("crashScanCompleted").getAsBoolean() && saved.get("driveCleanCompleted").getAsBoolean()
                && saved.get("enhancedDiagnosticsCompleted").getAsBoolean());
        // The screen is ready for the next vehicle.
        assertTrue(main.findViewById(R.id.btn_scan).isEnabled());
        // After the scan the year/make/model is cleared for the next vehicle.
        assertEquals("", text(main.getWindow().getDecorView(), R.id.tv_year_make_model));
    }

    @Test
    public void theNextVehicleAsksForItsOwnClaimDetails() throws Exception {
        open(Vehicle.load("toyota"));
        testScan();
        result();
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("DialogFragmentResult")).dismiss();
        // Back to the Scan tab, since the result moved the pager to the result tab.
        main.findViewById(R.id.ll_tab_scan).performClick();

        // The next vehicle (the same car read again): its client's claim form is left unsent.
        main.findViewById(R.id.btn_scan).performClick();
        // The client is picked, but the claim form is dismissed unsent.
        pickClient();
        // The count is taken after the pick, so the checks cover only what follows the dismissal.
        int before = server.calls().size();
        child("DialogFragmentClaimInfo").dismiss();
        // Waits for the form to be removed and Scan to be enabled before pressing again.
        waitFor(5, () -> scanTab().getChildFragmentManager().findFragmentByTag("DialogFragmentClaimInfo") == null
                && main.findViewById(R.id.btn_scan).isEnabled());
        main.findViewById(R.id.btn_scan).performClick();
        child("DialogFragmentClaimInfo");
        // Pressing Scan again shows the claim form with no claim sent and no scan begun: the
        // earlier vehicle's claim is not reused for this one.
        assertFalse(callsSince(before).contains("POST /api/v1/send_claim_info"));
        assertFalse(callsSince(before).contains("GET /api/v1/crash_scan_support"));
    }

    @Test
    public void aGmScanReadsItsAscmAndPassesTheEmissionsTest() throws Exception {
        String vin = "1G1ZD5ST0JF100004";
        // The second description-file car under its own VIN, registered with the server by
        // car(...).
        open(car("gm", vin, "{\"year\":2018,\"make\":\"Chevrolet\",\"model\":\"Malibu\"}"));
        int before = server.calls().size();
        ((CheckBox) main.findViewById(R.id.cb_enhanced_diagnostics)).performClick();
        testScan();
        List<String> rows = result();

        List<String> calls = callsSince(before);
        // Here the ASCM calls take the place of the vehicle control history calls.
        assertInOrder(calls, "GET /api/v1/crash_scan_support", "GET /api/v1/crash_scan_process", "POST /api/v1/crash_scan_process",
                "GET /api/v1/gm_ascm_support", "GET /api/v1/gm_ascm_process", "POST /api/v1/gm_ascm_process",
                "GET /api/v1/drive_clean_process", "GET /api/v1/enhanced_diagnostics_process", "POST /api/v1/post_scan_task");
        assertFalse(calls.contains("GET /api/v1/techstream_support"));
        assertTrue(rows.toString(), rows.contains("|Result|" + main.getString(R.string.crash_scan_manual_decoding)));
        assertTrue(rows.toString(), rows.contains("|Emissions Test Result|" + main.getString(R.string.test_passed)));
        // Both a manual decoding Result row and a passed Result row are required.
        assertTrue(rows.toString(), rows.contains("|Result|" + main.getString(R.string.test_passed)));
        JsonObject saved = savedScan(vin);
        assertEquals("Pass", saved.get("emissions").getAsString());
        // No enhanced codes were found, so enhanced_dtc is stored as an empty string.
        assertEquals("", saved.get("enhanced_dtc").getAsString());
        // The EDR answered on single-wire CAN, and both ASCM records were read.
        String report = report(vin);
        assertTrue(report.contains("<h2>crash</h2><table><tr><th>email</th>") && report.contains("<th>protocol</th><td>63</td>"));
        assertTrue(report.contains("<h2>gm ascm</h2>") && report.contains("<th>records_read</th><td>2</td>"));
    }

    @Test
    public void anEdrNotDetectedCanBeBypassedAndTheRestOfTheChainRuns() throws Exception {
        // The EDR is on no bus the crash scan tries.
        open(toyotaWithEdr(edr -> edr.protocols.clear()));
        int before = server.calls().size();
        testScan();
        // The scan stops at this dialog.
        AlertDialog notDetected = dialogWith(R.id.tv_edr_not_detected_title);
        // The bottom message is three strings joined with no separator, in this order.
        assertEquals(main.getString(R.string.edr_not_detected_bottom_message) + main.getString(R.string.edr_not_detected_no_obd_switch_message)
                + main.getString(R.string.edr_not_detected_tap_bypass), text(notDetected, R.id.tv_edr_not_detected_bottom_message));
        // While the dialog waits, Scan is enabled and no crash scan process call has been made.
        assertTrue(main.findViewById(R.id.btn_scan).isEnabled());
        assertFalse(callsSince(before).contains("GET /api/v1/crash_scan_process"));
        // The negative button is the bypass; the rest of the chain runs after it.
        notDetected.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        List<String> rows = result();

        List<String> calls = callsSince(before);
        // The chain skips the crash scan read and still ends with the email, the metadata and the
        // task.
        assertInOrder(calls, "GET /api/v1/crash_scan_support", "GET /api/v1/drive_clean_process", "POST /api/v1/send_email",
                "POST /api/v1/send_scan_meta_data", "POST /api/v1/post_scan_task");
        // The error log is checked by presence only, with no place in the order.
        assertTrue(calls.contains("POST /api/v1/send_error_message"));
        assertFalse(calls.contains("GET /api/v1/crash_scan_process"));
        assertTrue(rows.toString(), rows.contains("|Event Data Recorder|Scan Failed"));
        assertTrue(rows.toString(), rows.contains("|Result|" + main.getString(R.string.crash_scan_not_detected)));
        assertTrue(rows.toString(), rows.contains("|Emissions Test Result|" + main.getString(R.string.test_failed_dtc)));
        // have_crash_data is D for an EDR not detected.
        assertEquals("D", savedScan(VIN).get("have_crash_data").getAsString());
        // The error log reached the server.
        String report = report(VIN);
        assertTrue(report.contains("Crash Scan Error Log for " + VIN) && report.contains("EDR Not Detected"));
    }

    @Test
    public void dataMissingAfterTheOneAutomaticRescanCanBeBypassed() throws Exception {
        // The EDR answers every record with a negative reply (request out of range).
        open(toyotaWithEdr(edr -> edr.requests.replaceAll((request, reply) -> request.startsWith("22 FA") ? "7F 22 31" : reply)));
        int before = server.calls().size();
        testScan();
        // The scan stops at the data-missing dialog after the rescan.
        AlertDialog dataMissing = dialogWith(R.id.tv_data_missing_title);
        List<String> calls = callsSince(before);
        // Two process calls: the first scan and the one automatic rescan, with no third.
        assertEquals(2, count(calls, "GET /api/v1/crash_scan_process"));
        assertInOrder(new ArrayList<>(statuses), main.getString(R.string.scanning_event_data_recorder),
                main.getString(R.string.preparing_for_rescan), main.getString(R.string.rescanning_event_data_recorder));
        // The chain waits at the dialog; vehicle control history does not start until the user
        // bypasses.
        assertFalse(calls.contains("GET /api/v1/techstream_support"));
        assertTrue(main.findViewById(R.id.btn_scan).isEnabled());
        // The negative button bypasses the missing data.
        dataMissing.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        List<String> rows = result();

        calls = callsSince(before);
        assertInOrder(calls, "GET /api/v1/techstream_support", "GET /api/v1/drive_clean_process", "POST /api/v1/post_scan_task");
        // Still two after the bypass: bypassing does not start another rescan.
        assertEquals(2, count(calls, "GET /api/v1/crash_scan_process"));
        assertTrue(rows.toString(), rows.contains("|Result|" + main.getString(R.string.crash_scan_no_response)));
        // have_crash_data is R for no response.
        assertEquals("R", savedScan(VIN).get("have_crash_data").getAsString());
    }

    @Test
    public void aLostConnectionShowsNotConnected() throws Exception {
        // The adapter used last time is remembered, so a failure is "not connected" rather than "never connected".
        RuntimeEnvironment.getApplication().getSharedPreferences("pref_name", 0).edit().putString("LAST_DEVICE", "OBDLink MX").commit();
        // The stored last device gives the not-connected wording on failure.
        open(Vehicle.load("toyota"));
        int before = server.calls().size();
        // The adapter is pulled out of the car before the scan starts.
        Host.pairAdapters(null, "OBDLink MX");
        // Paired again with no car and the current adapter closed, so the scan's first use of the
        // adapter fails.
        Host.adapter().close();
        testScan();
        AlertDialog notConnected = dialogWith(R.id.tv_dialog_bt_not_message);
        assertTrue(notConnected.isShowing());
        assertEquals(main.getString(R.string.text_bluetooth_not_connected), text(main.getWindow().getDecorView(), R.id.tv_bt_device_status));
        assertTrue(main.findViewById(R.id.btn_connect).isEnabled());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.fl_progress).getVisibility());
        List<String> calls = callsSince(before);
        // The claim is sent before the adapter is used, so the failure shows only after the claim.
        assertTrue(calls.contains("POST /api/v1/send_claim_info"));
        // The scan stopped before reading the EDR and before posting its task.
        assertFalse(calls.contains("GET /api/v1/crash_scan_process"));
        assertFalse(calls.contains("POST /api/v1/post_scan_task"));
    }

    @Test
    public void abortStopsTheRunningTaskAndTheScanButtonWorksAgain() throws Exception {
        open(Vehicle.load("toyota"));
        int before = server.calls().size();
        testScan();
        String emissions = main.getString(R.string.performing_emissions_test);
        // The emissions status shows that the drive clean task has started.
        waitFor(30, () -> statuses.contains(emissions));
        // While the drive clean task waits for the protocol it found to settle.
        pause(400);
        // Abort is pressed during the 400 ms that the drive clean task waits.
        main.findViewById(R.id.btn_abort).performClick();
        AlertDialog confirm = dialogWith(R.id.tv_dialog_message);
        assertEquals(main.getString(R.string.abort_confirm_message), text(confirm, R.id.tv_dialog_message));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Scan is enabled once the abort is done.
        waitFor(10, () -> main.findViewById(R.id.btn_scan).isEnabled());
        assertTrue(statuses.contains(main.getString(R.string.aborting_current_process)));
        // Two seconds of real time and then one looper step, so a call the aborted task would
        // still make has time to reach the server before the log is read.
        pause(2000);
        waitFor(1, () -> true);
        List<String> calls = callsSince(before);
        // No drive clean call: the abort came before the task's request.
        assertFalse(calls.toString(), calls.contains("GET /api/v1/drive_clean_process"));
        assertFalse(calls.contains("POST /api/v1/post_scan_task"));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.fl_progress).getVisibility());
        // An aborted scan shows no result dialog.
        assertEquals(null, main.getSupportFragmentManager().findFragmentByTag("DialogFragmentResult"));

        // Scan again: the gates, then the whole scan.
        main.findViewById(R.id.btn_scan).performClick();
        testScan();
        result();
        // The second scan runs to the end and posts its task.
        assertTrue(callsSince(before).contains("POST /api/v1/post_scan_task"));
    }

}
