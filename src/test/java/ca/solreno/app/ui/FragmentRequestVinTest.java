/*
 * Drives the main screen with a paired adapter whose car has its VIN cleared, so the VIN retrieval
 * failure dialog appears, and checks the manual VIN or frame number dialog that its "Manual input"
 * button opens. Each test opens the screen through Host, then manualInput walks from the failure
 * dialog to the input dialog. Assertions read widget state after Host.waitFor has run the main
 * looper. A bad entry keeps the dialog open with red text and an error icon. A good entry closes
 * it and fills the Scan tab's VIN or frame number fields, and a frame number is sent to the server
 * to be turned into a VIN.
 */
package ca.solreno.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import ca.solreno.app.R;
import ca.solreno.host.Host;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.obdlink.Vehicle;

/** A VIN the adapter cannot read, and the VIN or frame number entered by hand instead. */
@RunWith(RobolectricTestRunner.class)
public class FragmentRequestVinTest {

    /**
     * Reads a TextView's text as a String; a ClassCastException results if the id names any other
     * kind of view.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The latest dialog once it holds the view with this id. */
    private static AlertDialog dialogWith(int id) throws InterruptedException {
        // Polls until the newest dialog holds this view, running the main looper between checks;
        // checking for the id, not only that a dialog exists, keeps an earlier dialog from being
        // returned.
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(id) != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Takes "Manual input" when the VIN cannot be read; gives the VIN / frame number dialog. */
    public static AlertDialog manualInput(ActivityMain activity) throws InterruptedException {
        AlertDialog failed = dialogWith(R.id.tv_vin_retrieval_failed_title);
        assertEquals(activity.getString(R.string.vin_retrieval_manual_input), failed.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        failed.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Waiting for the failure dialog to close first keeps the two dialogs' steps in order
        // before the input dialog is looked for.
        Host.waitFor(() -> !failed.isShowing());
        return dialogWith(R.id.et_vin_input);
    }

    public static ActivityMain openWithUnreadableVin() throws Exception {
        Vehicle car = Vehicle.load("gm");
        // Clearing the VIN before pairing makes the VIN read fail; pairAdapters stores this car
        // for the adapter that later connections plug into, and releases any held connections.
        car.vin = null;
        Host.pairAdapters(car, "OBDLink MX");
        return Host.openMainScreen();
    }

    @Test
    public void aVinEnteredByHandIsCheckedThenIdentified() throws Exception {
        ActivityMain activity = openWithUnreadableVin();
        AlertDialog input = manualInput(activity);
        EditText vin = input.findViewById(R.id.et_vin_input);

        // Seventeen characters with a hyphen at the end: the positive click must leave the dialog
        // open, turn the text red and show the error icon.
        vin.setText("5YFBURHEXHP71494-");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A condition that is true at once makes waitFor run the main looper a single time and
        // return, so the test does not wait for a state that a rejected entry never reaches.
        Host.waitFor(() -> true);
        assertTrue(input.isShowing());
        assertEquals(ContextCompat.getColor(activity, R.color.status_red), vin.getCurrentTextColor());
        assertEquals(View.VISIBLE, input.findViewById(R.id.iv_vin_input).getVisibility());

        // The same VIN with a digit in last place is accepted; the wait ends only once the year,
        // make and model line is filled in, so the assertions below see the identified vehicle.
        vin.setText("5YFBURHEXHP714947");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> text(activity.getWindow().getDecorView(), R.id.tv_year_make_model).length() > 0);
        assertFalse(input.isShowing());
        assertEquals(activity.getString(R.string.vin), text(activity.getWindow().getDecorView(), R.id.tv_vin_frame_number_label));
        assertEquals("5YFBURHEXHP714947", text(activity.getWindow().getDecorView(), R.id.tv_vin_frame_number));
        assertEquals("2017 Toyota Corolla", text(activity.getWindow().getDecorView(), R.id.tv_year_make_model));
    }

    @Test
    public void aFrameNumberEnteredByHandIsTurnedIntoAVinByTheServer() throws Exception {
        ActivityMain activity = openWithUnreadableVin();
        AlertDialog input = manualInput(activity);
        // The demo organisation's config is BOTH: the choice of id, starting on the VIN.
        assertEquals(View.VISIBLE, input.findViewById(R.id.rg_vehicle_id_type).getVisibility());
        assertEquals(View.VISIBLE, input.findViewById(R.id.cl_vin_input).getVisibility());
        assertEquals(View.GONE, input.findViewById(R.id.cl_frame_number_input).getVisibility());
        // Choosing the frame number radio swaps the two input blocks: the VIN block is hidden and
        // the model code and serial number fields are shown.
        input.findViewById(R.id.radio_frame_number).performClick();
        assertEquals(View.GONE, input.findViewById(R.id.cl_vin_input).getVisibility());
        assertEquals(View.VISIBLE, input.findViewById(R.id.cl_frame_number_input).getVisibility());
        EditText code = input.findViewById(R.id.et_frame_number_model_code);
        EditText serial = input.findViewById(R.id.et_frame_number_serial_number);

        // A serial number with a letter in it is rejected the same way as a bad VIN, with the red
        // text on the serial field.
        code.setText("ZVW30");
        serial.setText("50123A");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> true);
        assertTrue(input.isShowing());
        assertEquals(ContextCompat.getColor(activity, R.color.status_red), serial.getCurrentTextColor());
        assertEquals(View.VISIBLE, input.findViewById(R.id.iv_frame_number_input).getVisibility());

        // Counting the calls first lets the check below look only at calls made after this click,
        // not at the login's.
        int before = Host.server().calls().size();
        serial.setText("5012345");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server knows the VIN's maker but not the model, so it asks for the model with it.
        Fragment[] modelSelection = new Fragment[1];
        // The array holds the fragment found inside the lambda, which can capture only an
        // effectively final variable; the model selection dialog is looked up by tag in the Scan
        // fragment's child fragment manager.
        Host.waitFor(() -> (modelSelection[0] = requestFragment(activity).getChildFragmentManager()
                .findFragmentByTag("DialogFragmentModelSelection")) != null);
        assertFalse(input.isShowing());
        assertTrue(Host.server().calls().subList(before, Host.server().calls().size()).contains("GET /api/v1/get_vin_by_frame_number"));
        // The VIN from the server reaches the dialog through its "vin" argument, while the Scan
        // tab shows the entered frame number as model code and serial joined by a hyphen: ZVW30
        // and 5012345 give ZVW30-5012345.
        assertEquals("JTDKB20U2A3012345", modelSelection[0].getArguments().getString("vin"));
        assertEquals(activity.getString(R.string.frame_number), text(activity.getWindow().getDecorView(), R.id.tv_vin_frame_number_label));
        assertEquals("ZVW30-5012345", text(activity.getWindow().getDecorView(), R.id.tv_vin_frame_number));
    }

    @Test
    public void theAppConfigCanAskForTheFrameNumberOnly() throws Exception {
        Vehicle car = Vehicle.load("gm");
        car.vin = null;
        Host.pairAdapters(car, "OBDLink MX");
        // A new organisation whose config sets the dialog to FRAME_NUMBER, unlike the demo
        // organisation used in the tests above.
        ActivityMain activity = openMainScreenAs("FRAMES-ONLY", "{\"vin_frame_number_dialog\": \"FRAME_NUMBER\"}");
        AlertDialog input = manualInput(activity);

        // With FRAME_NUMBER only, the id type choice and the VIN block are both hidden and just
        // the frame number fields remain.
        assertEquals(View.GONE, input.findViewById(R.id.rg_vehicle_id_type).getVisibility());
        assertEquals(View.GONE, input.findViewById(R.id.cl_vin_input).getVisibility());
        assertEquals(View.VISIBLE, input.findViewById(R.id.cl_frame_number_input).getVisibility());
        ((EditText) input.findViewById(R.id.et_frame_number_model_code)).setText("GE8H");
        ((EditText) input.findViewById(R.id.et_frame_number_serial_number)).setText("1012345");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Here the dialog closing is the sign that the entry was taken; GE8H and 1012345 are then
        // shown as GE8H-1012345.
        Host.waitFor(() -> !input.isShowing());
        assertEquals("GE8H-1012345", text(activity.getWindow().getDecorView(), R.id.tv_vin_frame_number));
    }

    @Test
    public void withNoAppConfigStoredManualInputAsksForTheVin() throws Exception {
        Vehicle car = Vehicle.load("gm");
        car.vin = null;
        Host.pairAdapters(car, "OBDLink MX");
        Intent next = Host.logIn(Host.DEMO_EMAIL, Host.DEMO_PASSWORD);
        // What the login leaves when the organisation's app config cannot be had.
        ApplicationMain.getAppConfig().edit().putString("key_user_app_config", "").commit();
        // The activity is built from the login's intent after the config was emptied, so it reads
        // the empty value rather than whatever the login stored.
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class, next).setup().get();
        AlertDialog input = manualInput(activity);

        // An empty config gives the VIN-only dialog: the enter-VIN title, the VIN block shown and
        // no id type choice.
        assertEquals(activity.getString(R.string.vin_frame_number_enter_vin), text(input.getWindow().getDecorView(), R.id.tv_vin_frame_input_title));
        assertEquals(View.VISIBLE, input.findViewById(R.id.cl_vin_input).getVisibility());
        assertEquals(View.GONE, input.findViewById(R.id.rg_vehicle_id_type).getVisibility());
    }

    /**
     * Logs in, as Host.openMainScreen does for the demo user, as a new user of an organisation
     * with this app config.
     */
    private static ActivityMain openMainScreenAs(String organizationKey, String appConfig) throws Exception {
        String email = organizationKey.toLowerCase() + "@solreno.test";
        Host.server().addAccount(email, Host.DEMO_PASSWORD, "JP", organizationKey);
        Host.server().setAppConfig(organizationKey, appConfig);
        return Host.openMainScreen(email, Host.DEMO_PASSWORD);
    }

    /**
     * Returns the first FragmentRequest among the activity's fragments and fails the test if there
     * is none.
     */
    public static FragmentRequest requestFragment(ActivityMain activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FragmentRequest) return (FragmentRequest) fragment;
        }
        throw new AssertionError("no Scan tab");
    }
}
